/*
 * Holds one route point: an optional tag, an x/y location array and display metadata, with
 * equality based on the array's content.
 */
package com.ralrivex.library.diglett.model

/**
 * DiglettViewPathNode
 *
 * A single node of a [DiglettViewPath]
 */
data class DiglettViewPathNode(
    val tag: Any?,
    val location: FloatArray,
    val display: Boolean,
    val distance: Double,
    val direction: String?,
    val displayIndex: Int
) {
    /**
     * Compares location by content, since arrays would otherwise be compared by identity;
     * displayIndex is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DiglettViewPathNode

        if (tag != other.tag) return false
        if (!location.contentEquals(other.location)) return false
        if (display != other.display) return false
        if (distance != other.distance) return false
        return direction == other.direction
    }

    /**
     * Hashes the same fields equals checks, so equal nodes always share a hash.
     */
    override fun hashCode(): Int {
        var result = tag?.hashCode() ?: 0
        result = 31 * result + location.contentHashCode()
        result = 31 * result + display.hashCode()
        result = 31 * result + distance.hashCode()
        result = 31 * result + (direction?.hashCode() ?: 0)
        return result
    }
}
