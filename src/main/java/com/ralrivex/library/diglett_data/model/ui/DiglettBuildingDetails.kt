/*
 * Groups one building with its floor plans and nodes, both keyed by string, and its paths; as a
 * string it shows only the building name.
 */
package com.ralrivex.library.diglett_data.model.ui

data class DiglettBuildingDetails(
    val building: DiglettBuilding,
    val floorPlanList: Map<String, DiglettFloorPlan>,
    val nodeList: Map<String, DiglettNode>,
    val pathList: List<DiglettPath>
) {
    override fun toString(): String = building.name
}
