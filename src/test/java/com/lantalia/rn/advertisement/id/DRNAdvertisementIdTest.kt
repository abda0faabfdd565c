/*
 * Checks the advertising id bridge. An id set through the host is resolved unchanged by getString
 * and as a lower-case hex MD5 digest by getHash, and it is passed to the native adid callback.
 * With ad tracking limited, the id resolves empty.
 */
package com.lantalia.rn.advertisement.id

import com.lantalia.rn.HostTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DRNAdvertisementIdTest : HostTest() {
  /**
   * Each host line here must produce exactly one output line; single() fails the test otherwise.
   */
  private fun result(line: String) = run(line).single()

  @Test
  fun `the id, its hash with every leading zero and the native helper agree`() {
    val id = "38400000-8cf0-11bd-b23e-10b96e4e0042"
    host.run("native device.advertisingId [\"$id\"]")
    assertEquals("DRNAdvertisementIdModule.getString -> resolve \"$id\"", result("call DRNAdvertisementIdModule getString"))
    // md5sum of the id: 00c3dc68f5bf8d50eaa187b41e82b150
    assertEquals("DRNAdvertisementIdModule.getHash -> resolve \"00c3dc68f5bf8d50eaa187b41e82b150\"",
      result("call DRNAdvertisementIdModule getHash"))
    assertEquals("adid.getAdvertisementId callback $id", result("native adid.getAdvertisementId"))
  }

  @Test
  fun `limited ad tracking gives an empty id and the hash of nothing`() {
    host.run("native device.limitAdTracking [true]")
    assertEquals("DRNAdvertisementIdModule.getString -> resolve \"\"", result("call DRNAdvertisementIdModule getString"))
    // The expected digest is the well-known MD5 of the empty string, so the empty id is still
    // hashed rather than skipped.
    assertEquals("DRNAdvertisementIdModule.getHash -> resolve \"d41d8cd98f00b204e9800998ecf8427e\"",
      result("call DRNAdvertisementIdModule getHash"))
  }
}
