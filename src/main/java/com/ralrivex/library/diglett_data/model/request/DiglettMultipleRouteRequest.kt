/*
 * Describes a route query from one start node to several target nodes, optionally filtered by path
 * type.
 */
package com.ralrivex.library.diglett_data.model.request

data class DiglettMultipleRouteRequest(
    val fromNodeNumber: Int,
    val toNodeNumbers: List<Int> = emptyList(),
    val allowedPathTypes: List<Int> = emptyList()
)
