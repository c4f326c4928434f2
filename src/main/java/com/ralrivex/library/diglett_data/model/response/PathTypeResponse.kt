/*
 * Binds a path type as a JSON pair of an integer value and a text label.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class PathTypeResponse(
    @JsonProperty("value") val value: Int,
    @JsonProperty("text") val text: String
)
