/*
 * Exposes the Diglett SDK to JavaScript as the native module "RNQTrackerModule". initSdk stores
 * the QBS image prefix in the file-level variable, then runs the companion init, which starts
 * Diglett and sets global DiglettConfigs styling and locale. The node, building and category
 * getters wait until DiglettStatusTracker reports true, serialize a DiglettCache collection to
 * JSON with Jackson and resolve a map holding that string. The image helpers resolve at once,
 * either through the cache or by prefixing the stored QBS URL.
 */
package com.dradavex.hendersontouch.qtracker

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.fasterxml.jackson.databind.ObjectMapper
import com.dradavex.hendersontouch.R
import com.ralrivex.library.diglett.DiglettConfigs
import com.ralrivex.library.diglett_data.Diglett
import com.ralrivex.library.diglett_data.DiglettCache
import com.ralrivex.library.diglett_data.DiglettStatusTracker
import io.reactivex.disposables.CompositeDisposable

class QTrackerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Gets one subscription for each waitForAllDownloaded call.
     */
    private val compositeDisposable = CompositeDisposable()
    fun waitForAllDownloaded(downloaded: () -> Unit) {
        // Each call's subscription ends at the first true status, so the callback runs once.
        DiglettStatusTracker.status.filter { it }.firstElement().subscribe {
            downloaded.invoke()
        }.let { compositeDisposable.add(it) }
    }

    @ReactMethod
    fun initSdk(server: String, authServer: String, secret: String, appId: String, localization: String, qbsImageUrl: String) {
        // Stored before init so that ClickedPoi callouts and getImageUrlQbs see it; it stays empty
        // until this runs.
        QTrackerModule_qbsImageUrl = qbsImageUrl

        init(
            reactContext,
            server,
            authServer,
            secret,
            appId,
            localization
        )
    }

    @ReactMethod
    fun getAllNodes(promise: Promise) {
        // The promise stays pending until the status tracker emits true.
        waitForAllDownloaded {
            val entityNodes = DiglettCache.entityNodes
            val objectMapper = ObjectMapper()
            val entityNodesStr = objectMapper.writeValueAsString(entityNodes)

            val event = Arguments.createMap()
            // JavaScript receives {entityNodesStr: json} and must parse the string itself.
            event.putString("entityNodesStr", entityNodesStr)

            promise.resolve(event)
        }
    }

    @ReactMethod
    fun getBuildings(promise: Promise) {
        waitForAllDownloaded {
            val buildings = DiglettCache.buildings
            val objectMapper = ObjectMapper()
            val buildingsStr = objectMapper.writeValueAsString(buildings)

            val event = Arguments.createMap()
            event.putString("buildingsStr", buildingsStr)

            promise.resolve(event)
        }
    }

    @ReactMethod
    fun getCategories(promise: Promise) {
        waitForAllDownloaded {
            val categories = DiglettCache.categories
            val objectMapper = ObjectMapper()
            val categoriesStr = objectMapper.writeValueAsString(categories)

            val event = Arguments.createMap()
            event.putString("categoriesStr", categoriesStr)

            promise.resolve(event)
        }
    }

    @ReactMethod
    fun getImageUrl(imageId: String, promise: Promise) {
        // Resolves right away with whatever DiglettCache.file returns, without waiting for
        // downloads.
        promise.resolve(DiglettCache.file(imageId))
    }

    @ReactMethod
    fun getImageUrlQbs(imageUrl: String, promise: Promise) {
        // Plain concatenation, so before initSdk the empty prefix returns imageUrl unchanged.
        promise.resolve("$QTrackerModule_qbsImageUrl$imageUrl")
    }

    override fun getName(): String {
        // JavaScript looks the module up by this name.
        return "RNQTrackerModule"
    }


    companion object {
        /**
         * Lets Java callers invoke QTrackerModule.init directly, without the Companion reference.
         */
        @JvmStatic
        fun init(context: Context, server: String, authServer: String, secret: String, appId: String, localization: String) {
            Diglett.initWithConfigs(context, server, authServer, secret, appId, false, 3600)

            // DiglettConfigs fields are global, so every map created after this uses these
            // settings.
            DiglettConfigs.enableCompass = false
            DiglettConfigs.pathColor = Color.parseColor("#FF3460d3")
            DiglettConfigs.currentNodeColor = Color.parseColor("#FFffd230")
            DiglettConfigs.currentLocationColor = Color.parseColor("#FF3460d3")
            DiglettConfigs.destinationDrawable = ContextCompat.getDrawable(context, R.drawable.qtracker_end_pin)
            DiglettConfigs.startPointDrawable = ContextCompat.getDrawable(context, R.drawable.qtracker_start_pin)
            DiglettConfigs.featureTextSize = 10
            DiglettConfigs.featureIconMargin = 25
            DiglettConfigs.locale =
                if (localization == "zh-Hant") DiglettConfigs.LOCALE_ZH_TC
                else if (localization == "en") DiglettConfigs.LOCALE_EN
                else DiglettConfigs.LOCALE_ZH_SC
            DiglettConfigs.showFeatureName = true
            DiglettConfigs.animateSelector = false
            DiglettConfigs.zoomLevel = -1f
            DiglettConfigs.featureRefreshSeconds = 300
            DiglettConfigs.wrongWayNoticePeriod = 3600
            DiglettConfigs.enablePathAnimation = false
        }
    }
}
