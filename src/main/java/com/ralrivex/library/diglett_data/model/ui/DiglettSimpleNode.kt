/*
 * Holds a floor-plan node in UI form and builds it from an API node response plus an optional list
 * of path steps. The node's position among those steps decides whether it is shown and what
 * distance and direction to the next node it carries.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.PathDirectionResponse
import com.ralrivex.library.diglett_data.model.response.SimpleNodeResponse

data class DiglettSimpleNode(val id: String,
                             val nodeNumber: Int,
                             val x: Int,
                             val y: Int,
                             val z: Int,
                             val floorPlanId: String,
                             val displayNode: Boolean = true,
                             val distanceToNextNode: Double,
                             val directionToNextNode: PathDirection? = null,
                             val displayNodeForPathIndex: Int = -1) {

    companion object {
        internal fun fromApi(
            response: SimpleNodeResponse,
            directionResponse: List<PathDirectionResponse>?,
            forceRecord: Boolean
        ) = with(response) {
            // Position of this node as a path step source, or -1 when it is not on the path
            val index = directionResponse?.indexOfFirst { it.source.id == id } ?: -1
            // A node off the path is still shown when forceRecord is true; a null step list gives
            // index -1, so display then depends only on forceRecord.
            val displayNode = (forceRecord || index != -1)

            DiglettSimpleNode(
                id,
                nodeNumber,
                x,
                y,
                z,
                floorPlanId,
                displayNode,
                distanceToNextNode = if (index != -1) directionResponse!![index].distance else 0.0,
                directionToNextNode = if (index != -1) directionResponse!![index].direction?.let {
                    // The direction text must match an enum name exactly, case included; null or
                    // unmatched text, or a node off the path, yields UNDEFINED.
                    PathDirection.values().find { direction -> direction.name == it }
                } ?: PathDirection.UNDEFINED else PathDirection.UNDEFINED,
                displayNodeForPathIndex = index
            )
        }
    }
}
