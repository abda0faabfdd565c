/*
 * Exposes account operations of the Gigya SDK to JavaScript as a React Native native module,
 * settling each call's promise from the SDK's asynchronous callbacks. initialize has to run before
 * the other bridge methods, because it assigns the gigya instance they all read. Native code can
 * register SessionListener objects by key. These listeners hear of authentication after login,
 * registration or initialization, and of its loss after logout or a session broadcast. While the
 * host is resumed, a local broadcast receiver turns session-expired and session-invalid intents
 * into a JavaScript event plus listener callbacks. SDK errors go through handleError, which
 * rejects with the error code and the raw response.
 */
package com.lantalia.rn.account

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.common.logging.FLog
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.gigya.android.sdk.Gigya
import com.gigya.android.sdk.GigyaCallback
import com.gigya.android.sdk.GigyaLoginCallback
import com.gigya.android.sdk.api.GigyaApiResponse
import com.gigya.android.sdk.network.GigyaError
import com.google.gson.Gson

@ReactModule(name = DRNAccountModule.REACT_CLASS)
class DRNAccountModule(private val appContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(appContext), LifecycleEventListener {
  /**
   * Assigned only by initialize, so every bridge method that reads it depends on initialize having
   * been called first.
   */
  private lateinit var gigya: Gigya<GigyaUser>
  /**
   * Lets addListener tell whether gigya can already be queried for an existing session.
   */
  private var initialized: Boolean = false

  /**
   * Both the expired and the invalid action emit SESSION_EXPIRE_EVENT_NAME to JavaScript with no
   * payload, then notify every registered listener.
   */
  private val sessionLifecycleReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      when (intent?.action) {
        "intent_action_session_invalid",
        "intent_action_session_expired" -> {
          appContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
              .emit(SESSION_EXPIRE_EVENT_NAME, null)
          listeners.values.forEach { it.onUnauthenticated() }
        }
      }
    }
  }

  /**
   * mutableMapOf keeps insertion order, so listeners are notified in the order they were added;
   * reusing a key replaces the earlier entry.
   */
  private val listeners = mutableMapOf<String, SessionListener>()

  /**
   * Registering here lets onHostResume, onHostPause and onHostDestroy drive the registration of
   * the broadcast receiver.
   */
  init {
    appContext.addLifecycleEventListener(this)
  }

  /**
   * Exported so JavaScript can subscribe by the same event names the receiver uses.
   */
  override fun getConstants(): MutableMap<String, Any> =
    mutableMapOf(
      "SESSION_EXPIRE_EVENT_NAME" to SESSION_EXPIRE_EVENT_NAME,
      "SESSION_INVALID_EVENT_NAME" to SESSION_INVALID_EVENT_NAME
    )

  private fun registerReceiver() {
    val intentFilter = IntentFilter()
    intentFilter.addAction("intent_action_session_expired")
    intentFilter.addAction("intent_action_session_invalid")
    LocalBroadcastManager
        .getInstance(appContext)
        .registerReceiver(sessionLifecycleReceiver, intentFilter)
  }

  /**
   * Both pause and destroy call this; an IllegalArgumentException is logged instead of escaping
   * the lifecycle callback.
   */
  private fun unregisterReceiver() {
    try {
      LocalBroadcastManager
          .getInstance(appContext)
          .unregisterReceiver(sessionLifecycleReceiver)
    } catch (e: IllegalArgumentException) {
      FLog.e(TAG, e, "failed to unregister sessionLifecycleReceiver")
    }
  }

  @ReactMethod
  @Suppress("unused")
  fun initialize(apiKey: String, apiDomain: String) {
    // A blank key or domain throws IllegalArgumentException before the SDK is touched, leaving
    // initialized false.
    require(apiKey.isNotBlank())
    require(apiDomain.isNotBlank())
    gigya = Gigya.getInstance(GigyaUser::class.java)
    gigya.init(apiKey, apiDomain)
    initialized = true
    // Listeners added before initialization learn here whether a session already exists.
    checkIfAlreadyAuthenticated(listeners.values)
  }

  @ReactMethod
  @Suppress("unused")
  fun login(loginId: String, password: String, requiresVerification: Boolean, promise: Promise) {
    gigya.login(loginId, password, object : GigyaLoginCallback<GigyaUser>() {
      override fun onSuccess(loginResponse: GigyaUser?) {
        // If verification is required and the account is unverified, the code is resent and the
        // promise ends rejected rather than resolved with the account JSON.
        if (requiresVerification && !loginResponse!!.isVerified) {
          resendVerificationCode(loginResponse.uid ?: "", promise)
        } else {
          promise.resolve(loginResponse!!.toJson())
        }
        // Runs after either branch, so listeners hear of authentication even when the promise is
        // rejected as unverified.
        listeners.values.forEach { it.onAuthenticated(loginResponse!!) }
      }

      override fun onError(error: GigyaError?) {
        handleError(error!!, promise)
      }
    })
  }

  @ReactMethod
  @Suppress("unused")
  fun register(
      loginId: String,
      password: String,
      firstName: String,
      lastName: String,
      optionalConsents: String?,
      requiresVerification: Boolean,
      promise: Promise
  ) {
    val gson = Gson()
    // The profile and data maps are sent as JSON strings. For example, firstName "Ann" and
    // lastName "Lee" give {"firstName":"Ann","lastName":"Lee"}.
    val profile = mapOf(
        "firstName" to firstName,
        "lastName" to lastName
    )
    // terms is always the string "true"; sa_consents is added only when optionalConsents is
    // non-null, and is passed exactly as given.
    val data = if (optionalConsents != null) {
      mapOf(
          "terms" to "true",
          "sa_consents" to optionalConsents
      )
    } else {
      mapOf("terms" to "true")
    }
    val params = mapOf(
        "profile" to gson.toJson(profile),
        "data" to gson.toJson(data)
    )
    gigya.register(loginId, password, params, object : GigyaLoginCallback<GigyaUser>() {
      override fun onSuccess(loginResponse: GigyaUser?) {
        if (requiresVerification && !loginResponse!!.isVerified) {
          resendVerificationCode(loginResponse.uid ?: "", promise)
        } else {
          promise.resolve(loginResponse!!.toJson())
        }
        listeners.values.forEach { it.onAuthenticated(loginResponse!!) }
      }

      override fun onError(error: GigyaError?) {
        handleError(error!!, promise)
      }
    })
  }

  /**
   * A successful resend still rejects the promise with GIGYA_PENDING_VERIFICATION_CODE so
   * JavaScript can ask for verification; a failed resend rejects through handleError.
   */
  private fun resendVerificationCode(uid: String, promise: Promise) {
    val params = mapOf("UID" to uid)
    gigya.send("accounts.resendVerificationCode", params, object : GigyaCallback<GigyaApiResponse>() {
      override fun onSuccess(obj: GigyaApiResponse?) {
        promise.reject(GIGYA_PENDING_VERIFICATION_CODE, "E-mail is not verified")
      }

      override fun onError(error: GigyaError?) {
        handleError(error!!, promise)
      }
    })
  }

  @ReactMethod
  @Suppress("unused")
  fun isLoggedIn(promise: Promise) {
    promise.resolve(gigya.isLoggedIn)
  }

  @ReactMethod
  @Suppress("unused")
  fun getAccount(invalidateCache: Boolean, promise: Promise) {
    // Checks the session locally first, so a logged-out caller gets NOT_AUTHORIZED without an SDK
    // account request.
    if (gigya.isLoggedIn) {
      gigya.getAccount(invalidateCache, object : GigyaCallback<GigyaUser>() {
        override fun onSuccess(user: GigyaUser) {
          promise.resolve(user.toJson())
        }

        override fun onError(error: GigyaError?) {
          handleError(error!!, promise)
        }
      })
    } else {
      promise.reject("NOT_AUTHORIZED", "User is not authorized to get account info")
    }
  }

  @ReactMethod
  fun setAccount(input: ReadableMap, promise: Promise) {
    if (gigya.isLoggedIn) {
      // Flattens the JavaScript map into string values (see toGigyaParams).
      val params = input.toGigyaParams()
      gigya.setAccount(params, object : GigyaCallback<GigyaUser>() {
        override fun onSuccess(user: GigyaUser) {
          promise.resolve(user.toJson())
        }

        override fun onError(error: GigyaError?) {
          handleError(error!!, promise)
        }
      })
    } else {
      promise.reject("NOT_AUTHORIZED", "User is not authorized to get account info")
    }
  }


  @ReactMethod
  @Suppress("unused")
  fun isLoginIdAvailable(loginId: String, promise: Promise) {
    val params = mapOf("loginId" to loginId)
    gigya.send("accounts.isAvailableLoginID", params, object : GigyaCallback<GigyaApiResponse>() {
      override fun onSuccess(response: GigyaApiResponse?) {
        // Resolves with only the isAvailable field, read as a Boolean.
        promise.resolve(response!!.getField("isAvailable", Boolean::class.java))
      }

      override fun onError(error: GigyaError?) {
        handleError(error!!, promise)
      }
    })
  }

  @ReactMethod
  @Suppress("unused")
  fun forgotPassword(loginId: String, promise: Promise) {
    gigya.forgotPassword(loginId, object : GigyaCallback<GigyaApiResponse>() {
      override fun onSuccess(response: GigyaApiResponse?) {
        promise.resolve(response!!.asJson())
      }

      override fun onError(error: GigyaError?) {
        handleError(error!!, promise)
      }
    })
  }

  @ReactMethod
  @Suppress("unused")
  fun logout(promise: Promise) {
    // logout is called only when a session exists, but the promise always resolves with the string
    // "{}" and listeners are always told they are unauthenticated.
    if (gigya.isLoggedIn) {
      gigya.logout()
    }
    promise.resolve("{}")
    listeners.values.forEach { it.onUnauthenticated() }
  }

  override fun getName() = REACT_CLASS

  companion object {
    const val REACT_CLASS = "DRNAccountModule"
    val TAG: String = DRNAccountModule::class.java.simpleName
    const val SESSION_EXPIRE_EVENT_NAME = "onExpiredSession"
    const val SESSION_INVALID_EVENT_NAME = "onInvalidatedSession"
    /**
     * Rejection code that resendVerificationCode uses to signal an unverified account.
     */
    const val GIGYA_PENDING_VERIFICATION_CODE = "206002"
  }

  /**
   * Logs the error, then rejects with the numeric error code as a string and the localized
   * message, with the raw response under "response" in userInfo.
   */
  private fun handleError(error: GigyaError, promise: Promise) {
    FLog.w(
        TAG,
        "Gigya error ${error.errorCode} ${error.localizedMessage}: ${error.data}"
    )
    val userInfo = WritableNativeMap()
    userInfo.putString("response", error.data)
    promise.reject(
        error.errorCode.toString(),
        error.localizedMessage,
        userInfo
    )
  }

  /**
   * The receiver is registered only between resume and pause, so session broadcasts sent while the
   * host is paused do not reach it.
   */
  override fun onHostResume() {
    registerReceiver()
  }

  override fun onHostPause() {
    unregisterReceiver()
  }

  override fun onHostDestroy() {
    unregisterReceiver()
  }

  /**
   * Once initialized, only the new listener is checked for an existing session, so earlier
   * listeners are not notified twice.
   */
  fun addListener(key: String, listener: SessionListener) {
    listeners[key] = listener
    if (initialized) {
      checkIfAlreadyAuthenticated(listOf(listener))
    }
  }

  fun removeListener(key: String) {
    listeners.remove(key)
  }

  /**
   * Fetches the account only when a session exists; a fetch error leaves the given listeners
   * without any callback.
   */
  private fun checkIfAlreadyAuthenticated(listeners: Collection<SessionListener>) {
    if (gigya.isLoggedIn) {
      gigya.getAccount(object : GigyaCallback<GigyaUser>() {
        override fun onSuccess(user: GigyaUser?) {
          listeners.forEach { it.onAuthenticated(user!!) }
        }

        override fun onError(error: GigyaError?) {
          // do nothing
        }
      })
    }
  }
}
