/*
 * Pairs a path with its distance, nesting the path record read from JSON.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Extra JSON fields are ignored during binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PathResponse(
    @JsonProperty("distance") val distance: Double,
    @JsonProperty("path") val path: PathInfoResponse
)
