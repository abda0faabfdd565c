/*
 * Receives ad SDK callbacks for a banner and forwards load success and failure to JavaScript as
 * React Native events addressed by the ad view's id. When the bridge is not active or the view has
 * no usable id, each event is queued with its name and payload, and onAttachedToWindow later
 * replays the queue in order and clears it. It also reports load, failure and lazy-load readiness
 * to DRNAppNexusBannerView. When viewability logging is on, it injects the verification script
 * into the ad's first child WebView.
 */
package com.lantalia.rn.appnexus

import android.webkit.WebView

import com.appnexus.opensdk.AdListener
import com.appnexus.opensdk.AdView
import com.appnexus.opensdk.AppEventListener
import com.appnexus.opensdk.NativeAdResponse
import com.appnexus.opensdk.ResultCode
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter

import kotlin.Pair

class DRNAppNexusAdListener(private val reactContext: ReactContext) : AdListener, AppEventListener {
    companion object {
        private const val TAG = "DRNAppNexusAdListener"
    }
    /**
     * Pending events in arrival order, each paired with its payload; it grows until a replay
     * succeeds.
     */
    private var eventsQueue: MutableList<Pair<String, WritableMap>> = mutableListOf()

    @Synchronized
    fun onAttachedToWindow(viewId: Int) {
        // If either condition fails, nothing is sent and the queue is kept for a later call.
        if (reactContext.hasActiveCatalystInstance() && viewId > -1) {
            for (event in eventsQueue) {
                reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, event.first, event.second)
            }
            eventsQueue.clear()
        }
    }

    override fun onAdLoaded(adView: AdView?) {
        if (DRNAppNexusModule.viewabilityLoggingEnabled) {
            // The safe cast yields null when the first child is not a WebView, so injection is
            // skipped rather than failing.
            val webView = adView?.getChildAt(0) as? WebView
            if (webView != null) {
                AdWebViewScriptInjector.injectScripts(webView, reactContext)
            }
        }
        // An unset view id is View.NO_ID (-1), the same value used for a null adView, so both
        // cases take the queue path.
        val viewId = adView?.id ?: -1
        if (reactContext.hasActiveCatalystInstance() && viewId > -1) {
            reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, DRNAppNexusBannerManager.EVENT_NAME_AD_LOAD_SUCCEEDED, Arguments.createMap())
        } else {
            eventsQueue.add(Pair(DRNAppNexusBannerManager.EVENT_NAME_AD_LOAD_SUCCEEDED, Arguments.createMap()))
        }
        if (adView is DRNAppNexusBannerView) {
            adView.flagAdLoad()
        }

        FLog.d(TAG, "Load ad success for placement id %s!", adView?.placementID ?: "unknown")
    }

    override fun onAdRequestFailed(adView: AdView?, resultCode: ResultCode?) {
        // With a null resultCode, errorCode is -1, errorMessage is null and unableToFill is false.
        val event = Arguments.createMap().apply {
            putString("errorMessage", resultCode?.message)
            putInt("errorCode", resultCode?.code ?: -1)
            putBoolean("unableToFill", resultCode?.code == ResultCode.UNABLE_TO_FILL)
        }
        val viewId = adView?.id ?: -1
        if (reactContext.hasActiveCatalystInstance() && viewId > -1) {
            reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(viewId, DRNAppNexusBannerManager.EVENT_NAME_AD_LOAD_FAILED, event)
        } else {
            eventsQueue.add(Pair(DRNAppNexusBannerManager.EVENT_NAME_AD_LOAD_FAILED, event))
        }
        if (adView is DRNAppNexusBannerView) {
            adView.flagAdRequestFailure()
        }

        FLog.d(TAG, "Load ad failure for placement id %s! code: %d, message: %s, unable to fill? %s", adView?.placementID ?: "unknown", resultCode?.code ?: -1, resultCode?.message, if (resultCode?.code == ResultCode.UNABLE_TO_FILL) "YES" else "NO")
    }

    override fun onAdLoaded(nativeAdResponse: NativeAdResponse?) {

    }

    /**
     * Lazy loads send no React event; the view is marked ready and then asked to show the ad if it
     * is in the viewport.
     */
    override fun onLazyAdLoaded(adView: AdView?) {
        if (adView is DRNAppNexusBannerView) {
            adView.flagReadyForLazyLoad()
            adView.loadLazyAdIfInViewPort()
        }

        FLog.d(TAG, "Ad lazy loaded for placement id %s, ready to be displayed", adView?.placementID ?: "unknown")
    }

    /**
     * Clicks, expand and collapse, app events and native ad responses are ignored and send nothing
     * to JavaScript.
     */
    override fun onAdClicked(adView: AdView?) {

    }

    override fun onAdClicked(adView: AdView?, url: String?) {

    }

    override fun onAdExpanded(adView: AdView?) {
    }

    override fun onAdCollapsed(adView: AdView?) {
    }

    override fun onAppEvent(adView: AdView?, name: String?, data: String?) {
    }
}
