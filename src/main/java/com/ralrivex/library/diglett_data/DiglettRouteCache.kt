/*
 * Declares a string-keyed store of routes with lookup, insertion, removal and clearing.
 */
package com.ralrivex.library.diglett_data

import com.ralrivex.library.diglett_data.model.ui.DiglettRoute

interface DiglettRouteCache {

  fun has(key: String): Boolean

  fun retrieve(key: String): DiglettRoute?

  fun remove(key: String): DiglettRoute?

  fun clear()

  fun cache(key: String, value: DiglettRoute)
}
