/*
 * Checks ExtendedDiglettAccessibilityManager's guide text for a two-floor lift route in each
 * locale. It also checks that a text repeated on the same manager comes back empty until
 * resetMessage. Every createVerboseGuide call is expected to send onRouteIndexChanged to JS for
 * view 7.
 */
package com.dradavex.hendersontouch.qtracker

import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.ralrivex.library.diglett_extra.DiglettPathUtils
import com.ralrivex.library.diglett_extra.withLiftRoute
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtendedDiglettAccessibilityManagerTest {
    @Test
    fun guideTextPerLocaleArrivalRepeatsAndRouteIndexEvent() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val view = View(context).apply { id = 7 }
        val events = mutableListOf<String>()
        context.setJSModule(RCTEventEmitter::class.java, RCTEventEmitter { id, name, map ->
            assertEquals("7 onRouteIndexChanged", "$id $name")
            events += "${map.getInt("index")} ${map.getString("type")}"
        })
        // G/F: n1 (step 1), n2 hidden, n3 (step 2, lift up); 1/F: n4 (step 3), n5 (destination).
        val paths = withLiftRoute { data -> data.map { DiglettPathUtils.transformToRouteDetails(it).blockingFirst() } }
        // A new manager for each call, so no text given by another manager counts as a repeat.
        fun guide(locale: String, path: Int, node: Int) =
            ExtendedDiglettAccessibilityManager(context, locale, view).createVerboseGuide(0, paths, path, node)

        assertEquals("Step 1: Go forward 15m", guide("en", 0, 0))
        assertEquals("步驟1: 向前走 15米", guide("zh-Hant", 0, 0))
        assertEquals("Step 2: Take the lift and go up to 1/F", guide("en", 0, 2))
        assertEquals("步骤2: 乘电梯 上楼到 1/F", guide("zh-Hans", 0, 2))
        assertEquals("你已到達目的地", guide("zh-Hant", 1, 1))

        val en = ExtendedDiglettAccessibilityManager(context, "en", view)
        assertEquals("Step 3: Go forward 7m", en.createVerboseGuide(0, paths, 1, 0))
        // The same text again on the same manager gives an empty string.
        assertEquals("", en.createVerboseGuide(0, paths, 1, 0))
        en.resetMessage()
        assertEquals("Step 3: Go forward 7m", en.createVerboseGuide(0, paths, 1, 0))
        // One event per call, the empty repeat included: steps 1, 2 and 3 give indexes 0, 1 and 2,
        // and arrival gives -1 with LAST_INDEX.
        assertEquals(listOf("0 FIRST_INDEX", "0 FIRST_INDEX", "1 MIDDLE_INDEX", "1 MIDDLE_INDEX", "-1 LAST_INDEX",
            "2 MIDDLE_INDEX", "2 MIDDLE_INDEX", "2 MIDDLE_INDEX"), events)
    }
}
