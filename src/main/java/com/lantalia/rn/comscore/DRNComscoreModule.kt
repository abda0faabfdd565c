/*
 * Bridges the comScore Analytics SDK to React Native JavaScript, reporting every result through a
 * Promise. setupTracker must succeed first: it checks its arguments, configures and starts
 * Analytics, then sets the initialized flag and caches the publisher id. Every other bridge method
 * reads that flag and rejects with the not-initialized code until it is set. getConstants hands
 * JavaScript the error codes to match rejections against and the tracking mode values to pass into
 * setupTracker.
 */
package com.lantalia.rn.comscore

import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.comscore.UsagePropertiesAutoUpdateMode
import com.comscore.util.log.LogLevel
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

class DRNComscoreModule(private val appContext: ReactApplicationContext) : ReactContextBaseJavaModule(appContext) {
  /**
   * Set only after setupTracker succeeds; grantConsentAfterInit uses it to find the publisher
   * configuration whose consent label it changes.
   */
  private var cachedPublisherId: String? = null
  /**
   * Never reset, so after one successful setup every later setupTracker call rejects for the life
   * of this module instance.
   */
  private var initialized = false
  /**
   * Chosen at setup; besides enabling SDK validation mode, it turns on logging of view event
   * labels.
   */
  private var debug = false

  companion object {
    const val TAG = "ComscoreModule"
    const val REACT_CLASS = "DRNComscoreModule"

    const val ERROR_KEY_GENERAL = "ERROR_GENERAL"
    const val ERROR_KEY_NOT_INITIALIZED = "ERROR_NOT_INITIALIZED"

    const val ERROR_CODE_GENERAL = "E_COMSCORE"
    const val ERROR_CODE_NOT_INITIALIZED = "E_COMSCORE_NOT_INITIALIZED"

    const val KEY_MEASURING_APP_USAGE_FOREGROUND_ONLY = "MEASURING_APP_USAGE_FOREGROUND_ONLY"
    const val KEY_MEASURING_APP_USAGE_FOREGROUND_AND_BACKGROUND = "MEASURING_APP_USAGE_FOREGROUND_AND_BACKGROUND"
    const val KEY_MEASURING_APP_USAGE_DISABLED = "MEASURING_APP_USAGE_DISABLED"

    // Foreground only, foreground and background, disabled
    private val validTrackingModes = setOf(
      UsagePropertiesAutoUpdateMode.FOREGROUND_ONLY,
      UsagePropertiesAutoUpdateMode.FOREGROUND_AND_BACKGROUND,
      UsagePropertiesAutoUpdateMode.DISABLED
    )

    /**
     * Persistent label that carries consent, set to "1" for granted and "0" for denied, both at
     * setup and in grantConsentAfterInit.
     */
    const val LABEL_KEY_CONSENT = "cs_ucfr"
  }

  /**
   * Lets JavaScript compare a rejection's code with ERROR_* values and pass a mode value as
   * trackingMode without hardcoding SDK numbers.
   */
  override fun getConstants(): MutableMap<String, Any?> {
    val constants = mutableMapOf<String, Any?>(
      ERROR_KEY_GENERAL to ERROR_CODE_GENERAL,
      ERROR_KEY_NOT_INITIALIZED to ERROR_CODE_NOT_INITIALIZED,
      KEY_MEASURING_APP_USAGE_FOREGROUND_ONLY to UsagePropertiesAutoUpdateMode.FOREGROUND_ONLY,
      KEY_MEASURING_APP_USAGE_FOREGROUND_AND_BACKGROUND to UsagePropertiesAutoUpdateMode.FOREGROUND_AND_BACKGROUND,
      KEY_MEASURING_APP_USAGE_DISABLED to UsagePropertiesAutoUpdateMode.DISABLED
    )

    return constants
  }

  override fun getName(): String {
    return REACT_CLASS
  }

  /**
   * The checks run in order, and the first failure rejects and returns before any SDK call. For
   * example, trackingInterval 30 is rejected, while 60 or null passes.
   */
  @ReactMethod
  fun setupTracker(
    publisherId: String?,
    debug: Boolean?,
    applicationName: String?,
    grantConsent: Boolean?,
    trackingMode: Int?,
    trackingInterval: Int?,
    promise: Promise
  ) {
    if (initialized) {
      promise.reject(ERROR_CODE_GENERAL, "Comscore is already initialized")
      return
    }
    if (publisherId.isNullOrBlank()) {
      promise.reject(ERROR_CODE_GENERAL, "Your publisherId is null or blank")
      return
    }
    if (trackingMode !== null && !validTrackingModes.contains(trackingMode)) {
      promise.reject(ERROR_CODE_GENERAL, "Invalid trackingMode")
      return
    }
    if (trackingInterval != null && trackingInterval < 60) {
      promise.reject(ERROR_CODE_GENERAL, "Invalid trackingInterval (minimum is 60 seconds)")
      return
    }

    // A null debug argument counts as false.
    this.debug = debug ?: false

    if (this.debug) {
      Analytics.getConfiguration().enableImplementationValidationMode()
      Analytics.setLogLevel(LogLevel.VERBOSE)
    }

    val configBuilder = PublisherConfiguration.Builder().publisherId(publisherId)

    // "1" grants consent, "0" denies it
    grantConsent?.let {
      val ucfr = if (it) { 1 } else { 0 }
      configBuilder.persistentLabels(mapOf(LABEL_KEY_CONSENT to ucfr.toString()))
    }

    // The client, with its consent label, must be added before Analytics.start so the first
    // session uses it.
    Analytics.getConfiguration().addClient(configBuilder.build())

    applicationName?.let { Analytics.getConfiguration().setApplicationName(it) }
    trackingMode?.let { Analytics.getConfiguration().setUsagePropertiesAutoUpdateMode(it) }
    trackingInterval?.let { Analytics.getConfiguration().setUsagePropertiesAutoUpdateInterval(it) }

    // initialized is set only after start returns, so a failure inside start leaves the module
    // unconfigured and the promise unsettled.
    Analytics.start(appContext)
    initialized = true

    cachedPublisherId = publisherId
    promise.resolve(initialized)
  }

  @ReactMethod
  fun notifyUxActive(promise: Promise) {
    // Every notify method has the same guard, so calls made before setup never reach Analytics.
    if (!initialized) {
      promise.reject(ERROR_CODE_NOT_INITIALIZED, "Comscore not yet initialized")
    } else {
      Analytics.notifyUxActive()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun notifyUxInactive(promise: Promise) {
    if (!initialized) {
      promise.reject(ERROR_CODE_NOT_INITIALIZED, "Comscore not yet initialized")
    } else {
      Analytics.notifyUxInactive()
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun notifyViewEvent(labels: ReadableMap?, promise: Promise) {
    if (!initialized) {
      promise.reject(ERROR_CODE_NOT_INITIALIZED, "Comscore not yet initialized")
    } else if (labels == null) {
      promise.reject(ERROR_CODE_GENERAL, "labels must not be null")
    } else {
      val labelMap = mutableMapOf<String, String>()

      // Every value must be a non-null string. On the first bad entry the whole call is rejected
      // and no labels are sent, even those already copied.
      labels.keySetIterator().let {
        while (it.hasNextKey()) {
          val key = it.nextKey()
          val type = labels.getType(key)

          if (type !== ReadableType.String) {
            promise.reject(
              ERROR_CODE_GENERAL,
              "label '$key' contains invalid value type. It must be a String"
            )
            return
          }

          val value = labels.getString(key)
          if (value === null) {
            promise.reject(
              ERROR_CODE_GENERAL,
              "label '$key' contains null value. It must be a String"
            )
            return
          }

          labelMap[key] = value
        }
      }

      // Logged only when setup was called with debug true.
      if (debug) {
        FLog.d(TAG, "View event labels: ${labelMap.entries.joinToString { "${it.key}=${it.value}, " }}")
      }

      Analytics.notifyViewEvent(labelMap)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun grantConsentAfterInit(
    grantConsent: Boolean?,
    promise: Promise
  ) {
    // Checks run in this order. cachedPublisherId is set together with initialized, so the second
    // check normally passes once the first does.
    if (!initialized) {
      promise.reject(ERROR_CODE_NOT_INITIALIZED, "Comscore not yet initialized")
    } else if (cachedPublisherId === null) {
      promise.reject(ERROR_CODE_GENERAL, "No cached publisher id set")
    } else if (grantConsent === null) {
      promise.reject(ERROR_CODE_GENERAL, "Grant consent cannot be null")
    } else {
      val ucfr = if (grantConsent) { 1 } else { 0 }
      // This updates the label on the client registered in setupTracker. For example, false stores
      // "0".
      Analytics.getConfiguration().getPublisherConfiguration(cachedPublisherId!!).setPersistentLabel(LABEL_KEY_CONSENT, ucfr.toString())
      // A hidden event follows so that the changed consent label goes out with an event without
      // counting as a view.
      Analytics.notifyHiddenEvent()

      promise.resolve(true)
    }
  }
}
