/*
 * A React Native banner ad built on the AppNexus BannerAdView. It tracks whether property changes
 * call for a new ad request and drives lazy loading from the view's position on screen. The
 * setters OR their change checks into shouldLoadAd, and loadAd clears it. A lazy load needs
 * readyToLazyLoadAd and no recorded request failure; a request made too early is remembered in
 * lazyLoadImmediately and replayed by flagReadyForLazyLoad. Visibility changes, scroll events and
 * setIsWithinScrollView all call loadLazyAdIfInViewPort, which checks the view's window rectangle
 * against the display size plus a margin.
 */
package com.lantalia.rn.appnexus

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import com.appnexus.opensdk.ANClickThroughAction
import com.appnexus.opensdk.AdSize
import com.appnexus.opensdk.BannerAdView
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

/**
 * The parent is built on the current activity when there is one, and on the application context
 * otherwise.
 */
class DRNAppNexusBannerView(
    reactContext: ReactContext,
    private val applicationContext: ReactApplicationContext
) : BannerAdView(applicationContext.currentActivity ?: applicationContext),
    LifecycleEventListener {

    /**
     * Anyone can read this, but only this class writes it; it stays true until the next loadAd
     * call.
     */
    var shouldLoadAd: Boolean = false
        private set

    private var adRequestFailure: Boolean = false
    /**
     * Holds the id used at registration, or -1 when the view is not registered; detaching passes
     * it to the module and then resets it.
     */
    private var registeredTag: Int = -1
    private var readyToLazyLoadAd: Boolean = false
    /**
     * Set when loadLazyAd runs before the view is ready and no failure is recorded, so
     * flagReadyForLazyLoad can perform the load later.
     */
    private var lazyLoadImmediately: Boolean = false
    private var loadedLazyAd: Boolean = false
    private var onScrollChangedListener: BannerOnScrollChangedListener? = null

    init {
        setAutoRefreshInterval(0)
        setClickThroughAction(ANClickThroughAction.OPEN_DEVICE_BROWSER)
        // Clears the flag that the overridden setAutoRefreshInterval may have set on the line
        // above.
        shouldLoadAd = false
        applicationContext.addLifecycleEventListener(this)

        // A single listener object handles both ad events and app events.
        val adListener = DRNAppNexusAdListener(reactContext)
        setAdListener(adListener)
        setAppEventListener(adListener)
    }

    //region Lifecycle
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Views with no id (View.NO_ID is -1) skip registration, so registeredTag stays -1.
        if (id > -1) {
            (adListener as? DRNAppNexusAdListener)?.onAttachedToWindow(id)

            val module = applicationContext.getNativeModule(DRNAppNexusModule::class.java)
            module?.registerAdViewForFriendlyObstructions(this)

            registeredTag = id
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        val module = applicationContext.getNativeModule(DRNAppNexusModule::class.java)
        // This runs on every detach, so an unregistered view passes -1 here.
        module?.deregisterAdViewForFriendlyObstructions(this, adTag = registeredTag)
        registeredTag = -1
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        if (!loadedLazyAd && isLazyLoadEnabled && !isLazyWebviewInactive) {
            // force deactivate lazy load webview
            deactivateWebviewForNextCall()
        }

        // A visible view checks the viewport at once and listens for scrolling; a hidden view
        // stops listening.
        if (visibility == View.VISIBLE) {
            loadLazyAdIfInViewPort()

            onScrollChangedListener?.let {
                try {
                    viewTreeObserver.addOnScrollChangedListener(it)
                } catch (ex: Exception) {
                    FLog.e(TAG, ex.localizedMessage)
                }
            }
        } else {
            onScrollChangedListener?.let {
                try {
                    viewTreeObserver.removeOnScrollChangedListener(it)
                } catch (ex: Exception) {
                    FLog.e(TAG, ex.localizedMessage)
                }
            }
        }
    }
    //endregion Lifecycle

    //region Load Ad
    override fun loadAd(): Boolean {
        // reset flag
        shouldLoadAd = false

        // With a zero interval, the parent request is posted to the current thread's looper and
        // runs after the current message ends. The method returns true before the request's result
        // is known.
        return if (autoRefreshInterval == 0) {
            // delay the ad request to the next loop iteration
            Handler().postDelayed({
                super.loadAd()
            }, 0)
            true
        } else {
            super.loadAd()
        }
    }

    override fun loadLazyAd(): Boolean {
        // For example, a call made before readiness with no failure goes to the else branch and
        // sets lazyLoadImmediately. flagReadyForLazyLoad then calls again, reaches this branch and
        // clears both flags.
        return if (readyToLazyLoadAd && !adRequestFailure) {
            readyToLazyLoadAd = false
            lazyLoadImmediately = false
            loadedLazyAd = super.loadLazyAd()
            loadedLazyAd
        } else {
            // After a failure, no deferred load is kept.
            lazyLoadImmediately = !adRequestFailure
            loadedLazyAd = false
            false
        }
    }
    //endregion Load Ad

    //region Properties
    override fun setPlacementID(placementID: String?) {
        // The OR keeps an earlier change marked even if a later setter sees no change.
        shouldLoadAd = shouldLoadAd || (this.placementID != placementID)
        super.setPlacementID(placementID)
    }

    override fun setAdSizes(adSizes: ArrayList<AdSize>?) {
        // The lists are compared by hash code. Kotlin hashes a null list to 0, and equal lists
        // always give equal hashes.
        shouldLoadAd = shouldLoadAd || (getAdSizes().hashCode() != adSizes.hashCode())
        super.setAdSizes(adSizes)
    }

    override fun setAutoRefreshInterval(period: Int) {
        shouldLoadAd = shouldLoadAd || (period != autoRefreshInterval)
        super.setAutoRefreshInterval(period)
    }

    fun setKeywords(keywords: HashMap<String, Any>) {
        // The given keywords replace the earlier ones; a reload is marked only when they differ.
        val previousKeywords = ArrayList(customKeywords)
        clearCustomKeywords()

        for ((key, value) in keywords.entries) {
            // A String value adds one keyword. An ArrayList adds one keyword per element via
            // toString, so ["a", 1] adds "a" and "1". Any other type is logged and dropped.
            when (value) {
                is String -> addCustomKeywords(key, value)
                is ArrayList<*> -> value.forEach {
                    addCustomKeywords(key, it.toString())
                }
                else -> FLog.e(TAG, "Unknown keyword value type $key: $value")
            }
        }
        shouldLoadAd = shouldLoadAd || (customKeywords != previousKeywords)
    }

    fun setEnableLazyLoad(enabled: Boolean) {
        if (enabled)
            enableLazyLoad()
        else
            FLog.w(TAG, "Cannot disable lazy load.")
    }

    fun setIsWithinScrollView(enabled: Boolean) {
        // The listener is created only once. If the view is not attached yet,
        // onWindowVisibilityChanged adds it once the view becomes visible.
        if (enabled && onScrollChangedListener == null) {
            val listener = BannerOnScrollChangedListener()
            onScrollChangedListener = listener
            if (isAttachedToWindow) {
                loadLazyAdIfInViewPort()
                try {
                    viewTreeObserver.addOnScrollChangedListener(listener)
                } catch (ex: Exception) {
                    FLog.e(TAG, ex.localizedMessage)
                }
            }
        }
        if (!enabled && onScrollChangedListener != null) {
            // A detached view has no listener registered to remove, so it only drops the
            // reference.
            if (isAttachedToWindow) {
                try {
                    viewTreeObserver.removeOnScrollChangedListener(onScrollChangedListener)
                } catch (ex: Exception) {
                    FLog.e(TAG, ex.localizedMessage)
                }
            }
            onScrollChangedListener = null
        }
    }
    //endregion Properties

    //region ReactLifeCycleListener
    override fun onHostResume() {
        activityOnResume()
    }

    override fun onHostPause() {
        activityOnPause()
    }

    override fun onHostDestroy() {
        // The view stops listening to host events before the ad is destroyed.
        applicationContext.removeLifecycleEventListener(this)
        activityOnDestroy()
    }
    //endregion ReactLifeCycleListener

    //region Util
    fun flagReadyForLazyLoad() {
        readyToLazyLoadAd = true
        adRequestFailure = false
        // Replays a lazy load that was asked for before the view was ready.
        if (lazyLoadImmediately)
            loadLazyAd()
    }

    fun flagAdRequestFailure() {
        adRequestFailure = true
    }

    fun flagAdLoad() {
        adRequestFailure = false
    }

    fun loadLazyAdIfInViewPort() {
        if (readyToLazyLoadAd && isAttachedToWindow && isViewRectInOrNearViewPort(viewRectInWindow, windowSize))
            loadLazyAd()
    }

    private fun isViewRectInOrNearViewPort(viewRect: Rect, windowSize: Point): Boolean {
        val visibilityThreshold = visibilityThreshold
        // With density 2 the margin is 200 px. On a 1080x1920 display, a view whose top is at 2050
        // passes because 2050 <= 2120, so a view 130 px below the screen still counts as near.
        return viewRect.left <= windowSize.x + visibilityThreshold
                && viewRect.right + visibilityThreshold > 0
                && viewRect.top <= windowSize.y + visibilityThreshold
                && viewRect.bottom + visibilityThreshold > 0
    }

    private val windowSize: Point
        get() {
            // This is the full size of the default display, not the size of the view's parent.
            val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val size = Point()
            wm.defaultDisplay.getSize(size)
            return size
        }

    private val viewRectInWindow: Rect
        get() {
            val viewLocationInWindow = IntArray(2)
            getLocationInWindow(viewLocationInWindow)
            // The location gives the top-left corner in window coordinates; adding width and
            // height gives the right and bottom edges.
            return Rect(
                viewLocationInWindow[0],
                viewLocationInWindow[1],
                viewLocationInWindow[0] + width,
                viewLocationInWindow[1] + height
            )
        }

    // threshold in pixels
    private val visibilityThreshold: Float
        get() = resources.displayMetrics.density * VISIBILITY_THRESHOLD_DIP

    //endregion Util

    private inner class BannerOnScrollChangedListener : ViewTreeObserver.OnScrollChangedListener {
        /**
         * Every scroll event checks the viewport again, so the ad loads once the view comes within
         * the margin.
         */
        override fun onScrollChanged() {
            loadLazyAdIfInViewPort()
        }
    }

    companion object {
        private val TAG = DRNAppNexusBannerView::class.java.simpleName
        private const val VISIBILITY_THRESHOLD_DIP = 100f
    }
}
