/*
 * Checks how DiglettPathManager steps along two routes with nextNode and previousNode. Each
 * listener call is recorded as text, and the test then compares the whole event list.
 */
package com.ralrivex.library.diglett_extra

import com.ralrivex.library.diglett.model.DiglettViewPathNode
import com.ralrivex.library.diglett.model.diglettViewPath
import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan
import com.ralrivex.library.diglett_data.model.ui.PathType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiglettPathManagerTest {
    private val floor = DiglettFloorPlan("f", "G/F", 1f, 0, "p", "b", "", 0.0, 0, emptyMap(), emptyList())

    /**
     * Each pair is a node id and the flag passed to DiglettViewPathNode. The expected events never
     * report a node given false, such as "b".
     */
    private fun route(vararg nodes: Pair<String, Boolean>) = RouteDetails(PathType.NORMAL, floor, diglettViewPath {
        nodeList = nodes.map { DiglettViewPathNode(it.first, floatArrayOf(0f, 0f), it.second, 0.0, "", 0) }.toMutableList()
    })

    @Test
    fun manualStepsCrossPathsSkipHiddenNodesAndArriveOnce() {
        val events = mutableListOf<String>()
        val manager = DiglettPathManager().apply {
            // Path 0 is a, b, c and path 1 is d, e. The walk starts at a without an event.
            paths = listOf(route("a" to true, "b" to false, "c" to true), route("d" to true, "e" to true))
            onPathChangeListener = { events += "path $it" }
            onCurrentNodeChangeListener = { events += "$it" }
            onDestinationArrivedListener = { events += "arrived" }
        }
        manager.previousNode() // at the very start: nothing
        // The first step goes from a to c, skipping b. The second goes from c to d, which reports
        // "path 1" before the node.
        repeat(2) { manager.nextNode() }
        // The first step back goes from d to c, reporting "path 0" before "c". The second goes
        // from c to a.
        repeat(2) { manager.previousNode() }
        // The steps go a to c, c to d (with path 1), then d to e. The fourth step fires "arrived"
        // and the fifth adds nothing.
        repeat(5) { manager.nextNode() } // the last two are past arrival
        assertEquals(
            listOf("c", "path 1", "d", "path 0", "c", "a", "c", "path 1", "d", "e", "arrived"),
            events
        )
    }
}
