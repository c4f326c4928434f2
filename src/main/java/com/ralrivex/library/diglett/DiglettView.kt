/*
 * Shows a map bitmap in a zoomable, rotatable gesture image view and passes the map data (path,
 * current node, features, info window, last known location) to a DiglettController, which draws it
 * over the image. Setting a map starts an asynchronous Glide load; only the newest load is shown,
 * and then the view focuses a pending point, the last known location or the map centre. Compass
 * readings pass through two buffered stages, one second and then two seconds, and become a
 * map-relative heading that can rotate the view. Lifecycle callbacks start and stop the compass
 * and dispose of all subscriptions once the view is registered as an observer.
 */
package com.ralrivex.library.diglett

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.hardware.SensorManager
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.databinding.BindingAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.alexvasilkov.gestures.GestureController
import com.alexvasilkov.gestures.Settings
import com.alexvasilkov.gestures.views.GestureImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jakewharton.rxrelay2.PublishRelay
import com.ralrivex.library.diglett.model.DiglettViewFeature
import com.ralrivex.library.diglett.model.DiglettViewInfoWindow
import com.ralrivex.library.diglett.model.DiglettViewLocation
import com.ralrivex.library.diglett.model.DiglettViewMap
import com.ralrivex.library.diglett.model.DiglettViewPath
import com.ralrivex.library.diglett.utils.RxUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import timber.log.Timber

class DiglettView : GestureImageView, DiglettViewDelegate, LifecycleObserver {

    /**
     * Both relays are handed to the controller when it is built at construction; this view never
     * emits on them itself.
     */
    override val onSpacePressEvent = PublishRelay.create<FloatArray>()
    override val onPoiChanges = PublishRelay.create<DiglettViewFeature>()
    override var lastKnownLocation: DiglettViewLocation?
        get() {
            return diglettController.lastKnownLocation
        }
        set(value) {
            // A location without an angle gets the latest raw compass reading, written into the
            // caller's own object, since apply changes it in place.
            diglettController.lastKnownLocation = value?.apply { angle = angle ?: rawAngleFromCompass }
            // Runs for null too, where it does nothing.
            handleLastKnownLocationFocusMode(value)
        }

    /**
     * Factor by which the map bitmap is shrunk; point coordinates stay in full-size units and are
     * divided by it when mapped to the view, e.g. with 2 the point (400, 300) is drawn from bitmap
     * pixel (200, 150).
     */
    override var downScale: Int = 1
        set(value) {
            field = value
            // The controller gets the new factor before the reload, and only a map that is already
            // set is reloaded.
            diglettController.downScale = downScale
            if (map != null) updateMap()
        }

    override var path: DiglettViewPath?
        get() {
            return diglettController.path
        }
        set(value) {
            diglettController.path = value
        }

    override var currentNode: Any?
        get() {
            return diglettController.currentNode
        }
        set(value) {
            diglettController.currentNode = value
        }

    override var features: List<DiglettViewFeature>?
        get() {
            return diglettController.features
        }
        set(value) {
            diglettController.features = value
        }

    override var infoWindow: DiglettViewInfoWindow?
        get() {
            return diglettController.infoWindow
        }
        set(value) {
            diglettController.infoWindow = value
        }

    /**
     * Size of the scaled bitmap from the latest load; it stays zero until a load succeeds.
     */
    private var mapW = 0f
    private var mapH = 0f

    val onMapChanges = PublishRelay.create<LoadMapResult>()
    /**
     * Cleared at the start of each load and set when FOCUS_ONCE has focused the location for that
     * map.
     */
    private var focusFirstLocationForCurrentMap = false

    /**
     * Drawn on top of everything in onDraw, but only while showRawLocation is true.
     */
    var rawLocation: DiglettViewLocation? = null
    var showRawLocation = false
    /**
     * Emits the heading that the two-second stage of observeOrientation settles on, whether or not
     * the view rotated.
     */
    val orientation = PublishSubject.create<Int>()
    /**
     * Fed with each one-second heading. The subscription in observeOrientation is made on the
     * instance held at construction, so assigning a new subject here does not feed that
     * subscription.
     */
    var deviceOrientationPublisher = PublishSubject.create<Int>()
    private var deviceOrientation = 0
    private var diglettCompass: DiglettCompass
    private var deviceOrientationAtRealTime = 0

    var map: DiglettViewMap? = null
        set(value) {
            // The identifier is passed on before updateMap runs. A null map gives an empty
            // identifier, loads nothing and drops a load in progress.
            diglettController.mapIdentifier = value?.identifier ?: ""
            field = value
            if (value != null) updateMap() else mapLoads++
        }

    var lastKnownLocationFocusMode: LastKnownLocationFocusMode = LastKnownLocationFocusMode.NONE

    var pendingFocus: DiglettViewPendingFocus? = null
    private var rawAngleFromCompass = 0

    /**
     * Once true, rotateWhenMapLoaded alone no longer rotates the view; only enableCompass does,
     * unless this is set back to false.
     */
    var rotatedOnce = false
    /**
     * Refilled from the gesture state on every draw; taps are mapped with the matrix of the last
     * frame drawn.
     */
    internal val matrixCopy: Matrix = Matrix()

    private val compositeDisposable = CompositeDisposable()

    /**
     * Numbers the map loads; a load that is no longer the latest when it ends is dropped.
     */
    private var mapLoads = 0

    /**
     * The controller asks for a redraw through this listener.
     */
    internal var diglettController = DiglettController(context, onSpacePressEvent, onPoiChanges).apply {
        onInvalidateNeedListener = {
            invalidate()
        }
    }

    /**
     * Of all gestures only a confirmed single tap reaches the controller, together with the matrix
     * of the last draw; every callback returns false. Zoom is capped by DiglettConfigs.maxZoom,
     * and rotation is on.
     */
    constructor(context: Context) : super(context) {
        diglettCompass = DiglettCompass(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        observeOrientation()
        controller.setOnGesturesListener(object : GestureController.OnGestureListener {
            override fun onDown(event: MotionEvent) {
            }

            override fun onUpOrCancel(event: MotionEvent) {
            }

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                return false
            }

            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                diglettController.onTouchEvent(event, matrixCopy)
                return false
            }

            override fun onDoubleTap(event: MotionEvent): Boolean {
                return false
            }

            override fun onLongPress(event: MotionEvent) {
            }
        })
        controller.settings
                .enableGestures()
                .apply {
                    setMaxZoom(DiglettConfigs.maxZoom)
                    setBoundsType(Settings.Bounds.PIVOT)
                    setRotationEnabled(true)
                }
    }

    /**
     * Same setup as the one-argument constructor, after which the XML focus mode is read.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        diglettCompass = DiglettCompass(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        observeOrientation()
        controller.setOnGesturesListener(object : GestureController.OnGestureListener {
            override fun onDown(event: MotionEvent) {
            }

            override fun onUpOrCancel(event: MotionEvent) {
            }

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                return false
            }

            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                diglettController.onTouchEvent(event, matrixCopy)
                return false
            }

            override fun onDoubleTap(event: MotionEvent): Boolean {
                return false
            }

            override fun onLongPress(event: MotionEvent) {
            }
        })
        controller.settings
                .enableGestures()
                .apply {
                    setMaxZoom(DiglettConfigs.maxZoom)
                    setBoundsType(Settings.Bounds.PIVOT)
                    setRotationEnabled(true)
                }
        handleAttributes(context, attrs)
    }

    /**
     * Same setup again, with the style attribute passed on to the superclass.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        diglettCompass = DiglettCompass(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        observeOrientation()
        controller.setOnGesturesListener(object : GestureController.OnGestureListener {
            override fun onDown(event: MotionEvent) {
            }

            override fun onUpOrCancel(event: MotionEvent) {
            }

            override fun onSingleTapUp(event: MotionEvent): Boolean {
                return false
            }

            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                diglettController.onTouchEvent(event, matrixCopy)
                return false
            }

            override fun onDoubleTap(event: MotionEvent): Boolean {
                return false
            }

            override fun onLongPress(event: MotionEvent) {
            }
        })
        controller.settings
                .enableGestures()
                .apply {
                    setMaxZoom(DiglettConfigs.maxZoom)
                    setBoundsType(Settings.Bounds.PIVOT)
                    setRotationEnabled(true)
                }
        handleAttributes(context, attrs)
    }

    private fun handleAttributes(context: Context, attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.DiglettView)
        val which = array.getInt(R.styleable.DiglettView_lastKnownFocusMode, 0)
        // The attribute value is used as the enum ordinal: 0 is NONE, 1 FOCUS_ONCE, 2 ALWAYS, and
        // a missing attribute gives 0.
        lastKnownLocationFocusMode = LastKnownLocationFocusMode.values()[which]

        array.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        matrixCopy.reset()
        // The matrix is reset and filled from the gesture state each frame; overlays are drawn
        // only once a bitmap has been set, at the current zoom.
        controller.run {
            state.get(matrixCopy)
            if (drawable != null) diglettController.draw(canvas, matrixCopy, state.zoom)
        }
        if (showRawLocation) rawLocation?.draw(canvas, matrixCopy, 0f, 0f, false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        dispose()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        diglettCompass.start()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        diglettCompass.stop()
    }

    /**
     * Disposing the CompositeDisposable also ends any map load in progress; RxJava disposes
     * anything added to it afterwards, so a map set after this loads nothing.
     */
    override fun dispose() {
        diglettCompass.destroy()
        diglettController.dispose()
        compositeDisposable.dispose()
    }

    fun focus(point: FloatArray, isFeature: Boolean = false) {
        // Keeps the current zoom.
        focus(point, controller.state.zoom, isFeature)
    }

    fun focus(point: FloatArray, zoom: Float, isFeature: Boolean = false) {
        // Works on a copy of the gesture state; the point is mapped to the view with the copy's
        // matrix, moved to the view centre, then zoomed around that centre so it stays there. E.g.
        // a point at (100, 50) in a 400×600 view moves by (100, 250). The change is animated, not
        // applied at once.
        val state = controller.state.copy()
        val m = Matrix()
        state.get(m)

        val target = centerPoint()
        val current = bitmapToViewCoordinate(m, point[0], point[1])
        state.translateBy(target[0] - current[0], target[1] - current[1])
        state.zoomTo(zoom, target[0], target[1])
        controller.animateStateTo(state)
        if (isFeature) {
            // The controller's feature animation starts alongside the camera animation.
            diglettController.animateFeature(point)
        }
    }

    fun focusCenter(zoom: Float) {
        // The stored size is scaled, so it is multiplied back to full-size units, e.g. a 500×300
        // bitmap at downScale 2 gives centre (500, 300), which bitmapToViewCoordinate divides back
        // to (250, 150).
        focus(floatArrayOf(mapW * downScale / 2, mapH * downScale / 2), zoom)
    }

    fun centerInBitmap(): FloatArray {
        // The result is in pixels of the loaded, scaled bitmap; unlike bitmapToViewCoordinate, no
        // downScale factor is applied.
        return convertViewPointToBitmapPoint(centerPoint())
    }

    fun rotateTo(rotateTo: Float) {
        val state = controller.state.copy()
        val m = Matrix()
        // Rotation is around the view centre; in ALWAYS mode with a known location the same
        // animation also re-centres on that location.
        state.rotateTo(rotateTo, (width / 2).toFloat(), (height / 2).toFloat())
        // The matrix is read after rotating, so the translate moves the location, as rotated, to
        // the view centre.
        state.get(m)

        if (lastKnownLocationFocusMode == LastKnownLocationFocusMode.ALWAYS && lastKnownLocation != null) {
            val target = centerPoint()
            val current = bitmapToViewCoordinate(m, lastKnownLocation!!.pointOnBitmap[0], lastKnownLocation!!.pointOnBitmap[1])
            state.translateBy(target[0] - current[0], target[1] - current[1])
        }

        controller.animateStateTo(state)
    }

    fun convertViewPointToBitmapPoint(target: FloatArray): FloatArray {
        val invertMatrix = Matrix()
        // If the matrix cannot be inverted, invert returns false and leaves the identity, so the
        // point comes back unchanged.
        imageMatrix.invert(invertMatrix)
        val point = floatArrayOf(target[0], target[1])
        invertMatrix.mapPoints(point)
        return point
    }

    fun rotate2MapNorth() {
        map?.let {
            // Rotates to the negative of the map's north value.
            rotateTo(-it.north)
        }
    }

    fun rotate2UserEyes() {
        // Uses the one-second heading, not the one settled by the two-second stage.
        rotateTo(deviceOrientationAtRealTime.toFloat())
    }

    private fun bitmapToViewCoordinate(matrix: Matrix, x: Float, y: Float): FloatArray {
        val point = floatArrayOf(x / downScale, y / downScale)
        matrix.mapPoints(point)
        return floatArrayOf(point[0], point[1])
    }

    /**
     * Integer halves, e.g. a width of 401 gives 200.
     */
    private fun centerPoint() = floatArrayOf((width / 2).toFloat(), (height / 2).toFloat())

    private fun observeOrientation() {
        val orientationDisposable = diglettCompass.orientationPublisher
                .buffer(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ listOrientation ->
                    if (map == null) return@subscribe
                    if (listOrientation.isNotEmpty()) {
                        rawAngleFromCompass = listOrientation[listOrientation.size - 1]
                        // Compass readings are buffered for one second and only the newest one
                        // counts; an empty buffer means no reading arrived and nothing changes.
                        // The result is normalised into 0..359, e.g. north 30 and heading 100 give
                        // floorMod(-30 - 100, 360) = 230. Readings are dropped while no map is set,
                        // because map north is needed here.
                        deviceOrientationAtRealTime = Math.floorMod(-map!!.north.toInt() - listOrientation[listOrientation.size - 1], 360)
                        deviceOrientationPublisher.onNext(deviceOrientationAtRealTime)
                        // The angle is set in place and then the property is reassigned so that
                        // its setter runs: the controller gets the location again, and in ALWAYS
                        // mode the view refocuses on it at zoom 2 with each new reading.
                        lastKnownLocation?.angle = rawAngleFromCompass
                        lastKnownLocation = lastKnownLocation
                    }
                }, Timber::e)
        compositeDisposable.add(orientationDisposable)

        // Second stage: headings are gathered over two seconds and only the newest counts; it
        // rotates the view when the compass is enabled, or once after a map load if
        // rotateWhenMapLoaded is set.
        val mapOrientationDisposable = deviceOrientationPublisher
                .buffer(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ latestOrientation ->
                    if (latestOrientation.isNotEmpty()) {
                        deviceOrientation = latestOrientation.last()
                        if (DiglettConfigs.enableCompass || (!rotatedOnce && DiglettConfigs.rotateWhenMapLoaded)) {
                            rotatedOnce = true
                            rotateTo(deviceOrientation.toFloat())
                        }
                        orientation.onNext(deviceOrientation)
                    }
                }, Timber::e)
        compositeDisposable.add(mapOrientationDisposable)
    }

    private fun updateMap() {
        focusFirstLocationForCurrentMap = false
        // Each load takes a new number; setting another map or a null map raises the counter, so
        // this load's result is dropped by the filter below.
        val load = ++mapLoads
        // The Glide request blocks in get(), so the wait happens on whichever scheduler
        // RxUtils.applySchedulers subscribes on; the memory cache is skipped, so each load decodes
        // afresh, scaled by the current downScale.
        val disposable = Observable.fromCallable {
            val options = RequestOptions.skipMemoryCacheOf(true)
                    .transform(DiglettGlideTransformation(downScale))
            return@fromCallable Glide.with(context)
                    .asBitmap()
                    .load(map!!.url)
                    .apply(options)
                    .submit()
                    .get()
        }.compose(RxUtils.applySchedulers<Bitmap>()).filter { load == mapLoads }.doOnNext {
            // Sizes come from the scaled bitmap, so focusCenter scales them back by downScale.
            mapW = it.width.toFloat()
            mapH = it.height.toFloat()
        }.subscribe({
            // The bitmap is set first, then the features are updated, success is published, and
            // focusing comes last.
            setImageBitmap(it)
            diglettController.updateFeatures()
            onMapChanges.accept(LoadMapResult.Success(map!!))
            handleFloorPlanChangeFocus()
        }, {
            Timber.e(it)
            // A failure is published only for the latest load; map is read when the error arrives.
            if (load == mapLoads) onMapChanges.accept(LoadMapResult.Fail(map!!))
        })
        compositeDisposable.add(disposable)
    }

    private fun handleFloorPlanChangeFocus() {
        // A pending focus comes first and is used only once. Next, FOCUS_ONCE focuses the last
        // known location once per load, if it is on the same map id. Otherwise the view centres
        // the map at zoom 0.5.
        when {
            pendingFocus != null -> {
                focus(pendingFocus!!.pointOnBitmap, DiglettConfigs.focusNodeZoom, pendingFocus!!.isFeature)
                pendingFocus = null
            }

            lastKnownLocation?.map?.id == map!!.id && !focusFirstLocationForCurrentMap && lastKnownLocationFocusMode == LastKnownLocationFocusMode.FOCUS_ONCE -> {
                focusFirstLocationForCurrentMap = true
                focus(lastKnownLocation!!.pointOnBitmap, DiglettConfigs.focusNodeZoom)
            }

            else -> focusCenter(.5F)
        }
    }

    private fun handleLastKnownLocationFocusMode(location: DiglettViewLocation?) {
        location?.run {
            // Only ALWAYS acts here, at zoom 2; FOCUS_ONCE takes effect after a map load in
            // handleFloorPlanChangeFocus.
            when (lastKnownLocationFocusMode) {
                LastKnownLocationFocusMode.ALWAYS -> focus(pointOnBitmap, zoom = 2F)
                LastKnownLocationFocusMode.NONE -> {
                    //nothing
                }
                LastKnownLocationFocusMode.FOCUS_ONCE -> {}
            }
        }
    }

    enum class LastKnownLocationFocusMode {
        NONE, FOCUS_ONCE, ALWAYS
    }

    companion object {
        /**
         * Each adapter ignores null, so binding null never clears the view's property.
         */
        @JvmStatic
        @BindingAdapter("features")
        fun setDiglettViewFeature(view: DiglettView, features: List<DiglettViewFeature>?) =
                features?.run { view.features = this }

        @JvmStatic
        @BindingAdapter("map")
        fun setDiglettViewMap(view: DiglettView, map: DiglettViewMap?) =
                map?.run { view.map = this }

        @JvmStatic
        @BindingAdapter("lastKnownLocation")
        fun setDiglettViewLocation(view: DiglettView, lastKnownLocation: DiglettViewLocation?) =
                lastKnownLocation?.run { view.lastKnownLocation = this }

        @JvmStatic
        @BindingAdapter("path")
        fun setPath(view: DiglettView, path: DiglettViewPath?) =
                path?.run { view.path = this }

        @JvmStatic
        @BindingAdapter("nodeOnPath")
        fun setNodeOnPath(view: DiglettView, node: Any?) =
                node?.run { view.currentNode = this }

        @JvmStatic
        @BindingAdapter("infoWindow")
        fun setInfoWindow(view: DiglettView, window: DiglettViewInfoWindow?) =
                window?.run { view.infoWindow = this }
    }

}
