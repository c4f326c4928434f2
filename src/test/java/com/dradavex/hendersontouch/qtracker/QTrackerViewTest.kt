/*
 * Drives the React view through ReactHost inside an Activity, with map data downloaded from the
 * local server and graphics drawn natively so bitmap pixels can be read. Each test starts from
 * shown, then sends commands as JS would. It waits on the main looper with idleUntil for the
 * events, floor-plan colour or view state it checks. The host records events as names with maps,
 * and floor plans are told apart by the colour of their images.
 */
package com.dradavex.hendersontouch.qtracker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.dradavex.hendersontouch.R
import com.facebook.react.bridge.JavaOnlyMap
import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett.DiglettSelectorView
import com.ralrivex.library.diglett.DiglettView
import com.ralrivex.library.diglett_data.MapServerSdk
import com.ralrivex.library.diglett_data.MapServerSdk.idleUntil
import com.ralrivex.library.diglett_data.model.ui.DiglettNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QTrackerViewTest {
    /**
     * A getter, so each use shadows the main looper afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** RNQTrackerView with its locale, attached in an Activity behind the guard, first map loaded. */
    private fun shown(locale: String): ReactHost {
        // Downloading first fills the cache and the status, so the view finds the data ready when
        // it starts.
        MapServerSdk.download(RuntimeEnvironment.getApplication())
        // What QTrackerModule.init sets once Diglett.initWithConfigs is past DiglettGuard (never, here).
        DiglettConfigs.locale = mapOf("zh-Hant" to DiglettConfigs.LOCALE_ZH_TC, "en" to DiglettConfigs.LOCALE_EN)[locale]
            ?: DiglettConfigs.LOCALE_ZH_SC
        DiglettConfigs.animateSelector = false
        DiglettConfigs.zoomLevel = -1f
        // No test goes on before the first onMapLoaded event.
        return ReactHost(locale).apply { attach(); idleUntil { events("onMapLoaded").isNotEmpty() } }
    }

    private val ReactHost.map get() = view.findViewById<DiglettView>(R.id.dv_map)!!
    private fun ReactHost.selector(id: Int) = view.findViewById<DiglettSelectorView>(id)!!
    /**
     * A missing key gives the text null.
     */
    private fun ReactHost.texts(name: String, key: String) = events(name).map { "${it!!.getString(key)}" }

    /** Waits for the floor-plan image of this colour and its centring; gives the map's id and POIs. */
    private fun ReactHost.shownMap(colour: Long): Pair<String, List<Int>> {
        // The colour is a Long because a literal such as 0xFFF1FAEE is out of Int range; toInt
        // gives the matching signed ARGB pixel.
        idleUntil { (map.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0) == colour.toInt() }
        looper.idleFor(Duration.ofSeconds(1))
        // POI numbers come in the order of the view's features.
        return map.map!!.id to map.features!!.map { (it.tag as DiglettNode).nodeNumber }
    }

    @Test
    fun showsTheFirstBuildingsFirstFloorWithItsPoisAndSelectors() {
        val host = shown("en")
        assertEquals("fp-tower-1f" to listOf(6, 9), host.shownMap(0xFFF1FAEE))
        assertEquals(listOf("Harbour Tower", "Garden Pavilion"), host.selector(R.id.dsv_building).data!!.map { "$it" })
        assertEquals(listOf("1F", "2F"), host.selector(R.id.dsv_floor).data!!.map { "$it" })
        // Only these three events reach JS before the first map: loading on, loading off, map
        // loaded.
        assertEquals(listOf("onLoading", "onLoading", "onMapLoaded"), host.events.map { it.first })
        assertEquals(listOf("true", "false"), host.events("onLoading").map { "${it!!.getBoolean("loading")}" })
    }

    @Test
    fun floorPickAndChangeBuildingSwitchTheShownMapAndPois() {
        val host = shown("en")
        val floors = host.selector(R.id.dsv_floor)
        // Clicking the overlay opens the floor list; the item at position 1 is 2F, clickable once
        // its view holder is laid out.
        floors.findViewById<View>(R.id.overlay)!!.performClick()
        val list = floors.findViewById<RecyclerView>(R.id.list_view)!!
        idleUntil { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // 2F shows POIs 15 and 16.
        assertEquals("fp-tower-2f" to listOf(15, 16), host.shownMap(0xFFFFE8D6))

        host.command("changeBuilding", JavaOnlyMap.of("buidingId", "bld-pavilion", "floorPlanId", "fp-pavilion-gf"))
        // Sorted, so the pavilion's features may come in any order.
        assertEquals("fp-pavilion-gf" to listOf(24, 25), host.shownMap(0xFFE9F5DB).run { first to second.sorted() })
        // The building selector follows the command to position 1, Garden Pavilion, and the floor
        // list holds only G/F.
        assertEquals(1, host.selector(R.id.dsv_building).selectedItemPosition)
        assertEquals(listOf("G/F"), floors.data!!.map { "$it" })
        // JS hears of the first map only.
        assertEquals(1, host.events("onMapLoaded").size)
    }

    @Test
    fun routeShowsTheFirstFloorsPathFromTheStartWithTheFirstGuideOrCannotFindRoute() {
        val host = shown("en")
        host.command("route", JavaOnlyMap.of("source", 1, "destination", 16))
        idleUntil { host.events("onGuideMessage").isNotEmpty() }
        // From node 1 to 16, the first floor's part of the route is nodes 1 to 4, and the current
        // node is its start.
        assertEquals(listOf(1, 2, 3, 4), host.map.path!!.nodeList.map { (it.tag as DiglettNode).nodeNumber })
        assertEquals(1, (host.map.currentNode as DiglettNode).nodeNumber)
        assertEquals(listOf("Step 1: Go forward 16m"), host.texts("onGuideMessage", "message"))
        // One route-index event so far, for the first step.
        assertEquals(listOf("FIRST_INDEX"), host.texts("onRouteIndexChanged", "type"))

        host.command("route", JavaOnlyMap.of("source", 1, "destination", 9))
        // Node 9 gives no route, which must end in onCannotFindRoute.
        idleUntil { host.events("onCannotFindRoute").isNotEmpty() }
    }

    @Test
    fun nextAndPreviousNodeWalkAcrossTheLiftWithGuideTextPerLocaleSpoken() {
        // Each locale's words split on |: the step word, three directions, the lift text, the
        // metre unit and the arrival text.
        val steps = mapOf(
            "en" to "Step |Go forward |Go left |Go right |Take the lift and go up to 2F|m|You have arrived at your destination",
            "zh-Hant" to "步驟|向前走 |向左走 |向右走 |乘搭升降機 上樓到 2F|米|你已到達目的地",
            "zh-Hans" to "步骤|向前走 |向左走 |向右走 |乘电梯 上楼到 2F|米|您已到达目的地",
        )
        for ((locale, words) in steps) {
            val language = mapOf("en" to Locale.ENGLISH, "zh-Hant" to Locale.TRADITIONAL_CHINESE)[locale] ?: Locale.SIMPLIFIED_CHINESE
            val w = words.split("|")
            // Steps ending in a digit get the unit, for example Step + 1: Go forward 16 + m; the
            // lift step ends in 2F and gets none. The arrival text makes seven texts in all.
            val texts = listOf("1: ${w[1]}16", "2: ${w[2]}15", "3: ${w[3]}14", "4: ${w[4]}", "5: ${w[1]}14", "6: ${w[3]}7")
                .map { w[0] + it + if (it.last().isDigit()) w[5] else "" } + w[6]
            val host = shown(locale)
            // The engine reports ready (the shadow never does by itself).
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            host.command("route", JavaOnlyMap.of("source", 1, "destination", 16))
            idleUntil { host.events("onGuideMessage").isNotEmpty() }
            // Seven nextNode commands, then three previousNode, recording the last two letters of
            // the shown map's id after each.
            val floors = List(10) {
                host.command(if (it < 7) "nextNode" else "previousNode") // the 7th, at the destination, does nothing
                looper.idle()
                host.map.map!!.id.takeLast(2)
            }
            // Step 4, the lift, is still on 1f and step 5 moves to 2f; stepping back from step 5
            // to step 4 returns to 1f.
            assertEquals("1f 1f 1f 2f 2f 2f 2f 2f 2f 1f", floors.joinToString(" "))
            // Seven texts walking forward, none for the extra nextNode, then steps 6, 5 and 4
            // again going back.
            assertEquals(texts + texts.slice(3..5).reversed(), host.texts("onGuideMessage", "message"))
            // Ten events as well, since the extra nextNode at the destination sends none.
            assertEquals("0F 1M 2M 3M 4M 5M -1L 5M 4M 3M", // FIRST_INDEX, MIDDLE_INDEX, LAST_INDEX
                host.events("onRouteIndexChanged").joinToString(" ") { "${it!!.getInt("index")}${it.getString("type")!![0]}" })
            assertEquals(language, tts.currentLanguage)
            // The last text spoken is step 4's, where the walk back ends.
            assertEquals(texts[3], tts.lastSpokenText)

            host.command("cancelRoute")
            // Cancelling leaves no path on the map.
            assertNull(host.map.path)
        }
    }

    @Test
    fun rotate2NorthTurnsToTheMapsNorthAndFocusNodeLoadsItsFloorAndCentresIt() {
        val host = shown("en")
        host.command("changeBuilding", JavaOnlyMap.of("buidingId", "bld-pavilion", "floorPlanId", "fp-pavilion-gf"))
        host.shownMap(0xFFE9F5DB)
        host.command("rotate2North")
        looper.idleFor(Duration.ofSeconds(1))
        // After rotate2North on the pavilion map, the controller's rotation reads -15 within 0.01.
        assertEquals(-15f, host.map.controller.state.rotation, 0.01f)

        // Node 16 is on the tower's 2F, so focusNode loads that floor first.
        host.command("focusNode", JavaOnlyMap.of("nodeNumber", 16))
        host.shownMap(0xFFFFE8D6)
        val state = host.map.controller.state
        assertEquals(DiglettConfigs.focusNodeZoom, state.zoom, 0.01f)
        // Node 16's bitmap point (200, 30), mapped through the controller's matrix, lands at view
        // point (160, 235) after rounding.
        val node = floatArrayOf(200f, 30f).also { Matrix().apply { state.get(this) }.mapPoints(it) }
        assertEquals(listOf(160f, 235f), node.map { Math.round(it).toFloat() })
    }

    @Test
    fun tappingAPoiShowsItsInfoWindowWithNameUuidAndThumbnail() {
        val server = MapServerSdk.server
        // Sets the image prefix directly to the local server's qbs path.
        QTrackerModule_qbsImageUrl = "${server.baseUrl()}qbs/" // as initSdk keeps it
        val host = shown("zh-Hant")
        host.command("changeBuilding", JavaOnlyMap.of("buidingId", "bld-tower", "floorPlanId", "fp-tower-2f"))
        host.shownMap(0xFFFFE8D6)

        // The locale is zh-Hant, so node 15's window shows the shop's traditional Chinese name.
        val books = host.tap(15)
        assertEquals("翻頁書店", books.findViewById<TextView>(R.id.tv_name)!!.text.toString())
        val image = books.findViewById<ImageView>(R.id.iv_image)!!
        // No thumbnail: the shop's first image, img-shop-15-a (#B5838D), from its file URL.
        idleUntil { (image.drawable as? BitmapDrawable)?.bitmap?.run { getPixel(width / 2, height / 2) } == 0xFFB5838D.toInt() }

        host.command("focusNode", JavaOnlyMap.of("nodeNumber", 16)) // shown from zoom 2 on
        looper.idleFor(Duration.ofSeconds(1))
        val watches = host.tap(16)
        assertEquals("滴答錶行", watches.findViewById<TextView>(R.id.tv_name)!!.text.toString())
        assertEquals("5b0e7c1a-0d3f-4c55-9a61-1f2e3d4c5b16", watches.findViewById<TextView>(R.id.tv_location)!!.text.toString())
        // The window sits at node 16's bitmap point, the same (200, 30) mapped in the focus test.
        assertEquals(listOf(200f, 30f), host.map.infoWindow!!.location.toList())
        // The thumbnail request goes to the prefix set above plus the shop's path.
        idleUntil { server.requestCount("/qbs/shops/tick-tock-watches/thumb.png") > 0 }
        // The thumbnail is not on the server: the window is completed all the same.
        idleUntil { host.map.infoWindow!!.bitmapReload }
    }

    @Test
    fun aReattachedViewObservesTheLifecycleAndSendsEventsAgain() {
        val host = shown("en")
        // The process lifecycle's registry, whose observer count must be the same after the view
        // is detached and attached again.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val observers = lifecycle.observerCount
        host.activity.setContentView(View(host.activity)) // navigating away detaches the view
        host.attach()
        // Detaching removes as many observers as attaching adds back, so the count is unchanged.
        assertEquals(observers, lifecycle.observerCount)
        host.command("route", JavaOnlyMap.of("source", 1, "destination", 16))
        // Events still reach the host after the view is attached again.
        idleUntil { host.events("onGuideMessage").isNotEmpty() }
    }

    /** Draws a frame (taps hit-test against the last one) and taps the POI where it is drawn. */
    private fun ReactHost.tap(nodeNumber: Int): InfoWindowView {
        // Read once, so the frame, the features and the touches all use the same view.
        val map = map
        // Drawing into an offscreen bitmap updates each feature's pointOnView.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val point = map.features!!.first { (it.tag as DiglettNode).nodeNumber == nodeNumber }.pointOnView
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Down and up share one time and point, with no movement between.
            map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, point[0], point[1], 0))
        }
        // Idles past the double-tap timeout, so a tap held back to rule out a double tap is
        // delivered before the info window is read.
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10L))
        return map.infoWindow!!.view as InfoWindowView
    }
}
