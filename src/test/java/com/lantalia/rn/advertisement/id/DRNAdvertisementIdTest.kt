package com.lantalia.rn.advertisement.id

import com.lantalia.rn.HostTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class DRNAdvertisementIdTest : HostTest() {
  private fun result(line: String) = run(line).single()

  private fun md5(text: String) = BigInteger(1, MessageDigest.getInstance("MD5").digest(text.toByteArray())).toString(16)

  @Test
  fun `the id, its hash and the native helper agree`() {
    val id = result("call DRNAdvertisementIdModule getString").substringAfter("resolve ").trim('"')
    assertTrue(id.isNotEmpty())
    assertEquals("DRNAdvertisementIdModule.getHash -> resolve \"${md5(id)}\"", result("call DRNAdvertisementIdModule getHash"))
    assertEquals("adid.getAdvertisementId callback $id", result("native adid.getAdvertisementId"))
  }

  @Test
  fun `limited ad tracking gives an empty id and the hash of nothing`() {
    host.run("native device.limitAdTracking [true]")
    assertEquals("DRNAdvertisementIdModule.getString -> resolve \"\"", result("call DRNAdvertisementIdModule getString"))
    assertEquals("DRNAdvertisementIdModule.getHash -> resolve \"${md5("")}\"", result("call DRNAdvertisementIdModule getHash"))
  }
}
