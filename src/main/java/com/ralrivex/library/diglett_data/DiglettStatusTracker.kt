package com.ralrivex.library.diglett_data

import io.reactivex.subjects.BehaviorSubject

/**
 * Holds one process-wide BehaviorSubject that replays its latest Boolean status to each new
 * subscriber.
 */
object DiglettStatusTracker {

  val status: BehaviorSubject<Boolean> = BehaviorSubject.create()

}
