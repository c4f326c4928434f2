package com.ralrivex.library.diglett_extra

import com.ralrivex.library.diglett_data.model.ui.DiglettNode
import kotlin.math.sqrt

object DiglettMath {
    @JvmStatic
    fun calculateNearestNodeForLocation(
        nodes: Collection<DiglettNode>, location: FloatArray, floorPlanId: String
    ): DiglettNode? {
        // Copies the collection into a list so both overloads share one implementation.
        return calculateNearestNodeForLocation(nodes.toList(), location, floorPlanId)
    }

    /**
     * Returns the node on the given floor plan that is closest to [location],
     * or null if that floor plan has no nodes.
     */
    @JvmStatic
    fun calculateNearestNodeForLocation(
        nodes: List<DiglettNode>, location: FloatArray, floorPlanId: String
    ): DiglettNode? {
        // Only nodes whose floorPlanId matches are compared.
        return nodes.filter { it.floorPlanId.equals(floorPlanId) }.minByOrNull {
            calculateDistanceBetween2Points(
                floatArrayOf(it.x, it.y), location
            )
        }
    }

    @JvmStatic
    fun calculateDistanceBetween2Points(point1: FloatArray, point2: FloatArray): Double {
        // Plain Euclidean distance in the first two coordinates, e.g. (0,0) to (3,4) gives 5.0.
        return sqrt(
            ((point2[1] - point1[1]) * (point2[1] - point1[1]) + (point2[0] - point1[0]) * (point2[0] - point1[0]))
                .toDouble()
        )
    }
}
