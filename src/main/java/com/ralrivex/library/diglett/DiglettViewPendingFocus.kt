/*
 * Holds a bitmap point, a zoom level and whether the point is a feature.
 */
package com.ralrivex.library.diglett

class DiglettViewPendingFocus(
    val pointOnBitmap: FloatArray,
    val zoom: Float,
    val isFeature: Boolean = false
)
