/*
 * Connects one native map view to React Native through a lazily created DiglettManager. start
 * subscribes to the manager's event stream, then configures the view, the building and floor
 * selectors, path mode, accessibility and focus, and calls the manager's start last. Loading,
 * first map load, guide messages and unreachable routes go to JavaScript as RCTEventEmitter events
 * addressed to rootView's id. A POI click shows a callout whose title follows the locale and whose
 * thumbnail comes from the shared QBS URL prefix or the SDK cache. route and changeBuilding act on
 * the same manager instance that start sets up.
 */
package com.dradavex.hendersontouch.qtracker

import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.ralrivex.library.diglett.DiglettSelectorView
import com.ralrivex.library.diglett.DiglettView
import com.ralrivex.library.diglett.model.DiglettViewInfoWindow
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.model.ui.DiglettBuildingDetails
import com.ralrivex.library.diglett_data.model.ui.DiglettNode
import com.ralrivex.library.diglett_extra.DiglettEvent
import com.ralrivex.library.diglett_extra.DiglettManager
import com.ralrivex.library.diglett_extra.DiglettPathMode
import io.reactivex.disposables.CompositeDisposable

class QTrackerDiglettManager(private val reactContext: ReactContext, private val rootView: View) {
    /**
     * Created on first access, so route or changeBuilding called before start still get this same
     * instance.
     */
    val manager: DiglettManager by lazy { DiglettManager(reactContext) }
    /**
     * Collects the event subscription made in start; each start call adds another one.
     */
    val compositeDisposable = CompositeDisposable()
    /**
     * Set by the first LoadedMap event so that onMapLoaded reaches JavaScript only once per
     * instance.
     */
    private var mapLoaded = false
    /**
     * Becomes true the first time the floor-plan change callback in start is asked; nothing here
     * resets it.
     */
    private var shouldFloorPlanChangeCtrl = false

    fun start(diglettView: DiglettView, dsvBuilding: DiglettSelectorView, dsvFloor: DiglettSelectorView, locale: String) {
        val diglettManager = manager
        // Register listener
        compositeDisposable.add(diglettManager.events.subscribe { event: DiglettEvent? ->
            when (event) {
                is DiglettEvent.DownloadedData -> {}
                is DiglettEvent.Loading -> sendEventLoading(event.loading)
                is DiglettEvent.LoadedMap -> {
                    // notify JS only on the first map load
                    if (!mapLoaded) sendEventMapLoaded()
                    mapLoaded = true
                }
                is DiglettEvent.ArrivedDestination -> {
                    // destination reached
                }
                is DiglettEvent.ClickedPoi -> {
                    // A marker is clicked.
                    // Show a callout for this marker via showInfoWindow()
                    val point = floatArrayOf(event.poi.pointOnBitmap[0].toFloat(), event.poi.pointOnBitmap[1].toFloat())
                    val infoWindowView =
                        InfoWindowView(reactContext)
                    // Assumes every POI tag is a DiglettNode; any other tag throws
                    // ClassCastException here.
                    val node = event.poi.tag as DiglettNode
                    val shopThumbnail = node.entityInfo?.info?.get("_htouch_shop_thumbnail")
                    // The custom shop thumbnail wins and gets the QBS prefix, so prefix "P/" with
                    // "a.png" gives "P/a.png"; otherwise the first image from imageList goes
                    // through DiglettCache.file, and with no image the thumbnail is null.
                    val thumbnailUrl = if (shopThumbnail != null) {
                        QTrackerModule_qbsImageUrl + shopThumbnail
                    } else {
                        val image = node.entityInfo?.imageList?.getOrNull(0)
                        if (image != null) {
                            DiglettCache.file(image)
                        } else {
                            null
                        }
                    }
                    // A missing name becomes an empty title.
                    val title =
                        if (locale == "zh-Hant") {
                            node.entityInfo?.names?.get("zhtc")
                        }
                        else if (locale == "en") {
                            node.entityInfo?.names?.get("en")
                        }
                        else {
                            node.entityInfo?.names?.get("zhsc")
                        }
                    infoWindowView.bind(
                        title.orEmpty(),
                        node.entityInfo?.uuid,
                        thumbnailUrl
                    )
                    val diglettViewInfoWindow =
                        DiglettViewInfoWindow(point, infoWindowView)
                    // Hands the callout to the manager, which shows it at the given point.
                    diglettManager.showInfoWindow(diglettViewInfoWindow)
                }
                is DiglettEvent.GuideMessage -> sendEventGuideMessage(event.text)
                is DiglettEvent.PressedOnEmptySpace -> {
                    // user clicked an empty spot on the map; nothing to do
                }
                is DiglettEvent.PathDistance -> {
                    // path is built; a distance of -1 means no route was found
                    val distance = event.distance
                    // Only an exact -1.0 triggers the event; any other distance is ignored.
                    if (distance == -1.0) {
                        sendEventCannotFindRoute()
                    }
                }
                is DiglettEvent.ReceivedFirstLocation -> {}
                is DiglettEvent.WentWrongWay -> {}
                // The stream emits nullable events; a null is ignored.
                null -> {}
            }
        })

        // The subscription above is in place before any of these setup calls run.
        diglettManager.setView(diglettView)
        diglettManager.setPathMode(DiglettPathMode.MANUAL)
        diglettManager.attachSelectors(
            dsvBuilding,
            dsvFloor
        )
        // The accessibility manager gets the same locale string that chooses the callout title.
        diglettManager.setAccessibilityManager(ExtendedDiglettAccessibilityManager(reactContext, locale, rootView))
        diglettManager.setShowRawLocation(true)
        // Answers true only on the first call and false on every later one, because the flag is
        // never cleared: first call gives true, second gives false.
        diglettManager.setShouldFloorPlanChange {
            if (shouldFloorPlanChangeCtrl) {
                return@setShouldFloorPlanChange false
            } else {
                shouldFloorPlanChangeCtrl = true
                return@setShouldFloorPlanChange true
            }
        }
        diglettManager.setFocusMode(DiglettView.LastKnownLocationFocusMode.NONE)
        // Called only after every setting above has been applied.
        diglettManager.start()
    }

    fun route(source: Int, destination: Int) {
        // The source and destination ids are passed on unchanged.
        manager.route(source, destination)
    }

    fun changeBuilding(buildingId: String, floorPlanId: String) {
        // Null if the buildings cache is empty or the id is unknown; the !! below then throws
        // NullPointerException.
        val buildingDetail: DiglettBuildingDetails? = DiglettCache.buildings?.get(buildingId)
        manager.changeBuilding(buildingDetail!!, floorPlanId)
    }

    fun sendEventMapLoaded() {
        // Sends no payload; JavaScript receives the event on the view whose tag is rootView.id.
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            rootView.id,
            "onMapLoaded",
            null
        )
    }

    fun sendEventLoading(loading: Boolean) {
        val event = Arguments.createMap()
        // Payload shape is {loading: Boolean}.
        event.putBoolean("loading", loading)
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            rootView.id,
            "onLoading",
            event
        )
    }

    fun sendEventGuideMessage(text: String) {
        val event = Arguments.createMap()
        // Payload shape is {message: text}.
        event.putString("message", text)
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            rootView.id,
            "onGuideMessage",
            event
        )
    }

    /**
     * Sent only when a PathDistance event reports -1.
     */
    fun sendEventCannotFindRoute() {
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(
            rootView.id,
            "onCannotFindRoute",
            null
        )
    }
}
