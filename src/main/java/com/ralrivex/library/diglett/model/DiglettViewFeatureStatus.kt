/*
 * Result of a feature's icon load, emitted by init before completion.
 */
package com.ralrivex.library.diglett.model

sealed class DiglettViewFeatureStatus {
  object Success : DiglettViewFeatureStatus()
  object Error : DiglettViewFeatureStatus()
}
