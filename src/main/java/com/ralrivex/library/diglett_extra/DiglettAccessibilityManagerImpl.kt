/*
 * Builds short guide lines from route nodes and returns an empty string when the new line equals
 * the one returned just before it. A single field holds the last returned text: createVerboseGuide
 * reads and writes it, and resetMessage clears it. Calls therefore need to run one at a time for
 * the repeat check to hold.
 */
package com.ralrivex.library.diglett_extra

import com.ralrivex.library.diglett.model.DiglettViewPathNode
import com.ralrivex.library.diglett_data.model.ui.PathType
import kotlin.math.atan2
import kotlin.math.roundToInt

class DiglettAccessibilityManagerImpl: DiglettAccessibilityManager {
    /**
     * Holds the last text returned, so asking again for the same node gives an empty string until
     * reset.
     */
    private var lastMessage = ""

    override fun resetMessage() {
        lastMessage = ""
    }

    override fun createVerboseGuide(
        angle: Int,
        paths: List<RouteDetails>,
        pathIndex: Int,
        nodeDisplayIndex: Int
    ): String {
        val currentPath = paths[pathIndex]
        // Both indices must be in range. The node list entry must be a DiglettViewPathNode,
        // because the as-cast throws otherwise.
        val node = currentPath.path.nodeList[nodeDisplayIndex] as DiglettViewPathNode

        // Example: displayIndex 2 and distance 12.6 give "3. <direction> - 13m". The angle
        // argument does not change the text.
        return "${node.displayIndex + 1}. ${node.direction} - ${node.distance.roundToInt()}m".let {
            if (lastMessage == it) {
                ""
            } else {
                lastMessage = it
                it
            }
        }
    }

    private fun createVerboseGuideFromApp(
        angle: Int,
        paths: List<RouteDetails>,
        pathIndex: Int,
        nodeDisplayIndex: Int
    ) {
        val currentPath = paths[pathIndex]

        if (pathIndex == paths.size - 1 && nodeDisplayIndex == currentPath.path.nodeList.size - 1) {
            return
        }

        if (nodeDisplayIndex == currentPath.path.nodeList.size - 1) {
            when (paths[pathIndex + 1].pathType) {
                PathType.ESCALATOR -> {}

                PathType.STAIR -> {}

                PathType.LIFT -> {}

                PathType.NORMAL -> {}

                PathType.CAR -> {}

                else -> {}
            }
            return
        }

        val currentNode = currentPath.path.nodeList[nodeDisplayIndex]
        val currentNodePosition = currentNode.location
        val nextNode = currentPath.path.nodeList[nodeDisplayIndex + 1]
        val angleBetween = calculateAngleBetweenTwoPoint(
            nextNode.location,
            currentNodePosition,
            angle
        )
    }

    private fun calculateAngleBetweenTwoPoint(
        nextNode: FloatArray,
        currentPosition: FloatArray,
        orientation: Int
    ): Double {
        // Takes the bearing in degrees from the next node to the current position, subtracts 90,
        // adds the orientation, then adds 360 and takes the result modulo 360. Example: current
        // (0,0), next (0,10) and orientation 0 give -90, then -180, then 180.
        return (Math.toDegrees(
            atan2(
                currentPosition[1].toDouble() - nextNode[1],
                currentPosition[0].toDouble() - nextNode[0]
            )
        ) - 90 + (orientation)).let {
            (it + 360) % 360
        }
    }

    override fun dispose() {

    }
}
