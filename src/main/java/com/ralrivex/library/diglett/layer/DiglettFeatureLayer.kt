/*
 * Draws a list of map features, animates the one last pressed and reports presses. updateEntity
 * disposes the old features, swaps in the new list, applies the down-scale and re-subscribes. When
 * it subscribes, each feature is initialised with the context, and its Success statuses are
 * batched per featureRefreshSeconds window; each non-empty batch triggers one redraw. init must
 * run before observeFeatures reads the lateinit context. The animator moves animatorValue from
 * featureDownScale to 1 and asks the owner to redraw on every frame.
 */
package com.ralrivex.library.diglett.layer

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.view.MotionEvent

import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett.model.DiglettViewFeature
import com.ralrivex.library.diglett.model.DiglettViewFeatureStatus

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import timber.log.Timber

import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class DiglettFeatureLayer : DiglettLayer<List<DiglettViewFeature>>() {

    /**
     * Set in init and read when the features are initialised.
     */
    private lateinit var context: WeakReference<Context>

    /**
     * Cleared on each updateEntity and disposed for good in dispose.
     */
    private val compositeDisposable = CompositeDisposable()

    private val features = mutableListOf<DiglettViewFeature>()

    private val animator = ValueAnimator.ofFloat(DiglettConfigs.featureDownScale, 1f).apply {
        duration = DiglettConfigs.featureEnlargeMs
        addUpdateListener {
            animatorValue = it.animatedValue as Float
            onLayerUpdateListener?.invoke()
        }
    }

    /**
     * Scale factor passed to each feature's draw; reset sets it to 1.
     */
    private var animatorValue = DiglettConfigs.featureDownScale

    private var lastPressedFeature: DiglettViewFeature? = null

    var onFeaturePressListener: ((DiglettViewFeature) -> Unit)? = null

    override fun updateEntity(entity: List<DiglettViewFeature>, downScale: Int) {
        // The old features are disposed and the old subscription is cleared before the list is
        // replaced, so their status events no longer trigger redraws.
        disposeFeature()
        compositeDisposable.clear()
        features.clear()
        features.addAll(entity)
        updateDownScale(downScale)
        observeFeatures()
    }

    override fun init(context: Context) {
        this.context = WeakReference(context)
        observeFeatures()
    }

    override fun draw(canvas: Canvas, matrix: Matrix, zoom: Float) {
        var topFeature: DiglettViewFeature? = null

        // The pressed feature is drawn last so it stays on top of the others
        for (feature in features) {
            if (lastPressedFeature == feature) {
                topFeature = feature
                continue
            }
            feature.draw(canvas, matrix, zoom, animatorValue, false)
        }

        // Drawn with the highlight flag set, after all the others.
        topFeature?.draw(canvas, matrix, zoom, animatorValue, true)
    }

    override fun updateDownScale(downScale: Int) {
        features.forEach { it.updateDownScale(downScale) }
    }

    override fun onTouchEvent(event: MotionEvent, matrix: Matrix): Boolean {
        for (feature in features) {
            // Features are checked in list order, so when touch areas overlap the earliest feature
            // wins and the touch is consumed.
            if (isClickOnFeature(matrix, feature, floatArrayOf(event.x, event.y))) {
                animator.start()
                lastPressedFeature = feature
                onFeaturePressListener?.invoke(feature)
                return true
            }
        }

        return false
    }

    override fun tag(): String {
        return "DiglettFeatureLayer"
    }

    override fun reset() {
        animator.cancel()
        // Set to the animation's end value, so after a reset features draw at full scale.
        animatorValue = 1f
        lastPressedFeature = null
    }

    override fun dispose() {
        onLayerUpdateListener = null
        onFeaturePressListener = null
        context.clear()
        disposeFeature()
        compositeDisposable.dispose()
    }

    fun animateFeature(node: FloatArray) {
        // Needs an exact float match on the bitmap point; if nothing matches, nothing changes and
        // no listener fires.
        val feature = features.find { it.pointOnBitmap[0] == node[0] && it.pointOnBitmap[1] == node[1] }
        if (feature != null) {
            animator.start()
            lastPressedFeature = feature
        }
    }

    /**
     * A touch hits when it falls in a square of side touchArea centred on the feature's on-screen
     * point. For example, with touchArea 40 and the feature at (100, 200), hits cover x 80 to 120
     * and y 180 to 220, with the right and bottom edges excluded by RectF.contains.
     */
    private fun isClickOnFeature(matrix: Matrix, feature: DiglettViewFeature, click: FloatArray): Boolean = with(DiglettConfigs) {
        val featurePoint = feature.getPointOnView(matrix)

        return@with RectF().apply {
            left = featurePoint[0] - touchArea / 2
            top = featurePoint[1] - touchArea / 2
            right = featurePoint[0] + touchArea / 2
            bottom = featurePoint[1] + touchArea / 2
        }.contains(click[0], click[1])
    }

    private fun observeFeatures() {
        compositeDisposable.add(
            Observable.fromIterable(features)
                .flatMap {
                    // Each feature is initialised here, at subscription time, and its status
                    // stream is merged with the others.
                    it.init(context.get()!!);
                    it.statusPublisher
                }
                .filter { it == DiglettViewFeatureStatus.Success }
                .buffer(DiglettConfigs.featureRefreshSeconds.toLong(), TimeUnit.SECONDS)
                .subscribe({
                    // buffer emits a list for every window even when it is empty, so empty lists
                    // are skipped to avoid redraws with nothing new.
                    if (it.size > 0) {
                        onLayerUpdateListener?.invoke()
                    }
                }, { Timber.e(it) })
        )
    }

    private fun disposeFeature() = features.forEach { it.dispose() }
}
