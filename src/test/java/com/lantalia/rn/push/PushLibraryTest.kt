/*
 * Checks the push client's setup, registration, tags, ping, configuration caching, boot handling
 * and preference migration through DRNPush calls and native client commands, plus equality of the
 * client configuration. registered sets the client up with a sender and an app secret and enables
 * push, which causes the first registration. prefs opens the client's shared preferences, so tests
 * can plant or read flags such as dirty_data directly. Assertions match each call's output lines
 * and inspect the host push server's registrations and the Firebase instance token.
 */
package com.lantalia.rn.push

import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import com.lantalia.rn.HostTest
import com.lantalia.rn.example.pushServer
import com.welvelin.dpns.client.android.DPNSConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 7: setup, registration, tags, ping, configuration and boot, against the push server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushLibraryTest : HostTest() {
  private fun registered() = run("call DRNPush setup [\"sender-1\", \"app-secret\", true]", "call DRNPush enablePush [true]")

  /**
   * The file name has to match the client's own preference file, or planted values would go
   * unseen.
   */
  private fun prefs() = host.context.getSharedPreferences("DPNS client SDK for Android", Context.MODE_PRIVATE)

  @Test
  fun callsBeforeSetupRejectThenSetupResolves() {
    // Each of the five calls made before setup rejects with E_INITIALIZED; setup, called last,
    // resolves.
    val out = run("call DRNPush enablePush [true]", "call DRNPush addTag [\"news\"]", "call DRNPush getTags", "call DRNPush sync",
      "call DRNPush getDeviceSecret", "call DRNPush setup [\"sender-1\", \"app-secret\", true]")
    assertEquals(5, out.count { it.endsWith("-> reject E_INITIALIZED Push is not yet initialized") })
    assertTrue("DRNPush.setup -> resolve true" in out)
  }

  @Test
  fun firstSyncRegistersTokenAndStoresDeviceSecret() {
    // The single registration POST must carry push_enabled true and be answered with 201. The
    // device secret is cut from the end of that line.
    val secret = registered().single { "POST /registrations/" in it }.let {
      assertTrue(it, "\"push_enabled\":true" in it && " -> 201 device secret " in it)
      it.substringAfter("device secret ")
    }
    // The expected token is read from the Firebase instance id, and the server must have stored
    // the same one.
    val token = FirebaseInstanceId.getInstance().instanceId.result.token
    assertEquals(listOf("DRNPush.getDeviceSecret -> resolve \"$secret\"", "DRNPush.getDeviceToken -> resolve \"$token\""),
      run("call DRNPush getDeviceSecret", "call DRNPush getDeviceToken"))
    assertEquals(token, host.pushServer.registrations().getJSONObject(0).getString("token"))
  }

  @Test
  fun tagsReachTheServerAndLongTagsAreRefused() {
    registered()
    // A 191-character tag is accepted for both add and remove; a 192-character tag is refused.
    val out = run("call DRNPush addTag [\"news\"]", "call DRNPush addTags [[\"sport\", \"weather\"]]", "call DRNPush removeTag [\"news\"]",
      "call DRNPush removeTags [[\"weather\"]]", "call DRNPush getTags", "call DRNPush addTag [\"${"a".repeat(191)}\"]",
      "call DRNPush removeTag [\"${"a".repeat(191)}\"]", "call DRNPush addTag [\"${"a".repeat(192)}\"]")
    // addTags resolves only after its registration went out
    assertTrue(out.indexOfFirst { "\"tags\":[\"news\",\"weather\",\"sport\"]" in it } < out.indexOf("DRNPush.addTags -> resolve true"))
    // Adding news, sport and weather, then removing news and weather, leaves only sport, both
    // locally and on the server.
    assertTrue("DRNPush.getTags -> resolve [\"sport\"]" in out)
    assertTrue(out.last().startsWith("DRNPush.addTag -> reject EUNSPECIFIED The tag name exceeds 191 characters"))
    assertEquals("[\"sport\"]", host.pushServer.registrations().getJSONObject(0).getJSONArray("tags").toString())
  }

  @Test
  fun pushSwitchFollowsOnTheServer() {
    registered()
    // Each enablePush call registers at once, so the server's push_enabled follows it.
    run("call DRNPush enablePush [false]")
    assertFalse(host.pushServer.registrations().getJSONObject(0).getBoolean("push_enabled"))
    run("call DRNPush enablePush [true]")
    assertTrue(host.pushServer.registrations().getJSONObject(0).getBoolean("push_enabled"))
  }

  @Test
  fun unchangedSyncPingsAndDirtyDataOrNewTokenRegisters() {
    registered()
    // A sync with nothing changed only pings.
    assertTrue(run("call DRNPush sync").any { it.startsWith("server GET /ping/") && it.endsWith("-> 200") })
    // A planted dirty_data flag makes the next sync register again, and that registration removes
    // the flag.
    prefs().edit().putBoolean("dirty_data", true).commit()
    assertTrue(run("call DRNPush sync").any { "POST /registrations/" in it })
    assertFalse(prefs().contains("dirty_data"))
    // Renewing the token registers under the new token, with any colon in it percent-encoded in
    // the path: a:b becomes a%3Ab.
    val token = run("native fcm.renewToken").let { FirebaseInstanceId.getInstance().instanceId.result.token }
    assertTrue(lines.any { "POST /registrations/${token.replace(":", "%3A")}" in it && it.endsWith("-> 201") })
  }

  @Test
  fun configurationIsCachedByMaxAgeAndETagAndReachesPreferences() {
    registered()
    // After registration, a sync revalidates the configuration and gets 304.
    assertTrue(run("call DRNPush sync").any { "configuration.json -> 304" in it })
    // The server now serves a new configuration with 600 as its max-age.
    host.run("native pushServer.configuration [{\"deliveryStatistics\":{\"enabled\":true}}, 600]")
    assertTrue(run("call DRNPush sync").any { "configuration.json -> 200 {\"deliveryStatistics\":{\"enabled\":true}}" in it })
    // The delivery statistics flag from the configuration lands in the preferences.
    assertTrue(prefs().getBoolean("deliveryStatisticsSendingEnabled", false))
    // within max-age the stored configuration is used without a request
    assertFalse(run("call DRNPush sync").any { "configuration.json" in it })
  }

  @Test
  fun bootCompletedSynchronises() {
    registered()
    // A boot broadcast starts a sync, which only pings because nothing has changed.
    assertTrue(run("broadcast app android.intent.action.BOOT_COMPLETED {}").any { it.startsWith("server GET /ping/") })
  }

  @Test
  fun wrongAppSecretIsRefusedWhileCallsResolveAndCommitOrPingListenersFail() {
    registered()
    // Setup is repeated with a wrong secret. addTag still resolves, but addTags rejects, the ping
    // fails, and both the configuration and the registration requests get 401.
    val out = run("call DRNPush setup [\"sender-1\", \"wrong-secret\", true]", "call DRNPush addTag [\"late\"]",
      "call DRNPush addTags [[\"later\"]]", "native dpns.ping")
    assertTrue("DRNPush.addTag -> resolve true" in out)
    // a listener hears of the failed registration
    assertTrue(out.any { it.startsWith("DRNPush.addTags -> reject") })
    assertTrue(out.last().startsWith("dpns.ping onFailure"))
    assertTrue(out.any { "configuration.json -> 401" in it })
    assertTrue(out.any { "POST /registrations/" in it && it.endsWith("-> 401") })
  }

  @Test
  fun legacyPreferencesAreMigrated() {
    // Tags and a flag planted in the older preference file are carried into the current file on
    // setup, the flag under its new key.
    host.context.getSharedPreferences("SPNS client SDK for Android", Context.MODE_PRIVATE).edit()
      .putStringSet("tags", setOf("news")).putBoolean("spnsLegacy", true).commit()
    assertTrue("DRNPush.getTags -> resolve [\"news\"]" in run("call DRNPush setup [\"sender-1\", \"app-secret\", true]", "call DRNPush getTags"))
    assertTrue(prefs().getBoolean("dpnsLegacy", false))
  }

  @Test
  fun configurationEquality() {
    fun config(sender: String?, secret: String?, debug: Boolean) = DPNSConfiguration().apply { gcmSender = sender; dpnsSecret = secret; isDebug = debug }
    // A null sender equals an empty one, while a different debug flag or a different sender breaks
    // equality.
    assertEquals(config(null, "s", true), config("", "s", true))
    assertFalse(config("a", "s", true) == config("a", "s", false))
    assertFalse(config("a", "s", true) == config("b", "s", true))
    val noSecret = config("a", null, true)
    assertFalse(noSecret == noSecret)
  }
}
