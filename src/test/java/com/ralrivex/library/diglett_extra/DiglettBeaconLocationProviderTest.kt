/*
 * Drives beacon positioning end to end. RNQTrackerView is hosted through ReactHost, built beacon
 * advertisements are fed to the shadow Bluetooth scanner's callbacks, and the test reads where the
 * map places the user. host grants the scan permissions, downloads the data and waits for
 * onMapLoaded. hear builds one advertisement, delivers it and pumps the main looper. Private
 * fields reached by reflection expose the DiglettManager and its location provider. Scanning has
 * to follow permissions, the process lifecycle and the manager's destruction.
 */
package com.ralrivex.library.diglett_extra

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.dradavex.hendersontouch.qtracker.QTrackerDiglettManager
import com.dradavex.hendersontouch.qtracker.QTrackerView
import com.dradavex.hendersontouch.qtracker.ReactHost
import com.facebook.react.bridge.JavaOnlyMap
import com.ralrivex.library.diglett.DiglettView
import com.ralrivex.library.diglett_data.MapServerSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class DiglettBeaconLocationProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set to STATE_ON so the adapter reports Bluetooth as on.
     */
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        .also { shadowOf(it).setState(BluetoothAdapter.STATE_ON) }
    /**
     * A getter, so each use fetches the adapter's current scanner and its shadow.
     */
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)

    /** The map shown in RNQTrackerView once its data is in, with scanning allowed. */
    private fun host(): Pair<ReactHost, DiglettView> {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        MapServerSdk.download(context)
        val host = ReactHost("en").apply { attach() }
        // Waits for the view's onMapLoaded event, so the map is in place before any beacon is
        // heard.
        MapServerSdk.idleUntil { host.events("onMapLoaded").isNotEmpty() }
        return host to host.view.findViewById(com.dradavex.hendersontouch.R.id.dv_map)
    }

    /** An iBeacon advertisement (flags, then Apple's manufacturer data) heard at [rssi]. */
    private fun hear(major: Int, minor: Int, rssi: Int, power: Int = -59) {
        // ByteBuffer writes big-endian by default. After the header bytes come the UUID's two
        // halves, then major, minor and the measured power: 9+16+2+2+1 = 30 bytes.
        val ad = ByteBuffer.allocate(30).put(byteArrayOf(2, 1, 6, 26, 0xFF.toByte(), 0x4C, 0, 2, 0x15))
        UUID.fromString("3F2A6C1E-8B4D-4E7A-9C51-2D7F0B6A9E14").run { ad.putLong(mostSignificantBits).putLong(leastSignificantBits) }
        ad.putShort(major.toShort()).putShort(minor.toShort()).put(power.toByte())
        // ScanRecord.parseFromBytes turns the raw bytes into the record that a scan result
        // carries.
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(ad.array()), rssi, 0)
        // Every callback registered with the scanner receives the result.
        scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * QTrackerView keeps its QTrackerDiglettManager in a private field, which is reached by
     * reflection.
     */
    private fun QTrackerView.diglett() = (QTrackerView::class.java.getDeclaredField("manager")
        .apply { isAccessible = true }.get(this) as QTrackerDiglettManager).manager

    private fun DiglettManager.provider() = DiglettManager::class.java.getDeclaredField("locationProvider")
        .apply { isAccessible = true }.get(this) as LocationProvider

    @Test
    fun strongestBeaconPlacesTheUserFocusCentresOnItAndTheScanFollowsPermissionsAndLifecycle() {
        // The permissions are not granted yet, so runWithPermissionGranted starts no scan.
        DiglettBeaconLocationProvider(context).runWithPermissionGranted()
        assertEquals(0, scanner.scanCallbacks.size) // not permitted yet
        val (host, view) = host()
        val events = mutableListOf<DiglettEvent>()
        host.view.diglett().events.subscribe { events += it }
        hear(1, 2, rssi = -90) // beacon 8 by node 4
        hear(1, 1, rssi = -79) // beacon 7 by node 1: stronger
        hear(9, 9, rssi = -40) // not in the data
        // The raw location is the strongest known beacon's position, (40,230) on 1F. The weaker
        // beacon loses, and the loudest one is ignored because it is not in the data.
        assertEquals("fp-tower-1f", view.rawLocation!!.map.id)
        assertEquals(listOf(40f, 230f), view.rawLocation!!.pointOnBitmap.toList())
        val heard = host.view.diglett().provider().location.value!!
        assertEquals("node-7", heard.nodeId)
        assertEquals(10f, heard.accuracyMeter, 0.01f) // 20 dB under the measured power
        // Adjusted: snapped onto the floor's path 1-2.
        assertEquals(listOf(40f, 250f), view.lastKnownLocation!!.pointOnBitmap.toList())
        // Three advertisements were heard, but ReceivedFirstLocation is emitted once.
        assertEquals(1, events.count { it == DiglettEvent.ReceivedFirstLocation })

        // Switches the shown map to the pavilion's ground floor, away from the user.
        host.command("changeBuilding", JavaOnlyMap.of("buidingId", "bld-pavilion", "floorPlanId", "fp-pavilion-gf"))
        MapServerSdk.idleUntil { events.last() is DiglettEvent.LoadedMap }
        // focusCurrentLocation switches the map back to the user's floor at once and then loads
        // it.
        host.command("focusCurrentLocation")
        assertEquals("fp-tower-1f", view.map!!.id)
        MapServerSdk.idleUntil { events.count { it is DiglettEvent.LoadedMap } == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // the focus animation
        // The centre is the adjusted point (40,250), not the raw (40,230).
        val centre = view.centerInBitmap()
        assertEquals(40f, centre[0], 1f)
        assertEquals(250f, centre[1], 1f)

        // The scan follows the app's lifecycle; destroyed, it stays off.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // One scan runs once host() has granted the permissions.
        assertEquals(1, scanner.scanCallbacks.size)
        lifecycle.currentState = Lifecycle.State.RESUMED
        // Moving from RESUMED to CREATED is the pause that stops the scan, and resuming starts it
        // again.
        lifecycle.currentState = Lifecycle.State.CREATED // paused
        assertEquals(0, scanner.scanCallbacks.size)
        lifecycle.currentState = Lifecycle.State.RESUMED
        assertEquals(1, scanner.scanCallbacks.size)
        lifecycle.currentState = Lifecycle.State.CREATED
        host.view.diglett().onDestroy()
        // After onDestroy, even an explicit onResume does not restart scanning.
        host.view.diglett().onResume()
        assertEquals(0, scanner.scanCallbacks.size)
    }

    @Test
    fun theMapFollowsTheUserToAnotherFloorOnce() {
        val (_, view) = host()
        // The user is heard on 2F, and the shown map follows to 2F.
        hear(2, 1, rssi = -70) // beacon 17 on the tower's 2F
        assertEquals("fp-tower-2f", view.lastKnownLocation!!.map.id)
        MapServerSdk.idleUntil { view.map?.id == "fp-tower-2f" }
        // A later fix in another building moves the user's location but not the shown map.
        hear(3, 1, rssi = -60) // beacon 26 in the pavilion: the app allows one change only
        assertEquals("fp-pavilion-gf", view.rawLocation!!.map.id)
        assertEquals("fp-pavilion-gf", view.lastKnownLocation!!.map.id)
        assertEquals("fp-tower-2f", view.map!!.id)
    }
}
