/*
 * Holds one beacon's identifiers and the floor plan it sits on, as read from JSON.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown JSON fields are skipped. Major and minor stay strings here, while
 * EntityNodeBeaconResponse reads them as Int.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class BeaconResponse (
    @JsonProperty("uuid") val uuid: String,
    @JsonProperty("major") val major: String,
    @JsonProperty("minor") val minor: String,
    @JsonProperty("floorPlanId") val floorPlanId: String
)
