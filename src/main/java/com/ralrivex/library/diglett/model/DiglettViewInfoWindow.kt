/*
 * Draws an Android view as a bitmap above one point on the map canvas. The view is drawn into a
 * bitmap when the object is built, and again on the next draw after bitmapReload is set. On each
 * draw, location is mapped through the current matrix, and updateDownScale keeps it matched to the
 * bitmap's scale. dispose releases the view and recycles the bitmap, so draw must not run after
 * it.
 */
package com.ralrivex.library.diglett.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View

import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett.DiglettViewInfoWindowAsyncView

class DiglettViewInfoWindow(
    var location: FloatArray,
    val view: DiglettViewInfoWindowAsyncView
) : DiglettViewEntity() {
    private val pointOnView = floatArrayOf(0F, 0F)
    private val paint = Paint()
    private var downScale = 1
    var bitmapReload = false
    /**
     * This is drawn once at construction; set bitmapReload after the view's content changes so
     * draw replaces it.
     */
    private var bitmap: Bitmap = view.toBitmap()
    override fun draw(canvas: Canvas, matrix: Matrix, zoom: Float, animateFactor: Float, animate: Boolean) {
        if (bitmapReload) {
            bitmap = view.toBitmap()
            bitmapReload = false
        }
        matrix.mapPoints(pointOnView, location)
        // The bitmap is centred on the point, and its bottom edge sits infoWindowMargin above it;
        // a 100 px wide bitmap at x = 300 starts at x = 250.
        canvas.drawBitmap(
            bitmap,
            pointOnView[0] - bitmap.width / 2,
            pointOnView[1] - bitmap.height - DiglettConfigs.infoWindowMargin,
            paint
        )
    }

    override fun dispose() {
        view.dispose()
        bitmap.recycle()
    }

    /**
     * Converts location from the old divisor to the new one: x = 400 at downScale 1 becomes 200
     * for scale 2.
     */
    override fun updateDownScale(scale: Int) {
        location = floatArrayOf(
            location[0] * downScale / scale,
            location[1] * downScale / scale
        )
        downScale = scale
    }

    // Renders the view offscreen into a new bitmap
    private fun View.toBitmap(): Bitmap {
        // A measure spec of 0 is UNSPECIFIED, so the view reports its own wanted size.
        measure(0, 0)
        val bitmap: Bitmap = Bitmap.createBitmap(
            measuredWidth,
            measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val bitmapHolder = Canvas(bitmap)
        // Layout must run before draw so the view and its children have positions.
        layout(0, 0, measuredWidth, measuredHeight)
        draw(bitmapHolder)
        return bitmap
    }
}
