/*
 * Builds a React application context whose RCTEventEmitter prints each view event, then takes the
 * module and view manager from QTrackerPackage. It calls the module's SDK start and two getters
 * with promises that print their results. After that it builds MainActivity and creates the
 * manager's view in a themed context over that activity. It sets the view's locale and id,
 * attaches it as content, and runs the main looper's queued work.
 */
package com.dradavex.hendersontouch.example

import android.os.Looper
import com.dradavex.hendersontouch.MainActivity
import com.dradavex.hendersontouch.qtracker.QTrackerManager
import com.dradavex.hendersontouch.qtracker.QTrackerModule
import com.dradavex.hendersontouch.qtracker.QTrackerPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's host part, and no more, under Robolectric: takes QTrackerPackage's native
 * module and view manager, calls them as the JS app would, and prints every event and promise
 * result. Not a test: `mvn -B -q test -Pexample` starts it.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * Each promise built here prints the resolved value tagged with the method name; nothing waits
     * on them.
     */
    private fun promise(method: String) = Promise { println("[host] $method resolved: $it") }

    @Test
    fun run() {
        val app = ReactApplicationContext(RuntimeEnvironment.getApplication())
        app.setJSModule(RCTEventEmitter::class.java, RCTEventEmitter { tag, name, event ->
            println("[host] event $name from view $tag: $event")
        })
        // single() throws unless the package returns exactly one module; a second QTrackerPackage
        // on the next line gives the view manager the same way.
        val module = QTrackerPackage().createNativeModules(app).single() as QTrackerModule
        val manager = QTrackerPackage().createViewManagers(app).single() as QTrackerManager
        println("[host] native module ${module.name}, view manager ${manager.name}")

        try {
            // The diglett.server system property overrides the local default.
            val server = System.getProperty("diglett.server", "http://localhost:8089/")
            // The same URL goes in as both server arguments; a throw is caught so the getters and
            // the view below still run.
            module.initSdk(server, server, "c2VjcmV0", "app", "en", "https://img.example/")
        } catch (e: Exception) {
            println("[host] initSdk: DiglettGuard refused the secret (its key is not in this source): $e")
        }
        module.getImageUrlQbs("shop.png", promise("getImageUrlQbs"))
        module.getBuildings(promise("getBuildings"))
        println("[host] getBuildings: waiting (the map data never downloads behind the guard)")

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = manager.createView(ThemedReactContext(app, activity))
        manager.setLocale(view, "en")
        // The id is the tag the emitter prints as the view an event came from.
        view.id = 11
        activity.setContentView(view)
        // Runs the messages queued on the main looper, so work posted while attaching has happened
        // before the final print.
        shadowOf(Looper.getMainLooper()).idle()
        println("[host] ${manager.name} #${view.id} attached: the map waits for data")
    }
}
