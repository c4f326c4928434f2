/*
 * Immutable bundle of one floor's path type, floor plan and drawable path, built by
 * transformToRouteDetails.
 */
package com.ralrivex.library.diglett_extra

import com.ralrivex.library.diglett.model.DiglettViewPath
import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan
import com.ralrivex.library.diglett_data.model.ui.PathType

data class RouteDetails(
        val pathType: PathType,
        val floorPlan: DiglettFloorPlan,
        val path: DiglettViewPath
)
