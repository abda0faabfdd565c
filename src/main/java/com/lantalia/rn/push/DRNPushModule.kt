/*
 * Bridges a React Native app to the DPNS push client. JavaScript must call setup first: it fills
 * the shared DPNSConfiguration with sender, secret and debug flag and sets the initialized flag.
 * Every later call except getDeviceToken passes through whenInitialized and withInstance, which
 * reject with E_INITIALIZED before setup, or else hand a DPNS instance built from that
 * configuration to the call's block. Registration edits also go through safelyEditRegistration,
 * which turns DPNS exceptions into promise results. Incoming intents are converted to maps and
 * emitted to JavaScript as notification-opened events.
 */
package com.lantalia.rn.push

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.iid.FirebaseInstanceId
import com.welvelin.dpns.client.android.DPNS
import com.welvelin.dpns.client.android.DPNSCloudMessagingException
import com.welvelin.dpns.client.android.DPNSCommunicationException
import com.welvelin.dpns.client.android.DPNSConfiguration
import com.welvelin.dpns.client.android.DPNSConfigurationException
import com.welvelin.dpns.client.android.DPNSException
import com.welvelin.dpns.client.android.DPNSTaskListener

@ReactModule(name = DRNPushModule.REACT_CLASS)
class DRNPushModule(private val reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext), ActivityEventListener,
        LifecycleEventListener {

  /**
   * Set only by setup and never cleared, so once setup has run every gated call proceeds for the
   * module's lifetime.
   */
  private var initialized = false
  /**
   * One configuration object lives as long as the module; setup changes it in place and
   * withInstance passes it to DPNS.getInstance on every call.
   */
  private val config = DPNSConfiguration()

  @ReactMethod
  fun setup(senderId: String, dpnsSecret: String, debug: Boolean, promise: Promise) {
    config.gcmSender = senderId
    config.dpnsSecret = dpnsSecret
    config.isDebug = debug
    // Must be set before withInstance below, otherwise whenInitialized would reject this very
    // call.
    initialized = true

    withInstance(promise) {
      it.setNotificationBuilder(DRNPushNotificationBuilder::class.java);
    }

    promise.resolve(true)

    // Listeners are added here, not in the constructor, so intents produce events only after
    // setup; onHostDestroy removes them again.
    reactContext.addActivityEventListener(this)
    reactContext.addLifecycleEventListener(this)
  }

  @ReactMethod
  fun enablePush(enabled: Boolean, promise: Promise) {
    safelyEditRegistration(promise) {
      val editor = it.editRegistration()
      if (enabled) {
        editor.enablePush()
      } else {
        editor.disablePush()
      }
      // Commit is called without a listener, so the promise resolves right after it returns,
      // without waiting for any outcome.
      editor.commit()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun addTag(tag: String, promise: Promise) {
    safelyEditRegistration(promise) {
      it.editRegistration().addTag(tag).commit()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun addTags(tags: ReadableArray, promise: Promise) {
    safelyEditRegistration(promise) {
      val editor = it.editRegistration()
      // Entries that are not strings, such as numbers or maps, are skipped silently; an empty
      // array still commits.
      for (tag in tags.toArrayList()) {
        if (tag is String) {
          editor.addTag(tag)
        }
      }
      // Unlike the other edit methods, the promise is settled later by DRNTaskListener when the
      // commit reports success or failure, not immediately.
      editor.commit(DRNTaskListener(promise))
    }
  }

  @ReactMethod
  fun removeTag(tag: String, promise: Promise) {
    safelyEditRegistration(promise) {
      it.editRegistration().removeTag(tag).commit()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun removeTags(tags: ReadableArray, promise: Promise) {
    safelyEditRegistration(promise) {
      val editor = it.editRegistration()
      for (tag in tags.toArrayList()) {
        if (tag is String) {
          editor.removeTag(tag)
        }
      }
      editor.commit()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun getTags(promise: Promise) {
    withInstance(promise) {
      // DPNS tags are copied into a bridge array because only bridge types can be passed back to
      // JavaScript.
      val data = Arguments.createArray()
      for (tag in it.tags) {
        data.pushString(tag)
      }
      promise.resolve(data)
    }
  }

  @ReactMethod
  fun sync(promise: Promise) {
    withInstance(promise) {
      it.ping()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun getDeviceToken(promise: Promise) {
    // Reads straight from Firebase, so this works even before setup and never checks the
    // initialized flag.
    FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
      if (!task.isSuccessful) {
        promise.reject(ERROR_CODE_GENERAL, "could not retrieve device token")
        return@addOnCompleteListener
      }
      // Get new Instance ID token
      val token = task.result?.token
      // A successful task that carries no token resolves to an empty string rather than null.
      promise.resolve(token ?: "")
    }
  }

  @ReactMethod
  fun getDeviceSecret(promise: Promise) {
    withInstance(promise) {
      promise.resolve(it.deviceSecret)
    }
  }

  private fun whenInitialized(promise: Promise, block: () -> Unit) {
    if (initialized) {
      block()
    } else {
      promise.reject(ERROR_CODE_INITIALIZED, "Push is not yet initialized")
    }
  }

  /**
   * Wraps all interaction with the DPNS instance to convert to promises
   */
  private fun safelyEditRegistration(promise: Promise, block: (DPNS) -> Unit) {
    withInstance(promise) {
      try {
        // Only exceptions thrown synchronously by the block are mapped here; failures that addTags
        // reports later arrive through DRNTaskListener instead.
        block(it)
      } catch (e: DPNSCloudMessagingException) {
        // A cloud messaging failure is reported with its own code so JavaScript can ask the user
        // to install Play Services.
        promise.reject(ERROR_CODE_GOOGLE_PLAY_SERVICES, "Please install Google Play Services")
      } catch (e: DPNSCommunicationException) {
        // If we cannot interact with DPNS, we should still accept the operation
        promise.resolve(true)
      } catch (e: DPNSException) {
        promise.reject(e)
      }
    }
  }

  private fun withInstance(promise: Promise, block: (DPNS) -> Unit) {
    whenInitialized(promise) {
      try {
        // Fetched on each call with the current config; a DPNSConfigurationException rejects the
        // promise, and the block never runs.
        val dpns = DPNS.getInstance(this.reactContext, this.config)
        block(dpns)
      } catch (e: DPNSConfigurationException) {
        promise.reject(e)
      }
    }
  }

  /**
   * Exposes the error codes and event names to JavaScript so it can compare rejections and
   * subscribe to events by these values.
   */
  override fun getConstants(): MutableMap<String, Any> {
    return mutableMapOf(
      "ERROR_CODE_GENERAL" to ERROR_CODE_GENERAL,
      "ERROR_CODE_INITIALIZED" to ERROR_CODE_INITIALIZED,
      "ERROR_CODE_GOOGLE_PLAY_SERVICES" to ERROR_CODE_GOOGLE_PLAY_SERVICES,
      "EVENT_MESSAGE_RECEIVED" to EVENT_MESSAGE_RECEIVED,
      "EVENT_MESSAGE_RECEIVED_BACKGROUND" to EVENT_MESSAGE_RECEIVED_BACKGROUND,
      "EVENT_NOTIFICATION_OPENED" to EVENT_NOTIFICATION_OPENED
    )
  }

  override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, intent: Intent?) {
    // Required by interface, but unsupported for push notifications
  }

  override fun onNewIntent(intent: Intent?) {
    // Apparently intents are sometimes null
    if (intent != null) {
      // A null result means the intent held nothing to report, so no event is sent.
      val data = intent.notificationToWritableMap()
      if (data != null) {
        sendEvent(EVENT_NOTIFICATION_OPENED, data)
      }
    }
  }

  override fun onHostResume() {
    // Activity `onResume`
  }

  override fun onHostPause() {
    // Activity `onPause`
  }

  override fun onHostDestroy() {
    // Once both listeners are removed, intents raise no events until setup is called again and
    // registers them anew.
    reactContext.removeLifecycleEventListener(this)
    reactContext.removeActivityEventListener(this)
  }

  override fun getName(): String {
    return REACT_CLASS
  }

  private fun sendEvent(name: String, data: ReadableMap) {
    // The device event emitter delivers the payload to JavaScript listeners subscribed under the
    // same event name.
    val jsModule = reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    jsModule.emit(name, data)
  }

  /**
   * Adapts the DPNS commit callback to a promise: success resolves true and failure rejects with
   * the cause.
   */
  class DRNTaskListener(private val promise: Promise) : DPNSTaskListener() {
    override fun onSuccess() {
      promise.resolve(true)
    }

    override fun onFailure(cause: Throwable) {
      promise.reject(cause)
    }
  }

  companion object {
    /**
     * Returned by getName and used in the annotation, so JavaScript finds the module under this
     * name.
     */
    const val REACT_CLASS = "DRNPush"
    private const val ERROR_CODE_GENERAL = "E_GENERAL"
    private const val ERROR_CODE_INITIALIZED = "E_INITIALIZED"
    private const val ERROR_CODE_GOOGLE_PLAY_SERVICES = "E_GOOGLE_PLAY_SERVICES"

    private const val EVENT_NOTIFICATION_OPENED = "push_notification_opened"
    const val EVENT_MESSAGE_RECEIVED = "push_message_received"
    const val EVENT_MESSAGE_RECEIVED_BACKGROUND = "push_message_received_background"
  }
}
