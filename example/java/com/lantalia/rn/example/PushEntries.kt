package com.lantalia.rn.example

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.iid.FirebaseInstanceId
import com.welvelin.dpns.client.android.DPNS
import com.welvelin.dpns.client.android.DPNSClockTime
import com.welvelin.dpns.client.android.DPNSQuietTime
import com.welvelin.dpns.client.android.DPNSTagsRetrieverListener
import com.welvelin.dpns.client.android.PushNotificationBuilder
import com.welvelin.dpns.server.PushServer
import org.json.JSONArray
import org.json.JSONObject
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
  WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
  // The server's report arrives through the main looper, in order with the app's callbacks.
  val server = PushServer("app-secret", "sender-1") { line -> Handler(Looper.getMainLooper()).post { out(line) } }
  servers[this] = server
  context.getSharedPreferences("DPNS client SDK for Android", Context.MODE_PRIVATE).edit()
    .putString("customServer", server.url()).putString("customPingServer", server.url())
    .putString("customConfigurationServer", server.url() + "configurations/").commit()
  val executor = Class.forName("com.welvelin.dpns.client.android.DPNSExecutor").getDeclaredMethod("getInstance")
    .apply { isAccessible = true }.invoke(null) as ThreadPoolExecutor
  idleChecks += { executor.activeCount == 0 && executor.queue.isEmpty() }

  natives["pushServer.configuration"] = { args -> server.setConfiguration(args.getJSONObject(0), args.optInt(1)) }
  natives["pushServer.registrations"] = { _ -> server.registrations() }
  natives["pushServer.statistics"] = { _ -> JSONArray(server.statistics()) }
  natives["fcm.renewToken"] = { _ -> FirebaseInstanceId.getInstance().renewToken(context); Unit }
  natives["dpns.getServerTags"] = { _ ->
    DPNS.getInstance(context).getServerTags(object : DPNSTagsRetrieverListener {
      override fun onSuccess(result: Set<String>) = out("dpns.getServerTags onSuccess ${ExampleHost.json(result.sorted())}")
      override fun onFailure(t: Throwable) = out("dpns.getServerTags onFailure ${t.message}")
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

/** `push {json}`: the push server stand-in sends the message to this device through FCM. */
fun ExampleHost.push(json: String) = pushServer.push(context, JSONObject(json))

private fun clock(minutesFromNow: Int): DPNSClockTime =
  Calendar.getInstance().apply { add(Calendar.MINUTE, minutesFromNow) }.let { DPNSClockTime(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }
