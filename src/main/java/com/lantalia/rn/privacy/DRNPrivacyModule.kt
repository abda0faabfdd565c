/*
 * A native module that lets JavaScript read the per-install auth id synchronously and fetch the
 * stored consent strings from PrivacyWallTcf2 through promises. It also opens the privacy manager
 * modal through PrivacyContainerView. Its lifecycle callbacks are registered but do nothing.
 */
package com.lantalia.rn.privacy

import com.lantalia.rn.privacy.extension.getUniquePerInstallId
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = DRNPrivacyModule.REACT_CLASS)
class DRNPrivacyModule(private val appContext: ReactApplicationContext) : ReactContextBaseJavaModule(appContext),
    LifecycleEventListener {
    companion object {
        const val REACT_CLASS = "DRNPrivacyModule"
        const val TAG = "PrivacyModule"
        const val EVENT_CONSENT_MAP_CHANGE = "EVENT_CONSENT_MAP_CHANGE"
        const val EVENT_CONSENT_STRING_CHANGE = "onPrivacyConsentChange"
        const val ERROR_KEY_GENERAL = "ERROR_GENERAL"
        const val ERROR_CODE_GENERAL = "E_PRIVACY"
    }

    override fun getName(): String = REACT_CLASS

    /**
     * Exposes the error code and both event names to JavaScript as constants, with each event name
     * mapped to itself.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            Pair(ERROR_KEY_GENERAL, ERROR_CODE_GENERAL),
            Pair(EVENT_CONSENT_MAP_CHANGE, EVENT_CONSENT_MAP_CHANGE),
            Pair(EVENT_CONSENT_STRING_CHANGE, EVENT_CONSENT_STRING_CHANGE),
        )
    }

    /**
     * A blocking synchronous method: the JavaScript call waits and gets the string directly
     * instead of a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getAuthId(): String {
        return appContext.getUniquePerInstallId()
    }

    @ReactMethod
    fun getConsentString(promise: Promise) {
        promise.resolve(PrivacyWallTcf2.getConsentString())
    }

    @ReactMethod
    fun getIabConsentString(promise: Promise) {
        promise.resolve(PrivacyWallTcf2.getIabConsentString())
    }

    @ReactMethod
    fun presentModal() {
        // Does nothing unless a PrivacyContainerView has received config and has not yet been
        // dropped.
        PrivacyContainerView.presentConsentModal()
    }

    override fun onHostResume() {}
    override fun onHostPause() {}
    override fun onHostDestroy() {}
}
