/*
 * Carries a route read from JSON: source and destination ids, the total distance, and lists of
 * path segments and directions.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Extra JSON fields are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class RouteResponse(
        @JsonProperty("sourceId")        val sourceId: String,
        @JsonProperty("destinationId")   val destinationId: String,
        @JsonProperty("totalDistance")   val totalDistance: Double,
        @JsonProperty("pathWithDistanceList") val pathWithDistanceList: List<PathResponse>,
        @JsonProperty("directions")      val directions: List<PathDirectionResponse>
)
