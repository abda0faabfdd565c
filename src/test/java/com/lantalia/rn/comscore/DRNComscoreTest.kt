/*
 * Checks the promise results of DRNComscoreModule. setupTracker validates its arguments and
 * succeeds only once, and notify and consent calls are refused until it has. Setup state persists
 * across the calls in a test, so the order of each list matters.
 */
package com.lantalia.rn.comscore

import com.lantalia.rn.HostTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DRNComscoreTest : HostTest() {
  /**
   * Prefixes each call with the module name and keeps only the text after the arrow, such as
   * resolve true or a reject code with its message.
   */
  private fun results(vararg calls: String) =
    run(*calls.map { "call DRNComscoreModule $it" }.toTypedArray()).map { it.substringAfter("-> ") }

  @Test
  fun `setup resolves once and refuses a blank id, an unknown mode, a short interval and a second setup`() {
    // Rejected setups leave the module uninitialized, so the fourth call still succeeds. 12345 is
    // refused as a tracking mode, and 59 seconds is one below the accepted minimum.
    assertEquals(
      listOf(
        "reject E_COMSCORE Your publisherId is null or blank",
        "reject E_COMSCORE Invalid trackingMode",
        "reject E_COMSCORE Invalid trackingInterval (minimum is 60 seconds)",
        "resolve true",
        "reject E_COMSCORE Comscore is already initialized",
      ),
      results(
        """setupTracker [" ", false, "App", true, 20500, 60]""",
        """setupTracker ["1234567", false, "App", true, 12345, 60]""",
        """setupTracker ["1234567", false, "App", true, 20500, 59]""",
        """setupTracker ["1234567", true, "App", true, 20501, 60]""",
        """setupTracker ["1234567", false, "App", true, 20502, 60]""",
      ),
    )
  }

  @Test
  fun `notifications are refused before setup and take string labels only after it`() {
    val before = results("notifyUxActive", "notifyUxInactive", """notifyViewEvent [{"page":"a"}]""", "grantConsentAfterInit [true]")
    assertEquals(List(4) { "reject E_COMSCORE_NOT_INITIALIZED Comscore not yet initialized" }, before)
    results("""setupTracker ["1234567", false, "App", false, 20500, 120]""")
    // Label values must be strings: a numeric value is rejected after setup, and so is a null
    // label map.
    assertEquals(
      listOf(
        "resolve true",
        "resolve true",
        "resolve true",
        "reject E_COMSCORE label 'count' contains invalid value type. It must be a String",
        "reject E_COMSCORE labels must not be null",
      ),
      results("notifyUxActive", "notifyUxInactive", """notifyViewEvent [{"page":"a"}]""",
        """notifyViewEvent [{"page":"a","count":3}]""", "notifyViewEvent [null]"),
    )
  }
}
