/*
 * Declares the contract for building accessibility guide text and for clearing its
 * repeat-suppression state.
 */
package com.ralrivex.library.diglett_extra

interface DiglettAccessibilityManager {

    fun resetMessage()

    /**
     * Create a guide message with details
     */
    fun createVerboseGuide(
        angle: Int,
        paths: List<RouteDetails>,
        pathIndex: Int,
        nodeDisplayIndex: Int
    ): String

    fun dispose()
}
