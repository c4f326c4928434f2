/*
 * Holds a node beacon's uuid, major and minor, which fromApi copies field for field from its
 * response.
 */
package com.ralrivex.library.diglett_data.model.ui

import com.ralrivex.library.diglett_data.model.response.NodeBeaconResponse

data class DiglettNodeBeacon internal constructor(
    val uuid: String,
    val major: Int,
    val minor: Int
) {
    companion object{
        internal fun fromApi(response: NodeBeaconResponse): DiglettNodeBeacon {
            return DiglettNodeBeacon(uuid = response.uuid, major = response.major, minor = response.minor)
        }
    }
}
