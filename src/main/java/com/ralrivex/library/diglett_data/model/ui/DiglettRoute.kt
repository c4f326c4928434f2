/*
 * Builds a route UI model from a route response, keeping the total distance and turning each
 * listed path, in order, into a DiglettPath.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.RouteResponse

data class DiglettRoute(
    val totalDistance: Double,
    val pathWithDistanceList: List<DiglettPath>
) {
    companion object {
        internal fun fromApi(response: RouteResponse): DiglettRoute {
            // Each DiglettPath.fromApi call gets its zero-based position, the full list size and
            // the same directions list; three paths give indices 0, 1 and 2, each with size 3, and
            // an empty list gives an empty result.
            return DiglettRoute(
                totalDistance = response.totalDistance,
                pathWithDistanceList = response.pathWithDistanceList.mapIndexed { index, pathResponse ->
                    DiglettPath.fromApi(
                        index,
                        response.pathWithDistanceList.size,
                        pathResponse,
                        response.directions
                    )
                }
            )
        }
    }
}
