package com.ralrivex.library.diglett_extra

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.ralrivex.library.diglett.CustomValueSelected
import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett.DiglettSelectorViewInterface
import com.ralrivex.library.diglett.DiglettView
import com.ralrivex.library.diglett.DiglettViewPendingFocus
import com.ralrivex.library.diglett.model.DiglettViewInfoWindow
import com.ralrivex.library.diglett.model.DiglettViewLocation
import com.ralrivex.library.diglett_data.Diglett
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.DiglettStatusTracker
import com.ralrivex.library.diglett_data.model.ui.DiglettBuildingDetails
import com.ralrivex.library.diglett_data.model.ui.DiglettFloorPlan
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.util.Locale

/**
 * Joins the map view, the building and floor selectors, the data layer and the path manager.
 * Subscribe to [events] before [start]; every event is emitted on the main thread.
 */
class DiglettManager(context: Context) : LifecycleObserver {
    /**
     * A PublishSubject does not replay, so events sent before a subscriber arrives are lost; hence
     * subscribe before start.
     */
    private val eventSubject = PublishSubject.create<DiglettEvent>()
    val events: Observable<DiglettEvent> = eventSubject

    private val compositeDisposable = CompositeDisposable()

    /**
     * The running route request; a new request or cancelRouteMode drops it.
     */
    private val routeDisposable = SerialDisposable().also { compositeDisposable.add(it) }

    private val pathManager = DiglettPathManager(DiglettChaosDetectorImpl(DiglettConfigs.chaosPeriod)).apply {
        accessibilityManager = DiglettAccessibilityManagerImpl()
    }

    private val messageProvider: MessageProvider = DiglettMessageProvider(
        context,
        when (DiglettConfigs.locale) {
            DiglettConfigs.LOCALE_ZH_TC -> Locale.TRADITIONAL_CHINESE
            DiglettConfigs.LOCALE_ZH_SC -> Locale.SIMPLIFIED_CHINESE
            else -> Locale.ENGLISH
        }
    )

    private val locationProvider: LocationProvider = DiglettBeaconLocationProvider(context)
    private var receivedFirstLocation = false

    private var diglettView: DiglettView? = null
    private var buildingSelector: DiglettSelectorViewInterface? = null
    private var floorSelector: DiglettSelectorViewInterface? = null

    /**
     * Asked before the map follows the user's location to another floor.
     */
    private var shouldFloorPlanChange: (() -> Boolean)? = null

    private var currentBuilding: DiglettBuildingDetails? = null
    private var currentFloorPlan: DiglettFloorPlan? = null

    /**
     * True from setting a floor plan's map until the view reports the load, so a focus asked for in
     * between waits for the map as the view's pending focus (the view centres the map on load).
     */
    private var mapLoading = false

    /**
     * Index in the path manager's paths of the route path last shown; a floor picked by hand shows
     * this path when it lies on that floor.
     */
    private var routePathIndex = 0

    /**
     * Latest device orientation against the map, handed to the guide.
     */
    private var orientation = 0

    init {
        pathManager.onPathChangeListener = { position ->
            routePathIndex = position
            showRouteDetails(pathManager.paths[position])
        }
        // The map centres on the new node only when it lies on the route path last shown;
        // otherwise only the marker and the guide change.
        pathManager.onCurrentNodeChangeListener = { nodeTag ->
            diglettView?.currentNode = nodeTag
            pathManager.paths.getOrNull(routePathIndex)?.path?.nodeList
                ?.firstOrNull { it.tag == nodeTag }
                ?.let { focus(it.location, DiglettConfigs.focusNodeZoom, false) }
            emitGuideMessage()
        }
        pathManager.onDestinationArrivedListener = {
            eventSubject.onNext(DiglettEvent.ArrivedDestination)
        }
        pathManager.onWrongWayListener = { location ->
            eventSubject.onNext(DiglettEvent.WentWrongWay(location))
        }
    }

    fun setView(view: DiglettView) {
        diglettView = view
        // The view emits these on the main thread.
        compositeDisposable.add(view.onMapChanges
            .subscribe({
                // Cleared before LoadedMap goes out, so a subscriber that focuses on that event
                // reaches the view directly instead of the pending focus.
                mapLoading = false
                eventSubject.onNext(DiglettEvent.LoadedMap(it))
            }, Timber::e))
        compositeDisposable.add(view.onPoiChanges
            .subscribe({ eventSubject.onNext(DiglettEvent.ClickedPoi(it)) }, Timber::e))
        compositeDisposable.add(view.onSpacePressEvent
            .subscribe({ eventSubject.onNext(DiglettEvent.PressedOnEmptySpace) }, Timber::e))
        compositeDisposable.add(view.orientation
            .subscribe({ orientation = it }, Timber::e))
    }

    fun setPathMode(mode: DiglettPathMode) {
        pathManager.pathMode = mode
    }

    /**
     * A pick in either selector, by tap (the item itself) or by selectedItemPosition
     * ([CustomValueSelected]), loads a floor: the building's first one, or the floor picked.
     */
    fun attachSelectors(building: DiglettSelectorViewInterface, floor: DiglettSelectorViewInterface) {
        buildingSelector = building
        floorSelector = floor
        compositeDisposable.add(building.itemSelectChanges.subscribe({ item ->
            (selectedValue(item) as? DiglettBuildingDetails)?.let {
                // A building already shown keeps its floor; changeBuilding picks the floor itself.
                if (it.building.id != currentBuilding?.building?.id) showFloorPlans(it, null)
            }
        }, Timber::e))
        compositeDisposable.add(floor.itemSelectChanges.subscribe({ item ->
            (selectedValue(item) as? DiglettFloorPlan)?.let { loadFloorPlan(it) }
        }, Timber::e))
    }

    fun setAccessibilityManager(manager: DiglettAccessibilityManager) {
        pathManager.accessibilityManager = manager
    }

    fun setShowRawLocation(show: Boolean) {
        diglettView?.showRawLocation = show
    }

    fun setShouldFloorPlanChange(predicate: () -> Boolean) {
        shouldFloorPlanChange = predicate
    }

    fun setFocusMode(mode: DiglettView.LastKnownLocationFocusMode) {
        diglettView?.lastKnownLocationFocusMode = mode
    }

    /**
     * Waits for the downloaded data, then fills the selectors and shows the first building's first
     * floor.
     */
    fun start() {
        eventSubject.onNext(DiglettEvent.Loading(true))
        // filter and firstElement make the body run once, on the first true status.
        compositeDisposable.add(DiglettStatusTracker.status
            .filter { it }
            .firstElement()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                eventSubject.onNext(DiglettEvent.DownloadedData)
                eventSubject.onNext(DiglettEvent.Loading(false))
                val buildings = DiglettCache.buildings?.values?.toList().orEmpty()
                buildingSelector?.data = buildings
                buildings.firstOrNull()?.let { selectBuildingAndFloorPlan(it, null) }
                // Scanning starts only after the data is in, because beacon readings are matched
                // against cached nodes.
                locationProvider.runWithPermissionGranted()
            }, Timber::e))
        // Locations are handled on the main thread, where they update the view.
        compositeDisposable.add(locationProvider.location
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onLocation(it) }, Timber::e))
    }

    fun route(source: Int, destination: Int) {
        // A running request is dropped first, so its Loading(false) comes before this Loading(true).
        routeDisposable.set(null)
        eventSubject.onNext(DiglettEvent.Loading(true))
        // Deferred, so a failure to build the request (Diglett not initialised) also ends as
        // PathDistance(-1.0).
        routeDisposable.set(Single.defer { Diglett.route(source, destination) }
            .flatMap { route ->
                DiglettPathUtils.convertRouteResponse2PathData(route.pathWithDistanceList)
                    .concatMapIterable { it }
                    .concatMap { DiglettPathUtils.transformToRouteDetails(it) }
                    .toList()
                    .map { paths -> Pair(route.totalDistance, paths) }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { eventSubject.onNext(DiglettEvent.Loading(false)) }
            .subscribe({ (totalDistance, paths) ->
                showRoute(paths, totalDistance)
            }, {
                Timber.e(it)
                // -1.0 marks a failed route; a route that is found sends its total distance
                // instead.
                eventSubject.onNext(DiglettEvent.PathDistance(-1.0))
            }))
    }

    fun changeBuilding(building: DiglettBuildingDetails, floorPlanId: String) {
        selectBuildingAndFloorPlan(building, floorPlanId)
    }

    fun showInfoWindow(infoWindow: DiglettViewInfoWindow) {
        diglettView?.infoWindow = infoWindow
    }

    fun nextNode() {
        pathManager.nextNode()
    }

    fun previousNode() {
        pathManager.previousNode()
    }

    fun cancelRouteMode() {
        // Disposing a request still in flight keeps it from showing a route after the cancel; its
        // doFinally still sends Loading(false).
        routeDisposable.set(null)
        routePathIndex = 0
        pathManager.paths = emptyList()
        diglettView?.path = null
        pathManager.accessibilityManager?.resetMessage()
    }

    fun rotate2North() {
        diglettView?.rotate2MapNorth()
    }

    fun focusCurrentLocation() {
        val location = diglettView?.lastKnownLocation ?: return
        // If the location's floor plan is not in the cache, nothing is focused.
        showFloorPlan(DiglettCache.findFloorPlan(location.map.id) ?: return)
        focus(location.pointOnBitmap, DiglettConfigs.focusNodeZoom, false)
    }

    fun focusNode(nodeNumber: Int) {
        val node = DiglettCache.findNodeByNodeNumber(nodeNumber) ?: return
        showFloorPlan(DiglettCache.findFloorPlan(node.floorPlanId) ?: return)
        focus(floatArrayOf(node.x, node.y), DiglettConfigs.focusNodeZoom, true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        diglettView?.onResume()
        locationProvider.onResume()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        diglettView?.onPause()
        locationProvider.onPause()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        diglettView?.onDestroy()
        locationProvider.onDestroy()
        messageProvider.dispose()
        // Disposed last; this also ends the route request and the view's subscriptions.
        compositeDisposable.dispose()
    }

    /**
     * The raw location and the one the path manager adjusts go to the view; the map follows the
     * user to another floor only when shouldFloorPlanChange allows it.
     */
    private fun onLocation(location: DiglettLocation) {
        val view = diglettView ?: return
        view.rawLocation = viewLocation(location)
        // adjustLocation gets a copy, so the raw location shown above keeps the values as
        // reported.
        view.lastKnownLocation = viewLocation(pathManager.adjustLocation(location.copy()))
        if (!receivedFirstLocation) {
            receivedFirstLocation = true
            eventSubject.onNext(DiglettEvent.ReceivedFirstLocation)
        }
        // With no predicate set, `!= false` lets the map follow the user.
        if (location.floorPlan.id != currentFloorPlan?.id && shouldFloorPlanChange?.invoke() != false) {
            showFloorPlan(location.floorPlan)
        }
    }

    private fun viewLocation(location: DiglettLocation) = DiglettViewLocation(
        floatArrayOf(location.x, location.y),
        location.accuracyMeter,
        DiglettConfigs.currentLocationColor,
        DiglettMapper.diglettViewMap(location.floorPlan)
    )

    private fun selectedValue(item: Any): Any? = if (item is CustomValueSelected) item.value else item

    /**
     * Selects the building and one of its floors (the first when floorPlanId is not among them);
     * the floor selector's pick loads the floor.
     */
    private fun selectBuildingAndFloorPlan(building: DiglettBuildingDetails, floorPlanId: String?) {
        showFloorPlans(building, floorPlanId)
        // The building is current by now, so its own pick does not choose the floor again.
        buildingSelector?.let { selector ->
            val position = selector.data?.indexOf(building) ?: -1
            if (position >= 0) selector.selectedItemPosition = position
        }
    }

    private fun showFloorPlans(building: DiglettBuildingDetails, floorPlanId: String?) {
        currentBuilding = building
        // Floors are sorted by their order field, so position 0 holds the lowest order.
        val floorPlans = building.floorPlanList.values.sortedBy { it.order }
        val selector = floorSelector ?: return
        selector.data = floorPlans
        // A building without floors leaves the selector empty and the map as it was.
        if (floorPlans.isEmpty()) return
        val position = floorPlans.indexOfFirst { it.id == floorPlanId }
        // Setting the position fires the floor selector's pick, and that pick loads the floor
        // through loadFloorPlan.
        selector.selectedItemPosition = if (position >= 0) position else 0
    }

    private fun loadFloorPlan(floorPlan: DiglettFloorPlan) {
        val view = diglettView ?: return
        currentFloorPlan = floorPlan
        // Set before the map changes and cleared by onMapChanges; a focus asked for in between
        // becomes the view's pending focus.
        mapLoading = true
        // The callout belongs to a POI of the floor shown before.
        view.infoWindow = null
        // Features first: the view lays them out once the map's bitmap is in.
        view.features = DiglettCache.findPoiByBuildingAndFloorPlanId(floorPlan.buildingId, floorPlan.id)
            .orEmpty()
            .map { DiglettMapper.diglettViewFeature(it) }
        view.map = DiglettMapper.diglettViewMap(floorPlan)
        showRoutePath(floorPlan)
    }

    /**
     * Shows a floor plan through the selectors, unless it is shown already.
     */
    private fun showFloorPlan(floorPlan: DiglettFloorPlan) {
        if (floorPlan.id == currentFloorPlan?.id) return
        DiglettCache.buildings?.get(floorPlan.buildingId)?.let { selectBuildingAndFloorPlan(it, floorPlan.id) }
    }

    /**
     * The route path on this floor: the one last shown when it lies here, else the first one here.
     */
    private fun showRoutePath(floorPlan: DiglettFloorPlan) {
        val view = diglettView ?: return
        val paths = pathManager.paths
        // Example: paths on floors A, B, A with routePathIndex 1 and floor A shown; index 1 is on
        // B, so path 0 is shown.
        val routeDetails = paths.getOrNull(routePathIndex)?.takeIf { it.floorPlan.id == floorPlan.id }
            ?: paths.firstOrNull { it.floorPlan.id == floorPlan.id }
        view.path = routeDetails?.path
        // An identity check: the current node is drawn only when the path shown is the one the
        // path manager is walking.
        if (routeDetails != null && routeDetails === paths.getOrNull(pathManager.pathIndex)) {
            view.currentNode = pathManager.currentNode
        }
    }

    private fun showRouteDetails(routeDetails: RouteDetails) {
        if (routeDetails.floorPlan.id == currentFloorPlan?.id) {
            showRoutePath(routeDetails.floorPlan)
        } else {
            showFloorPlan(routeDetails.floorPlan)
        }
    }

    private fun showRoute(paths: List<RouteDetails>, totalDistance: Double) {
        routePathIndex = 0
        pathManager.paths = paths
        // Reset so the new route's first guide is given even when its text matches the last guide
        // spoken.
        pathManager.accessibilityManager?.resetMessage()
        showRouteDetails(paths[0])
        eventSubject.onNext(DiglettEvent.PathDistance(totalDistance))
        emitGuideMessage()
    }

    private fun emitGuideMessage() {
        pathManager.createVerboseGuide(orientation)?.let { text ->
            messageProvider.input(text)
            eventSubject.onNext(DiglettEvent.GuideMessage(text))
        }
    }

    private fun focus(point: FloatArray, zoom: Float, isFeature: Boolean) {
        val view = diglettView ?: return
        if (mapLoading) {
            view.pendingFocus = DiglettViewPendingFocus(point, zoom, isFeature)
        } else {
            view.focus(point, zoom, isFeature)
        }
    }
}
