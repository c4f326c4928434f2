/*
 * Lists the events reported by the map and navigation layer as a sealed set, so a when over them
 * can be exhaustive. Signals without a payload are singletons, and the rest carry their data.
 */
package com.ralrivex.library.diglett_extra

import com.ralrivex.library.diglett.LoadMapResult
import com.ralrivex.library.diglett.model.DiglettViewFeature

sealed class DiglettEvent {
    data class Loading(val loading: Boolean) : DiglettEvent()
    data class LoadedMap(val result: LoadMapResult) : DiglettEvent()
    data class ClickedPoi(val poi: DiglettViewFeature) : DiglettEvent()
    object PressedOnEmptySpace : DiglettEvent()
    object ArrivedDestination : DiglettEvent()

    data class GuideMessage(val text: String) : DiglettEvent()
    data class PathDistance(val distance: Double) : DiglettEvent()
    data class WentWrongWay(val location: DiglettLocation) : DiglettEvent()
    object DownloadedData : DiglettEvent()
    object ReceivedFirstLocation : DiglettEvent()
}
