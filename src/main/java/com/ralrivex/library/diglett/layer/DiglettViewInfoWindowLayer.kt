/*
 * Layer holding at most one info window. Assigning a window disposes the previous one and starts
 * the new view's async load.
 */
package com.ralrivex.library.diglett.layer

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent

import com.ralrivex.library.diglett.model.DiglettViewInfoWindow

class DiglettViewInfoWindowLayer : DiglettLayer<DiglettViewInfoWindow>() {

    var window: DiglettViewInfoWindow? = null
        set(value) {
            field?.dispose()
            field = value
            // When the async work finishes, the window is flagged to reload its bitmap and a
            // redraw is requested. The callback reads the property, so it acts on whichever window
            // is current at that time.
            field?.view?.onAsyncProcessFinished = {
                window?.bitmapReload = true
                onLayerUpdateListener?.invoke()
            }
            field?.view?.invokeAsync()
        }

    override fun draw(canvas: Canvas, matrix: Matrix, zoom: Float) {
        window?.draw(canvas, matrix, zoom)
    }

    override fun updateEntity(entity: DiglettViewInfoWindow, downScale: Int) {
        window = entity
        onLayerUpdateListener?.invoke()
    }

    override fun updateDownScale(downScale: Int) {
        window?.updateDownScale(downScale)
    }

    /**
     * Info windows never consume touches.
     */
    override fun onTouchEvent(event: MotionEvent, matrix: Matrix) = false

    override fun tag(): String {
        return "DiglettViewInfoWindowLayer"
    }

    override fun dispose() {
        onLayerUpdateListener = null
        window?.dispose()
    }

    override fun reset() {
        // Assigning null disposes the current window through the setter.
        window = null
        onLayerUpdateListener?.invoke()
    }
}
