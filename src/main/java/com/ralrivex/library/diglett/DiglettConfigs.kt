package com.ralrivex.library.diglett

import android.graphics.Color
import android.graphics.drawable.Drawable

/**
 * This object serves as the config object to setup the [DiglettView], some of them with the
 * behavior of the rendering view.
 */
object DiglettConfigs {
    /**
     * Locale codes used when picking a name field. localeForName maps locale to one of these.
     */
    const val LOCALE_FOR_NAME_EN = "en"
    const val LOCALE_FOR_NAME_ZH_TC = "zhtc"
    const val LOCALE_FOR_NAME_ZH_SC = "zhsc"

    /**
     * Locale suffixes stored in locale. English is the empty suffix and also the default.
     */
    const val LOCALE_EN = ""
    const val LOCALE_ZH_TC = "_ZH_TC"
    const val LOCALE_ZH_SC = "_ZH_SC"

    /**
     * Default constants.
     */
    private const val DEFAULT_ROTATE_WHEN_MAP_LOADED = false
    private const val DEFAULT_MAX_ZOOM = 4.0f
    private const val DEFAULT_VIBRATE_MS = 50L
    private const val DEFAULT_ENABLE_PATH_ANIMATION = false
    /**
     * Used by the floor-change check on the stored user dot. It is looser than the general
     * tolerance of 100.
     */
    private const val DEFAULT_LOCATION_TOLERANCE_FOR_FLOOR_CHANGE = 300
    private const val DEFAULT_LOCATION_TOLERANCE = 100
    private const val DEFAULT_FEATURE_ANIMATE_MS = 150L
    private const val DEFAULT_FEATURE_REFRESH_SECONDS = 3
    private const val DEFAULT_FEATURE_DOWN_SCALE = 0.8f
    private const val DEFAULT_INFO_WINDOW_MARGIN = 30
    private const val DEFAULT_TOUCH_AREA = 100
    private const val DEFAULT_PATH_BACKGROUND_STROKE_WIDTH = 50
    private const val DEFAULT_PATH_STROKE_WIDTH = 20
    private const val DEFAULT_PATH_NODE_BACKGROUND_RADIUS = 25
    private const val DEFAULT_PATH_NODE_STROKE_WIDTH = 10
    private const val DEFAULT_PATH_NODE_RADIUS = 20
    private const val DEFAULT_PATH_DOT_RADIUS = 10
    private const val DEFAULT_PATH_DOT_DIVIDER = 50
    private const val DEFAULT_PATH_COLOR = Color.BLACK
    private const val DEFAULT_CURRENT_NODE_COLOR = Color.WHITE
    private const val DEFAULT_CURRENT_LOCATION_COLOR = Color.BLUE
    private const val DEFAULT_POI_BACKGROUND_COLOR = Color.BLACK
    /**
     * Appended as a postfix to zoom level labels.
     */
    private const val DEFAULT_ZOOM_LABEL = "_zoom"

    private const val DEFAULT_ZOOM_LEVEL = 1.0f
    private const val DEFAULT_FOCUS_NODE_ZOOM = 3.0f
    private const val DEFAULT_FEATURE_MARGIN = 40
    private const val DEFAULT_FEATURE_TEXT_SIZE = 72
    private const val DEFAULT_DESTINATION_ZONE = 100
    private const val DEFAULT_WRONG_WAY_NOTICE_PERIOD = 10
    private const val DEFAULT_LOCALE = LOCALE_EN
    /**
     * Milliseconds, matching the Long type. The other time values ending in Ms are milliseconds
     * too, while featureRefreshSeconds and wrongWayNoticePeriod are plain Ints.
     */
    private const val DEFAULT_CHAOS_PERIOD = 5000L

    /**
     * Setup logging mode.
     */
    @JvmField
    var showLog = false

    /**
     * If set, for start point will be rotate to display for device.
     */
    @JvmField
    var rotateWhenMapLoaded = DEFAULT_ROTATE_WHEN_MAP_LOADED

    /**
     * When a new floor has been loaded, it checks the stored user dot location, if
     * it is of the same floor to the load floor, it will draw the user dot on the new loaded floor.
     * The tolerance to floor change
     * */
    @JvmField
    var locationToleranceForFloorChange = DEFAULT_LOCATION_TOLERANCE_FOR_FLOOR_CHANGE

    /**
     * To evaluate if the timestamp of the dot is the same.
     * */
    @JvmField
    var locationTolerance = DEFAULT_LOCATION_TOLERANCE

    /**
     * Setup the max zoom level can be reached.
     */
    @JvmField
    var maxZoom = DEFAULT_MAX_ZOOM

    /**
     * Setup the vibration length when navigation (of the path) is started.
     */
    @JvmField
    var vibrateMs = DEFAULT_VIBRATE_MS

    /**
     * Setup to enable vibration.
     */
    @JvmField
    var enableVibrate: Boolean = false

    /**
     * Setup to enable compass
     */
    @JvmField
    var enableCompass: Boolean = false

    /**
     * Setup to enable path animation
     */
    @JvmField
    var enablePathAnimation: Boolean = DEFAULT_ENABLE_PATH_ANIMATION

    /**
     * Specified area for the click listener.
     */
    @JvmField
    var touchArea = DEFAULT_TOUCH_AREA


    /**
     * Setup will call the [CustomValueProvider]
     * to get the data for displaying on the view.
     */
    @JvmField
    var featureRefreshSeconds = DEFAULT_FEATURE_REFRESH_SECONDS


    /**
     * Means how much will the icon zoom out to when deselected.
     */
    @JvmField
    var featureDownScale = DEFAULT_FEATURE_DOWN_SCALE


    /**
     * Animation time.
     */
    @JvmField
    var featureEnlargeMs = DEFAULT_FEATURE_ANIMATE_MS


    /**
     * The color of the background for the path.
     */
    @JvmField
    var pathBackgroundColor = Color.WHITE

    /**
     * The color of the path.
     */
    @JvmField
    var pathColor = DEFAULT_PATH_COLOR

    /**
     * The width of the path.
     */
    @JvmField
    var pathStrokeWidth = DEFAULT_PATH_STROKE_WIDTH

    /**
     * The width of the background for the path.
     */
    @JvmField
    var pathBackgroundStrokeWidth = DEFAULT_PATH_BACKGROUND_STROKE_WIDTH

    /**
     * The width of the stroke on the node.
     */
    @JvmField
    var pathNodeStrokeWidth = DEFAULT_PATH_NODE_STROKE_WIDTH

    /**
     * The radius of the node.
     */
    @JvmField
    var pathNodeRadius = DEFAULT_PATH_NODE_RADIUS

    /**
     * The radius of the background for the node.
     */
    @JvmField
    var pathNodeBackgroundRadius = DEFAULT_PATH_NODE_BACKGROUND_RADIUS

    /**
     * The radius of the dot on the path.
     */
    @JvmField
    var pathDotRadius = DEFAULT_PATH_DOT_RADIUS

    /**
     * The milliseconds to divide the path.
     * dot per milliseconds.
     */
    @JvmField
    var pathDotDivider = DEFAULT_PATH_DOT_DIVIDER

    /**
     * The color of the current node.
     */
    @JvmField
    var currentNodeColor = DEFAULT_CURRENT_NODE_COLOR

    /**
     * The color of the current location.
     */
    @JvmField
    var currentLocationColor = DEFAULT_CURRENT_LOCATION_COLOR

    /**
     * Postfix the zoom level label.
     */
    @JvmField
    var zoomLabel = DEFAULT_ZOOM_LABEL

    /**
     * The background color of the POI.
     */
    @JvmField
    var poiBackgroundColor = DEFAULT_POI_BACKGROUND_COLOR

    /**
     * The Start point location on the map.
     */
    @JvmField
    var startPointDrawable: Drawable? = null

    /**
     * The Destination(End) point location on the map.
     */
    @JvmField
    var destinationDrawable: Drawable? = null

    /**
     * The initial zoom level, if the map can be zoom, the initial zoom level is the minimum zoom level.
     */
    @JvmField
    var zoomLevel = DEFAULT_ZOOM_LEVEL

    /**
     * This zoom level is for focus on a specific node.
     */
    @JvmField
    var focusNodeZoom = DEFAULT_FOCUS_NODE_ZOOM

    /**
     * The flag for enabling voice or not.
     */
    @JvmField
    var enableVoice = true

    /**
     * For the destination remaining distance judgement.
     */
    @JvmField
    var destinationZone = DEFAULT_DESTINATION_ZONE

    /**
     * For the wrong way, this time period will be waited to re-render above instructions.
     */
    @JvmField
    var wrongWayNoticePeriod = DEFAULT_WRONG_WAY_NOTICE_PERIOD

    /**
     * The locale suffix.
     * Default: English
     * _ZH_TC: Traditional Chinese
     * _ZH_SC: Simplified Chinese
     */
    @JvmField
    var locale = DEFAULT_LOCALE

    /**
     * The time interval after it is moved by the finger on the map.
     */
    @JvmField
    var chaosPeriod = DEFAULT_CHAOS_PERIOD


    /**
     * The font size of the text next to the feature icon.
     */
    @JvmField
    var featureTextSize = DEFAULT_FEATURE_TEXT_SIZE


    /**
     * The margin of feature text with the feature icon.
     */
    @JvmField
    var featureIconMargin = DEFAULT_FEATURE_MARGIN

    /**
     * The margin of info window with the feature icon within.
     */
    @JvmField
    var infoWindowMargin = DEFAULT_INFO_WINDOW_MARGIN


    /**
     * If you don't want the POI manager to call [CustomValueProvider.selected] when you click
     * on the POI by animate is true.
     */
    @JvmField
    var animateSelector = true


    /**
     * To show te feature name.
     */
    @JvmField
    var showFeatureName = true


    @JvmStatic
    fun localeForName(): String {
        // Maps the suffix form of locale to the name code form. For example, "_ZH_TC" maps to
        // "zhtc". Unknown values, including the empty English suffix, return "en".
        return when (locale) {

            LOCALE_ZH_TC -> {
                LOCALE_FOR_NAME_ZH_TC
            }

            LOCALE_ZH_SC -> {
                LOCALE_FOR_NAME_ZH_SC
            }

            else -> {
                LOCALE_FOR_NAME_EN
            }
        }
    }

}
