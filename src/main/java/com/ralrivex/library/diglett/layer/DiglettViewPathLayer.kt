/*
 * Draws one path entity and animates it with a phase value that a 100 ms ticker raises while a
 * path is set. Setting a path resets the phase to zero and, when path animation is enabled in the
 * configs, replaces any running ticker. Reset stops the ticker. Each tick and each entity or node
 * change calls the update listener so the host redraws, and draw hands the current phase to the
 * path.
 */
package com.ralrivex.library.diglett.layer

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent

import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett.model.DiglettViewPath
import com.ralrivex.library.diglett.utils.RxUtils

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import timber.log.Timber

class DiglettViewPathLayer : DiglettLayer<DiglettViewPath>() {

    private val compositeDisposable = CompositeDisposable()

    private var path: DiglettViewPath? = null
    /**
     * Grows by 15 per tick, so after the ticks at 0, 100, 200 and 300 ms it is 60.
     */
    private var phase = 0f

    private fun setPath(value: DiglettViewPath?) {
        this.path = value
        if (value != null) {
            phase = 0f
            setupAnimationCounter()
        } else {
            compositeDisposable.clear()
        }
    }

    var currentNode: Any?
        get() = path?.currentNode
        set(value) {
            // A null assignment is ignored, so the path keeps its current node.
            if (value != null) {
                path?.currentNode = value
                onLayerUpdateListener?.invoke()
            }
        }

    override fun draw(canvas: Canvas, matrix: Matrix, zoom: Float) {
        path?.draw(canvas, matrix, zoom, phase)
    }

    override fun onTouchEvent(event: MotionEvent, matrix: Matrix): Boolean {
        return false // dont consume the event
    }

    override fun updateEntity(entity: DiglettViewPath, downScale: Int) {
        setPath(entity)
        currentNode = null
        updateDownScale(downScale)
        onLayerUpdateListener?.invoke()
    }

    override fun updateDownScale(downScale: Int) {
        path?.updateDownScale(downScale)
    }

    override fun tag(): String {
        return DiglettViewPathLayer::class.java.simpleName
    }

    override fun dispose() {
        onLayerUpdateListener = null
        // Once disposed, the composite at once disposes anything added later, so this layer cannot
        // animate again.
        compositeDisposable.dispose()
    }

    override fun reset() {
        setPath(null)
        currentNode = null
        phase = 0f
        onLayerUpdateListener?.invoke()
        compositeDisposable.clear()
    }

    private fun setupAnimationCounter() {
        if (!DiglettConfigs.enablePathAnimation) {
            return
        }
        // Cleared first so that repeated path updates never leave two tickers raising the phase.
        compositeDisposable.clear()
        compositeDisposable.add(Observable.interval(0, 100, TimeUnit.MILLISECONDS)
                .compose(RxUtils.applySchedulers())
                .subscribe({
                    phase += 15
                    onLayerUpdateListener?.invoke()
                }, {
                    Timber.e(it)
                })
        )
    }
}
