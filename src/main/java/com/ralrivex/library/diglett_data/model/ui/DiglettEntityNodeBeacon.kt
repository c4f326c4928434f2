/*
 * Holds a beacon's uuid, major and minor as an immutable model, built from the API response
 * through fromApi.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.EntityNodeBeaconResponse

/**
 * @property uuid {String}
 * @property major {Int}
 * @property minor {Int}
 */
data class DiglettEntityNodeBeacon internal constructor(
     val uuid: String,
     val major: Int,
     val minor: Int
) {

    /**
     * Two beacons are equal only when uuid, major and minor all match; the same instance returns
     * true at once.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DiglettEntityNodeBeacon) return false

        if (uuid != other.uuid) return false
        if (major != other.major) return false
        if (minor != other.minor) return false

        return true
    }

    /**
     * Folds uuid's hash with major and minor by multiplying by 31, so a uuid hash h with major 1
     * and minor 2 gives 961h + 33.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + major
        result = 31 * result + minor
        return result
    }

    companion object {
        /**
         * Copies the three response fields as they are, with no defaults.
         */
        internal fun fromApi(response: EntityNodeBeaconResponse): DiglettEntityNodeBeacon {
            return DiglettEntityNodeBeacon(
                response.uuid,
                response.major,
                response.minor)
        }
    }
}
