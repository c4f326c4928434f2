package com.ralrivex.library.diglett_data

import android.content.Context
import android.os.Looper
import diglettserver.DiglettServer
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: the map-server stand-in on loopback, and the SDK started behind DiglettGuard (whose
 * key is not in this source) by calling what Diglett.initWithConfigs calls after the unlock.
 */
object MapServerSdk {
    /**
     * Port 0 picks a free port. Being lazy, one server is started per JVM and shared by every
     * test.
     */
    val server: DiglettServer by lazy { DiglettServer.start(0) }

    fun initBehindGuard(context: Context, secret: String = DiglettServer.APP_SECRET) {
        val config = DiglettConfigs(server.baseUrl(), server.baseUrl(), secret, DiglettServer.APP_ID)
        // The parameter types must match exactly. Boolean and Int need their primitive classes, or
        // the lookup throws NoSuchMethodException.
        val initInternal = Diglett::class.java.getDeclaredMethod(
            "initInternal", Context::class.java, DiglettConfigs::class.java,
            Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType
        )
        initInternal.isAccessible = true
        // Diglett is an object, so the singleton itself is the receiver.
        initInternal.invoke(Diglett, context, config, false, 60)
    }

    /** Starts the SDK behind the guard and waits until its data is downloaded. */
    fun download(context: Context) {
        initBehindGuard(context)
        idleUntil { DiglettStatusTracker.status.value == true }
    }

    /** Runs the main looper until the condition holds. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline uses wall-clock time. check throws IllegalStateException("timed out") once
        // it passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets work on background threads make progress between looper runs.
            Thread.sleep(10)
        }
    }
}
