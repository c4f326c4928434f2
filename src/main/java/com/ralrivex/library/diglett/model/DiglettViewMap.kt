/*
 * Holds one map's settings: an id, an image URL wrapped as a GlideUrl, a north offset that the
 * location marker adds to its heading, and an identifier. The constructor is private, so instances
 * come from Builder.
 */
package com.ralrivex.library.diglett.model

import com.bumptech.glide.load.model.GlideUrl

class DiglettViewMap private constructor(
    val id: String,
    val url: GlideUrl,
    val north: Float = 0F,
    val identifier : String
) {
    class Builder {
        var id = ""
        var url = ""
        var north = 0F
        var identifier = ""

        fun id(id: String) = apply { this.id = id }
        fun url(url: String) = apply { this.url = url }
        fun north(north: Float) = apply { this.north = north }
        fun identifier(identifier : String) = apply { this.identifier = identifier }
        /**
         * The URL string is wrapped only here; fields that were never set keep empty strings and a
         * north of 0.
         */
        fun build() = DiglettViewMap(id, GlideUrl(url), north, identifier)
    }
}
