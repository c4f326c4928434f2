/*
 * Maps a MiscellaneousResponse into a key/value entry whose raw type string becomes a
 * DiglettMiscellaneousType.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.MiscellaneousResponse

data class DiglettMiscellaneous(
    val id: String,
    val type: DiglettMiscellaneousType,
    val key: String,
    val value: String,
) {
    companion object {
        internal fun fromApi(response: MiscellaneousResponse) = DiglettMiscellaneous(
            id = response.id,
            type = response.type?.let {
                // Matches the exact, case-sensitive constant name, so "json" or a null type falls
                // back to NONE.
                DiglettMiscellaneousType.values().firstOrNull { type ->
                    type.name == it
                }
            } ?: DiglettMiscellaneousType.NONE,
            key = response.key,
            value = response.value,
        )
    }
}
