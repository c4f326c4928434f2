/*
 * Carries one floor plan's metadata decoded from JSON by Jackson, including its scale ratio,
 * relative height, heading and image ids.
 */
package com.ralrivex.library.diglett_data.model.response

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are ignored; isDefault, defaultImageId, headingToTrueNorth and imageIds bind to
 * default, imageId, north and imageIdList, and only imageId is nullable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class FloorPlanResponse(
    @JsonProperty("id") val id: String,
    @JsonProperty("name") val name: String,
    @JsonProperty("isDefault") val default: Boolean,
    @JsonProperty("ratio") val ratio: Float,
    @JsonProperty("relativeHeight") val relativeHeight: Int,
    @JsonProperty("projectId") val projectId: String,
    @JsonProperty("buildingId") val buildingId: String,
    @JsonProperty("defaultImageId") val imageId: String?,
    @JsonProperty("headingToTrueNorth") val north: Double,
    @JsonProperty("order") val order: Int,
    @JsonProperty("info") val info: Map<String, String>,
    @JsonProperty("imageIds") val imageIdList: List<String>
)
