/*
 * Robolectric tests that drive the account module through HostTest's calls-file lines and compare
 * the exact text each call prints. Helpers build a call line, prefix the calls with an initialize
 * or an initialize plus a registration, and pull the UID out of printed JSON. Each test then
 * indexes the printed lines.
 */
package com.lantalia.rn.account

import com.lantalia.rn.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DRNAccountModuleTest : HostTest() {
  private fun account(method: String, args: String) = "call DRNAccountModule $method $args"

  /**
   * A successful initialize prints nothing, so this output starts with the caller's own calls.
   */
  private fun initialized(vararg calls: String) = run(account("initialize", """["key", "eu1"]"""), *calls)

  /**
   * Adds exactly one line, the register result, at index 0, ahead of the caller's lines.
   */
  private fun registered(vararg calls: String) = initialized(
    account("register", """["ada@example.org", "secret", "Ada", "Lovelace", "marketing", false]"""), *calls)

  /**
   * The printed result holds JSON as an escaped string, so the pattern matches a backslash-quote
   * around UID and captures the word characters after it. !! makes a line without a UID fail the
   * test.
   */
  private fun uid(line: String) = Regex("""\\"UID\\":\\"(\w+)""").find(line)!!.groupValues[1]

  @Test
  fun initializeRefusesBlankKeyOrDomainBeforeTheSdk() {
    // Both blank cases fail the same require check with identical output. The isLoggedIn that
    // follows hits an uninitialized lateinit property, showing the refused calls set nothing up.
    val out = run(
      account("initialize", """["", "eu1"]"""),
      account("initialize", """["key", " "]"""),
      account("isLoggedIn", "[]"),
      account("initialize", """["key", "eu1"]"""),
      account("isLoggedIn", "[]"))
    assertEquals("DRNAccountModule.initialize -> failed IllegalArgumentException: Failed requirement.", out[0])
    assertEquals(out[0], out[1])
    assertTrue(out[2], out[2].startsWith("DRNAccountModule.isLoggedIn -> failed UninitializedPropertyAccessException"))
    assertEquals(listOf("DRNAccountModule.isLoggedIn -> resolve false"), out.drop(3))
  }

  @Test
  fun registerResolvesTheUserWithProfileAndConsents() {
    val out = registered(account("register", """["alan@example.org", "pw", "Alan", "Turing", null, false]"""))
    assertEquals(2, out.size)
    // The consent string passed to register appears as sa_consents, and terms is stored as the
    // string true. With null consents, only terms is present.
    assertTrue(out[0], out[0].contains("""\"profile\":{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\"}"""))
    assertTrue(out[0], out[0].contains("""\"data\":{\"terms\":\"true\",\"sa_consents\":\"marketing\"}"""))
    assertTrue(out[1], out[1].contains("""\"data\":{\"terms\":\"true\"}"""))
  }

  @Test
  fun verificationPendingResendsTheCodeAndRejects206002() {
    val out = initialized(
      account("register", """["grace@example.org", "pw", "Grace", "Hopper", null, true]"""),
      account("logout", "[]"),
      account("login", """["grace@example.org", "pw", true]"""))
    // The rejection still leaves an account behind, which the later login finds.
    assertEquals("DRNAccountModule.register -> reject 206002 E-mail is not verified", out[0])
    // The resent code verified the account, so the next login with verification required passes.
    assertTrue(out[2], out[2].startsWith("DRNAccountModule.login -> resolve") && out[2].contains("""\"isVerified\":true"""))
  }

  @Test
  fun loginRightAndWrongPassword() {
    val out = registered(
      account("logout", "[]"),
      account("login", """["ada@example.org", "wrong", false]"""),
      account("login", """["ada@example.org", "secret", false]"""))
    // Index 2 is the wrong-password login, after the register and logout lines. The rejection
    // carries the server's error body as a JSON string under response.
    assertEquals("""DRNAccountModule.login -> reject 403042 Invalid LoginID userInfo {"response":""" +
      """"{\"errorCode\":403042,\"errorMessage\":\"Invalid LoginID\",\"statusCode\":403}"}""", out[2])
    assertTrue(out[3], out[3].startsWith("DRNAccountModule.login -> resolve") && out[3].contains("Lovelace"))
  }

  @Test
  fun accountIsReadAndUpdatedOnlyWhileLoggedIn() {
    val out = registered(
      account("isLoggedIn", "[]"),
      account("setAccount", """[{"profile":{"city":"Oslo"},"data":{"newsletter":true}}]"""),
      account("getAccount", "[true]"),
      account("logout", "[]"),
      account("getAccount", "[false]"),
      account("setAccount", """[{"profile":{"city":"Bergen"}}]"""))
    // Index 1 follows the register line. getAccount at index 3 returns the boolean newsletter as
    // the string true.
    assertEquals("DRNAccountModule.isLoggedIn -> resolve true", out[1])
    assertTrue(out[3], out[3].contains("""\"city\":\"Oslo\"""") && out[3].contains("""\"newsletter\":\"true\""""))
    // After logout, reads and writes are both refused, and the setAccount rejection reuses the get
    // message.
    assertEquals(listOf(
      "DRNAccountModule.getAccount -> reject NOT_AUTHORIZED User is not authorized to get account info",
      "DRNAccountModule.setAccount -> reject NOT_AUTHORIZED User is not authorized to get account info"), out.drop(5))
  }

  @Test
  fun loginIdAvailabilityAndPasswordReset() {
    val out = registered(
      account("isLoginIdAvailable", """["ada@example.org"]"""),
      account("isLoginIdAvailable", """["new@example.org"]"""),
      account("forgotPassword", """["ada@example.org"]"""))
    // A registered address is unavailable and an unused one is available.
    assertEquals(listOf(
      "DRNAccountModule.isLoginIdAvailable -> resolve false",
      "DRNAccountModule.isLoginIdAvailable -> resolve true",
      """DRNAccountModule.forgotPassword -> resolve "{\"errorCode\":0,\"statusCode\":200}""""), out.drop(1))
  }

  @Test
  fun sessionListenersByKey() {
    val out = run(
      "native account.addListener [\"early\"]",
      account("initialize", """["key", "eu1"]"""),
      account("register", """["ada@example.org", "secret", "Ada", "Lovelace", null, false]"""),
      "native account.addListener [\"late\"]",
      account("initialize", """["key", "eu1"]"""),
      "native account.removeListener [\"early\"]",
      account("logout", "[]"))
    // out[0] is the register result; only that line holds the escaped UID JSON.
    val uid = uid(out[0])
    // Listeners are keyed by name. After early is removed, only late hears the logout, and the
    // logout result prints before that event.
    assertEquals(listOf(
      "listener early onAuthenticated $uid",
      "listener late onAuthenticated $uid",
      "listener early onAuthenticated $uid",
      "listener late onAuthenticated $uid",
      """DRNAccountModule.logout -> resolve "{}"""",
      "listener late onUnauthenticated"), out.drop(1))
  }

  @Test
  fun sessionBroadcastsReachJsOnlyWhileResumed() {
    val out = run(
      "native account.addListener [\"app\"]",
      account("initialize", """["key", "eu1"]"""),
      account("initialize", """["key", "eu1"]"""),
      "broadcast local intent_action_session_invalid {}",
      "host pause",
      "broadcast local intent_action_session_expired {}")
    // The whole output is compared, so the initialize calls and the pause print nothing. The two
    // broadcasts together yield one JS event and one listener call.
    assertEquals(listOf("event onExpiredSession null", "listener app onUnauthenticated"), out)
  }

  @Test
  fun gigyaWebViewHandsBridgeUrlsToTheBridgeAndLoadsOthers() {
    val out = registered(
      account("logout", "[]"),
      "view 5 DRNGigyaWebView {}",
      "navigate 5 gsapi://on_plugin_event?eventName=afterScreenLoad",
      "navigate 5 gsapi://send_request?apiMethod=accounts.login&loginId=ada%40example.org&password=secret",
      "navigate 5 https://example.org/",
      "drop 5")
    // out[0] is the register line and out[1] the logout line; creating view 5 prints nothing. The
    // plugin-event URL becomes a view event and is reported taken.
    assertEquals(listOf("view 5 event onAfterScreenLoad {}", "navigate 5 -> taken"), out.subList(2, 4))
    // The send_request URL logs in with the registered credentials, so onLogin carries the
    // registration's UID.
    assertTrue(out[4], out[4].startsWith("""view 5 event onLogin {"user":"{\"UID\":\"${uid(out[0])}\""""))
    // The ordinary https URL is loaded instead of taken, and dropping the view adds no line after
    // it.
    assertEquals(listOf("navigate 5 -> taken", "navigate 5 -> loaded https://example.org/"), listOf(out[5], out.last()))
  }
}
