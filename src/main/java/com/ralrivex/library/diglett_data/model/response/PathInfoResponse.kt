/*
 * Describes a path between two nodes in a project, keeping both the node ids and the nested node
 * objects as the JSON gives them.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown fields are ignored; the id fields and the nested nodes are read separately, and nothing
 * here checks that they match.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PathInfoResponse(
    @JsonProperty("id") val id: String,
    @JsonProperty("projectId") val projectId: String,
    @JsonProperty("sourceId") val sourceId: String,
    @JsonProperty("destinationId") val destinationId: String,
    @JsonProperty("type") val type: String,
    @JsonProperty("source") val source: SimpleNodeResponse,
    @JsonProperty("destination") val destination: SimpleNodeResponse,
)
