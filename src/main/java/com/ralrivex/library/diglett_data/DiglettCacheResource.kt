/*
 * Pairs a lookup result with a flag saying whether it was found.
 */
package com.ralrivex.library.diglett_data

data class DiglettCacheResource<T>(
    val data: T?,
    val available: Boolean
)
