/*
 * Combines four drawing layers (location, path, features and info window) behind one controller.
 * Property setters push new entities, scaled by the current downScale, into the matching layer.
 * Each touch is offered to every layer, and drawing paints the layers in a fixed stacking order.
 * Layer updates become refresh requests, which are batched into 100 ms windows so
 * onInvalidateNeedListener fires at most once per window. Feature presses can vibrate and are
 * published on onPoiChanges, while touches that no layer handles are published on
 * onSpacePressEvent. dispose releases the layers and ends the refresh subscription.
 */
package com.ralrivex.library.diglett

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.MotionEvent

import com.jakewharton.rxrelay2.PublishRelay
import com.ralrivex.library.diglett.layer.DiglettFeatureLayer
import com.ralrivex.library.diglett.layer.DiglettViewInfoWindowLayer
import com.ralrivex.library.diglett.layer.DiglettViewLocationLayer
import com.ralrivex.library.diglett.layer.DiglettViewPathLayer
import com.ralrivex.library.diglett.model.DiglettViewFeature
import com.ralrivex.library.diglett.model.DiglettViewInfoWindow
import com.ralrivex.library.diglett.model.DiglettViewLocation
import com.ralrivex.library.diglett.model.DiglettViewPath

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.Date
import java.util.concurrent.TimeUnit

import timber.log.Timber

internal class DiglettController(
    context: Context,
    override val onSpacePressEvent: PublishRelay<FloatArray>,
    override val onPoiChanges: PublishRelay<DiglettViewFeature>
) : DiglettViewControllerInterface, DiglettViewDelegate {

    /**
     * Holds the refresh subscription so that dispose can end it.
     */
    private val compositeDisposable = CompositeDisposable()

    private val locationLayer = DiglettViewLocationLayer()
    private val pathLayer = DiglettViewPathLayer()
    private val featureLayer = DiglettFeatureLayer()
    private val infoWindowLayer = DiglettViewInfoWindowLayer()

    override var features: List<DiglettViewFeature>? = null
    override var mapIdentifier: String = ""
    override var lastKnownLocation: DiglettViewLocation? = null
        set(value) {
            field = value
            // A null location leaves the layer's previous entity in place; unlike path and
            // infoWindow, the layer is not reset.
            value ?: return
            locationLayer.updateEntity(value, downScale)
        }
    override var path: DiglettViewPath? = null
        set(value) {
            field = value
            // A null path resets the layer, so the old route stops being drawn.
            value?.let { pathLayer.updateEntity(it, downScale) } ?: run { pathLayer.reset() }
        }
    override var currentNode: Any? = null
        set(value) {
            field = value
            // Assigning null leaves the path layer's previous node unchanged.
            value?.let { pathLayer.currentNode = it }
        }

    override var infoWindow: DiglettViewInfoWindow? = null
        set(value) {
            field = value
            value?.let { infoWindowLayer.updateEntity(it, downScale) } ?: run { infoWindowLayer.reset() }
        }

    /**
     * Entity setters pass the scale that is current at that moment; a later change reaches each
     * layer through updateDownScale and triggers a redraw.
     */
    override var downScale: Int = 1
        set(value) {
            field = value
            locationLayer.updateDownScale(value)
            pathLayer.updateDownScale(value)
            featureLayer.updateDownScale(value)
            infoWindowLayer.updateDownScale(value)
            requestRefresh()
        }

    /**
     * Each request carries a timestamp, but only the arrival of a request matters; the value
     * itself is never read.
     */
    private val refresher: Subject<Long> = PublishSubject.create()

    var onInvalidateNeedListener: (() -> Unit)? = null
    /**
     * Nullable because getSystemService can return null; in that case vibrate does nothing.
     */
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    init {
        locationLayer.init(context)
        locationLayer.onLayerUpdateListener = { requestRefresh() }

        pathLayer.init(context)
        pathLayer.onLayerUpdateListener = { requestRefresh() }

        featureLayer.init(context)
        featureLayer.onLayerUpdateListener = { requestRefresh() }
        // On a feature press, the device vibrates first if the config allows it, and then the
        // feature is published.
        featureLayer.onFeaturePressListener = {
            if (DiglettConfigs.enableVibrate)
                vibrate(DiglettConfigs.vibrateMs)

            onPoiChanges.accept(it)
        }

        infoWindowLayer.onLayerUpdateListener = { requestRefresh() }

        observeRefreshEvent()
    }

    override fun onTouchEvent(event: MotionEvent, matrix: Matrix): Boolean {
        // Every layer receives the event, so no short-circuit here
        val uiEventNeedRefresh = locationLayer.onTouchEvent(event, matrix) or
                featureLayer.onTouchEvent(event, matrix) or
                pathLayer.onTouchEvent(event, matrix) or
                infoWindowLayer.onTouchEvent(event, matrix)

        // A handled touch returns true and does not count as a press on empty space.
        if (uiEventNeedRefresh) {
            return true
        } else {
            // Publishes the raw view coordinates of the event, which are not mapped through the
            // matrix. It then clears the location, feature and info-window layers, asks for a
            // redraw and returns false.
            onSpacePressEvent.accept(floatArrayOf(event.x, event.y))
            locationLayer.reset()
            featureLayer.reset()
            infoWindowLayer.reset()
            requestRefresh()
        }

        return false
    }

    override fun draw(canvas: Canvas, matrix: Matrix, zoom: Float) {
        // Later layers paint over earlier ones: features at the bottom, then path and location,
        // with the info window on top.
        featureLayer.draw(canvas, matrix, zoom)
        pathLayer.draw(canvas, matrix, zoom)

        val identifier = lastKnownLocation?.map?.identifier

        // A null location gives a null identifier, which never equals the non-null mapIdentifier,
        // so nothing is drawn. A location on another map is skipped in the same way.
        if (identifier == mapIdentifier)
            locationLayer.draw(canvas, matrix, zoom)

        infoWindowLayer.draw(canvas, matrix, zoom)
    }

    override fun updateFeatures() {
        // Assigning features does not update the layer; call this afterwards. A null list leaves
        // the layer unchanged.
        features?.let { featureLayer.updateEntity(it, downScale) }
    }

    override fun dispose() {
        pathLayer.dispose()
        featureLayer.dispose()
        locationLayer.dispose()
        infoWindowLayer.dispose()
        compositeDisposable.dispose()
    }

    fun animateFeature(node: FloatArray) {
        featureLayer.animateFeature(node)
    }

    private fun requestRefresh() {
        refresher.onNext(Date().time)
    }

    /**
     * buffer emits a list every 100 ms even when no request arrived, which is why empty lists are
     * ignored. For example, five requests within one window cause a single invalidate. Returns the
     * result of add.
     */
    private fun observeRefreshEvent(): Boolean {
        return compositeDisposable.add(
            refresher
                .buffer(100, TimeUnit.MILLISECONDS)
                .subscribe({ timestamps ->
                    if (timestamps.isNotEmpty())
                        onInvalidateNeedListener?.invoke()

                }, { e -> Timber.e(e) })
        )
    }

    private fun vibrate(ms: Long) {
        vibrator?.let {
            // API 26 and above take a VibrationEffect at default amplitude; older versions use the
            // long-based vibrate call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                it.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            else
                it.vibrate(ms)
        }
    }
}
