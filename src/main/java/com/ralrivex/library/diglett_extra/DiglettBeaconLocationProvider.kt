/*
 * Scanning starts only after runWithPermissionGranted finds both permissions granted, then follows
 * onResume and onPause until onDestroy stops it for good. Each result is parsed as an iBeacon
 * frame and matched by uuid, major and minor against Beacon nodes across all cached buildings. A
 * match is stored as the latest reading for that node. Stale readings are then dropped, and the
 * strongest one left is pushed to location with its floor plan, node coordinates and an accuracy
 * estimated from the signal.
 */
package com.ralrivex.library.diglett_extra

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.model.ui.DiglettNode
import com.ralrivex.library.diglett_data.model.ui.NodeType
import io.reactivex.subjects.BehaviorSubject
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.math.pow

/**
 * Locates the user by iBeacon advertisements: a Bluetooth LE scan whose results are matched against
 * the cached Beacon nodes; the strongest beacon heard within the last READING_AGE_MS places the user
 * at its node.
 */
class DiglettBeaconLocationProvider(private val context: Context) : LocationProvider {
    /**
     * A BehaviorSubject, so a subscriber arriving late still receives the last location.
     */
    override val location: BehaviorSubject<DiglettLocation> = BehaviorSubject.create()

    /**
     * Set only by runWithPermissionGranted; while false, startScan returns at once, so onResume
     * cannot start a scan before that check.
     */
    private var permitted = false
    private var scanning = false
    private var destroyed = false
    /**
     * Latest reading per node id; a node heard again overwrites its entry.
     */
    private val readings = mutableMapOf<String, Reading>()

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = onResults(listOf(result))

        override fun onBatchScanResults(results: MutableList<ScanResult>) = onResults(results)
    }

    override fun runWithPermissionGranted() {
        // One permission missing keeps permitted false and the scan off.
        permitted = PERMISSIONS.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        startScan()
    }

    override fun onResume() = startScan()

    override fun onPause() = stopScan()

    override fun onDestroy() {
        stopScan()
        // Set after stopping, so a later onResume leaves the scan off.
        destroyed = true
    }

    private fun scanner() =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.bluetoothLeScanner

    private fun startScan() {
        if (!permitted || scanning || destroyed) return
        val scanner = scanner() ?: return
        scanner.startScan(callback)
        scanning = true
    }

    private fun stopScan() {
        if (!scanning) return
        scanner()?.stopScan(callback)
        scanning = false
    }

    private fun onResults(results: List<ScanResult>) {
        val now = SystemClock.elapsedRealtime()
        results.forEach { result ->
            val data = result.scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID) ?: return@forEach
            // iBeacon: 0x02 0x15, uuid (16 bytes), major (2), minor (2), measured power at 1 m (1)
            if (data.size < 23 || data[0] != 0x02.toByte() || data[1] != 0x15.toByte()) return@forEach
            // The view starts at offset 2 and ends at 23, past the two prefix bytes; ByteBuffer
            // reads big-endian by default.
            val buffer = ByteBuffer.wrap(data, 2, 21)
            // The two longs are the UUID's high and low 64 bits; toString gives lower case, hence
            // the case-insensitive match below.
            val uuid = UUID(buffer.long, buffer.long).toString()
            // The mask reads the field unsigned: a short of -1 becomes 65535.
            val major = buffer.short.toInt() and 0xFFFF
            val minor = buffer.short.toInt() and 0xFFFF
            val node = beaconNodes().firstOrNull {
                it.beacon!!.uuid.equals(uuid, true) && it.beacon.major == major && it.beacon.minor == minor
            } ?: return@forEach
            readings[node.id] = Reading(node, result.rssi, buffer.get().toInt(), now)
        }
        // Drops readings older than READING_AGE_MS, including those kept from earlier batches; if
        // none remain, nothing is emitted.
        readings.values.removeAll { now - it.time > READING_AGE_MS }
        val reading = readings.values.maxByOrNull { it.rssi } ?: return
        val node = reading.node
        // A node whose floor plan is not cached gives no location.
        val floorPlan = DiglettCache.findFloorPlan(node.floorPlanId) ?: return
        // Log-distance path loss in free space: the metres at which the signal falls to this rssi.
        val accuracy = 10.0.pow((reading.measuredPower - reading.rssi) / 20.0).toFloat()
        // Example: a measured power of -59 and an rssi of -79 give 10^((-59 + 79) / 20) = 10 m as
        // accuracy.
        location.onNext(DiglettLocation(floorPlan, node.x, node.y, accuracy, node.id))
    }

    private fun beaconNodes() = DiglettCache.buildings?.values.orEmpty()
        .flatMap { it.nodeList.values }
        .filter { it.nodeType == NodeType.Beacon && it.beacon != null }

    private data class Reading(val node: DiglettNode, val rssi: Int, val measuredPower: Int, val time: Long)

    companion object {
        private const val APPLE_COMPANY_ID = 0x004C
        private const val READING_AGE_MS = 5000L
        private val PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
