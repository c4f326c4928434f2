/*
 * Base contract for drawable entities held by layers: they are scaled by a down-scale factor,
 * drawn with a matrix and zoom, and may be initialised and disposed.
 */
package com.ralrivex.library.diglett.model

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix

abstract class DiglettViewEntity {
    abstract fun updateDownScale(scale: Int)
    open fun init(context: Context) {}
    abstract fun draw(canvas: Canvas,
                      matrix: Matrix,
                      zoom: Float,
                      animateFactor: Float = 1f,
                      animate: Boolean = false)

    open fun dispose() {}
}
