/*
 * Holds one typed key/value record read from JSON, identified by an id.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.ralrivex.library.diglett_data.model.ui.DiglettMiscellaneousType

/**
 * Unknown JSON fields are skipped, and the type parameter defaults to the name of
 * DiglettMiscellaneousType.NONE, while id, key and value have no defaults.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class MiscellaneousResponse(
    @JsonProperty("id") val id: String,
    @JsonProperty("type") val type: String = DiglettMiscellaneousType.NONE.name,
    @JsonProperty("key") val key: String,
    @JsonProperty("value") val value: String
)
