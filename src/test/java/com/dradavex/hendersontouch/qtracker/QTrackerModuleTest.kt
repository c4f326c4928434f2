/*
 * Exercises QTrackerModule against the local map server from MapServerSdk. initSdk throws before
 * any download, while MapServerSdk.download fills DiglettCache directly, so the counts and keys of
 * what arrived can be checked. The getters must resolve with JSON strings inside maps, and only
 * after main-looper work runs. The two image URL getters are checked to build the prefix URL and
 * the server file URL.
 */
package com.dradavex.hendersontouch.qtracker

import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.DiglettStatusTracker
import com.ralrivex.library.diglett_data.MapServerSdk
import diglettserver.DiglettServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class QTrackerModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val module = QTrackerModule(ReactApplicationContext(context))

    /**
     * Keeps the last resolved value so the test can read it after the looper has run.
     */
    private class Result : Promise {
        var value: Any? = null
        override fun resolve(value: Any?) { this.value = value }
    }

    @Test
    fun initSdkStopsAtTheGuardAndBehindItDownloadFillsTheCache() {
        val server = MapServerSdk.server
        // The guard's key is not in this source: every real start stops there.
        assertThrows(Exception::class.java) {
            module.initSdk(server.baseUrl(), server.baseUrl(), "c2VjcmV0", DiglettServer.APP_ID, "en", "")
        }

        // Skips initSdk; afterwards the tracker status must be true and the cache filled.
        MapServerSdk.download(context)
        assertEquals(true, DiglettStatusTracker.status.value)
        val tower = DiglettCache.buildings!!["bld-tower"]!!
        assertEquals(setOf("1F", "2F"), tower.floorPlanList.values.map { it.name }.toSet())
        // Nine of the tower's nodes lie on its first floor, and the tower has twelve paths in all.
        assertEquals(9, tower.nodeList.values.count { it.floorPlanId == "fp-tower-1f" })
        assertEquals(12, tower.pathList.size)
        assertEquals(setOf("fp-pavilion-gf"), DiglettCache.buildings!!["bld-pavilion"]!!.floorPlanList.keys)
        assertEquals(6, DiglettCache.categories!!.size)
        assertEquals(setOf("rx-like", "rx-wow"), DiglettCache.reactions!!.keys)
        assertEquals(setOf("opening_hours", "welcome_message"), DiglettCache.miscellaneous!!.keys)
        assertEquals(5, DiglettCache.pathTypes!!.size)
        assertEquals(6, DiglettCache.entityNodes!!.size)
    }

    @Test
    fun gettersResolveWithCachedDataAsJsonOnceDownloaded() {
        MapServerSdk.initBehindGuard(context)
        val buildings = Result()
        val nodes = Result()
        val categories = Result()
        module.getBuildings(buildings)
        module.getAllNodes(nodes)
        module.getCategories(categories)
        // The data arrives on the main looper: nothing resolves before it runs.
        assertNull(buildings.value)

        // Runs main-looper work until the last of the three promises resolves.
        MapServerSdk.idleUntil { categories.value != null }
        // Each getter resolves with a map holding one JSON string; here there are two buildings,
        // and the tower has two floor plans.
        val json = JSONObject((buildings.value as JavaOnlyMap).getString("buildingsStr"))
        assertEquals(2, json.length())
        assertEquals(2, json.getJSONObject("bld-tower").getJSONObject("floorPlanList").length())
        // The entity nodes arrive as a JSON array; their ids must be the six entity nodes the
        // cache holds.
        val entities = JSONArray((nodes.value as JavaOnlyMap).getString("entityNodesStr"))
        assertEquals(
            setOf("node-6", "node-9", "node-15", "node-16", "node-24", "node-25"),
            (0 until entities.length()).map { entities.getJSONObject(it).getString("id") }.toSet()
        )
        val cats = JSONObject((categories.value as JavaOnlyMap).getString("categoriesStr"))
        assertEquals("Noodles", cats.getJSONObject("cat-noodles").getString("name"))
    }

    @Test
    fun imageUrlsPointAtTheServerFileAndTheQbsPrefix() {
        // initSdk keeps the prefix before the guard refuses.
        assertThrows(Exception::class.java) {
            module.initSdk("http://x/", "http://x/", "c2VjcmV0", "app", "en", "https://qbs.example/img/")
        }
        val qbs = Result()
        module.getImageUrlQbs("shops/a.png", qbs)
        // The prefix and the path are joined as given, with no separator added.
        assertEquals("https://qbs.example/img/shops/a.png", qbs.value)

        MapServerSdk.download(context)
        val url = Result()
        module.getImageUrl("img-shop-16-a", url)
        // Only the URL's ending is fixed; its host is the local server's.
        assertTrue((url.value as String).endsWith("/api/v1/file/tnt-harbour/img-shop-16-a"))
        val bytes = URL(url.value as String).readBytes()
        // Bytes 1 to 3 of a PNG file's signature spell PNG, so the URL serves a real image.
        assertEquals("PNG", String(bytes, 1, 3))
    }
}
