package com.lantalia.rn.advertisement.id

import android.content.Context
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DRNAdvertisementIdModule(private val appContext: ReactApplicationContext) : ReactContextBaseJavaModule(appContext) {

    /**
     * React Native JS API: Promise getString() will return the advertisement ID as a String.
     *
     * @param promise The promise to resolve or reject based on the result of the fetching.
     */
    @ReactMethod
    fun getString(promise: Promise) {
        // Resolves with an empty string, not a rejection, when the user has limited ad tracking.
        GetAdvertisingIdTask(appContext, { advertisingId -> promise.resolve(advertisingId) },
                { exception -> promise.reject(exception) }, false, null).execute()
    }

    /**
     * React Native JS API: Promise getHash() will return the MD5 hash of the advertisement ID as a String.
     *
     * @param promise The promise to resolve or reject based on the result of the fetching.
     */
    @ReactMethod
    fun getHash(promise: Promise) {
        // Passes no length, so the full hex MD5 comes back; under limited ad tracking it hashes an
        // empty string, identical across devices.
        GetAdvertisingIdTask(appContext, { advertisingId -> promise.resolve(advertisingId) },
                { exception -> promise.reject(exception) }, true, null).execute()
    }

    /**
     * JS reaches this module under this name.
     */
    override fun getName(): String = REACT_CLASS

    /**
     * React Native JS API: exported constants.
     */
    override fun getConstants(): Map<String, Any> {
        val constants: MutableMap<String, Any> = LinkedHashMap()
        constants[ERROR_KEY_DEFAULT] = ERROR_DEFAULT_CODE
        return constants
    }

    companion object {
        const val REACT_CLASS = "DRNAdvertisementIdModule"

        private const val TAG = REACT_CLASS

        // error codes
        const val ERROR_KEY_DEFAULT = "ERROR_DEFAULT_CODE"
        const val ERROR_DEFAULT_CODE = "E_ADVERTISEMENT_ID"

        /**
         * For native callers; failures are only logged, so onAdvertisementId is never called on
         * failure.
         */
        fun getAdvertisementId(context: Context, onAdvertisementId: (String) -> Unit) {
            GetAdvertisingIdTask(
                context, onAdvertisementId,
                { exception -> FLog.w(TAG, exception.localizedMessage) },
                false, null
            ).execute()
        }
    }
}
