/*
 * Holds a position on a floor plan, with mutable coordinates, accuracy and an optional node id.
 */
package com.ralrivex.library.diglett_extra

import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan

data class DiglettLocation(
    val floorPlan: DiglettFloorPlan,
    var x: Float,
    var y: Float,
    var accuracyMeter: Float,
    var nodeId: String? = null
)
