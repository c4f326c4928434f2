/*
 * Defines a timed window that can be opened, queried and closed.
 */
package com.ralrivex.library.diglett_extra

interface DiglettChaosDetector {
    val chaosPeriodMs: Long
    fun isWithin(): Boolean

    fun start()

    fun end()
}
