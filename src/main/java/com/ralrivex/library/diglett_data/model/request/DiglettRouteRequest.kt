/*
 * Describes a route query between two nodes and builds a string key for caching its result.
 */
package com.ralrivex.library.diglett_data.model.request

data class DiglettRouteRequest(
    val fromNodeNumber: Int,
    val toNodeNumber: Int,
    val allowedPathTypes: List<Int> = emptyList()
) {
    /**
     * The key embeds the list's toString, so 3, 7, [1, 2] gives "3:7:[1, 2]". The same types in
     * another order give a different key.
     */
    fun cacheKey(): String =
        "$fromNodeNumber:$toNodeNumber:${allowedPathTypes}"
}
