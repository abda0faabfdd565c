package com.lantalia.rn.example

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.ViewRootImpl
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.ExampleMethods
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.views.view.ReactViewGroup
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.lantalia.rn.account.DRNAccountPackage
import com.facebook.react.views.view.ReactViewManager
import com.lantalia.rn.advertisement.id.DRNAdvertisementIdPackage
import com.lantalia.rn.appnexus.DRNAppNexusPackage
import com.lantalia.rn.comscore.DRNComscorePackage
import com.lantalia.rn.jwplayer.DRNJWPlayerPackage
import org.wonday.orientation.OrientationPackage
import com.lantalia.rn.push.DRNPushPackage
import com.lantalia.rn.privacy.DRNPrivacyPackage
import com.lantalia.rn.cxense.DRNCxensePackage
import com.reactnativecommunity.webview.RNCWebViewModule
import com.reactnativecommunity.webview.RNCWebViewPackage
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The example host: does React Native's part for the project's packages under Robolectric. It lists
 * the packages as an app's getPackages() does, gives the context a CatalystInstance that hands out
 * the created modules and prints every call to a JavaScript module, creates views through React
 * Native's own view machinery, and runs calls-file lines (see README), printing one line per result
 * or event through [out].
 */
class ExampleHost(val out: (String) -> Unit = ::println) {
  private val controller: ActivityController<FragmentActivity> = run {
    // Frames come every FRAME_MILLIS of looper time, as on a device, not at once.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MILLIS))
    Robolectric.buildActivity(FragmentActivity::class.java).setup()
  }
  val activity: FragmentActivity = controller.get()
  val context: Context = activity.applicationContext
  val reactContext = ReactApplicationContext(context)

  /** The device's accelerometer, which `rotate` turns; there before any OrientationEventListener looks for it. */
  private val accelerometer: Sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also {
    shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(it)
  }

  /** The app's getPackages(). */
  val packages: List<ReactPackage> = listOf(
    DRNAccountPackage(activity.application),
    DRNAdvertisementIdPackage(),
    DRNComscorePackage(),
    DRNAppNexusPackage(),
    DRNJWPlayerPackage(),
    OrientationPackage(),
    DRNPushPackage(),
    DRNPrivacyPackage(),
    DRNCxensePackage(),
    RNCWebViewPackage(),
  )

  /** `native ENTRY [json args]`: the entry points the project offers the app's own native code. */
  val natives = mutableMapOf<String, (JSONArray) -> Any?>()

  /** Background work the host waits for after each line, beside the looper and AsyncTask: true when idle. */
  val idleChecks = mutableListOf<() -> Boolean>()

  private val modules = linkedMapOf<String, NativeModule>()
  private val callbacks = mutableMapOf<Int, String>()
  private var nextCallbackId = 0
  private val shownActivities = mutableListOf<Activity>(activity)
  private val startedControllers = mutableListOf<ActivityController<Activity>>()
  private val postedNotifications = mutableMapOf<Int, String>()
  val uiManager: UIManagerModule
  private val views: NativeViewHierarchyManager
  /** The root view, React Native's own view group: it leaves its children's layout to the host. */
  val root = ReactViewGroup(activity)

  private val instance = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CatalystInstance::class.java)) { _, method, args ->
    when (method.name) {
      "getReactQueueConfiguration" -> queues
      "getNativeModule" -> (args[0] as? String)?.let { modules[it] } ?: modules.values.firstOrNull { (args[0] as Class<*>).isInstance(it) }
      "hasNativeModule" -> modules.values.any { (args[0] as Class<*>).isInstance(it) }
      "getNativeModules" -> modules.values.toList()
      "getJSModule" -> jsModule(args[0] as Class<*>)
      "invokeCallback" -> invokeCallback(args[0] as Int, (args[1] as ReadableArray).toArrayList())
      "isDestroyed", "hasRunJSBundle" -> false
      // Stands for the app's JS runtime, which nothing here dereferences.
      "getJavaScriptContextHolder" -> JavaScriptContextHolder(1)
      "callFunction" -> callFunction(args[0] as String?, args[1] as String, args[2] as ReadableArray)
      "hashCode" -> System.identityHashCode(this)
      "equals" -> false
      "toString" -> "ExampleHost.CatalystInstance"
      else -> null
    }
  } as CatalystInstance

  private val queues = ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { e ->
    out("failed ${e.javaClass.simpleName}: ${e.message}")
  }

  init {
    current = this
    ReactChoreographer.initialize()
    reactContext.initializeWithInstance(instance)
    packages.flatMap { it.createNativeModules(reactContext) }.forEach { modules[it.name] = it }
    // React Native's own plain view (RCTView) beside the packages' managers, as in an app.
    val managers = packages.flatMap { it.createViewManagers(reactContext) } + ReactViewManager()
    uiManager = UIManagerModule(reactContext, managers, -1)
    // Without a JS runtime there are no frames to batch on: view operations run on the UI thread.
    reactContext.removeLifecycleEventListener(uiManager)
    modules[uiManager.name] = uiManager
    modules.values.forEach { it.initialize() }
    val queue = UIManagerModule::class.java.getMethod("getUIImplementation").invoke(uiManager).let {
      it.javaClass.superclassUntil("UIImplementation").getDeclaredMethod("getUIViewOperationQueue").apply { isAccessible = true }.invoke(it)
    }
    views = queue.javaClass.getDeclaredMethod("getNativeViewHierarchyManager").apply { isAccessible = true }
      .invoke(queue) as NativeViewHierarchyManager
    activity.setContentView(root)
    views.addRootView(ROOT_TAG, root)
    natives["adid.getAdvertisementId"] = { _ ->
      com.lantalia.rn.advertisement.id.DRNAdvertisementIdModule.getAdvertisementId(context) { out("adid.getAdvertisementId callback $it") }
    }
    // The device's settings that Play services' advertising id client reads.
    val adIdPreferences = context.getSharedPreferences(AdvertisingIdClient.PREFERENCES, Context.MODE_PRIVATE)
    natives["device.limitAdTracking"] = { args ->
      adIdPreferences.edit().putBoolean(AdvertisingIdClient.KEY_LIMIT_AD_TRACKING, args.getBoolean(0)).commit()
      Unit
    }
    natives["device.advertisingId"] = { args ->
      adIdPreferences.edit().putString(AdvertisingIdClient.KEY_ID, args.getString(0)).commit()
      Unit
    }
    registerAppNexusEntries()
    registerJwplayerEntries()
    registerPushEntries()
    registerInboxLocationEntries()
    registerPrivacyEntries()
    registerCxenseEntries()
    registerAccountEntries()
    reactContext.onHostResume(activity)
    showWindow(true)
    settle()
  }

  /** The window manager's part, which Robolectric leaves out: a started activity's window is shown, a stopped one's hidden. */
  private fun showWindow(shown: Boolean) = (activity.window.decorView.parent as? ViewRootImpl)?.dispatchAppVisibility(shown)

  fun module(name: String): NativeModule = modules[name] ?: error("no module $name")

  fun view(tag: Int): View = uiManager.resolveView(tag)

  fun runFile(path: String) = File(path).readLines().forEach { run(it) }

  /** Runs one calls-file line, then lets the main looper and background work settle. */
  fun run(line: String) {
    val text = line.trim()
    if (text.isEmpty() || text.startsWith("#")) return
    val (kind, rest) = text.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
    try {
      when (kind) {
        "call" -> call(rest)
        "view" -> rest.split(Regex("\\s+"), 3).let { (tag, manager, props) -> createView(tag.toInt(), manager, props) }
        "props" -> rest.split(Regex("\\s+"), 2).let { (tag, props) ->
          views.updateProperties(tag.toInt(), ReactStylesDiffMap(toMap(JSONObject(props)))); layout(tag.toInt(), JSONObject(props))
        }
        "command" -> rest.split(Regex("\\s+"), 3).let { parts ->
          val args = toArray(JSONArray(parts.getOrElse(2) { "[]" }))
          // A manager's exported commands map gives JS the number it dispatches by.
          views.resolveViewManager(parts[0].toInt()).commandsMap?.get(parts[1])?.let { views.dispatchCommand(parts[0].toInt(), it, args) }
            ?: views.dispatchCommand(parts[0].toInt(), parts[1], args)
        }
        "drop" -> dropView(rest.trim().toInt())
        "host" -> when (rest.trim()) {
          // As on a device: a stopped activity restarts (onRestart, onStart) before it resumes, a paused one only resumes.
          "resume" -> {
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) controller.restart()
            if (activity.lifecycle.currentState != Lifecycle.State.RESUMED) controller.resume()
            reactContext.onHostResume(activity); showWindow(true)
          }
          "pause" -> { controller.pause(); reactContext.onHostPause() }
          "stop" -> {
            if (activity.lifecycle.currentState == Lifecycle.State.RESUMED) controller.pause()
            controller.stop(); reactContext.onHostPause(); showWindow(false)
          }
          "destroy" -> { reactContext.onHostDestroy(); controller.pause().stop().destroy() }
        }
        "intent" -> newIntent(Intent(activity, activity.javaClass).putExtras(toBundle(JSONObject(rest.ifBlank { "{}" }))))
        "broadcast" -> rest.split(Regex("\\s+"), 3).let { parts ->
          val intent = Intent(parts[1]).putExtras(toBundle(JSONObject(parts.getOrElse(2) { "{}" })))
          if (parts[0] == "local") LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
          else context.sendBroadcast(intent.setPackage(context.packageName))
        }
        "tap" -> tap(rest.trim())
        // The user's part: the content scrolls to Y px (the next frame tells the scroll listeners).
        "scroll" -> root.scrollTo(0, rest.trim().toInt())
        "rotate" -> rotate(rest.trim())
        "push" -> push(rest)
        "location" -> location(rest)
        "navigate" -> rest.split(Regex("\\s+"), 2).let { (tag, url) -> navigate(tag.toInt(), url) }
        "native" -> rest.split(Regex("\\s+"), 2).let { parts ->
          val entry = natives[parts[0]] ?: error("no native entry ${parts[0]}")
          val result = entry(JSONArray(parts.getOrElse(1) { "[]" }))
          if (result !is Unit) out("native ${parts[0]} -> ${json(result)}")
        }
        else -> error("unknown line: $text")
      }
    } catch (e: Throwable) {
      val cause = generateSequence(e) { it.cause }.last()
      out("$kind failed ${cause.javaClass.simpleName}: ${cause.message}")
    }
    settle()
  }

  private fun call(rest: String) {
    val parts = rest.split(Regex("\\s+"), 3)
    val module = modules[parts[0]] ?: error("no module ${parts[0]}")
    val label = "${parts[0]}.${parts[1]}"
    val args = WritableNativeArray().apply { pushAll(this, JSONArray(parts.getOrElse(2) { "[]" })) }
    val id = nextCallbackId.also { nextCallbackId += 2 }
    callbacks[id] = "$label -> resolve"
    callbacks[id + 1] = "$label -> reject"
    val done = CountDownLatch(1)
    // React Native calls module methods on its native-modules thread.
    reactContext.runOnNativeModulesQueueThread {
      try {
        val result = arrayOfNulls<Any>(1)
        if (!ExampleMethods.invoke(result, instance, module, parts[1], args, id)) out("$label failed: no such @ReactMethod")
        else if (result[0] != null) out("$label -> ${json(result[0])}")
      } catch (e: Throwable) {
        val cause = generateSequence(e) { it.cause }.last()
        out("$label -> failed ${cause.javaClass.simpleName}: ${cause.message}")
      } finally {
        done.countDown()
      }
    }
    while (!done.await(5, TimeUnit.MILLISECONDS)) shadowOf(Looper.getMainLooper()).idle()
  }

  private fun invokeCallback(id: Int, args: List<Any?>) {
    val label = callbacks.remove(id) ?: return
    callbacks.remove(if (id % 2 == 0) id + 1 else id - 1)
    if (label.endsWith("resolve")) {
      out("$label ${json(args.firstOrNull())}")
    } else {
      val error = args.firstOrNull() as? Map<*, *> ?: (args.firstOrNull() as? ReadableMap)?.toHashMap()
      val userInfo = error?.get("userInfo")?.let { " userInfo ${json(it)}" } ?: ""
      out("$label ${error?.get("code")} ${error?.get("message")}$userInfo")
    }
  }

  private fun jsModule(type: Class<*>): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
    when {
      type == DeviceEventManagerModule.RCTDeviceEventEmitter::class.java && method.name == "emit" ->
        out("event ${args[0]} ${json(args.getOrNull(1))}")
      type == RCTEventEmitter::class.java && method.name == "receiveEvent" ->
        out("view ${args[0]} event ${args[1]} ${json(args.getOrNull(2))}")
      method.name == "toString" -> type.simpleName
      else -> out("js ${type.simpleName}.${method.name} ${json(args?.toList())}")
    }
    null
  }

  /**
   * A call to a JS callable module by name. A web view's onShouldStartLoadWithRequest is answered as
   * react-native-webview's component does with no handler and the default origin whitelist.
   */
  private fun callFunction(module: String?, method: String, args: ReadableArray) {
    out("js $module.$method ${json(args)}")
    val event = args.getMap(0)?.getMap("nativeEvent") ?: return
    if (method == "onShouldStartLoadWithRequest") {
      val allowed = event.getString("url")!!.matches(Regex("https?://.*"))
      (module("RNCWebView") as RNCWebViewModule).onShouldStartLoadWithRequestCallback(allowed, event.getInt("lockIdentifier"))
    }
  }

  private fun createView(tag: Int, manager: String, props: String) {
    val json = JSONObject(props.ifBlank { "{}" })
    views.createView(ThemedReactContext(reactContext, activity), tag, manager, ReactStylesDiffMap(toMap(json)))
    views.setChildren(ROOT_TAG, JavaOnlyArray.of(tag))
    layout(tag, json, created = true)
  }

  /**
   * The shadow tree's part: a new view fills the root unless props left, top, width and height (px)
   * place it; later props move it only when they name one of these.
   */
  private fun layout(tag: Int, props: JSONObject, created: Boolean = false) {
    if (!created && listOf("left", "top", "width", "height").none { props.has(it) }) return
    views.updateLayout(ROOT_TAG, tag, props.optInt("left"), props.optInt("top"),
      props.optInt("width", root.width), props.optInt("height", root.height))
  }

  private fun dropView(tag: Int) {
    val index = (0 until root.childCount).firstOrNull { root.getChildAt(it).id == tag }
    views.manageChildren(ROOT_TAG, index?.let { intArrayOf(it) }, null, intArrayOf(tag))
  }

  /** The web engine's part: a page navigation asks the view's WebViewClient first and loads the URL unless it takes it. */
  private fun navigate(tag: Int, url: String) {
    val webView = view(tag) as WebView
    val request = object : WebResourceRequest {
      override fun getUrl(): Uri = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = true
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }
    if (webView.webViewClient.shouldOverrideUrlLoading(webView, request)) {
      out("navigate $tag -> taken")
    } else {
      webView.loadUrl(url)
      out("navigate $tag -> loaded ${webView.url}")
    }
  }

  /** The activity gets an intent while running, through onNewIntent, as React Native's activity hands it on. */
  private fun newIntent(intent: Intent) {
    controller.newIntent(intent); reactContext.onNewIntent(activity, intent)
  }

  /** The user taps the shown view with this text, else the posted notification with this title (the system sends its content intent). */
  private fun tap(text: String) {
    val target = shownActivities.reversed().asSequence().mapNotNull { findText(it.window.decorView, text) }.firstOrNull()
    if (target != null) {
      target.performClick()
      return
    }
    val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).activeNotifications
      .map { it.notification }.firstOrNull { it.extras.getCharSequence("android.title")?.toString() == text }
      ?: error("no shown view with text $text")
    newIntent(shadowOf(notification.contentIntent).savedIntent)
  }

  /**
   * The device's part: the accelerometer reads gravity as it does with the device turned clockwise to
   * [degrees] (0 upright, 90 on its left side), the angle OrientationEventListener then reports; `flat`:
   * the device lies face up, which it reports as an unknown orientation (-1).
   */
  private fun rotate(degrees: String) {
    val g = SensorManager.GRAVITY_EARTH
    val values = if (degrees == "flat") floatArrayOf(0f, 0f, g) else Math.toRadians(degrees.toDouble()).let { angle ->
      floatArrayOf((-g * Math.sin(angle)).toFloat(), (g * Math.cos(angle)).toFloat(), 0f)
    }
    shadowOf(context.getSystemService(SensorManager::class.java))
      .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build())
  }

  private fun findText(view: View, text: String): View? = when {
    !view.isShown -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
    else -> null
  }

  /** Runs the main looper and waits for background work until nothing is left to do. */
  fun settle() {
    uiManager.onBatchComplete()
    val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
    val deadline = System.currentTimeMillis() + 20_000
    var quiet = 0
    while (quiet < 3 && System.currentTimeMillis() < deadline) {
      val looper = shadowOf(Looper.getMainLooper())
      val wasIdle = looper.isIdle
      looper.idleFor(Duration.ofMillis(FRAME_MILLIS))
      val marker = CountDownLatch(1)
      reactContext.runOnNativeModulesQueueThread { marker.countDown() }
      while (!marker.await(5, TimeUnit.MILLISECONDS)) looper.idle()
      val idle = wasIdle && pool.activeCount == 0 && pool.queue.isEmpty() && idleChecks.all { it() }
      startedActivities()
      finishedActivities()
      notifications()
      if (idle) quiet++ else { quiet = 0; Thread.sleep(5) }
    }
  }

  /** The system's part: an activity that the code starts is created and shown. */
  private fun startedActivities() {
    while (true) {
      val intent = shadowOf(activity.application).nextStartedActivity ?: return
      val type = Class.forName(intent.component?.className ?: return)
      if (type == activity.javaClass) continue
      @Suppress("UNCHECKED_CAST")
      val started = Robolectric.buildActivity(type as Class<Activity>, intent).setup()
      startedControllers += started
      shownActivities += started.get()
      out("activity ${type.simpleName} started")
    }
  }

  /** The system's part: a started activity that finishes is paused, stopped and destroyed. */
  private fun finishedActivities() {
    startedControllers.filter { it.get().isFinishing }.forEach {
      it.pause().stop().destroy()
      startedControllers -= it
      shownActivities -= it.get()
      out("activity ${it.get().javaClass.simpleName} finished")
    }
  }

  /** Notifications posted print their title and text; cancelled ones say so. */
  private fun notifications() {
    val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
    val now = manager.activeNotifications.associate { it.id to it.notification }
    now.forEach { (id, notification) ->
      val extras = notification.extras
      val shown = "${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}"
      if (postedNotifications[id] != shown) out("notification $id posted: $shown")
      postedNotifications[id] = shown
    }
    (postedNotifications.keys - now.keys).forEach { out("notification $it cancelled"); postedNotifications.remove(it) }
  }

  companion object {
    const val ROOT_TAG = 1
    /** A frame: the host lets this much time pass per settling round, so choreographer frames run. */
    const val FRAME_MILLIS = 16L
    /** The running host, for the web engine's part (ExampleWebViewShadow). */
    var current: ExampleHost? = null

    private fun Class<*>.superclassUntil(name: String): Class<*> =
      generateSequence(this) { it.superclass }.first { it.simpleName == name }

    // Bridge maps and arrays as JavaScript hands them over (native ones, whose toHashMap/toArrayList nest).
    fun toMap(json: JSONObject): WritableNativeMap = WritableNativeMap().also { map ->
      json.keys().forEach { key ->
        when (val value = json.get(key)) {
          JSONObject.NULL -> map.putNull(key)
          is JSONObject -> map.putMap(key, toMap(value))
          is JSONArray -> map.putArray(key, toArray(value))
          is Boolean -> map.putBoolean(key, value)
          is Number -> map.putDouble(key, value.toDouble())
          else -> map.putString(key, value.toString())
        }
      }
    }

    fun toArray(json: JSONArray): WritableNativeArray = WritableNativeArray().also { pushAll(it, json) }

    private fun pushAll(array: com.facebook.react.bridge.WritableArray, json: JSONArray) {
      for (i in 0 until json.length()) {
        when (val value = json.get(i)) {
          JSONObject.NULL -> array.pushNull()
          is JSONObject -> array.pushMap(toMap(value))
          is JSONArray -> array.pushArray(toArray(value))
          is Boolean -> array.pushBoolean(value)
          is Number -> array.pushDouble(value.toDouble())
          else -> array.pushString(value.toString())
        }
      }
    }

    fun toBundle(json: JSONObject): Bundle = Bundle().also { bundle ->
      json.keys().forEach { key ->
        when (val value = json.get(key)) {
          is JSONObject -> bundle.putBundle(key, toBundle(value))
          is Boolean -> bundle.putBoolean(key, value)
          is Int -> bundle.putInt(key, value)
          is Long -> bundle.putLong(key, value)
          is Number -> bundle.putDouble(key, value.toDouble())
          JSONObject.NULL -> bundle.putString(key, null)
          else -> bundle.putString(key, value.toString())
        }
      }
    }

    /** JSON text of a bridge value, with map keys sorted. */
    fun json(value: Any?): String = when (value) {
      null, JSONObject.NULL -> "null"
      is ReadableMap -> json(value.toHashMap())
      is ReadableArray -> json(value.toArrayList())
      is Bundle -> json(value.keySet().associateWith { value.get(it) })
      is Map<*, *> -> value.entries.sortedBy { it.key.toString() }
        .joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + json(it.value) }
      is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
      is Array<*> -> json(value.toList())
      is String -> JSONObject.quote(value)
      is Double, is Float -> (value as Number).toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 1e15) it.toLong().toString() else it.toString() }
      else -> value.toString()
    }
  }
}
