// Stand-in for the Cxense SDK (com.cxense.cxensesdk), which no registry serves; its analytics service is
// not rebuilt. Pushed events are kept and dispatched on the main looper after the configured dispatch
// period, the dispatch callback getting one status per event (sent when credentials are set and consent,
// where required, allows page views); each event is logged under the tag "CxenseSdk" as sent or not. The default
// user id is made once per install in this stand-in's preferences. Persisted queries and user segments
// answer from the JSON data file named by the system property "cxense.data" (README, "Cxense").
package com.cxense.cxensesdk

import android.app.ActivityThread
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.cxense.cxensesdk.model.ConsentOption
import com.cxense.cxensesdk.model.Event
import com.cxense.cxensesdk.model.EventStatus
import com.cxense.cxensesdk.model.UserIdentity
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.UUID
import java.util.concurrent.TimeUnit

interface CredentialsProvider {
  fun getUsername(): String
  fun getApiKey(): String
  fun getDmpPushPersistentId(): String
}

interface LoadCallback<T> {
  fun onSuccess(data: T)
  fun onError(throwable: Throwable)
}

fun interface DispatchEventsCallback {
  fun onSend(statuses: List<EventStatus>)
}

object CxenseConstants {
  fun getMinDispatchPeriod(): Long = 10_000L
}

class CxenseConfiguration {
  val consentOptions: MutableSet<ConsentOption> = mutableSetOf()
  var credentialsProvider: CredentialsProvider? = null
  internal var dispatchPeriodMillis = CxenseConstants.getMinDispatchPeriod()

  fun dispatchPeriod(period: Long, unit: TimeUnit) {
    dispatchPeriodMillis = unit.toMillis(period)
  }
}

class CxenseSdk private constructor(private val application: Application) {
  val configuration = CxenseConfiguration()
  private val kept = HashMap<String, Event>()
  private val pending = LinkedHashMap<String, Event>()
  private var dispatchEventsCallback: DispatchEventsCallback? = null
  private val gson = Gson()

  val defaultUserId: String?
    get() {
      val preferences = application.getSharedPreferences("cxense_sdk", Context.MODE_PRIVATE)
      return preferences.getString("default_user_id", null) ?: UUID.randomUUID().toString().also {
        preferences.edit().putString("default_user_id", it).commit()
      }
    }

  fun setDispatchEventsCallback(callback: DispatchEventsCallback?) {
    dispatchEventsCallback = callback
  }

  fun pushEvents(vararg events: Event) = events.forEach { event ->
    kept[event.eventId] = event
    queue(event)
  }

  fun trackActiveTime(eventId: String) {
    val event = kept[eventId] ?: return
    event.activeTime = (SystemClock.elapsedRealtime() - event.time) / 1000
    queue(event)
  }

  private fun queue(event: Event) {
    pending[event.eventId] = event
    Handler(Looper.getMainLooper()).postDelayed(::dispatch, configuration.dispatchPeriodMillis)
  }

  private fun dispatch() {
    if (pending.isEmpty()) return
    val options = configuration.consentOptions
    val error = when {
      configuration.credentialsProvider == null -> IllegalStateException("no credentials")
      ConsentOption.CONSENT_REQUIRED in options && ConsentOption.PV_ALLOWED !in options ->
        IllegalStateException("page views are not allowed by consent")
      else -> null
    }
    val statuses = pending.values.map { event ->
      Log.i(TAG, if (error == null) "sent ${gson.toJson(event)}" else "not sent ${event.eventId}: ${error.message}")
      EventStatus(event.eventId, error == null, error)
    }
    pending.clear()
    dispatchEventsCallback?.onSend(statuses)
  }

  fun <T : Any> executePersistedQuery(url: String, persistentQueryId: String, data: Any?, callback: LoadCallback<T>) {
    val type = callback.javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
      .first { it.rawType == LoadCallback::class.java }.actualTypeArguments[0]
    answer(callback, type) { it.getAsJsonObject("persistedQueries").get(persistentQueryId)
      ?: throw IllegalArgumentException("no persisted query $persistentQueryId for $url") }
  }

  fun getUserSegmentIds(identities: List<UserIdentity>, siteGroupIds: List<String>, callback: LoadCallback<List<String>>) {
    if (identities.isEmpty()) return callback.onError(IllegalArgumentException("identities are required"))
    answer(callback, Array<String>::class.java) { root ->
      val segments = root.getAsJsonObject("segments")
      gson.toJsonTree(siteGroupIds.flatMap { id -> segments.get(id)?.asJsonArray?.map { it.asString } ?: listOf() }.distinct())
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun <T> answer(callback: LoadCallback<T>, type: Type, response: (JsonObject) -> com.google.gson.JsonElement) {
    val result = runCatching {
      val path = System.getProperty(DATA_PROPERTY) ?: throw IllegalStateException("no Cxense data file given")
      val parsed: Any = gson.fromJson(response(gson.fromJson(File(path).readText(), JsonObject::class.java)), type)
      (if (parsed is Array<*>) parsed.toList() else parsed) as T
    }
    result.fold(callback::onSuccess, callback::onError)
  }

  companion object {
    const val DATA_PROPERTY = "cxense.data"
    private const val TAG = "CxenseSdk"
    private var instance: CxenseSdk? = null

    /** One instance per process: a new application (as each Robolectric test has) gets a new one. */
    @JvmStatic
    fun getInstance(): CxenseSdk {
      val application = ActivityThread.currentApplication()
      return instance?.takeIf { it.application === application } ?: CxenseSdk(application).also { instance = it }
    }
  }
}
