/*
 * Builds React Native web views that are wired to a Gigya web bridge, and forwards the bridge's
 * plugin callbacks to JavaScript as direct events. createViewInstance attaches the shared bridge
 * to each new view with a callback object. Each callback passes an internal key to sendEvent,
 * which maps it through EVENT_NAMES to a JavaScript event name and emits it under the view's id.
 * URL loads first go through DRNGigyaWebViewClient, which offers every URL to the bridge.
 * getExportedCustomDirectEventTypeConstants registers the same JavaScript names, so the events can
 * reach component props.
 */
package com.lantalia.rn.account.web.bridge

import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.lantalia.rn.account.GigyaUser
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.gigya.android.sdk.Gigya
import com.gigya.android.sdk.GigyaPluginCallback
import com.gigya.android.sdk.ui.plugin.GigyaPluginEvent
import com.gigya.android.sdk.ui.plugin.IGigyaWebBridge
import com.reactnativecommunity.webview.RNCWebViewManager

/**
- Allows passing in the GigyaUser object and being able to receive the GigyaUser object on SignIn.
- Enables communication between ReactNative <--> Gigya WebBridge
- Caught and ignored onDropViewInstance() webBridge exceptions
 */


@ReactModule(name = GigyaWebViewManager.REACT_CLASS)
class GigyaWebViewManager(private val appContext: ReactApplicationContext) : RNCWebViewManager() {

    /**
     * One bridge instance serves every view this manager creates. It is built on first access,
     * which may come from a view being created, a URL being checked or a view being dropped.
     */
    private val webBridge: IGigyaWebBridge<GigyaUser> by lazy {
        Gigya.getInstance(GigyaUser::class.java).createWebBridge()
    }


    companion object {
        const val REACT_CLASS = "DRNGigyaWebView"
        private val TAG = GigyaWebViewManager::class.java.simpleName
        /**
         * Keys are the internal names passed to sendEvent, and values are the JavaScript event
         * names that are emitted and exported, e.g. "ERROR" becomes "onGigyaError". Any key given
         * to sendEvent must appear here, because the emitted name is looked up from this map.
         */
        private val EVENT_NAMES = mapOf(
            "LOGIN" to "onLogin",
            "AFTER_SCREEN_LOAD" to "onAfterScreenLoad",
            "BEFORE_VALIDATION" to "onBeforeValidation",
            "AFTER_VALIDATION" to "onAfterValidation",
            "BEFORE_SUBMIT" to "onBeforeSubmit",
            "SUBMIT" to "onSubmit",
            "AFTER_SUBMIT" to "onAfterSubmit",
            "BEFORE_SCREEN_LOAD" to "onBeforeScreenLoad",
            "FIELD_CHANGE" to "onFieldChange",
            "HIDE" to "onHide",
            "LOGOUT" to "onLogout",
            "CONNECTION_ADDED" to "onConnectionAdded",
            "CONNECTION_REMOVED" to "onConnectionRemoved",
            "CANCELLED" to "onCancelled",
            "ERROR" to "onGigyaError"
        )
    }

    override fun getName() = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): WebView {
        val view: WebView = super.createViewInstance(reactContext)

        // Attach plugin resources with webBridge module.
        webBridge.attachTo(view, object : GigyaPluginCallback<GigyaUser>() {
            override fun onLogin(accountObj: GigyaUser) {
                super.onLogin(accountObj)
                // Only the login event carries data: the account is serialized to a JSON string
                // under "user". Every other callback sends an empty map.
                val payload = Arguments.createMap().apply {
                    putString("user", accountObj.toJson())
                }
                sendEvent(view.id, "LOGIN", params = payload)

            }

            // The GigyaPluginEvent's contents are not forwarded, so JavaScript learns only that an
            // error happened.
            override fun onError(event: GigyaPluginEvent) {
                super.onError(event)
                sendEvent(view.id, "ERROR")
            }

            override fun onCanceled() {
                super.onCanceled()
                sendEvent(view.id, "CANCELLED")
            }

            override fun onBeforeValidation(event: GigyaPluginEvent) {
                super.onBeforeValidation(event)
                sendEvent(view.id, "BEFORE_VALIDATION")
            }

            override fun onAfterValidation(event: GigyaPluginEvent) {
                super.onAfterValidation(event)
                sendEvent(view.id, "AFTER_VALIDATION")
            }

            override fun onBeforeSubmit(event: GigyaPluginEvent) {
                super.onBeforeSubmit(event)
                sendEvent(view.id, "BEFORE_SUBMIT")
            }

            override fun onSubmit(event: GigyaPluginEvent) {
                super.onSubmit(event)
                sendEvent(view.id, "SUBMIT")
            }

            override fun onAfterSubmit(event: GigyaPluginEvent) {
                super.onAfterSubmit(event)
                sendEvent(view.id, "AFTER_SUBMIT")
            }

            override fun onBeforeScreenLoad(event: GigyaPluginEvent) {
                super.onBeforeScreenLoad(event)
                sendEvent(view.id, "BEFORE_SCREEN_LOAD")
            }

            override fun onAfterScreenLoad(event: GigyaPluginEvent) {
                super.onAfterScreenLoad(event)
                sendEvent(view.id, "AFTER_SCREEN_LOAD")
            }

            override fun onFieldChanged(event: GigyaPluginEvent) {
                super.onFieldChanged(event)
                sendEvent(view.id, "FIELD_CHANGE")
            }

            // The hide reason is passed to the superclass but not included in the emitted event.
            override fun onHide(event: GigyaPluginEvent, reason: String?) {
                super.onHide(event, reason)
                sendEvent(view.id, "HIDE")
            }

            override fun onLogout() {
                super.onLogout()
                sendEvent(view.id, "LOGOUT")
            }

            override fun onConnectionAdded() {
                super.onConnectionAdded()
                sendEvent(view.id, "CONNECTION_ADDED")
            }

            override fun onConnectionRemoved() {
                super.onConnectionRemoved()
                sendEvent(view.id, "CONNECTION_REMOVED")
            }

        }, null)
        return view
    }


    /**
     * The detach runs inside try/catch so that a failing detach is only logged and the superclass
     * cleanup below still runs.
     */
    override fun onDropViewInstance(webView: WebView) {
        try {
            webBridge.detachFrom(webView)
        } catch (e: Exception) {
            FLog.e(TAG, e.localizedMessage)
        }
        super.onDropViewInstance(webView)
    }


    /**
     * Replaces the default event emitters with a WebView client that lets the
     * Gigya web bridge handle its URLs first.
     */
    override fun addEventEmitters(reactContext: ThemedReactContext, view: WebView) {
        view.webViewClient = DRNGigyaWebViewClient()
    }

    /**
     * Supplies the inner view subclass in place of the default RNCWebView.
     */
    override fun createRNCWebViewInstance(reactContext: ThemedReactContext): RNCWebView {
        return DRNGigyaWebView(reactContext)
    }

    private inner class DRNGigyaWebViewClient : RNCWebViewClient() {

        /**
         * The request-based overload converts the request to its URL string and delegates to the
         * string overload, so both overloads go through the same bridge check.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return shouldOverrideUrlLoading(view, request.url.toString())
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // A true result means the bridge consumed the URL, and returning true stops the
            // WebView from loading it. Otherwise the default RNCWebViewClient handling decides.
            if (webBridge.invoke(url)) {
                // The web bridge handled the URL.
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    private inner class DRNGigyaWebView(reactContext: ThemedReactContext) : RNCWebView(reactContext)

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<Any, Any> {
        @Suppress("UNCHECKED_CAST")
        val map = (super.getExportedCustomDirectEventTypeConstants() ?: mutableMapOf<Any, Any>()) as MutableMap<Any, Any>
        EVENT_NAMES.values.forEach {
            // Each name is registered under its own name, e.g. "onLogin" maps to
            // {registrationName: "onLogin"}, so the JavaScript prop has the same name as the
            // event.
            map[it] = hashMapOf("registrationName" to it)
        }
        return map
    }

    /**
     * params defaults to a fresh empty map, so events without data still send a valid payload.
     */
    private fun sendEvent(reactTag: Int, eventName: String, params: WritableMap = Arguments.createMap()) {
        FLog.d(TAG, "sending event $eventName")
        // When there is no active catalyst instance, the event is logged above but silently
        // dropped.
        if (appContext.hasActiveCatalystInstance()) {
            // reactTag is the view's id, which routes the event to the JavaScript component that
            // owns this particular WebView.
            appContext.getJSModule<RCTEventEmitter>(RCTEventEmitter::class.java).receiveEvent(reactTag,
                EVENT_NAMES[eventName],
                params)
        }
    }
}
