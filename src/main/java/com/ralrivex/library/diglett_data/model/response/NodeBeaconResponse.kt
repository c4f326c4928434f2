/*
 * Carries a beacon's uuid together with its major and minor integers, as read from JSON.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Any JSON fields beyond these three are ignored during deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class NodeBeaconResponse(
    @JsonProperty("uuid") val uuid: String,
    @JsonProperty("major") val major: Int,
    @JsonProperty("minor") val minor: Int,
)
