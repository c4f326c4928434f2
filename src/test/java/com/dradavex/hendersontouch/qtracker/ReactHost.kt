package com.dradavex.hendersontouch.qtracker

import android.view.View
import com.dradavex.hendersontouch.MainActivity
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Test helper playing React Native's host part: QTrackerPackage's view manager creates
 * RNQTrackerView in an Activity with its locale prop, commands go through receiveCommand, and
 * every event the view sends is recorded.
 */
class ReactHost(locale: String) {
    /**
     * Each entry is an event name with its payload, in arrival order; events(name) filters this
     * list.
     */
    val events = mutableListOf<Pair<String, WritableMap?>>()
    val appContext = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply {
        // With this emitter registered as the JS module, the events the view sends end up in the
        // list.
        setJSModule(RCTEventEmitter::class.java, RCTEventEmitter { _, name, event -> events.add(name to event) })
    }
    /**
     * Only the first view manager is taken; if QTrackerPackage lists another first, this cast
     * fails.
     */
    val manager = QTrackerPackage().createViewManagers(appContext)[0] as QTrackerManager
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The view is given an id and its locale here, before attach() adds it to the activity.
     */
    val view: QTrackerView = manager.createView(ThemedReactContext(appContext, activity)).apply {
        id = View.generateViewId()
        manager.setLocale(this, locale)
    }

    /** Adds the view to the activity, which starts its map manager. */
    fun attach() = activity.setContentView(view)

    /**
     * React Native passes command arguments as an array, so they are wrapped in a JavaOnlyArray.
     */
    fun command(name: String, vararg args: Any) = manager.receiveCommand(view, name, JavaOnlyArray.of(*args))

    fun events(name: String) = events.filter { it.first == name }.map { it.second }
}
