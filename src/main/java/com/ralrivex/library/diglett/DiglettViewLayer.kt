/*
 * Contract for a map layer: it is initialised with a context, fed data of type T with a
 * down-scale, drawn and touched through a matrix, and disposed.
 */
package com.ralrivex.library.diglett

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent

interface DiglettViewLayer<T> {

    fun init(context: Context)

    fun draw(canvas: Canvas, matrix: Matrix)

    fun updateLayerData(data: T, downScale: Int)

    fun updateDownScale(downScale: Int)

    fun setOnLayerUpdateListener(listener: () -> Unit)

    fun onTouchEvent(event: MotionEvent, matrix: Matrix): Boolean

    fun tag(): String

    fun dispose()
}
