package com.ralrivex.library.diglett

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.reactivex.subjects.PublishSubject
import kotlin.math.roundToInt

/**
 * This class is using to read the compass values of the mobile device
 */
class DiglettCompass(private val sensorManager: SensorManager): SensorEventListener {
    private val mAccelerometerSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    private val mMagneticSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    private var magneticFieldValues = FloatArray(3)

    private var accelerometerValues = FloatArray(3)

    val orientationPublisher = PublishSubject.create<Int>()

    /**
     * Each reading replaces the stored array for its sensor type and recomputes using the latest
     * pair. Until both sensors have reported, the other array is still the all-zero initial one.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticFieldValues = event.values
        } else if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            accelerometerValues = event.values
        }

        calculateOrientation()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }

    /**
     * Start the compass
     */
    fun start() {
        // Both sensors are required. If either is absent, nothing is registered and no orientation
        // is ever published.
        if (mAccelerometerSensor != null && mMagneticSensor != null) {
            sensorManager.registerListener(
                this,
                mAccelerometerSensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
            sensorManager.registerListener(
                this,
                mMagneticSensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )

            // Publishes one value right away when the stored readings allow it, before the first
            // sensor event arrives.
            calculateOrientation()
        }
    }

    /**
     * Call this after the activity or fragment pause
     */
    fun stop() {
        if (mAccelerometerSensor != null && mMagneticSensor != null) {
            sensorManager.unregisterListener(this, mAccelerometerSensor)
            sensorManager.unregisterListener(this, mMagneticSensor)
        }
    }

    /**
     * Call this after the activity or fragment destroy
     */
    fun destroy() {
        stop()
        // Completing the subject ends the stream for subscribers. Any later onNext is ignored, so
        // a completed compass cannot be restarted usefully.
        orientationPublisher.onComplete()
    }

    private fun calculateOrientation() {
        var values = FloatArray(3)
        val R = FloatArray(9)

        // The return value is false when the readings are unusable, e.g. before both sensors have
        // reported; nothing is published then.
        if (!SensorManager.getRotationMatrix(
            R,
            null,
            accelerometerValues,
            magneticFieldValues
        )) return

        SensorManager.getOrientation(R, values)

        //Convert the values from radian into degree
        values[0] = Math.toDegrees(values[0].toDouble()).toFloat() // x-axis
        values[1] = Math.toDegrees(values[1].toDouble()).toFloat() // y-axis
        values[2] = Math.toDegrees(values[2].toDouble()).toFloat() // z-axis

        //Normalize the azimuth into the range 0..360
        val orientation = ((values[0] + 360) % 360).roundToInt()

        orientationPublisher.onNext(orientation)
    }

}
