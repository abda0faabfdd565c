/*
 * Exercises location reporting through host commands and reads the requests sent to the location
 * endpoint. registered grants fine and background access, sets the push client up, syncs it and
 * installs the example geotag provider, which supplies the place names in the expected bodies.
 * sent runs commands and keeps only the body of each POST to /location/. The tests cover automatic
 * reporting and turning it off, reporting while another activity holds the foreground, one-off
 * sends, permission states and requests by Android version, coordinate rounding and geotag privacy
 * levels.
 */
package com.lantalia.rn.push

import android.os.Build
import com.lantalia.rn.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** Issue 10: location reporting, geotags and location permissions, against the push server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LocationTest : HostTest() {
  private fun registered() = run("native permissions.grant [\"fine\", \"background\"]", "call DRNPush setup [\"sender-1\", \"app-secret\", true]",
    "call DRNPush sync", "native location.setGeotagProvider [\"com.lantalia.rn.example.ExampleGeotagProvider\"]")

  /**
   * From a line such as POST /location/... {"latitude":60.17,...} -> 200 it keeps
   * "latitude":60.17,... without the outer braces. Lines for other requests are dropped.
   */
  private fun sent(vararg calls: String) = run(*calls).filter { "POST /location/" in it }.map { it.substringAfter(" {").substringBefore("} -> ") }

  @Test
  fun automaticReportingSendsRoundedGeotaggedLocationsUntilDisabled() {
    registered()
    // With LOCALITY privacy and two decimals, a fix at 60.1699, 24.9384 is sent as 60.17, 24.94,
    // with geotag levels down to the locality.
    val first = sent("native location.setGeotagPrivacy [\"LOCALITY\"]", "native location.setDecimals [2]", "native location.enableAutomatic",
      "location 60.1699 24.9384 15")
    assertEquals(listOf("\"latitude\":60.17,\"longitude\":24.94,\"accuracy\":15,\"postal_code\":\"00100\",\"administrative_area\":\"Uusimaa\"," +
      "\"sub_administrative_area\":\"Helsinki sub-region\",\"locality\":\"Helsinki\""), first)
    // Disabling automatic reporting sends a GET ending in /clear. A later fix then reaches no
    // request, and no server remains set.
    val disabled = run("native location.disableAutomatic", "location 59.3293 18.0686 10", "native location.server")
    assertTrue(disabled.any { "GET /location/" in it && it.endsWith("/clear -> 200") })
    assertEquals(listOf("location delivered to 0 requests", "native location.server -> \"none\""), disabled.takeLast(2))
  }

  @Test
  fun withoutBackgroundAccessReportingGoesOnWhileAnotherActivityIsShown() {
    registered()
    // The app's activity stops after the inbox popup's activity has resumed: the app is still in the foreground.
    run("native permissions.revoke [\"background\"]", "native location.enableAutomatic", "native inbox.setListener [null]",
      "native inbox.serve [{\"id\": 1, \"popup\": true, \"format\": \"banner\", \"expiresIn\": 60}]", "native inbox.download", "host stop")
    // The fix is still sent after the host activity stops, because the popup's activity remains
    // started.
    assertEquals(1, sent("location 60.1699 24.9384 15").size)
    // Closing the popup leaves no started activity, so without background access the next fix
    // reaches no request.
    assertEquals("location delivered to 0 requests", run("tap Close", "location 59.3293 18.0686 10").last())
  }

  @Test
  fun sendLocationSendsAtOnceUnlessLocationIsDisabled() {
    registered()
    // While the configuration allows location, a send goes out at once as a single POST.
    assertEquals(1, sent("native location.send [59.3293, 18.0686, 10]").size)
    // The configuration that turns location off applies after the sync.
    run("native pushServer.configuration [{\"location\":{\"enabled\":false}}]", "call DRNPush sync")
    // After that, neither a direct send nor automatic reporting with a new fix posts anything.
    assertEquals(emptyList<String>(), sent("native location.send [59.3293, 18.0686, 10]", "native location.enableAutomatic", "location 60.1 24.9 5"))
  }

  @Test
  fun permissionStatesFollowGrantsAndRequestsAskForegroundThenBackground() {
    // With nothing granted, a fine request asks only for ACCESS_FINE_LOCATION, and granting it
    // gives FOREGROUND_ONLY. A second request, here made from a fragment, asks for background
    // access; once that is granted, the state is ALL_GRANTED and a further request asks for
    // nothing.
    assertEquals(listOf("native permissions.state -> \"ALL_DENIED\"", "native permissions.request -> [\"ACCESS_FINE_LOCATION\"]",
      "native permissions.answer -> \"FOREGROUND_ONLY\"", "native permissions.request -> [\"ACCESS_BACKGROUND_LOCATION\"]",
      "native permissions.answer -> \"ALL_GRANTED\"", "native permissions.state -> \"ALL_GRANTED\"", "native permissions.request -> \"nothing\""),
      run("native permissions.state [\"fine\"]", "native permissions.request [\"fine\"]", "native permissions.answer [true]",
        "native permissions.request [\"fine\", \"fragment\"]", "native permissions.answer [true]", "native permissions.state [\"fine\"]",
        "native permissions.request [\"fine\"]"))
    // Revoking only background access leaves fine access in place, so the state reads
    // FOREGROUND_ONLY.
    assertEquals(listOf("native permissions.state -> \"FOREGROUND_ONLY\"", "native permissions.request -> \"nothing\""),
      run("native permissions.revoke [\"background\"]", "native permissions.state [\"fine\"]", "native permissions.request [\"background\"]"))
  }

  @Test
  fun permissionRequestsAndStatesByAndroidVersion() = try {
    // On Q, a coarse request asks for foreground and background access together. Answering yes
    // then no leaves FOREGROUND_ONLY.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    assertEquals(listOf("native permissions.request -> [\"ACCESS_COARSE_LOCATION\",\"ACCESS_BACKGROUND_LOCATION\"]",
      "native permissions.answer -> \"FOREGROUND_ONLY\""), run("native permissions.request [\"coarse\"]", "native permissions.answer [true, false]"))
    // Before Android Q, background access comes with foreground access.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
    // The coarse access granted above now reads ALL_GRANTED, while fine access, never granted,
    // reads ALL_DENIED.
    assertEquals(listOf("native permissions.state -> \"ALL_GRANTED\"", "native permissions.state -> \"ALL_DENIED\""),
      run("native permissions.state [\"coarse\"]", "native permissions.state [\"fine\"]"))
  } finally {
    // SDK_INT is a static field, so it is restored even when an assertion fails; otherwise later
    // tests in the same process would see the changed value.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
  }

  @Test
  fun coordinatesRoundToTheDecimalsAndAZeroCoordinateIsSent() {
    registered()
    // With 0 decimals, 60.1699 and 24.9384 round to 60 and 25. With 3 decimals they become 60.17
    // and 24.938, since 60.170 is written without its trailing zero.
    assertEquals(listOf("\"latitude\":60,\"longitude\":25,", "\"latitude\":60.17,\"longitude\":24.938,"),
      (sent("native location.setDecimals [0]", "native location.send [60.1699, 24.9384, 10]", "native location.setDecimals [3]",
        "native location.send [60.1699, 24.9384, 10]")).map { it.substringBefore("\"accuracy\"") })
    // A longitude of 0.4 rounds to 0 and is still sent.
    assertEquals(listOf("\"latitude\":60,\"longitude\":0,"),
      sent("native location.setDecimals [0]", "native location.send [60.1699, 0.4, 10]").map { it.substringBefore("\"accuracy\"") })
  }

  @Test
  fun geotagPrivacyKeepsTheLevelsUpToTheChosenOne() {
    registered()
    // Each call sets a privacy level, sends one fix at accuracy 10 and returns the geotag fields
    // that follow the accuracy, without the leading comma.
    fun tags(level: String) = sent("native location.setGeotagPrivacy [\"$level\"]", "native location.send [59.3293, 18.0686, 10]")
      .single().substringAfter("\"accuracy\":10").removePrefix(",")
    assertEquals("\"postal_code\":\"111 29\"", tags("POSTAL_CODE"))
    // SUB_ADMINISTRATIVE_AREA adds both area levels after the postal code.
    assertEquals("\"postal_code\":\"111 29\",\"administrative_area\":\"Stockholm County\",\"sub_administrative_area\":\"Stockholm Municipality\"",
      tags("SUB_ADMINISTRATIVE_AREA"))
    // SUB_LOCALITY reaches the finest level, so the body ends with the locality and then the
    // sub-locality.
    assertTrue(tags("SUB_LOCALITY").endsWith("\"locality\":\"Stockholm\",\"sub_locality\":\"Norrmalm\""))
  }
}
