package com.lantalia.rn.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.FusedLocationProviderClient
import com.welvelin.dpns.client.android.DPNS
import com.welvelin.dpns.client.android.DPNSGeotagPrivacy
import com.welvelin.dpns.client.android.DPNSGeotagProvider
import com.welvelin.dpns.client.android.DPNSGeotags
import com.welvelin.dpns.client.android.DPNSInboxItem
import com.welvelin.dpns.client.android.DPNSInboxManager
import com.welvelin.dpns.client.android.DPNSInboxManagerListener
import com.welvelin.dpns.client.android.DPNSInboxMessageActivity
import com.welvelin.dpns.client.android.DPNSLocationPermissionHandler
import com.welvelin.dpns.client.android.inbox.R
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The inbox and location part of the push area: the library's inbox manager, location calls and
 * location permission handler for the app's native code, the server's inbox for this device, and
 * `location LAT LON ACCURACY`, the device reporting a location to the fused location stand-in.
 */
fun ExampleHost.registerInboxLocationEntries() {
  ExampleInboxListener.out = out
  // A host is a fresh device: no location update requests yet.
  listOf("requests", "delivered").forEach {
    (FusedLocationProviderClient::class.java.getDeclaredField(it).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }
  val popups = mutableListOf<Activity>()
  (context as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, state: Bundle?) { if (activity is DPNSInboxMessageActivity) popups += activity }
    override fun onActivityDestroyed(activity: Activity) { popups -= activity }
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
  })
  val inbox: () -> DPNSInboxManager = { DPNS.getInstance(context).inboxManager }
  val item: (JSONArray) -> DPNSInboxItem = { args ->
    inbox().downloadedInbox.firstOrNull { it.requestId == args.getLong(0) } ?: error("no saved inbox item ${args.getLong(0)}")
  }

  // The server's inbox for this device: "expiresIn" seconds become the expiry, "content" files the zip it
  // serves, and a relative "zip" is a path on the server.
  natives["inbox.serve"] = { args ->
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
    for (i in 0 until args.length()) {
      val it = args.getJSONObject(i)
      it.put("timestamp", format.format(Date()))
      if (it.has("expiresIn")) it.put("expiry", format.format(Date(System.currentTimeMillis() + it.remove("expiresIn") as Int * 1000L)))
      (it.remove("content") as? JSONObject)?.let { files ->
        pushServer.putFile("${it.getLong("id")}.zip", zip(files))
        it.put("zip", pushServer.url() + "files/${it.getLong("id")}.zip")
      }
      if (it.has("zip") && !it.getString("zip").contains("://")) it.put("zip", pushServer.url() + it.getString("zip"))
    }
    pushServer.setInbox(args)
  }
  @Suppress("UNCHECKED_CAST")
  natives["inbox.setListener"] = { args ->
    inbox().setInboxManagerListener(if (args.isNull(0)) null else Class.forName(args.getString(0)) as Class<out DPNSInboxManagerListener>)
  }
  natives["inbox.download"] = { _ -> inbox().downloadInbox() }
  natives["inbox.list"] = { _ -> inbox().downloadedInbox.map { describe(it) } }
  natives["inbox.unread"] = { _ -> inbox().unreadInboxItemsCount }
  natives["inbox.markRead"] = { args -> inbox().markInboxItemAsRead(item(args), args.optBoolean(1, true)) }
  natives["inbox.keepForever"] = { args -> inbox().markInboxItemToKeepForever(item(args), args.optBoolean(1, true)) }
  natives["inbox.remove"] = { args -> inbox().removeInboxItem(item(args)) }
  natives["inbox.clear"] = { _ -> inbox().clearInbox() }
  // The files unpacked for an item.
  natives["inbox.content"] = { args -> File(context.filesDir, args.getLong(0).toString()).list()?.sorted() ?: emptyList<String>() }
  // Real time passes until the saved item's expiry is behind.
  natives["inbox.waitForExpiry"] = { args -> Thread.sleep(maxOf(0L, item(args).expiry.time - System.currentTimeMillis() + 1000L)) }
  // The popup shown on top: its height, and its title and text or its web page with the page's first line.
  natives["inbox.popup"] = { _ ->
    popups.lastOrNull { !it.isFinishing }?.let { popup ->
      val url = shadowOf(popup.findViewById<WebView>(R.id.message_view)!!).lastLoadedUrl
      JSONObject().put("height", popup.findViewById<View>(R.id.root)!!.layoutParams.height)
        .putOpt("title", popup.findViewById<TextView>(R.id.title)!!.takeIf { it.isShown }?.text)
        .putOpt("text", popup.findViewById<TextView>(R.id.message)!!.takeIf { it.isShown }?.text)
        .putOpt("web", url?.let { it + " " + File(it.removePrefix("file://")).takeIf { f -> f.isFile }?.readLines()?.firstOrNull() })
    } ?: "none"
  }
  // The periodic refresh: the states of its work, and a period passing.
  natives["inbox.refreshWork"] = { _ -> WorkManager.getInstance(context).getWorkInfosByTag("PNS-Inbox-Message-Work").get().map { it.state.name } }
  natives["inbox.refreshPeriod"] = { _ ->
    WorkManager.getInstance(context).getWorkInfosByTag("PNS-Inbox-Message-Work").get().filter { !it.state.isFinished }
      .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(it.id) }
  }

  natives["location.enableAutomatic"] = { _ -> DPNS.getInstance(context).enableAutomaticBackgroundLocationReporting() }
  natives["location.disableAutomatic"] = { _ -> DPNS.getInstance(context).disableAutomaticBackgroundLocationReporting() }
  natives["location.send"] = { args -> DPNS.getInstance(context).sendLocation(location(args.getDouble(0), args.getDouble(1), args.getDouble(2))) }
  @Suppress("UNCHECKED_CAST")
  natives["location.setGeotagProvider"] = { args ->
    DPNS.getInstance(context).setGeotagProvider(if (args.isNull(0)) null else Class.forName(args.getString(0)) as Class<out DPNSGeotagProvider>)
  }
  natives["location.setGeotagPrivacy"] = { args -> DPNS.getInstance(context).setLocationGeotagPrivacy(DPNSGeotagPrivacy.valueOf(args.getString(0))) }
  natives["location.setDecimals"] = { args -> DPNS.getInstance(context).setLocationPrivacyDecimals(args.getInt(0)) }
  natives["location.setAccuracy"] = { args -> DPNS.getInstance(context).setLocationAccuracy(args.getInt(0)) }
  // The location the server holds for this device.
  natives["location.server"] = { _ -> pushServer.location(DPNS.getInstance(context).deviceSecret) ?: "none" }

  // The user's part: location permissions granted or revoked in the settings ("fine", "coarse", "background").
  natives["permissions.grant"] = { args -> shadowOf(activity.application).grantPermissions(*permissions(args)) }
  natives["permissions.revoke"] = { args -> shadowOf(activity.application).denyPermissions(*permissions(args)) }
  natives["permissions.state"] = { args -> DPNSLocationPermissionHandler.getLocationPermissionState(context, permissions(args)[0]).name }
  // A request for "fine" or "coarse" from the activity, or from a fragment of it: what the system is asked for.
  natives["permissions.request"] = { args ->
    val permission = permissions(args)[0]
    val before = shadowOf(activity).lastRequestedPermission
    if (args.optString(1) == "fragment") {
      val fragment = activity.supportFragmentManager.findFragmentByTag("permissions")
        ?: Fragment().also { activity.supportFragmentManager.beginTransaction().add(it, "permissions").commitNow() }
      DPNSLocationPermissionHandler.requestLocationPermissions(fragment, permission, 7)
    } else {
      DPNSLocationPermissionHandler.requestLocationPermissions(activity, permission, 7)
    }
    shadowOf(activity).lastRequestedPermission.takeIf { it !== before }?.requestedPermissions?.map { it.removePrefix("android.permission.") } ?: "nothing"
  }
  // The user answers the last request, one boolean per permission asked: the state that its result reports.
  natives["permissions.answer"] = { args ->
    val asked = shadowOf(activity).lastRequestedPermission!!.requestedPermissions
    shadowOf(activity.application).grantPermissions(*asked.filterIndexed { i, _ -> args.getBoolean(i) }.toTypedArray())
    DPNSLocationPermissionHandler.getLocationPermissionResult(asked, IntArray(asked.size) { if (args.getBoolean(it)) 0 else -1 }).name
  }
}

/** `location LAT LON ACCURACY`: the device reports its location to the fused location stand-in. */
fun ExampleHost.location(rest: String) {
  val (latitude, longitude, accuracy) = rest.trim().split(Regex("\\s+")).map { it.toDouble() }
  out("location delivered to ${FusedLocationProviderClient.deliverLocation(context, location(latitude, longitude, accuracy))} requests")
}

private fun location(latitude: Double, longitude: Double, accuracy: Double) = Location("fused").apply {
  this.latitude = latitude
  this.longitude = longitude
  this.accuracy = accuracy.toFloat()
}

private fun permissions(args: JSONArray): Array<String> = Array(args.length()) {
  when (val name = args.getString(it)) {
    "fine" -> Manifest.permission.ACCESS_FINE_LOCATION
    "coarse" -> Manifest.permission.ACCESS_COARSE_LOCATION
    "background" -> Manifest.permission.ACCESS_BACKGROUND_LOCATION
    else -> name
  }
}

private fun zip(files: JSONObject): ByteArray = ByteArrayOutputStream().also { bytes ->
  ZipOutputStream(bytes).use { zip ->
    files.keys().forEach { name -> zip.putNextEntry(ZipEntry(name)); zip.write(files.getString(name).toByteArray()); zip.closeEntry() }
  }
}.toByteArray()

private fun describe(item: DPNSInboxItem) = JSONObject().put("id", item.requestId).put("title", item.title).put("read", item.isRead)
  .put("keepForever", item.isKeepForever).put("popup", item.isPopup).putOpt("format", item.format).put("zip", item.hasHtmlContent())

/** The app's inbox listener, set by class: it prints what it is told (and shows no popups). */
class ExampleInboxListener : DPNSInboxManagerListener {
  override fun onInboxItemsUpdated(context: Context, fetched: List<DPNSInboxItem>, saved: List<DPNSInboxItem>) =
    out("inbox listener: fetched ${fetched.map { it.requestId }} saved ${saved.map { it.requestId }}")

  override fun onError(context: Context, error: Throwable) = out("inbox listener: error ${error.message}")

  companion object {
    var out: (String) -> Unit = ::println
  }
}

/** The app's geotag provider, set by class: the geotags of the nearest of the places it knows. */
class ExampleGeotagProvider : DPNSGeotagProvider {
  override fun getGeotags(context: Context, location: Location): DPNSGeotags {
    val tags = PLACES.minByOrNull { (place, _) ->
      FloatArray(1).also { Location.distanceBetween(location.latitude, location.longitude, place.first, place.second, it) }[0]
    }!!.second
    return DPNSGeotags().apply {
      postalCode = tags[0]; administrativeArea = tags[1]; subAdministrativeArea = tags[2]; locality = tags[3]; subLocality = tags[4]
    }
  }

  companion object {
    private val PLACES = listOf(
      Pair(60.1699, 24.9384) to listOf("00100", "Uusimaa", "Helsinki sub-region", "Helsinki", "Kluuvi"),
      Pair(59.3293, 18.0686) to listOf("111 29", "Stockholm County", "Stockholm Municipality", "Stockholm", "Norrmalm"),
    )
  }
}
