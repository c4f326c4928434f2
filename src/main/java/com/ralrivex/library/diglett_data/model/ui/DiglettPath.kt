/*
 * Pairs a route's distance with its path details. fromApi passes index, size, the path and the
 * optional direction responses on to DiglettPathInfo.fromApi. When no directions are given, they
 * default to null.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.PathDirectionResponse
import com.ralrivex.library.diglett_data.model.response.PathResponse

data class DiglettPath internal constructor(
    val distance: Double,
    val path: DiglettPathInfo
) {
    companion object {
        internal fun fromApi(index: Int, size: Int, response: PathResponse, directionResponse: List<PathDirectionResponse>? = null): DiglettPath {
            return DiglettPath(
                distance = response.distance,
                path = DiglettPathInfo.fromApi(index, size, response.path, directionResponse)
            )
        }
    }
}
