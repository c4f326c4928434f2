/*
 * Declares a controller that draws onto a canvas through a matrix and zoom, handles touches, and
 * carries a map identifier.
 */
package com.ralrivex.library.diglett

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent

interface DiglettViewControllerInterface {
    var mapIdentifier: String
    fun draw(canvas: Canvas, matrix: Matrix, zoom: Float)
    fun onTouchEvent(event: MotionEvent, matrix: Matrix): Boolean
    fun dispose()
    fun updateFeatures()

}
