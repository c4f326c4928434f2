/*
 * Holds one floor plan for the UI, built from a FloorPlanResponse by the companion's fromApi. Each
 * field is copied across, and a null image id becomes an empty string.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.FloorPlanResponse

data class DiglettFloorPlan(
    val id: String,
    val name: String,
    val ratio: Float,
    val relativeHeight: Int,
    val projectId: String,
    val buildingId: String,
    val imageId: String,
    val north: Double,
    val order: Int,
    val info: Map<String, String>,
    val imageIdList: List<String>,
) {
    /**
     * Returns only the name, so string output leaves out the ids, ratio and other fields.
     */
    override fun toString(): String = name

    companion object {
        /**
         * Internal, so only this module maps responses; only imageId gets a null fallback.
         */
        internal fun fromApi(response: FloorPlanResponse) = DiglettFloorPlan(
            id = response.id,
            name = response.name,
            ratio = response.ratio,
            relativeHeight = response.relativeHeight,
            projectId = response.projectId,
            buildingId = response.buildingId,
            imageId = response.imageId ?: "",
            north = response.north,
            order = response.order,
            info = response.info,
            imageIdList = response.imageIdList,
        )
    }
}
