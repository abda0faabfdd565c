/*
 * Exposes DRNAppNexusBannerView to React Native as the DRNAppNexusBanner component. Props from JS
 * are passed to the view, with the refresh interval converted from seconds to milliseconds and
 * sizes built from width and height maps. After each batch of props, the view loads an ad if its
 * shouldLoadAd flag is set. The loadAd and loadLazyAd commands start loading directly, and the two
 * load events sent by DRNAppNexusAdListener are registered as direct events.
 */
package com.lantalia.rn.appnexus

import com.appnexus.opensdk.AdSize
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class DRNAppNexusBannerManager(private val applicationContext: ReactApplicationContext) : SimpleViewManager<DRNAppNexusBannerView>() {

    companion object {
        private const val TAG = "DRNAppNexusBannerMngr"
        private const val REACT_CLASS = "DRNAppNexusBanner"

        /**
         * These names are both the native event names the listener sends and, through
         * registrationName, the JS callback props that receive them.
         */
        const val EVENT_NAME_AD_LOAD_SUCCEEDED = "onAdLoaded"
        const val EVENT_NAME_AD_LOAD_FAILED = "onAdRequestFailed"
    }

    /**
     * getCommandsMap hands this map to JS, and receiveCommand matches incoming ids against the
     * same entries, so an id changed here changes on both sides.
     */
    private val commands = mutableMapOf(
            "loadAd" to 0,
            "loadLazyAd" to 1
    )

    override fun getName(): String {
        return REACT_CLASS
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return MapBuilder.builder<String, Any>()
                .put(EVENT_NAME_AD_LOAD_SUCCEEDED, MapBuilder.of("registrationName", EVENT_NAME_AD_LOAD_SUCCEEDED))
                .put(EVENT_NAME_AD_LOAD_FAILED, MapBuilder.of("registrationName", EVENT_NAME_AD_LOAD_FAILED))
                .build()
    }

    override fun createViewInstance(reactContext: ThemedReactContext): DRNAppNexusBannerView {
        return DRNAppNexusBannerView(reactContext, applicationContext)
    }

    /**
     * A dropped banner leaves the host's lifecycle listeners and releases its ad web view.
     */
    override fun onDropViewInstance(view: DRNAppNexusBannerView) {
        super.onDropViewInstance(view)
        view.onHostDestroy()
    }

    /**
     * Runs after every prop in an update has been applied, so a load triggered here sees the
     * placement, sizes and keywords from the same batch.
     */
    override fun onAfterUpdateTransaction(view: DRNAppNexusBannerView) {
        if (view.shouldLoadAd) {
            view.loadAd()
        }
    }

    @ReactProp(name = "placementId")
    fun setPlacementId(view: DRNAppNexusBannerView, placementId: String?) {
        view.placementID = placementId
    }

    @ReactProp(name = "isWithinScrollView")
    fun setIsWithinScrollView(view: DRNAppNexusBannerView, enabled: Boolean) {
        view.setIsWithinScrollView(enabled)
    }

    @ReactProp(name = "autoRefreshInterval", defaultInt = 0)
    fun setAutoRefreshInterval(view: DRNAppNexusBannerView, interval: Int) {
        // The prop is in seconds and the view takes milliseconds, so 30 becomes 30000; an absent
        // prop gives 0.
        view.setAutoRefreshInterval(interval * 1000)
        FLog.d(TAG, "set refresh interval = %d seconds", interval)
    }

    @ReactProp(name = "keywords")
    fun setKeywords(view: DRNAppNexusBannerView, map: ReadableMap) {
        view.setKeywords(map.toHashMap())
    }

    @ReactProp(name = "sizes")
    fun setSizes(view: DRNAppNexusBannerView, sizes: ReadableArray) {
        // A null entry makes !! throw, which is caught and logged; setAdSizes is then never
        // called, so the view keeps whatever sizes it had before.
        try {
            val adSizes: ArrayList<AdSize> = ArrayList()
            for (i in 0 until sizes.size()) {
                val size = sizes.getMap(i)!!
                adSizes.add(AdSize(size.getInt("width"), size.getInt("height")))
            }
            view.setAdSizes(adSizes)
        } catch (error: NullPointerException) {
            FLog.e(TAG, error, "Setting sizes failed")
        }
    }

    @ReactProp(name = "enableLazyLoad")
    fun setEnableLazyLoad(view: DRNAppNexusBannerView, value: Boolean) {
        view.setEnableLazyLoad(value)
    }

    override fun getCommandsMap(): MutableMap<String, Int> = commands

    override fun receiveCommand(view: DRNAppNexusBannerView, commandId: Int, args: ReadableArray?) {
        // The branches compare against nullable map lookups; an id matching neither entry does
        // nothing.
        when (commandId) {
            commands["loadAd"] -> view.loadAd()
            commands["loadLazyAd"] -> view.loadLazyAd()
        }
    }
}
