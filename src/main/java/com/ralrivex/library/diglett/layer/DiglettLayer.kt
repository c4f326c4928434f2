/*
 * Base for map layers: subclasses draw at a zoom, take entities with a down-scale and handle
 * touches, while reset, init and dispose default to no-ops.
 */
package com.ralrivex.library.diglett.layer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent

abstract class DiglettLayer<T> {

    var onLayerUpdateListener: (() -> Unit)? = null

    abstract fun draw(canvas: Canvas, matrix: Matrix, zoom: Float)

    abstract fun updateEntity(entity: T, downScale: Int)

    abstract fun updateDownScale(downScale: Int)

    abstract fun tag(): String

    open fun reset() {}

    open fun init(context: Context) {}

    open fun dispose() {}

    abstract fun onTouchEvent(event: MotionEvent, matrix: Matrix): Boolean

}
