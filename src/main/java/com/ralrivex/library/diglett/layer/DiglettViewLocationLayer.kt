/*
 * Holds at most one location entity as a view layer. Each new entity replaces the old one, gets
 * the given down-scale and fires the update listener so the host redraws it. Touches pass through.
 */
package com.ralrivex.library.diglett.layer

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent

import com.ralrivex.library.diglett.model.DiglettViewEntity
import com.ralrivex.library.diglett.model.DiglettViewLocation

class DiglettViewLocationLayer : DiglettLayer<DiglettViewLocation>() {

    private var location: DiglettViewLocation? = null

    /**
     * Draws nothing until updateEntity has supplied a location.
     */
    override fun draw(canvas: Canvas, matrix: Matrix, zoom: Float) {
        location?.draw(canvas, matrix, zoom)
    }

    override fun onTouchEvent(event: MotionEvent, matrix: Matrix): Boolean {
        return false // dont consume the event
    }

    override fun updateEntity(entity: DiglettViewLocation, downScale: Int) {
        location = entity
        updateDownScale(downScale)
        onLayerUpdateListener?.invoke()
    }

    override fun updateDownScale(downScale: Int) {
        location?.updateDownScale(downScale)
    }

    override fun tag(): String {
        return DiglettViewLocationLayer::class.java.simpleName
    }

    /**
     * Only drops the listener; the held location stays in place.
     */
    override fun dispose() {
        onLayerUpdateListener = null
    }
}
