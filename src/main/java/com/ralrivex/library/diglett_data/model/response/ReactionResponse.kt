/*
 * Holds a reaction read from JSON: an id, a code, image and color strings, and a map of extra
 * string entries.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are ignored; info must be a JSON object whose values bind as strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ReactionResponse(
    @JsonProperty("id") val id: String,
    @JsonProperty("code") val code: String,
    @JsonProperty("image") val image: String,
    @JsonProperty("color") val color: String,
    @JsonProperty("info") val info: Map<String, String>
)
