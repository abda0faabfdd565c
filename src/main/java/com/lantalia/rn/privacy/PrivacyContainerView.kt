package com.lantalia.rn.privacy

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lantalia.rn.privacy.extension.getUniquePerInstallId
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.sourcepoint.gdpr_cmplibrary.GDPRConsentLib
import com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent

class PrivacyContainerView(private val reactContext: ThemedReactContext) : FrameLayout(reactContext) {
    private var config: HashMap<String, Any>? = null

    companion object {
        /**
         * Holds the last view that received config, until that view is dropped. Without one
         * presentConsentModal is a no-op; each call builds a fresh consent lib from this view.
         */
        internal var privacyManagerParent: PrivacyContainerView? = null
        fun presentConsentModal() {
            FLog.d(PrivacyViewManager.TAG, "Attempting to present PM")
            privacyManagerParent?.buildGDPRConsentLib()?.showPm()
        }
    }

    private fun findContentViewGroup(): ViewGroup? {
        val activity: Activity = reactContext.currentActivity ?: return null
        return activity.findViewById(android.R.id.content)
    }

    fun setConfig(input: ReadableMap) {
        config = input.toHashMap()
        // The container fills its parent, while the consent UI itself is attached to the
        // activity's content view.
        layoutParams = ViewGroup.LayoutParams(0, 0)
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
        val consentLib = buildGDPRConsentLib()
        FLog.d(PrivacyViewManager.TAG, "Builder debug")
        // The consent already known to the library is stored before run(), so it is available
        // before the message flow finishes.
        PrivacyWallTcf2(config).storeUserConsent(consentLib.userConsent, context)
        consentLib.run()
        // This is set only after run() returns, so a throwing run leaves the previous view in
        // place.
        privacyManagerParent = this
    }

    /**
     * Consent is not wiped on errors. The message times out after 5000 ms. The consent UI is added
     * to the activity content view so it covers the whole screen. When finished it is hidden and
     * removed. Consent is stored on ready only when a config is set.
     */
    public fun buildGDPRConsentLib(): GDPRConsentLib {
        // Sourcepoint account id, property name, property id and privacy manager id
        return GDPRConsentLib.newBuilder(0, "privacy-property.example", 0, "PRIVACY_MANAGER_ID", reactContext)
            .setShouldCleanConsentOnError(false)
            .setOnError { e -> Log.d(PrivacyViewManager.TAG, "Builder: CONSENT READY OR ERROR");Log.d(PrivacyViewManager.TAG, e.consentLibErrorMessage) }
            .setOnConsentReady { consent: GDPRUserConsent -> if (this@PrivacyContainerView.config != null) { PrivacyWallTcf2(this@PrivacyContainerView.config).storeUserConsent(consent, reactContext) };Log.d(PrivacyViewManager.TAG, "Builder: CONSENT READY") }
            .setOnConsentUIReady { consentUIView: View -> Log.d(PrivacyViewManager.TAG, "Builder: UI READY"); consentUIView.layoutParams = ViewGroup.LayoutParams(0, 0); consentUIView.layoutParams.height = LayoutParams.MATCH_PARENT; consentUIView.layoutParams.width = LayoutParams.MATCH_PARENT; consentUIView.bringToFront(); consentUIView.requestLayout(); this.findContentViewGroup()?.addView(consentUIView) }
            .setOnConsentUIFinished { view: View -> Log.d(PrivacyViewManager.TAG, "Builder: UI FINISHED");view.invalidate(); view.visibility = View.INVISIBLE; (view.parent as? ViewGroup)?.removeView(view) }
            .setMessageTimeOut(5000)
            .setAuthId(reactContext.getUniquePerInstallId())
            .build()
    }
}
