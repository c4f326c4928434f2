/*
 * Immutable connection settings: server addresses, application id and secret.
 */
package com.ralrivex.library.diglett_data

data class DiglettConfigs(
    val server: String,
    val serverAuth: String,
    val secret: String,
    val appId: String,
)
