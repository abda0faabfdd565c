/*
 * Exercises DRNCxenseModule, which is initialized with a user, a key and consent options. Page
 * events and active-time events are queued and are only sent, or reported as not sent, when the
 * native dispatch line runs. Site group ids and segments come from persisted queries in a JSON
 * fixture loaded through the host. Consent can also be switched by an app broadcast, which the
 * module hears only while the host is resumed. Initialization state carries from call to call
 * within a test, so each expected list is read in order.
 */
package com.lantalia.rn.cxense

import com.lantalia.rn.HostTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DRNCxenseTest : HostTest() {
  /**
   * Consent used by most tests: page views and segments allowed, ads and recommendations not.
   */
  private val consent = """{"CONSENT_REQUIRED":true,"PV_ALLOWED":true,"SEGMENT_ALLOWED":true,"AD_ALLOWED":false,"RECS_ALLOWED":false}"""
  /**
   * The broadcast action the module listens for. As the broadcast test shows, eventStatus 0
   * withdraws consent and 1 restores it.
   */
  private val consentAction = "com.lantalia.rn.cxense.CONSENT_CHANGED"

  /** Runs host lines; `call` lines are given without their module; returns the output, results without their label. */
  private fun runModule(vararg lines: String) =
    run(*lines.map { if (it.startsWith("call ")) "call DRNCxenseModule ${it.removePrefix("call ")}" else it }.toTypedArray())
      .map { it.substringAfter("-> ") }

  /**
   * Loads the query fixture before initializing, because the site group and segment calls read
   * from it.
   */
  private fun initialize() = runModule("native cxense.data [\"example/cxense-data.json\"]", """call initialize ["user", "key", $consent, true]""")

  @Test
  fun `initialize refuses blanks, no consent and a repeat, calls before it are refused, uninitialize resolves false, missing flags and meta-data count as none`() {
    // Calls before a successful initialize are refused. Here uninitialize resolves false, and
    // afterwards calls are refused again until the next initialize.
    assertEquals(
      listOf(
        "reject E_CXENSE_NOT_INITIALIZED cxense not initialized",
        "reject E_CXENSE username is null or blank",
        "reject E_CXENSE apiKey is null or blank",
        "reject E_CXENSE consentOptions is required",
        "reject E_CXENSE_NOT_INITIALIZED cxense not initialized",
        "resolve true",
        "reject E_CXENSE Cxense is already initialized",
        "resolve false",
        "reject E_CXENSE_NOT_INITIALIZED cxense not initialized",
        // initialized again without page views allowed: the earlier consent options are gone
        "resolve true",
        "resolve true",
        "cxense not sent ev-1: page views are not allowed by consent",
      ),
      runModule(
        """call trackActiveTime ["ev-1"]""",
        """call initialize [" ", "key", $consent, true]""",
        """call initialize ["user", "", $consent, true]""",
        """call initialize ["user", "key", null, true]""",
        """call getSegments [["g1"]]""",
        """call initialize ["user", "key", $consent, true]""",
        """call initialize ["user", "key", $consent, true]""",
        "call uninitialize",
        """call getSegments [["g1"]]""",
        """call initialize ["user", "key", ${consent.replace("\"PV_ALLOWED\":true", "\"PV_ALLOWED\":false")}, true]""",
        """call trackPageEvent [{"siteId":"123","eventId":"ev-1"}]""",
        "native cxense.dispatch",
      ),
    )
    // consent options may leave flags out, and an app without meta-data has no consent action
    shadowOf(host.context.packageManager).getInternalMutablePackageInfo(host.context.packageName).applicationInfo!!.metaData = null
    // With meta-data set to null and consent options holding only PV_ALLOWED, the event is still
    // sent. The payload is cut off at its JSON, so only the outcome is compared.
    assertEquals(listOf("resolve false", "resolve true", "resolve true", "cxense sent"),
      runModule("call uninitialize", """call initialize ["user", "key", {"PV_ALLOWED":true}, true]""",
        """call trackPageEvent [{"siteId":"123","eventId":"ev-2"}]""", "native cxense.dispatch").map { it.substringBefore(" {") })
  }

  @Test
  fun `a page view is dispatched with the mapped values and its active time, and needs a site id`() {
    initialize()
    // Prefixed keys are grouped into custom, user and external-id maps. trackActiveTime for the
    // same event id sends the page view again with an activeTime field. A missing siteId, a
    // numeric siteId and an empty map are each refused.
    assertEquals(
      listOf(
        "resolve true",
        """cxense sent {"siteId":"123","location":"https://example.org/a","referrer":"https://example.org/","newUser":true,""" +
          """"customParameters":{"section":"news"},"userParameters":{"age":"30"},"externalUserIds":{"crm":"u-1"},"eventId":"ev-1"}""",
        "resolve true",
        """cxense sent {"siteId":"123","location":"https://example.org/a","referrer":"https://example.org/","newUser":true,""" +
          """"customParameters":{"section":"news"},"userParameters":{"age":"30"},"externalUserIds":{"crm":"u-1"},"eventId":"ev-1","activeTime":10}""",
        "reject E_CXENSE siteId parameter is required",
        "reject E_CXENSE siteId parameter is required",
        "reject E_CXENSE parameters are required",
      ),
      runModule(
        """call trackPageEvent [{"siteId":"123","eventId":"ev-1","location":"https://example.org/a","referrer":"https://example.org/",""" +
          """"addParameter.section":"news","addUserProfileParameter.age":"30","addExternalUserId.crm":"u-1","isNewUser":true}]""",
        "native cxense.dispatch",
        """call trackActiveTime ["ev-1"]""",
        "native cxense.dispatch",
        """call trackPageEvent [{"location":"https://example.org/a"}]""",
        """call trackPageEvent [{"siteId":123}]""",
        "call trackPageEvent [{}]",
      ),
    )
  }

  @Test
  fun `setSiteId wins over siteId, unknown keys are ignored and a bad value drops only its field`() {
    initialize()
    // setSiteId overrides siteId. The location is not a URL, so only that field is dropped. The
    // badly named parameter and the blank external id are left out, and colour is ignored.
    assertEquals(
      listOf(
        "resolve true",
        """cxense sent {"siteId":"456","referrer":"https://example.org/b","customParameters":{"ok":"1"},"userParameters":{},"externalUserIds":{},"eventId":"ev-2"}""",
      ),
      runModule(
        """call trackPageEvent [{"siteId":"123","setSiteId":"456","eventId":"ev-2","location":"not a url",""" +
          """"referrer":"https://example.org/b","addParameter.bad name":"x","addParameter.ok":"1","addExternalUserId.crm":" ","colour":"red"}]""",
        "native cxense.dispatch",
      ),
    )
  }

  @Test
  fun `site group ids come from the persisted query and segments from the user's site groups`() {
    initialize()
    // query-1 exists in the fixture and resolves its group ids. query-2 does not, so that call
    // rejects with the generic code. Segments are resolved for the listed groups.
    assertEquals(
      listOf(
        "resolve [\"g1\",\"g2\"]",
        "reject EUNSPECIFIED no persisted query query-2 for /site/group",
        "resolve [\"news-reader\",\"frequent\",\"sport-fan\"]",
      ),
      runModule("""call getSiteGroupIds ["query-1"]""", """call getSiteGroupIds ["query-2"]""", """call getSegments [["g1","g2"]]"""),
    )
  }

  @Test
  fun `consent broadcasts switch calls off and on while resumed and are not heard while paused`() {
    initialize()
    // Withdrawing consent by broadcast makes the next call reject, and restoring it makes the call
    // resolve. The withdrawal sent while paused is missed, so the call after resume still
    // resolves.
    assertEquals(
      listOf(
        "reject E_CXENSE consent has not been given",
        "resolve true",
        "resolve true",
      ),
      runModule(
        """broadcast app $consentAction {"eventStatus":0}""",
        """call trackActiveTime ["ev-1"]""",
        """broadcast app $consentAction {"eventStatus":1}""",
        """call trackActiveTime ["ev-1"]""",
        "host pause",
        """broadcast app $consentAction {"eventStatus":0}""",
        "host resume",
        """call trackActiveTime ["ev-1"]""",
      ),
    )
  }
}
