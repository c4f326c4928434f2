/*
 * Holds the entity details nested inside a node response, with Jackson mapping JSON keys onto
 * Kotlin properties.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON keys are ignored, and the key imageIdList fills the property imageList; every
 * property is declared non-nullable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class EntityNodeEntityResponse(
    @JsonProperty("id") val id: String,
    @JsonProperty("projectId") val projectId: String,
    @JsonProperty("uuid") val uuid: String,
    @JsonProperty("imageIdList") val imageList: List<String>,
    @JsonProperty("info") val info: Map<String, String>,
    @JsonProperty("category") val category: CategoryResponse,
    @JsonProperty("names") val names: Map<String, String>
)
