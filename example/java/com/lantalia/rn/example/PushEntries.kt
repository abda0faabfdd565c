package com.lantalia.rn.example

import android.app.ActivityManager
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.iid.FirebaseInstanceId
import com.welvelin.dpns.client.android.DPNS
import com.welvelin.dpns.client.android.DPNSClockTime
import com.welvelin.dpns.client.android.DPNSQuietTime
import com.welvelin.dpns.client.android.DPNSTagsRetrieverListener
import com.welvelin.dpns.client.android.DPNSTaskListener
import com.welvelin.dpns.client.android.PushNotificationBuilder
import com.welvelin.dpns.server.PushServer
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.WeakHashMap
import java.util.concurrent.ThreadPoolExecutor

private val servers = WeakHashMap<ExampleHost, PushServer>()

/** The push server stand-in of this host (app secret "app-secret", sender "sender-1"). */
val ExampleHost.pushServer: PushServer get() = servers.getValue(this)

/**
 * The push area's part of the host: WorkManager on a synchronous executor, the push server stand-in
 * with the settings that point the client at it, the wait for the library's executor, and the
 * library's API for the app's native code.
 */
fun ExampleHost.registerPushEntries() {
  // A host is a fresh app process: the library's singletons start empty.
  listOf("DPNS.instance", "DPNSPreferences.sInstance", "DPNSInboxPreferences.sInstance", "DPNSLocationPreferences.sInstance",
    "DPNSInboxManagerEngine.instance", "DPNSLocationManager.instance", "DPNSLifecycleCallbackManager.instance").forEach {
    val (type, field) = it.split(".")
    Class.forName("com.welvelin.dpns.client.android.$type").getDeclaredField(field).apply { isAccessible = true }.set(null, null)
  }
  WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
  // The server's report from its own threads arrives through the main looper, in order with the app's callbacks.
  val server = PushServer("app-secret", "sender-1") { line ->
    if (Looper.myLooper() == Looper.getMainLooper()) out(line) else Handler(Looper.getMainLooper()).post { out(line) }
  }
  servers[this] = server
  context.getSharedPreferences("DPNS client SDK for Android", Context.MODE_PRIVATE).edit()
    .putString("customServer", server.url()).putString("customPingServer", server.url())
    .putString("customConfigurationServer", server.url() + "configurations/").commit()
  val executor = Class.forName("com.welvelin.dpns.client.android.DPNSExecutor").getDeclaredMethod("getInstance")
    .apply { isAccessible = true }.invoke(null) as ThreadPoolExecutor
  idleChecks += { executor.activeCount == 0 && executor.queue.isEmpty() }
  (context as? ExampleApplication)?.reactContext = reactContext
  // The system's part: the process is in the foreground while an activity is resumed, and a
  // service that the code starts is created and started.
  (context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) = processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
    override fun onActivityPaused(activity: Activity) = processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)
    override fun onActivityCreated(activity: Activity, state: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
  })
  idleChecks += {
    val intent = shadowOf(context as Application).nextStartedService
    if (intent != null) {
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildService(Class.forName(intent.component!!.className) as Class<android.app.Service>, intent).create().startCommand(0, 1)
    }
    intent == null
  }

  natives["pushServer.configuration"] = { args -> server.setConfiguration(args.getJSONObject(0), args.optInt(1)) }
  natives["pushServer.registrations"] = { _ -> server.registrations() }
  natives["pushServer.statistics"] = { _ -> JSONArray(server.statistics()) }
  // A picture for pushes: a solid placeholder image that the server serves at files/NAME.
  natives["pushServer.image"] = { args ->
    val bitmap = Bitmap.createBitmap(args.getInt(1), args.getInt(2), Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 110, 200)) }
    server.putFile(args.getString(0), ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
  }
  // The big picture of a posted notification, as its size.
  natives["notification.picture"] = { args ->
    val extras = context.getSystemService(NotificationManager::class.java)!!.activeNotifications.single { it.id == args.getInt(0) }.notification.extras
    val picture = extras.getParcelable<Bitmap>("android.picture") ?: extras.getParcelable<Icon>("android.pictureIcon")?.bitmap
    picture?.let { "${it.width}x${it.height}" }
  }
  natives["fcm.renewToken"] = { _ -> FirebaseInstanceId.getInstance().renewToken(context); Unit }
  natives["dpns.getServerTags"] = { _ ->
    DPNS.getInstance(context).getServerTags(object : DPNSTagsRetrieverListener {
      override fun onSuccess(result: Set<String>) = out("dpns.getServerTags onSuccess ${ExampleHost.json(result.sorted())}")
      override fun onFailure(t: Throwable) = out("dpns.getServerTags onFailure ${t.message}")
    })
  }
  natives["dpns.ping"] = { _ ->
    DPNS.getInstance(context).ping(object : DPNSTaskListener() {
      override fun onSuccess() = out("dpns.ping onSuccess")
      override fun onFailure(t: Throwable) = out("dpns.ping onFailure ${t.message}")
    })
  }
  // Quiet time from and to the given minutes relative to now.
  natives["dpns.enableQuietTime"] = { args -> DPNS.getInstance(context).enableQuietTime(DPNSQuietTime(clock(args.getInt(0)), clock(args.getInt(1)))) }
  natives["dpns.disableQuietTime"] = { _ -> DPNS.getInstance(context).disableQuietTime() }
  natives["dpns.setNotificationBuilder"] = { args ->
    @Suppress("UNCHECKED_CAST")
    DPNS.getInstance(context).setNotificationBuilder(if (args.isNull(0)) null else Class.forName(args.getString(0)) as Class<out PushNotificationBuilder>)
  }
  natives["dpns.getNotificationBuilder"] = { _ -> DPNS.getInstance(context).notificationBuilder.simpleName }
  natives["dpns.getVersionName"] = { _ -> DPNS.getInstance(context).versionName }
}

private fun ExampleHost.processImportance(importance: Int) =
  shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().also {
    it.processName = context.packageName
    it.importance = importance
  }))

/**
 * The app's Application, as a React Native app has it: a ReactApplication whose instance manager
 * holds the host's context (robolectric.properties names it). React Native would start that
 * instance from a JS bundle, which this JVM cannot run, so the manager is made without it.
 */
class ExampleApplication : Application(), ReactApplication {
  var reactContext: ReactContext? = null
  private val manager: ReactInstanceManager by lazy {
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    (unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, ReactInstanceManager::class.java) as ReactInstanceManager).also {
      ReactInstanceManager::class.java.getDeclaredField("mReactContextLock").apply { isAccessible = true }.set(it, Any())
      ReactInstanceManager::class.java.getDeclaredField("mCurrentReactContext").apply { isAccessible = true }.set(it, reactContext)
    }
  }
  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getUseDeveloperSupport() = false
    override fun getPackages(): List<ReactPackage> = emptyList()
    override fun getReactInstanceManager(): ReactInstanceManager = manager
  }
}

/** `push {json}`: the push server stand-in sends the message to this device through FCM. */
fun ExampleHost.push(json: String) = pushServer.push(context, JSONObject(json))

private fun clock(minutesFromNow: Int): DPNSClockTime =
  Calendar.getInstance().apply { add(Calendar.MINUTE, minutesFromNow) }.let { DPNSClockTime(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }
