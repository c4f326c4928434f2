/*
 * Holds a beacon's uuid, major and minor values and the floor plan it belongs to, filled from an
 * API response by fromApi.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.BeaconResponse

data class DiglettBeacon(
    val uuid: String,
    val major: String,
    val minor: String,
    val floorPlanId: String
) {
    companion object {
        /**
         * Copies each field straight across, with no checks or conversion.
         */
        internal fun fromApi(response: BeaconResponse): DiglettBeacon = DiglettBeacon(
            uuid = response.uuid,
            major = response.major,
            minor = response.minor,
            floorPlanId = response.floorPlanId
        )
    }
}
