/*
 * Location source driven by host lifecycle; its BehaviorSubject replays the latest location.
 */
package com.ralrivex.library.diglett_extra

import io.reactivex.subjects.BehaviorSubject

interface LocationProvider {
    val location: BehaviorSubject<DiglettLocation>
    fun onResume()
    fun onPause()
    fun onDestroy()
    fun runWithPermissionGranted()
}
