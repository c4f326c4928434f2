/*
 * Declares a delegate that holds a current node, a downScale value, a path, features, an info
 * window and a last known location. It also exposes relays that publish features and float-array
 * press events, plus dispose for teardown.
 */
package com.ralrivex.library.diglett

import com.jakewharton.rxrelay2.PublishRelay
import com.ralrivex.library.diglett.model.DiglettViewFeature
import com.ralrivex.library.diglett.model.DiglettViewInfoWindow
import com.ralrivex.library.diglett.model.DiglettViewLocation
import com.ralrivex.library.diglett.model.DiglettViewPath

interface DiglettViewDelegate {

    fun dispose()
    var currentNode: Any?
    var downScale: Int
    var path: DiglettViewPath?

    var features: List<DiglettViewFeature>?
    var infoWindow: DiglettViewInfoWindow?
    var lastKnownLocation: DiglettViewLocation?

    val onPoiChanges: PublishRelay<DiglettViewFeature>
    val onSpacePressEvent: PublishRelay<FloatArray>

}
