/*
 * Maps a path type response to a UI model, carrying its numeric value over as id and its text
 * unchanged.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.PathTypeResponse

data class DiglettPathType(
    val id: Int,
    val text: String
) {
    companion object {
        internal fun fromApi(response: PathTypeResponse): DiglettPathType {
            return DiglettPathType(
                id = response.value,
                text = response.text
            )
        }
    }
}
