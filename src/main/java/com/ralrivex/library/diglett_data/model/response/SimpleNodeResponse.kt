/*
 * Carries one node read from JSON: its id, its number, integer x, y and z coordinates, and the id
 * of its floor plan.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * JSON fields not listed here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class SimpleNodeResponse(
        @JsonProperty("id")            val id: String,
        @JsonProperty("nodeNumber")    val nodeNumber: Int,
        @JsonProperty("x")             val x: Int,
        @JsonProperty("y")             val y: Int,
        @JsonProperty("z")             val z: Int,
        @JsonProperty("floorPlanId")   val floorPlanId: String
)
