/*
 * Carries a direction and a distance between two nodes, bound from JSON by Jackson.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON fields are dropped rather than failing the read, so extra fields in the input do no
 * harm.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PathDirectionResponse(
    @JsonProperty("source") val source: SimpleNodeResponse,
    @JsonProperty("destination") val destination: SimpleNodeResponse,
    @JsonProperty("direction") val direction: String,
    @JsonProperty("distance") val distance: Double
)
