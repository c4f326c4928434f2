/*
 * Carries an optional icon bitmap, which is null when there is no URL or the load failed.
 */
package com.ralrivex.library.diglett.model

import android.graphics.Bitmap

data class DiglettViewFeatureWrapper(
  val bitmap: Bitmap? = null
)
