/*
 * Exposes the Cxense SDK to React Native JavaScript as promise-based methods. initialize checks
 * its arguments, configures the SDK instance with credentials and consent flags, stores it and
 * registers a broadcast receiver for consent changes. Every later call goes through withSdk, which
 * rejects the promise unless the module is initialized and consent is currently granted, then runs
 * the SDK call and settles the promise. The fields cxenseSdk, initialized, hasConsent and
 * consentSdkId are shared by all methods, and the host lifecycle callbacks register and unregister
 * the receiver again as the activity resumes and pauses.
 */
package com.lantalia.rn.cxense

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import com.cxense.cxensesdk.CredentialsProvider
import com.cxense.cxensesdk.CxenseConstants
import com.cxense.cxensesdk.CxenseSdk
import com.cxense.cxensesdk.LoadCallback
import com.cxense.cxensesdk.model.ConsentOption
import com.cxense.cxensesdk.model.CustomParameter
import com.cxense.cxensesdk.model.ExternalUserId
import com.cxense.cxensesdk.model.PageViewEvent
import com.cxense.cxensesdk.model.UserIdentity
import com.lantalia.rn.cxense.models.SiteGroupResponse
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import java.util.concurrent.TimeUnit

@ReactModule(name = DRNCxenseModule.REACT_CLASS)
class DRNCxenseModule(private val appContext: ReactApplicationContext) : ReactContextBaseJavaModule(appContext),
  LifecycleEventListener {

  companion object {
    const val REACT_CLASS = "DRNCxenseModule"
    private const val ENDPOINT_SITE_GROUP = "/site/group"
    const val ERROR_CODE_GENERAL = "E_CXENSE"
    const val ERROR_CODE_NOT_INITIALIZED = "E_CXENSE_NOT_INITIALIZED"
    const val ERROR_KEY_GENERAL = "ERROR_GENERAL"
    const val ERROR_KEY_NOT_INITIALIZED = "ERROR_NOT_INITIALIZED"
    const val CONSENT_EVENT_NAME = "onCxenseConsentChange"
    const val TAG = "CxenseModule"
  }

  /**
   * Non-null only between a successful initialize and uninitialize, and withSdk checks it together
   * with initialized.
   */
  private var cxenseSdk: CxenseSdk? = null
  private var debug = false
  private var initialized = false
  /**
   * Starts true, so calls succeed before any consent broadcast arrives; only the receiver changes
   * it, and uninitialize leaves it as it is.
   */
  private var hasConsent = true
  /**
   * Empty means no receiver was registered, and unregisterConsentReceiver then skips
   * unregistering.
   */
  private var consentSdkId = ""

  init {
    // This makes onHostResume, onHostPause and onHostDestroy below run for the life of the module.
    appContext.addLifecycleEventListener(this)
  }

  /**
   * Resolves true on success; otherwise rejects with E_CXENSE, checking in order: already
   * initialized, then username, apiKey and consentOptions, so only the first failure is reported.
   */
  @ReactMethod
  fun initialize(
      username: String?,
      apiKey: String?,
      consentOptions: ReadableMap?,
      debug: Boolean?,
      promise: Promise
  ) {
    if (initialized) {
      promise.reject(ERROR_CODE_GENERAL, "Cxense is already initialized")
      return
    }

    if (username.isNullOrBlank()) {
      promise.reject(ERROR_CODE_GENERAL, "username is null or blank")
      return
    }
    if (apiKey.isNullOrBlank()) {
      promise.reject(ERROR_CODE_GENERAL, "apiKey is null or blank")
      return
    }
    if (consentOptions == null) {
      promise.reject(ERROR_CODE_GENERAL, "consentOptions is required")
      return
    }

    // Set before the first debug call so that log follows the caller's flag.
    this.debug = debug ?: false

    debug("Using Cxense SDK with username $username")

    // Registration needs a current activity and is skipped without one; onHostResume tries again
    // later.
    registerConsentReceiver()

    val sdk = CxenseSdk.getInstance()

    sdk.configuration.apply {
      // Clearing first makes the flags passed now replace any options already in the configuration
      // instead of adding to them.
      this.consentOptions.clear()
      this.consentOptions.addAll(setConsent(consentOptions))
      dispatchPeriod(CxenseConstants.getMinDispatchPeriod(), TimeUnit.MILLISECONDS)

      credentialsProvider = object : CredentialsProvider {
        override fun getUsername() = username

        override fun getApiKey() = apiKey

        override fun getDmpPushPersistentId() = ""
      }
    }
    // The callback only logs: statuses are grouped by isSent, so three sent and one failed give
    // three entries under true and one under false, and an empty group prints null.
    sdk.setDispatchEventsCallback { eventStatuses ->
      eventStatuses.groupBy { status -> status.isSent }.also { eventMap ->
        debug("Sent: '${eventMap[true]}'\nNot sent: '${eventMap[false]}'")
      }
    }

    // These are set only after configuration finishes, so withSdk never hands out an instance that
    // is not yet configured.
    cxenseSdk = sdk
    initialized = true

    promise.resolve(initialized)
  }

  /**
   * Resolves false in every case, so calling it without a prior initialize is not an error.
   */
  @ReactMethod
  fun uninitialize(promise: Promise) {
    if (initialized) {
      initialized = false
      cxenseSdk = null
      unregisterConsentReceiver()
    }
    promise.resolve(initialized)
  }

  @ReactMethod
  fun trackActiveTime(eventId: String, promise: Promise) {
    withSdk(promise) { sdk ->
      sdk.trackActiveTime(eventId)
      // Resolves as soon as trackActiveTime returns, without waiting for the event to be sent.
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun getSiteGroupIds(persistedQueryId: String, promise: Promise) {
    withSdk(promise) { sdk ->
      debug("getSiteGroupIds for query $persistedQueryId")

      // Resolves with the group ids in response order, and an SDK error rejects with the throwable
      // itself.
      sdk.executePersistedQuery(ENDPOINT_SITE_GROUP, persistedQueryId, null, object : LoadCallback<SiteGroupResponse> {
        override fun onSuccess(data: SiteGroupResponse) {
          promise.resolve(Arguments.createArray().apply {
            data.siteGroups.forEach { group ->
              pushString(group.id)
            }
          })
        }

        override fun onError(throwable: Throwable) {
          promise.reject(throwable)
        }
      })
    }
  }


  @ReactMethod
  fun getSegments(siteGroupIds: ReadableArray?, promise: Promise) {
    // Only the SDK's default user id is sent; without one the promise is rejected and no request
    // is made.
    return withSdk(promise) { sdk ->
      val identities = sdk.defaultUserId?.let { userId ->
        mutableListOf(UserIdentity("cx", userId))
      } ?: run {
        promise.reject(ERROR_CODE_GENERAL, "cxense userId is required")
        // This leaves only the lambda, but withSdk runs nothing after the block, so the method
        // ends here.
        return@withSdk
      }

      val groupIds: MutableList<String> = mutableListOf();

      // A null array sends an empty group list, and each element is turned to text with toString.
      siteGroupIds?.toArrayList()?.forEach {
        groupIds.add(it.toString())
      }

      sdk.getUserSegmentIds(identities, groupIds, object : LoadCallback<List<String>> {
        override fun onSuccess(data: List<String>) {
          promise.resolve(Arguments.createArray().apply {
            data.forEach { segmentId ->
              pushString(segmentId)
            }
          })
        }

        override fun onError(throwable: Throwable) {
          promise.reject(throwable)
        }
      })
    }
  }

  /**
   * Keys name builder calls, and some carry a name after a dot: "addCustomParameter.section" with
   * value "sport" adds the custom parameter section=sport. Resolves true once the event is handed
   * to pushEvents.
   */
  @ReactMethod
  fun trackPageEvent(parameters: ReadableMap?, promise: Promise) {
    withSdk(promise) { sdk ->
      val eventData: Map<String, Any?> = parameters?.toHashMap() ?: run {
        promise.reject(ERROR_CODE_GENERAL, "parameters are required")
        return@withSdk
      }
      // An empty map is rejected with the same message as a null one.
      if (eventData.isEmpty()) {
        promise.reject(ERROR_CODE_GENERAL, "parameters are required")
        return@withSdk
      }

      debug("Got parameters: $parameters")

      val siteId = extractSiteId(eventData)
      if (siteId.isNullOrEmpty()) {
        promise.reject(ERROR_CODE_GENERAL, "siteId parameter is required")
        return@withSdk
      }
      val builder = PageViewEvent.Builder(siteId)
      val customParameters = mutableListOf<CustomParameter>()
      val userParameters = mutableListOf<CustomParameter>()
      val externalUserIds = mutableListOf<ExternalUserId>()
      eventData.forEach { (key, value) ->
        val keyChunks = key.split(".")
        when (keyChunks[0]) {
          "siteId", "setSiteId" -> {}
          "withName" -> if (value is String) builder.pageName(value)
          "url", "location", "setLocation" -> guardFromIAE {
            if (value is String) builder.location(value)
          }

          "eventId", "setEventId" -> if (value is String) builder.eventId(value)
          "referrer" -> guardFromIAE {
            if (value is String) builder.referrer(value)
          }

          "contentId" -> guardFromIAE {
            if (value is String) builder.contentId(value)
          }

          "addParameter", "addCustomParameter" -> guardFromIAE {
            // A key without a dot, such as plain "addParameter", adds nothing.
            if (keyChunks.size > 1) {
              customParameters.add(CustomParameter(keyChunks[1], value.toString()))
            }
          }

          "addUserProfileParameter" -> guardFromIAE {
            if (keyChunks.size > 1) {
              userParameters.add(CustomParameter(keyChunks[1], value.toString()))
            }
          }

          "addExternalUserId" -> guardFromIAE {
            if (keyChunks.size > 1) {
              externalUserIds.add(ExternalUserId(keyChunks[1], value.toString()))
            }
          }

          "isNewUser" -> guardFromIAE {
            if (value is Boolean) builder.newUser(value)
          }

          "method" -> {}
          else -> debug("Unknown property ${keyChunks[0]}=$value")
        }
      }
      // Each list collected in the loop is added in one call, and only when it is not empty.
      if (customParameters.isNotEmpty()) {
        builder.addCustomParameters(customParameters)
      }
      if (userParameters.isNotEmpty()) {
        builder.addUserParameters(userParameters)
      }
      if (externalUserIds.isNotEmpty()) {
        builder.addExternalUserIds(externalUserIds)
      }
      val event = builder.build()
      sdk.pushEvents(event)
      promise.resolve(true)
    }
  }

  /**
   * Only IllegalArgumentException is caught; any other exception leaves the calling React method.
   */
  private fun guardFromIAE(action: () -> Unit) {
    try {
      action()
    } catch (e: IllegalArgumentException) {
      debug("Invalid parameter found: ${e.message}")
    }
  }

  /**
   * setSiteId wins when both keys are present, even if its value is not a String: setSiteId=5 with
   * siteId="abc" returns null and the event is rejected.
   */
  private fun extractSiteId(eventData: Map<String, Any?>): String? {
    return when {
      eventData.containsKey("setSiteId") -> eventData["setSiteId"] as? String
      eventData.containsKey("siteId") -> eventData["siteId"] as? String
      else -> {
        debug("No site id defined")
        null
      }
    }
  }

  private fun updateConsent(response: Boolean) {
    debug("consent response $response")
  }

  private fun setConsent(options: ReadableMap): Array<ConsentOption> {
    debug("consent options: $options")
    var consentList = listOf<ConsentOption>()

    // Each flag set to true adds its option; a missing flag adds none. The resulting array takes
    // the place of the configuration's consent options.
    if (options.hasKey("CONSENT_REQUIRED") && options.getBoolean("CONSENT_REQUIRED")) {
      consentList += ConsentOption.CONSENT_REQUIRED
    }
    if (options.hasKey("PV_ALLOWED") && options.getBoolean("PV_ALLOWED")) {
      consentList += ConsentOption.PV_ALLOWED
    }
    if (options.hasKey("SEGMENT_ALLOWED") && options.getBoolean("SEGMENT_ALLOWED")) {
      consentList += ConsentOption.SEGMENT_ALLOWED
    }
    if (options.hasKey("AD_ALLOWED") && options.getBoolean("AD_ALLOWED")) {
      consentList += ConsentOption.AD_ALLOWED
    }
    if (options.hasKey("RECS_ALLOWED") && options.getBoolean("RECS_ALLOWED")) {
      consentList += ConsentOption.RECS_ALLOWED
    }

    debug("consent options list: $consentList")
    // The array order follows the checks above, not the order of keys in the map; for example
    // {AD_ALLOWED: true, PV_ALLOWED: true} gives [PV_ALLOWED, AD_ALLOWED].
    return consentList.toTypedArray()
  }


  /**
   * The flag is false until initialize sets it, so earlier messages are dropped.
   */
  internal fun debug(message: String) {
    if (debug) {
      FLog.d(TAG, message)
    }
  }

  /**
   * The initialization check comes before the consent check, so an uninitialized module always
   * reports E_CXENSE_NOT_INITIALIZED. The block must settle the promise itself.
   */
  private fun withSdk(promise: Promise, block: (sdk: CxenseSdk) -> Unit) {
    val sdk = this.cxenseSdk
    if (!initialized || sdk == null) {
      promise.reject(ERROR_CODE_NOT_INITIALIZED, "cxense not initialized")
      return
    }
    if(!hasConsent) {
      promise.reject(ERROR_CODE_GENERAL, "consent has not been given")
      return
    }

    block(sdk)
  }

  /**
   * The manifest metadata value CXENSE_CONSENT_SDK_ID is used as the broadcast action to listen
   * for. On API 33 and later the receiver is registered as not exported, so other apps cannot send
   * to it.
   */
  private fun registerConsentReceiver() {
    currentActivity?.let {
      consentSdkId = it.packageManager.getApplicationInfo(it.packageName, PackageManager.GET_META_DATA).metaData?.getString("CXENSE_CONSENT_SDK_ID","") ?: "";
      if (consentSdkId != "") {
        debug("Using consent SDK id $consentSdkId");

        val intentFilter = IntentFilter()
        intentFilter.addAction(consentSdkId)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          it.registerReceiver(consentLifecycleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
          it.registerReceiver(consentLifecycleReceiver, intentFilter)
        }

      } else {
        debug("No consent SDK id received, not listening to consent");
      }
    }
  }

  /**
   * Android throws IllegalArgumentException for a receiver that is not registered, and it is
   * logged here so a lifecycle callback does not fail.
   */
  private fun unregisterConsentReceiver() {
    try {
      if (consentSdkId != "") {
        appContext.currentActivity?.unregisterReceiver(consentLifecycleReceiver);
      }
    } catch (e: IllegalArgumentException) {
      FLog.e(TAG, e, "failed to unregister consentLifecycleReceiver")
    }
  }

  /**
   * A single instance is kept so that register and unregister act on the same receiver.
   */
  private val consentLifecycleReceiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent) {
      // intent extra result:
      // 1 represents allowed
      // anything else represents denied
      hasConsent = intent.getIntExtra("eventStatus", -1) == 1

      if(hasConsent) {
        debug("Enabling consent as directed by OneTrust")
      } else {
        debug("Disabling consent as directed by OneTrust")
      }
    }
  }

  /**
   * This registers as soon as the metadata id is set, whether or not initialize has run.
   */
  override fun onHostResume() {
    registerConsentReceiver()
  }

  override fun onHostPause() {
    unregisterConsentReceiver()
  }

  override fun onHostDestroy() {
    unregisterConsentReceiver()
  }

  /**
   * JavaScript reads these to compare the codes in rejected promises against ERROR_GENERAL and
   * ERROR_NOT_INITIALIZED.
   */
  override fun getConstants() = mapOf(
          ERROR_KEY_GENERAL to ERROR_CODE_GENERAL,
          ERROR_KEY_NOT_INITIALIZED to ERROR_CODE_NOT_INITIALIZED,
          "CONSENT_EVENT_NAME" to CONSENT_EVENT_NAME
  )

  /**
   * Must match the name in the ReactModule annotation, and both use REACT_CLASS.
   */
  override fun getName(): String = REACT_CLASS
}
