/*
 * Keeps friendly obstructions in step with AppNexus ad views for React Native. Obstructions arrive
 * either as React tags from JavaScript or as native views under a string key, which are held
 * weakly. Ad views register by their view id. Adding an obstruction pushes it to every registered
 * ad, and registering an ad pulls in every known obstruction, so the two calls may come in either
 * order. Work that resolves tags through the UI manager is posted to the UI thread and iterates
 * over a copied snapshot of the tags.
 */
package com.lantalia.rn.appnexus

import android.view.View
import com.appnexus.opensdk.AdView
import com.appnexus.opensdk.utils.Settings
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.UIManagerModule
import java.lang.ref.WeakReference

@ReactModule(name = DRNAppNexusModule.REACT_CLASS)
class DRNAppNexusModule(private val appContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(appContext) {

    companion object {
        private const val REACT_CLASS = "DRNAppNexusModule"
        val TAG = DRNAppNexusModule::class.java.simpleName

        /**
         * Held in the companion, so one flag is shared by every module instance;
         * enableViewabilityLogging only writes it.
         */
        var viewabilityLoggingEnabled = false
    }

    /**
     * React tags of obstructions added from JavaScript; they are kept even when no ad is
     * registered yet, so ads that register later still receive them.
     */
    private val obstructingViewTags = mutableSetOf<Int>()
    /**
     * Native obstructions by caller key; weak references let a dropped view be collected, after
     * which get() yields null and the entry is skipped.
     */
    private val obstructingViewRefs = mutableMapOf<String, WeakReference<View>>()
    private val adTags = mutableSetOf<Int>()

    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun enableDebugLogging(isEnabled: Boolean) {
        Settings.getSettings().debug_mode = isEnabled
    }

    @ReactMethod
    fun enableViewabilityLogging(isEnabled: Boolean) {
        viewabilityLoggingEnabled = isEnabled
    }

    @ReactMethod
    fun addFriendlyObstruction(obstructingViewTag: Int, promise: Promise) {
        var result = false

        // The tag is recorded before resolving, so it is stored even if resolution fails or no UI
        // manager is available.
        obstructingViewTags.add(obstructingViewTag)

        appContext.getNativeModule(UIManagerModule::class.java)?.let { uiManager ->
            UiThreadUtil.runOnUiThread {
                // The promise resolves true when the tag resolves to a view, whether or not any ad
                // is registered; a tag that cannot be resolved gives false.
                val obstruction = resolveTagToView(obstructingViewTag, uiManager)
                result = addFriendlyObstructionToAds(obstruction, uiManager)
                promise.resolve(result)
            }
            // Returns early because the promise is settled inside the posted block; the
            // fallthrough below resolves false only when no UI manager exists.
            return
        }

        promise.resolve(result)
    }

    fun addFriendlyObstructionNative(key: String, obstructingView: View?) {
        obstructingView?.let {
            addFriendlyObstructionToAds(obstructingView)
            obstructingViewRefs[key] = WeakReference(obstructingView)
        }
    }

    /**
     * Returns false only for a null view; otherwise it returns true, even when no ad is registered
     * or no UI manager is found, because the copied ad tags are applied later on the UI thread.
     */
    fun addFriendlyObstructionToAds(obstructingView: View?, optionalUiManager: UIManagerModule? = null): Boolean {
        obstructingView?.let { obstruction ->
            if (adTags.size > 0) {
                (optionalUiManager ?: appContext.getNativeModule(UIManagerModule::class.java))?.let { uiManager ->
                    val adTagsReadOnly = adTags.toList()
                    UiThreadUtil.runOnUiThread {
                        adTagsReadOnly.forEachViewFromTag<AdView>(uiManager) {
                            it.addFriendlyObstruction(obstruction)
                        }
                    }
                }
            }
        } ?: return false

        return true
    }

    @ReactMethod
    fun removeFriendlyObstruction(obstructingViewTag: Int, promise: Promise) {
        var result = false

        obstructingViewTags.remove(obstructingViewTag)

        // Unlike adding, with no ads registered the promise resolves false at once, even though
        // the tag was already dropped from the set above.
        if (adTags.size > 0) {
            appContext.getNativeModule(UIManagerModule::class.java)?.let { uiManager ->
                UiThreadUtil.runOnUiThread {
                    val obstruction = resolveTagToView(obstructingViewTag, uiManager)
                    result = removeFriendlyObstructionFromAds(obstruction, uiManager)
                    promise.resolve(result)
                }
                return
            }
        }

        promise.resolve(result)
    }

    fun removeFriendlyObstructionNative(key: String) {
        obstructingViewRefs[key]?.get()?.let { obstruction ->
            removeFriendlyObstructionFromAds(obstruction)
        }
        // The key is removed even when its view was already collected.
        obstructingViewRefs.remove(key)
    }

    fun removeFriendlyObstructionFromAds(obstructingView: View?, optionalUiManager: UIManagerModule? = null): Boolean {
        obstructingView?.let { obstruction ->
            if (adTags.size > 0) {
                (optionalUiManager ?: appContext.getNativeModule(UIManagerModule::class.java))?.let { uiManager ->
                    val adTagsReadOnly = adTags.toList()
                    UiThreadUtil.runOnUiThread {
                        adTagsReadOnly.forEachViewFromTag<AdView>(uiManager) {
                            it.removeFriendlyObstruction(obstruction)
                        }
                    }
                }
            }
        } ?: return false

        return true
    }

    fun registerAdViewForFriendlyObstructions(adView: AdView) {
        // Ids below zero are rejected and logged, because adTags is later resolved through the UI
        // manager by id.
        if (adView.id > -1) {
            adTags.add(adView.id)

            // Apply current friendly obstructions to Ad View
            if (obstructingViewTags.size > 0) {
                appContext.getNativeModule(UIManagerModule::class.java)?.let { uiManager ->
                    val obstructionTagsReadOnly = obstructingViewTags.toList()
                    UiThreadUtil.runOnUiThread {
                        obstructionTagsReadOnly.forEachViewFromTag<View>(uiManager) {
                            adView.addFriendlyObstruction(it)
                        }
                    }
                }
            }
            // Native obstructions are added directly on the calling thread, not posted, since they
            // need no tag resolution.
            if (!obstructingViewRefs.isEmpty()) {
                val obstructionRefsReadOnly = obstructingViewRefs.values.toList()
                obstructionRefsReadOnly.forEach { viewWeakRef ->
                    viewWeakRef.get()?.let { obstruction ->
                        adView.addFriendlyObstruction(obstruction)
                    }
                }
            }
        } else {
            FLog.w(TAG, "Ad View has invalid react tag: ${adView.id}")
        }
    }

    fun deregisterAdViewForFriendlyObstructions(adView: AdView, adTag: Int) {
        // Removes by the passed adTag, not adView.id, so the caller must supply the id the ad was
        // registered with.
        adTags.remove(adTag)

        // Remove current friendly obstructions from Ad View
        if (obstructingViewTags.size > 0) {
            appContext.getNativeModule(UIManagerModule::class.java)?.let { uiManager ->
                val obstructionTagsReadOnly = obstructingViewTags.toList()
                UiThreadUtil.runOnUiThread {
                    obstructionTagsReadOnly.forEachViewFromTag<View>(uiManager) {
                        adView.removeFriendlyObstruction(it)
                    }
                }
            }
        }
        if (!obstructingViewRefs.isEmpty()) {
            val obstructionRefsReadOnly = obstructingViewRefs.values.toList()
            obstructionRefsReadOnly.forEach { viewWeakRef ->
                viewWeakRef.get()?.let { obstruction ->
                    adView.removeFriendlyObstruction(obstruction)
                }
            }
        }
    }

    /**
     * Resolves each tag and runs block only for views of type TView; a tag that fails to resolve
     * is logged and skipped, so the remaining tags are still processed.
     */
    private inline fun <reified TView: View> Iterable<Int>.forEachViewFromTag(uiManager: UIManagerModule, block: (TView) -> Unit) {
        for (tag in this) {
            try {
                val view = uiManager.resolveView(tag)
                if (view is TView) {
                    block(view)
                }
            } catch (e: IllegalViewOperationException) {
                FLog.e(TAG, "Failed to resolve ad view: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Returns null instead of throwing when the tag has no view.
     */
    fun resolveTagToView(tag: Int, uiManager: UIManagerModule): View? {
        var view: View?

        try {
            view = uiManager.resolveView(tag)
        } catch (e: IllegalViewOperationException) {
            FLog.e(TAG, "Failed to resolve ad view: ${e.localizedMessage}")
            return null
        }

        return view
    }
}
