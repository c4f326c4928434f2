/*
 * Describes the entity that a node can carry: project and image ids, a uuid, a nested category and
 * string maps for info and names.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The JSON key imageIdList fills imageList, unknown keys are ignored, and no property here is
 * nullable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class NodeEntityResponse(
    @JsonProperty("id") val id: String,
    @JsonProperty("projectId") val projectId: String,
    @JsonProperty("imageIdList") val imageList: List<String>,
    @JsonProperty("uuid") val uuid: String,
    @JsonProperty("info") val info: Map<String, String>,
    @JsonProperty("category") val category: CategoryResponse,
    @JsonProperty("names") val names: Map<String, String>,
)
