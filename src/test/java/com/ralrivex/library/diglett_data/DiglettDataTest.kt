/*
 * Tests the data layer against the map server that MapServerSdk runs on loopback. The tests cover
 * login failures, the manifest check, token handling, file upload, routing with its in-memory
 * cache, and DiglettCache look-ups over downloaded nodes, floors and points of interest. Most
 * tests start the SDK through MapServerSdk.download, which waits until the data is in before any
 * look-up runs.
 */
package com.ralrivex.library.diglett_data

import com.ralrivex.library.diglett_data.miscellaneous.getDiglettError
import com.ralrivex.library.diglett_data.model.ui.PathDirection.FORWARD
import com.ralrivex.library.diglett_data.model.ui.PathDirection.LEFT
import com.ralrivex.library.diglett_data.model.ui.PathDirection.RIGHT
import com.ralrivex.library.diglett_data.model.ui.PathDirection.UPSTAIRS
import diglettserver.DiglettServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DiglettDataTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads MapServerSdk.server, which starts lazily on first access and is
     * then shared by every test.
     */
    private val server get() = MapServerSdk.server

    @Test
    fun loginWithAWrongSecretFailsWithTheServerError() {
        // The server rejects this login, and its status and error text come back as
        // DiglettException's code and message.
        MapServerSdk.initBehindGuard(context, secret = "wrong")
        val e = assertThrows(DiglettException::class.java) { Diglett.login().blockingGet() }
        assertEquals("400", e.code)
        assertEquals("Bad credentials", e.message)
    }

    @Test
    fun initWithoutManifestMetaDataNamesTheMissingKey() {
        // The test manifest declares no diglett-server meta-data, so init throws and names that
        // key.
        val e = assertThrows(RuntimeException::class.java) { Diglett.init(context, false) }
        assertEquals("diglett-server is not declared in AndroidManifest meta!", e.message)
    }

    @Test
    fun aRequestWithNoTokenYetLogsInFirst() {
        val config = DiglettConfigs(server.baseUrl(), server.baseUrl(), DiglettServer.APP_SECRET, DiglettServer.APP_ID)
        // The repository is built straight from a Retrofit API and the configs with no login made,
        // so getBuildings must obtain a token itself before the two buildings come back.
        val repository = DiglettRepositoryImpl(DiglettRetrofit(context, false, config, 60).api(), config, DiglettExceptionHandler())
        assertEquals(setOf("bld-tower", "bld-pavilion"), repository.getBuildings().blockingFirst().map { it.id }.toSet())
    }

    @Test
    fun uploadedFileIsServedAtItsFileUrl() {
        MapServerSdk.download(context)
        val file = File.createTempFile("photo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // uploadFile returns the stored file's id, and DiglettCache.file turns that id into the
        // URL the server serves it from.
        val id = Diglett.uploadFile("file", file).blockingGet()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), URL(DiglettCache.file(id)).readBytes())
    }

    @Test
    fun routeGivesDistanceAndDirectionsAndIsThenAnsweredFromMemory() {
        MapServerSdk.download(context)
        // Counting route requests before and after shows whether the second call reached the
        // server.
        val before = server.requestCount("/api/v1/lbs/route")
        val route = Diglett.route(1, 16).blockingGet()
        assertEquals(71.0, route.totalDistance, 0.01)
        // One direction for each path segment, read from that segment's source node.
        assertEquals(
            listOf(FORWARD, LEFT, RIGHT, UPSTAIRS, FORWARD, RIGHT),
            route.pathWithDistanceList.map { it.path.source.directionToNextNode }
        )
        assertEquals(route, Diglett.route(1, 16).blockingGet())
        // Two identical calls make exactly one request, because the second is answered from the
        // route cache.
        assertEquals(before + 1, server.requestCount("/api/v1/lbs/route"))

        // A key cached twice is queued once, so the cache keeps to its size.
        val cache = DiglettRouteCacheImpl(2)
        // With size 2, after a, a and b the queue holds a and b. Then c evicts a and d evicts b,
        // which leaves c and d.
        listOf("a", "a", "b", "c", "d").forEach { cache.cache(it, route) }
        assertEquals(listOf(false, false, true, true), listOf("a", "b", "c", "d").map { cache.has(it) })
    }

    @Test
    fun multipleRoutesLeaveOutUnreachableTargetsAndASingleOneErrs() {
        MapServerSdk.download(context)
        // Node 9 cannot be reached from node 1, so only the route to 16 is returned and the call
        // does not fail.
        val routes = Diglett.multipleRoutes(1, listOf(16, 9)).blockingGet()
        assertEquals(listOf(71.0), routes.map { it.totalDistance })

        // Asked for on its own, the same target fails with ROUTE_NOT_FOUND.
        val e = assertThrows(DiglettException::class.java) { Diglett.route(1, 9).blockingGet() }
        assertEquals("ROUTE_NOT_FOUND", e.code)
    }

    @Test
    fun cacheLookUps() {
        MapServerSdk.download(context)
        assertEquals("2F", DiglettCache.findFloorPlan("fp-tower-2f")!!.name)
        // An unknown id gives null, not an exception.
        assertNull(DiglettCache.findFloorPlan("fp-none"))
        assertEquals("node-16", DiglettCache.findNodeByNodeNumber(16)!!.id)
        assertEquals(
            setOf("node-6", "node-9"),
            DiglettCache.findPoiByBuildingAndFloorPlanId("bld-tower", "fp-tower-1f")!!.map { it.id }.toSet()
        )
        // Beacons 7 and 8 are left out, so the nearest to a point beside beacon 7 is node 1.
        assertEquals(
            (1..6).map { "node-$it" }.toSet() + "node-9",
            DiglettCache.findNodesByBuildingAndFloorPlanId("bld-tower", "fp-tower-1f")!!.map { it.id }.toSet()
        )
        assertEquals("node-1", DiglettCache.findNearestNode("bld-tower", "fp-tower-1f", floatArrayOf(42f, 232f))!!.id)
        // An unknown building gives null.
        assertNull(DiglettCache.findNearestNode("bld-none", "fp-tower-1f", floatArrayOf(0f, 0f)))

        // Nodes equal by id, number, floor and building hash alike, whatever their coordinates.
        val node = DiglettCache.findNodeByNodeNumber(16)!!
        // A copy moved by one in x counts as the same node, so the set holds one entry.
        assertEquals(1, setOf(node, node.copy(x = node.x + 1)).size)
        val entity = DiglettCache.entityNodes!!.first()
        // The same holds for an entity node moved in y.
        assertEquals(1, setOf(entity, entity.copy(y = entity.y + 1)).size)
    }

    @Test
    fun unknownErrorNameFallsBackToTheUndefinedText() {
        assertEquals("Something went wrong. Please try again.", context.getDiglettError("no_such_error"))
    }
}
