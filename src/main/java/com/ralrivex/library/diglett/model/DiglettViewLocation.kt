/*
 * Draws a position marker on the map: a translucent accuracy halo, a white-ringed dot in the theme
 * colour and, when angle is set, a heading triangle. The point is kept in bitmap coordinates and
 * mapped through the matrix on every draw; updateDownScale rescales it when the bitmap's scale
 * divisor changes. All paints are set up once, in init, from themeColor.
 */
package com.ralrivex.library.diglett.model

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path

import kotlin.math.atan2
import kotlin.math.roundToInt

open class DiglettViewLocation internal constructor(
    var pointOnBitmap: FloatArray,
    private val accuracy: Float,
    private val themeColor: Int,
    val map: DiglettViewMap
) :
    DiglettViewEntity() {
    /**
     * Scratch buffer that mapPoints overwrites on each draw.
     */
    private val pointOnView = floatArrayOf(0F, 0F)
    /**
     * Divisor now applied to pointOnBitmap; it starts at 1, so the first coordinates are taken as
     * full scale.
     */
    private var downScale = 1
    private val paintIndicator = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintCircle = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintWhiteOutline = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paintTolerance = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Heading in degrees; null hides the triangle.
     */
    var angle: Int? = null

    init {
        paintIndicator.apply {
            style = Paint.Style.FILL
            color = themeColor
        }
        paintCircle.apply {
            style = Paint.Style.FILL
            color = themeColor
        }
        paintWhiteOutline.apply {
            style = Paint.Style.STROKE
            color = Color.WHITE
            strokeWidth = WHITE_STROKE_WIDTH.toFloat()
        }
        paintTolerance.apply {
            style = Paint.Style.FILL
            color = themeColor
            // An alpha of 50 out of 255 lets the map show through the halo.
            alpha = 50
        }
    }

    /**
     * Same conversion as for the info window: x = 400 at divisor 1 becomes 200 for scale 2.
     */
    override fun updateDownScale(scale: Int) {
        pointOnBitmap = floatArrayOf(
            pointOnBitmap[0] * downScale / scale,
            pointOnBitmap[1] * downScale / scale
        )
        downScale = scale
    }

    override fun draw(canvas: Canvas, matrix: Matrix, zoom: Float, animateFactor: Float, animate: Boolean) {
        matrix.mapPoints(pointOnView, pointOnBitmap)
        // The halo grows with zoom: accuracy 15 at zoom 2 gives a radius of 20 + 30 = 50 px. It is
        // drawn first, so the dot covers it.
        canvas.drawCircle(
            pointOnView[0],
            pointOnView[1],
            LOCATION_CIRCLE_SIZE + accuracy * zoom,
            paintTolerance
        )
        // The 10 px stroke straddles the radius, and the fill drawn next covers its inner half,
        // leaving a 5 px white ring outside the dot.
        canvas.drawCircle(
            pointOnView[0],
            pointOnView[1],
            LOCATION_CIRCLE_SIZE.toFloat(),
            paintWhiteOutline
        )
        canvas.drawCircle(
            pointOnView[0],
            pointOnView[1],
            LOCATION_CIRCLE_SIZE.toFloat(),
            paintCircle
        )
        drawIndicator(canvas, matrix)
    }

    // Draws a heading arrow, corrected for the map's north and the current matrix rotation
    private fun drawIndicator(canvas: Canvas, matrix: Matrix) {
        if (angle == null) return
        // Reads the property once, so the null check above still holds.
        val currentAngle = angle!!
        val mat = FloatArray(9)
        matrix.getValues(mat)
        // Takes the canvas rotation in radians from the matrix's MSKEW_X and MSCALE_X entries; a
        // uniform scale cancels out of the ratio.
        val rotation = atan2(mat[Matrix.MSKEW_X].toDouble(), mat[Matrix.MSCALE_X].toDouble()).toFloat()
        val matBitmapAngle = (rotation * (180 / Math.PI)).roundToInt()
        // The -90 turns canvas angles, where 0 points right, so that a heading of 0 points up.
        // With a heading of 0, north 0 and no rotation this gives -90, which puts the tip 50 px
        // straight above the dot.
        val angle = currentAngle + map.north - matBitmapAngle - 90
        val outX = pointOnView[0] + Math.cos(Math.toRadians(angle.toDouble())) * 50.0
        val outY = pointOnView[1] + Math.sin(Math.toRadians(angle.toDouble())) * 50.0
        // The base corners sit 35 px out at ±22.5° from the tip, which makes a narrow triangle.
        val leftX = pointOnView[0] + Math.cos(Math.toRadians(angle - 22.5)) * 35.0
        val leftY = pointOnView[1] + Math.sin(Math.toRadians(angle - 22.5)) * 35.0
        val rightX = pointOnView[0] + Math.cos(Math.toRadians(angle + 22.5)) * 35.0
        val rightY = pointOnView[1] + Math.sin(Math.toRadians(angle + 22.5)) * 35.0
        val path = Path().apply {
            moveTo(outX.toFloat(), outY.toFloat())
            lineTo(leftX.toFloat(), leftY.toFloat())
            lineTo(rightX.toFloat(), rightY.toFloat())
            close()
        }
        canvas.drawPath(path, paintIndicator)
    }

    companion object {
        /**
         * Both sizes are view pixels and do not change with zoom.
         */
        const val LOCATION_CIRCLE_SIZE = 20
        const val WHITE_STROKE_WIDTH = 10
    }
}
