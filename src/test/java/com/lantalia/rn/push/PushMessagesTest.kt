/*
 * Sends pushes through the host's push command and checks the resulting notifications, delivery
 * statistics, JavaScript events and headless tasks. registered first serves a configuration with
 * delivery statistics on and encryption on or off, then sets up and enables push. That order puts
 * the encryption choice in place before registration. The tests cover foreground and background
 * delivery, tapped notifications, revocation, quiet time, encrypted and tampered payloads, legacy
 * keys and value decoding, and client calls made from native code.
 */
package com.lantalia.rn.push

import com.lantalia.rn.HostTest
import com.lantalia.rn.example.pushServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 8: pushes through the FCM stand-in become notifications and reach JavaScript. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest : HostTest() {
  private fun registered(encryption: Boolean = false) = run(
    "native pushServer.configuration [{\"deliveryStatistics\":{\"enabled\":true},\"encryption\":{\"enabled\":$encryption}}]",
    "call DRNPush setup [\"sender-1\", \"app-secret\", true]", "call DRNPush enablePush [true]")

  @Test
  fun pushInForegroundPostsNotificationReportsDeliveryAndReachesJs() {
    registered()
    // Serves a 900x450 image at files/p.png for the second push's imageUrl.
    host.run("native pushServer.image [\"p.png\", 900, 450]")
    val out = run("push {\"title\":\"Hello\",\"text\":\"World\",\"subtitle\":\"Sub\",\"requestId\":42,\"extra\":{\"k\":\"v\"}}",
      "push {\"title\":\"Picture\",\"imageUrl\":\"files/p.png\",\"requestId\":41}", "native notification.picture [41]")
    // The notification is posted under the message's requestId and shows its title and text.
    assertTrue("notification 42 posted: Hello | World" in out)
    // The event carries the extras as extraData, isEncrypted false and priority 1. The ttl is
    // 2419200, which the push itself does not set.
    assertTrue(out.any { it.startsWith("event push_message_received {\"extraData\":{\"k\":\"v\"},\"isEncrypted\":false,\"originalPriority\":1,\"priority\":1,\"requestId\":42,\"sentTime\":") &&
      it.endsWith(",\"subTitle\":\"Sub\",\"text\":\"World\",\"title\":\"Hello\",\"ttl\":2419200}") })
    // Only the width x height form of the picture is checked, not the served size.
    assertTrue(out.last().matches(Regex("native notification.picture -> \"\\d+x\\d+\"")))
    assertEquals("RECEIVED", host.pushServer.statistics().first().getString("event"))
  }

  @Test
  fun pushInBackgroundStartsTheHeadlessTask() {
    registered()
    // With the host paused, the push starts the headless task instead of sending an event.
    val out = run("host pause", "push {\"title\":\"Later\",\"text\":\"Away\",\"requestId\":44}")
    assertTrue(out.any { it.startsWith("js AppRegistry.startHeadlessTask [1,\"DRNPushHeadlessTask\",{") && "\"text\":\"Away\",\"title\":\"Later\"" in it })
    assertFalse(out.any { it.startsWith("event push_message_received") })
  }

  @Test
  fun tappedNotificationReachesJs() {
    registered()
    run("push {\"title\":\"Hello\",\"text\":\"World\",\"requestId\":42,\"extra\":{\"k\":\"v\"}}")
    val out = run("tap Hello", "intent {}")
    // the notification's own intent carries the message, its requestId too; an intent without push extras opens nothing
    assertTrue(out.toString(), out.single().matches(Regex("event push_notification_opened \\{\"extraData\":\\{\"k\":\"v\"},.*\"requestId\":42,\"sentTime\":\\d+,.*\"title\":\"Hello\".*")))
  }

  @Test
  fun revokeCancelsTheNotification() {
    registered()
    run("push {\"title\":\"Hello\",\"text\":\"World\",\"requestId\":42}")
    // A push carrying revoke cancels notification 42 and posts no notification of its own.
    val out = run("push {\"requestId\":43,\"revoke\":42}")
    assertTrue("notification 42 cancelled" in out)
    assertFalse(out.any { it.startsWith("notification 43") })
  }

  @Test
  fun quietTimeAcrossMidnightSilencesButCounts() {
    registered()
    // from 2 minutes ahead to 1 minute ahead: an interval that wraps around midnight and holds now
    host.run("native dpns.enableQuietTime [2, 1]")
    // Within quiet time no notification is posted, but delivery statistics still record message
    // 45.
    assertFalse(run("push {\"title\":\"Quiet\",\"text\":\"Not shown\",\"requestId\":45}").any { it.startsWith("notification") })
    assertEquals(45, host.pushServer.statistics().single().getInt("id"))
    // The interval from 1 to 2 minutes ahead does not hold now, so the next push is shown.
    host.run("native dpns.enableQuietTime [1, 2]")
    assertTrue("notification 46 posted: Loud | Shown" in run("push {\"title\":\"Loud\",\"text\":\"Shown\",\"requestId\":46}"))
  }

  @Test
  fun encryptedPayloadIsDecryptedAndATamperedOneIsDropped() {
    registered(encryption = true)
    // With encryption on, the registration sends a public key and an auth secret.
    assertTrue(lines.any { "\"public_key\":" in it && "\"auth_secret\":" in it })
    val sealed = run("push {\"title\":\"Sealed\",\"text\":\"Opened\",\"requestId\":46}")
    // The message travels as PNS-Encrypted-Payload, with the title absent from the logged data,
    // and is decrypted into the posted notification.
    assertTrue(sealed.any { "\"PNS-Encrypted-Payload\":" in it && "Sealed" !in it })
    assertTrue("notification 46 posted: Sealed | Opened" in sealed)
    // A malformed encrypted payload produces neither a notification nor an event.
    val tampered = run("push {\"requestId\":48,\"data\":{\"PNS-Encrypted-Payload\":\"eyJlcGsiOnsi.x.y.z.w\"}}")
    assertFalse(tampered.any { it.startsWith("notification 48") || it.startsWith("event push_message_received") })
  }

  @Test
  fun messageParsingReadsBackupKeysAndDecodesValues() {
    registered()
    // The legacy SPNS-Message-Title key is read as the title. In values, + decodes to a space and
    // %26 to &, and priority normal maps to 2.
    val out = run("push {\"requestId\":50,\"priority\":\"normal\",\"data\":{\"SPNS-Message-Title\":\"Old+style\",\"x\":\"a%26b\"}}")
    assertTrue(out.any { it.startsWith("event push_message_received {\"extraData\":{\"x\":\"a&b\"},") && "\"priority\":2," in it && "\"title\":\"Old style\"" in it })
  }

  @Test
  fun libraryCallsForNativeCode() {
    registered()
    // After addTag, the client reports the server's tags and its version name through callbacks
    // and return values.
    val out = run("call DRNPush addTag [\"news\"]", "native dpns.getServerTags", "native dpns.getVersionName",
      "native dpns.setNotificationBuilder [\"com.welvelin.dpns.client.android.PushNotificationBuilder\"]", "native dpns.getNotificationBuilder",
      "native dpns.setNotificationBuilder [null]", "push {\"title\":\"Silent\",\"requestId\":48}")
    assertTrue("dpns.getServerTags onSuccess [\"news\"]" in out)
    assertTrue("native dpns.getVersionName -> \"3.1.0\"" in out)
    // an abstract builder is refused in favour of the basic one; null means no notifications
    assertTrue("native dpns.getNotificationBuilder -> \"BasicPushNotificationBuilder\"" in out)
    assertFalse(out.any { it.startsWith("notification") })
  }
}
