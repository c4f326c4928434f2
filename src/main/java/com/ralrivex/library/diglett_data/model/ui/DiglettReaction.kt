/*
 * Maps a reaction response to a UI model by copying id, code, image, color and the info map field
 * for field.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.ReactionResponse

data class DiglettReaction(
    val id: String,
    val code: String,
    val image: String,
    val color: String,
    val info: Map<String, String>
) {
    companion object {
        /**
         * Unlike the project mapping, no field gets a default here, so every value comes straight
         * from the response.
         */
        internal fun fromApi(response: ReactionResponse): DiglettReaction {
            return DiglettReaction(
                id = response.id,
                code = response.code,
                image = response.image,
                color = response.color,
                info = response.info
            )
        }
    }
}
