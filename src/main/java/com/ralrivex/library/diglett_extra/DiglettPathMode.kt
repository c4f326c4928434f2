/*
 * Selects whether the route position moves by manual steps or by location snapping.
 */
package com.ralrivex.library.diglett_extra

enum class DiglettPathMode {
  AUTO, MANUAL
}
