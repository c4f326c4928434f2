/*
 * Tests how DiglettPathUtils.convertRouteResponse2PathData splits a route into DiglettPathData,
 * one entry per floor. withLiftRoute writes a small route reply as JSON text, then reads it with
 * Jackson into RouteResponse and converts it with DiglettRoute.fromApi. While it runs,
 * DiglettCache.buildings holds one building with the route's two floors, and the old value is put
 * back afterwards.
 */
package com.ralrivex.library.diglett_extra

import com.fasterxml.jackson.databind.ObjectMapper
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.model.response.RouteResponse
import com.ralrivex.library.diglett_data.model.ui.DiglettBuilding
import com.ralrivex.library.diglett_data.model.ui.DiglettBuildingDetails
import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan
import com.ralrivex.library.diglett_data.model.ui.DiglettRoute
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Node n has x = n * 10. Nodes 1 to 3 lie on f1 and nodes 4 and up on f2, so segment 3-4 changes
 * floor.
 */
private fun node(n: Int) = """{"id":"n$n","nodeNumber":$n,"x":${n * 10},"y":0,"z":0,"floorPlanId":"f${if (n < 4) 1 else 2}"}"""

/**
 * The path id comes from the source node alone, so segment a-b gets the id "pa".
 */
private fun seg(a: Int, b: Int, type: String, d: Double) =
    """{"distance":$d,"path":{"id":"p$a","projectId":"p","sourceId":"n$a","destinationId":"n$b","type":"$type","source":${node(a)},"destination":${node(b)}}}"""

/**
 * A direction step spans a to b with its own distance. Step 1-3 covers n2, which starts no step.
 */
private fun dir(a: Int, b: Int, direction: String, d: Double) =
    """{"source":${node(a)},"destination":${node(b)},"direction":"$direction","distance":$d}"""

/**
 * Gives an id-to-floor pair ready for mapOf.
 */
private fun floor(id: String, name: String, height: Int) =
    id to DiglettFloorPlan(id, name, 1f, height, "p", "b", "", 0.0, height, emptyMap(), emptyList())

/**
 * Runs [block] on the per-floor data of a route n1..n5 with the cache holding its building: n1, n2
 * (no direction, so not displayed), n3 on G/F, a lift up to 1/F, n4, n5.
 */
internal fun <T> withLiftRoute(block: (List<DiglettPathData>) -> T): T {
    // The segments add up to 10 + 4.5 + 3 + 7 = 24.5. The expected f1 entry has 14.5 (10 + 4.5)
    // and the f2 entry has 10.0 (3 + 7), so the lift segment counts toward the floor it arrives
    // on.
    val json = """{"sourceId":"n1","destinationId":"n5","totalDistance":24.5,"pathWithDistanceList":[
        ${seg(1, 2, "NORMAL", 10.0)},${seg(2, 3, "NORMAL", 4.5)},${seg(3, 4, "LIFT", 3.0)},${seg(4, 5, "NORMAL", 7.0)}],
        "directions":[${dir(1, 3, "FORWARD", 14.5)},${dir(3, 4, "UPSTAIRS", 3.0)},${dir(4, 5, "FORWARD", 7.0)}]}"""
    // Kept so the finally block restores whatever cache was there before, even if block throws.
    val saved = DiglettCache.buildings
    DiglettCache.buildings = mapOf("b" to DiglettBuildingDetails(DiglettBuilding("b", "Tower", "", 0.0, 0.0, "p"),
        mapOf(floor("f1", "G/F", 0), floor("f2", "1/F", 1)), emptyMap(), emptyList()))
    try {
        val route = DiglettRoute.fromApi(ObjectMapper().readValue(json, RouteResponse::class.java))
        // blockingFirst takes the first emission, which is the whole per-floor list.
        return block(DiglettPathUtils.convertRouteResponse2PathData(route.pathWithDistanceList).blockingFirst())
    } finally {
        DiglettCache.buildings = saved
    }
}

class DiglettPathUtilsTest {
    @Test
    fun routeSegmentsAreGroupedPerFloor() {
        val entries = withLiftRoute { data ->
            data.map { e ->
                "${e.floorPlanId} ${e.pathType} first=${e.isFirstPath} last=${e.isLastPath} up=${e.goUpward} ${e.distance} " +
                    e.nodeList.joinToString { (id, n) -> "$id:${n.shouldDisplay}:${n.direction}:${n.displayIndex}" }
            }
        }
        // Display indexes count only displayed direction steps across floors: n1 gets 0, n3 gets 1
        // and n4 gets 2. The hidden n2 and the final n5 get -1. Here up is true only on f2, the
        // floor the lift reaches.
        assertEquals(listOf(
            "f1 NORMAL first=true last=false up=false 14.5 n1:true:FORWARD:0, n2:false:UNDEFINED:-1, n3:true:UPSTAIRS:1",
            "f2 LIFT first=false last=true up=true 10.0 n4:true:FORWARD:2, n5:true:UNDEFINED:-1"
        ), entries)
        // A route with no segments gives no floors.
        assertEquals(listOf<DiglettPathData>(), DiglettPathUtils.convertRouteResponse2PathData(emptyList()).blockingFirst())
    }
}
