/*
 * Fetches the advertising ID off the main thread and hands it to callbacks. doInBackground wraps
 * either the ID or any thrown exception in a result, then onPostExecute logs it and calls
 * onFailure, or onSuccess with the raw ID or its MD5 hex, optionally cut to hashLength characters.
 * As with any AsyncTask, an instance can be executed only once.
 */
package com.lantalia.rn.advertisement.id

import android.content.Context
import android.os.AsyncTask
import com.facebook.common.logging.FLog
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.math.BigInteger
import java.security.MessageDigest

class GetAdvertisingIdTask(
        private val context: Context,
        private val onSuccess: (String) -> Unit,
        private val onFailure: ((Exception) -> Unit)? = null,
        private val asHash: Boolean = false,
        private val hashLength: Int? = null) : AsyncTask<Void, Void, GetAdvertisingIdTaskResult>() {

    companion object {
        const val TAG = "GetAdvertisingIdTask"
    }

    override fun doInBackground(vararg params: Void?): GetAdvertisingIdTaskResult =
            try {
                val idInfo: AdvertisingIdClient.Info? = AdvertisingIdClient.getAdvertisingIdInfo(context)
                if (null != idInfo) {
                    // With ad tracking limited, success is reported with an empty ID, which is
                    // still hashed when asHash is set.
                    if (idInfo.isLimitAdTrackingEnabled) {
                        GetAdvertisingIdTaskResult("")
                    } else {
                        GetAdvertisingIdTaskResult(idInfo.id)
                    }
                } else {
                    GetAdvertisingIdTaskResult(exception = Exception("getAdvertisingIdInfo returned null"))
                }
            } catch (e: Exception) {
                GetAdvertisingIdTaskResult(exception = e)
            }

    override fun onPostExecute(result: GetAdvertisingIdTaskResult) {
        val exception = result.exception
        if (exception != null) {
            FLog.w(TAG, "GetAdvertisingIdTask failure: ${exception.localizedMessage}")
            onFailure?.invoke(exception)
        } else {
            FLog.d(TAG, "GetAdvertisingIdTask success: ${result.advertId}")
            if (asHash) {
                toMd5(result.advertId).also { hash ->
                    hashLength?.let {
                        // For example, hashLength 8 passes the first 8 of the 32 hex characters.
                        onSuccess(hash.substring(0, it))
                    } ?: onSuccess(hash)
                }
            } else {
                onSuccess(result.advertId)
            }
        }
    }

    /**
     * BigInteger drops leading zeros, so padStart restores the fixed 32-character width; signum 1
     * keeps the value non-negative.
     */
    private fun toMd5(input: String): String =
            BigInteger(1, MessageDigest.getInstance("MD5").digest(input.toByteArray()))
                    .toString(16).padStart(32, '0')
}
