package com.ralrivex.library.diglett_extra

import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett_data.Diglett
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.MapServerSdk
import com.ralrivex.library.diglett_data.model.ui.DiglettNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DiglettPathManagerAutoTest {
    /** The server's route, per floor, as DiglettManager.route builds it. */
    private fun route(source: Int, destination: Int): List<RouteDetails> = Diglett.route(source, destination)
        .flatMap { route ->
            DiglettPathUtils.convertRouteResponse2PathData(route.pathWithDistanceList)
                .concatMapIterable { it }
                .concatMap { DiglettPathUtils.transformToRouteDetails(it) }
                .toList()
        }.blockingGet()

    @Test
    fun autoModeSnapsToPathsAndRouteFollowsProgressWarnsOncePerPeriodAndArrives() {
        // The floor plans are looked up in DiglettCache after the download; the !! fails the test
        // at once if either id is absent.
        MapServerSdk.download(RuntimeEnvironment.getApplication())
        val floor1 = DiglettCache.findFloorPlan("fp-tower-1f")!!
        val floor2 = DiglettCache.findFloorPlan("fp-tower-2f")!!
        val events = mutableListOf<String>()
        val manager = DiglettPathManager(DiglettChaosDetectorImpl(DiglettConfigs.chaosPeriod)).apply {
            pathMode = DiglettPathMode.AUTO
            // 1F 1-2-3-4, lift, 2F 11-13-16, then on from 16: 2F 16-13-11, lift, 1F 4-3.
            paths = route(1, 16) + route(16, 3)
            onPathChangeListener = { events += "path $it" }
            onCurrentNodeChangeListener = { events += (it as DiglettNode).id }
            onDestinationArrivedListener = { events += "arrived" }
            onWrongWayListener = { events += "wrong way at ${it.x},${it.y}" }
        }
        // Formats one reading as "input -> adjusted position nodeId" so each step is a single
        // string assertion; accuracy is always 1.
        fun at(floor: com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan, x: Int, y: Int) =
            manager.adjustLocation(DiglettLocation(floor, x.toFloat(), y.toFloat(), 1f)).run { "$x,$y -> ${this.x},${this.y} $nodeId" }

        // Onto path 1-2, which the route takes.
        assertEquals("120,240 -> 120.0,250.0 node-1", at(floor1, 120, 240))
        // Onto path 2-5 (off the route), then 90 px to the route at node 2: within tolerance.
        assertEquals("290,255 -> 200.0,250.0 node-2", at(floor1, 290, 255))
        // 140 px from the route: stays on path 2-5 with one notice per period.
        assertEquals("340,250 -> 340.0,250.0 node-2", at(floor1, 340, 250))
        at(floor1, 345, 250)
        // Moves the last notice back by the whole period (seconds to millis) plus 1 ms. The 345
        // reading above fell within the period and gave no event, so only the 350 reading warns
        // again.
        manager.lastInvalidUserPathAlert = Date().time - DiglettConfigs.wrongWayNoticePeriod * 1000 - 1
        at(floor1, 350, 250)
        // Up the lift: the next path, and the chaos period starts.
        assertEquals("300,100 -> 300.0,100.0 node-11", at(floor2, 300, 100))
        // The lift reading moved on to the second per-floor path (index 1), at its first node.
        assertEquals(1 to 0, manager.pathIndex to manager.nodeIndex)
        // A 1F reading within the period gets the floor-change tolerance.
        assertEquals("340,250 -> 200.0,250.0 node-2", at(floor1, 340, 250))
        // Within the destination zone of node 3 (the trip's last path, back on 1F).
        assertEquals("200,170 -> 200.0,100.0 node-3", at(floor1, 200, 170))
        // Path 3 is the trip's final 1F path (4-3), and node 3 is its second node.
        assertEquals(3 to 1, manager.pathIndex to manager.nodeIndex)
        assertEquals("200,180 -> 200.0,180.0 null", at(floor1, 200, 180)) // arrived: as it is
        // Path changes come before the node they lead to; "arrived" comes once and last.
        assertEquals(listOf(
            "node-2", "wrong way at 340.0,250.0", "wrong way at 350.0,250.0", "path 1", "node-11",
            "path 0", "node-2", "path 3", "node-3", "arrived"
        ), events)
    }
}
