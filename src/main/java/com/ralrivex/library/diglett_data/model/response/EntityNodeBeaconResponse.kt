/*
 * Holds the beacon identifiers attached to an entity node, as read from JSON.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unlike BeaconResponse, major and minor are read as Int here.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class EntityNodeBeaconResponse (
    @JsonProperty("uuid") val uuid: String,
    @JsonProperty("major") val major: Int,
    @JsonProperty("minor") val minor: Int
)
