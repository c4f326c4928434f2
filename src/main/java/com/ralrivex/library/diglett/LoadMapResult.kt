/*
 * Outcome of loading a map; both success and failure carry the map.
 */
package com.ralrivex.library.diglett

import com.ralrivex.library.diglett.model.DiglettViewMap

sealed class LoadMapResult {

    data class Success(val map: DiglettViewMap) : LoadMapResult()

    data class Fail(val map: DiglettViewMap) : LoadMapResult()

}
