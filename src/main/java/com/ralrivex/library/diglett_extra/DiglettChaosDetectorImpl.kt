/*
 * start opens a wall-clock window lasting chaosPeriodMs, isWithin reports whether now is still
 * inside it, and end closes it.
 */
package com.ralrivex.library.diglett_extra

import java.util.Date

class DiglettChaosDetectorImpl(override val chaosPeriodMs: Long) : DiglettChaosDetector {

    /**
     * Zero means no window is open.
     */
    var chaosTime: Long = 0

    override fun start() {
        chaosTime = Date().time + chaosPeriodMs
    }

    override fun isWithin(): Boolean {
        return if (chaosTime > 0) {
            val time = Date().time
            chaosTime >= time
        } else {
            false
        }
    }

    override fun end() {
        chaosTime = 0
    }

}
