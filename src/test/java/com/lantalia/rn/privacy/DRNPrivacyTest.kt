/*
 * Checks the consent flow. A PrivacyViewManager view given a config shows a two-button consent
 * view on top of the content view. Tapping a button stores the choice, emits
 * EVENT_CONSENT_MAP_CHANGE and sends the same data as an app broadcast. DRNPrivacyModule then
 * resolves the stored consent strings and one stable auth id. PrivacyWallTcf2 maps the stored
 * categories and TCF data to the consent string and the geolocation flag. A later config hands on
 * the stored choice without showing the view again.
 */
package com.lantalia.rn.privacy

import android.view.ViewGroup
import android.widget.TextView
import com.lantalia.rn.HostTest
import com.sourcepoint.gdpr_cmplibrary.GDPRUserConsent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DRNPrivacyTest : HostTest() {
  /**
   * Parses the JSON of the last consent-change event in the output, skipping any earlier ones from
   * the same run.
   */
  private fun consentEvent(output: List<String>) =
    JSONObject(output.last { it.startsWith("event EVENT_CONSENT_MAP_CHANGE ") }.substringAfter("EVENT_CONSENT_MAP_CHANGE "))

  /**
   * Returns a module call's resolved value as JSON text, so strings come back quoted.
   */
  private fun resolved(call: String) = run("call DRNPrivacyModule $call").single().substringAfter("-> ").removePrefix("resolve ")

  @Test
  fun `a config shows the consent view in the content view and accepting all stores and announces the consent`() {
    run("native privacy.receiveConsent", """view 3 PrivacyViewManager {"config":{"language":"en"}}""")
    val content = host.activity.findViewById<ViewGroup>(android.R.id.content)!!
    // The consent view is the last child, the one added on top of the content view.
    val consentView = content.getChildAt(content.childCount - 1) as ViewGroup
    assertEquals(listOf("Accept all", "Reject all"), (0 until consentView.childCount).map { (consentView.getChildAt(it) as TextView).text.toString() })

    val output = run("tap Accept all")
    val event = consentEvent(output)
    // Accepting all gives every category, joined by vertical bars and ending with targeted
    // advertising.
    assertEquals("functional|analytics|content_recommendation|social_media|marketing|targeted_advertising", event.getString("consentString"))
    listOf("targetedAdvertisingConsent", "marketingConsent", "allIabPurposes", "geoLocationAccepted", "purpose1", "purpose10")
      .forEach { assertTrue(it, event.getBoolean(it)) }
    assertTrue(event.getString("iabConsentString").isNotBlank())
    // The auth id carried in the event is the one the module resolves.
    assertEquals("\"${event.getString("authId")}\"", resolved("getAuthId"))
    val broadcast = output.single { it.startsWith("broadcast EVENT_CONSENT_MAP_CHANGE to ${host.context.packageName} ") }
    assertTrue(broadcast.contains("\"consentString\":\"${event.getString("consentString")}\""))
    // After the tap, the consent view is no longer shown.
    assertFalse(consentView.isShown)
  }

  @Test
  fun `rejecting all gives all false and an empty string, and a second run hands the choice on without the view`() {
    run("""view 3 PrivacyViewManager {"config":{"language":"en"}}""")
    val rejected = consentEvent(run("tap Reject all"))
    assertEquals("", rejected.getString("consentString"))
    listOf("targetedAdvertisingConsent", "socialMediaConsent", "marketingConsent", "purpose1", "geoLocationAccepted")
      .forEach { assertFalse(it, rejected.getBoolean(it)) }

    // Sending the config again emits the stored rejection unchanged and shows no view, so the tap
    // fails with the host's no-view message.
    val again = run("""props 3 {"config":{"language":"en"}}""", "tap Reject all")
    assertEquals(rejected.toString(), consentEvent(again).toString())
    assertEquals("tap failed IllegalStateException: no shown view with text Reject all", again.last())
  }

  @Test
  fun `the module resolves the stored strings and one auth id, and presents the privacy manager only after a config`() {
    // A new process: no privacy view has had a config yet.
    PrivacyContainerView::class.java.getDeclaredField("privacyManagerParent").apply { isAccessible = true }.set(null, null)
    // presentModal before any config has nothing to show, so the tap finds no view.
    assertEquals("tap failed IllegalStateException: no shown view with text Accept all",
      run("call DRNPrivacyModule presentModal", "tap Accept all").last())
    val authId = resolved("getAuthId")
    // Repeated calls resolve the same auth id, and it also survives the later accept and reject.
    assertEquals(authId, resolved("getAuthId"))

    val accepted = consentEvent(run("""view 3 PrivacyViewManager {"config":{}}""", "tap Accept all"))
    assertEquals("\"${accepted.getString("consentString")}\"", resolved("getConsentString"))
    assertEquals("\"${accepted.getString("iabConsentString")}\"", resolved("getIabConsentString"))

    val rejected = consentEvent(run("call DRNPrivacyModule presentModal", "tap Reject all"))
    // After a rejection the consent string is empty, while an IAB string is still stored.
    assertEquals("\"\"", resolved("getConsentString"))
    assertEquals("\"${rejected.getString("iabConsentString")}\"", resolved("getIabConsentString"))
    assertEquals(authId, resolved("getAuthId"))
  }

  @Test
  fun `the consent string leaves out categories without a component, adds targeted advertising with all seven purposes only, and geolocation follows the first flag`() {
    // The seven purpose ids that together grant targeted advertising; the three category ids
    // follow.
    val purposes = listOf("5ebba5d67628075a26a30293", "5ebba5d67628075a26a30257", "5ebba5d67628075a26a30258",
      "5ebba5d67628075a26a30256", "5ebba5d67628075a26a30259", "5ebba5d67628075a26a3025a", "5ebba5d67628075a26a3025c")
    val marketing = "5ebba5d67628075a26a302e4"
    val functional = "5ebba5d67628075a26a302da"
    val socialMedia = "5ebba5d67628075a26a302e7"
    // Each store replaces the earlier consent. The tcData map carries the special-feature opt-ins
    // that geolocation is read from.
    fun store(categories: List<String>, tcData: Map<String, Any?>) =
      PrivacyWallTcf2(null).storeUserConsent(GDPRUserConsent(categories, emptyList(), tcData, "IAB"), host.reactContext)

    // The unknown id is left out, and opt-ins beginning with 1 grant geolocation.
    store(listOf(marketing, purposes[0], "unknown", functional), mapOf("IABTCF_SpecialFeaturesOptIns" to "10"))
    assertEquals("marketing|functional|analytics", PrivacyWallTcf2.getConsentString())
    assertTrue(PrivacyWallTcf2.hasGeoLocationConsent())

    // Six of the seven purposes add nothing. Without an opt-ins entry, geolocation consent is
    // still reported.
    store(purposes.dropLast(1) + socialMedia, emptyMap())
    assertEquals("social_media", PrivacyWallTcf2.getConsentString())
    assertTrue(PrivacyWallTcf2.hasGeoLocationConsent())

    // All seven purposes add targeted advertising, and opt-ins beginning with 0 withdraw
    // geolocation.
    store(purposes + socialMedia, mapOf("IABTCF_SpecialFeaturesOptIns" to "01"))
    assertEquals("social_media|targeted_advertising", PrivacyWallTcf2.getConsentString())
    assertFalse(PrivacyWallTcf2.hasGeoLocationConsent())
  }
}
