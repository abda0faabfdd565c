/*
 * Drives the inbox through host commands against a served item list, then checks what the inbox
 * listener, the saved inbox and the popup report. Before every test, registered sets the push
 * client up, syncs it and installs the example listener. Each test then serves items as JSON with
 * serve and runs a download. saved reads the downloaded inbox straight from the client singleton,
 * so fields such as requestId, expiry and isRead can be checked even where no command prints them.
 * The tests cover retention, expiry, read state, unpacked content, the popup activity and its
 * periodic refresh, disabled in-app messaging, a failing zip, field parsing and refused zip
 * entries.
 */
package com.lantalia.rn.push

import com.lantalia.rn.HostTest
import com.welvelin.dpns.client.android.DPNS
import com.welvelin.dpns.client.android.DPNSInboxItemFormat
import com.welvelin.dpns.client.android.DPNSInboxItemPriority
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Issue 9: the inbox, its popup activity and its periodic refresh, against the push server stand-in. */
@RunWith(RobolectricTestRunner::class)
class InboxTest : HostTest() {
  /**
   * Joins the item objects into one array argument. For example, serve("{a}", "{b}") runs native
   * inbox.serve [{a},{b}], and with no items the array is empty.
   */
  private fun serve(vararg items: String) = run("native inbox.serve [${items.joinToString(",")}]")

  /**
   * Gives the saved items in the order the assertions compare them, read from the client rather
   * than from command output.
   */
  private fun saved() = DPNS.getInstance(host.context).inboxManager.downloadedInbox

  @Before
  fun registered() {
    // Setup followed by sync registers the device before any download. The example listener prints
    // the "inbox listener: fetched ... saved ..." lines that several assertions match.
    run("call DRNPush setup [\"sender-1\", \"app-secret\", true]", "call DRNPush sync",
      "native inbox.setListener [\"com.lantalia.rn.example.ExampleInboxListener\"]")
  }

  @Test
  fun downloadSavesItemsThenReadKeepForeverExpiryRemoveAndClear() {
    // Item 4 has no retain flag, so it is fetched but not saved. Items 2 and 3 expire two seconds
    // after download, and item 1 after an hour.
    serve("""{"id": 1, "title": "Pop", "popup": true, "retain": true, "expiresIn": 3600}""",
      """{"id": 2, "title": "Zip", "retain": true, "expiresIn": 2, "content": {"index.html": "<p>x</p>", "css/site.css": "p {}"}}""",
      """{"id": 3, "title": "Plain", "retain": true, "expiresIn": 2}""", """{"id": 4, "title": "Gone", "text": "not retained"}""")
    assertTrue("inbox listener: fetched [1, 2, 3, 4] saved [1, 2, 3]" in run("native inbox.download"))
    // The three saved items start unread. Item 2's content lists the top level of its unpacked
    // folder: css as a directory and index.html as a file. Marking item 3 read lowers the count
    // from 3 to 2.
    assertEquals(listOf("native inbox.unread -> 3", "native inbox.content -> [\"css\",\"index.html\"]", "native inbox.unread -> 2"),
      run("native inbox.unread", "native inbox.content [2]", "native inbox.markRead [3]", "native inbox.unread"))
    // keepForever takes item 2 off expiry, so waiting out item 3's two seconds prunes only item 3,
    // leaving items 1 and 2.
    run("native inbox.keepForever [2]", "native inbox.waitForExpiry [3]")
    assertEquals(listOf(1L, 2L), saved().map { it.requestId })
    // Removing item 2 also deletes its unpacked files, so its content list is empty afterwards.
    assertEquals(listOf("native inbox.content -> []"), run("native inbox.remove [2]", "native inbox.content [2]"))
    assertEquals(listOf("native inbox.list -> []", "native inbox.unread -> 0"), run("native inbox.clear", "native inbox.list", "native inbox.unread"))
  }

  @Test
  fun popupBannerClosesAndFullscreenShowsUnpackedContent() {
    // With no listener set, the downloaded popup item starts DPNSInboxMessageActivity.
    run("native inbox.setListener [null]")
    serve("""{"id": 5, "title": "Flash", "text": "Banner <b>text</b>", "popup": true, "format": "banner", "expiresIn": 60}""")
    val shown = run("native inbox.download", "native inbox.popup", "tap Close", "native inbox.popup")
    assertTrue("activity DPNSInboxMessageActivity started" in shown)
    // A banner popup reports a fixed height of 160 and its text with the markup removed: Banner
    // <b>text</b> becomes Banner text.
    assertTrue("native inbox.popup -> {\"height\":160,\"title\":\"Flash\",\"text\":\"Banner text\"}" in shown)
    // Tapping Close finishes the activity, after which no popup is pending.
    assertEquals(listOf("activity DPNSInboxMessageActivity finished", "native inbox.popup -> \"none\""), shown.takeLast(2))

    // The format text FullScreen is accepted in this casing.
    serve("""{"id": 6, "popup": true, "format": "FullScreen", "retain": true, "expiresIn": 60, "content": {"index.html": "<h1>Story</h1>"}}""")
    val web = run("native inbox.download", "native inbox.popup").last()
    // A full-screen popup reports height -1 and a file URL ending in files/6/index.html, which is
    // the item's unpacked folder, followed by the page text. Slashes appear escaped, as in JSON
    // output.
    assertTrue(web, web.startsWith("native inbox.popup -> {\"height\":-1,\"web\":\"file:") && web.endsWith("\\/files\\/6\\/index.html <h1>Story<\\/h1>\"}"))
    // Showing the popup marks the single saved item read.
    assertTrue(saved().single().isRead)
    // The periodic refresh runs while the popup's activity is started (the app's activity stopping after it starts
    // leaves it running) and downloads again; stopping the last started activity cancels it.
    assertTrue(run("host stop", "native inbox.refreshWork").single().contains("ENQUEUED"))
    // With the listener back, one refresh period downloads again, and the listener reports item 6
    // fetched and saved.
    assertTrue(run("native inbox.setListener [\"com.lantalia.rn.example.ExampleInboxListener\"]", "native inbox.refreshPeriod")
      .contains("inbox listener: fetched [6] saved [6]"))
    // Closing the popup stops the last started activity, so the refresh work is no longer
    // enqueued.
    assertFalse(run("tap Close", "native inbox.refreshWork").last().contains("ENQUEUED"))
  }

  @Test
  fun inAppDisabledReportsSavedItemsWithoutFetchingOrShowing() {
    serve("""{"id": 7, "retain": true, "expiresIn": 60}""")
    // Item 7 is saved first. The configuration that turns in-app messaging off takes effect on the
    // following sync.
    run("native inbox.download", "native pushServer.configuration [{\"inApp\":{\"enabled\":false}}]", "call DRNPush sync")
    serve("""{"id": 8, "popup": true, "retain": true, "expiresIn": 60}""")
    val out = run("native inbox.download")
    // With in-app messaging off, nothing is fetched and item 8 is neither saved nor shown. The
    // listener still hears of the already saved item 7.
    assertEquals(listOf("inbox listener: fetched [] saved [7]"), out)
  }

  @Test
  fun failingZipLeavesTheOtherItemsSaved() {
    // The server answers item 9's zip with 404; item 10 has no attachment.
    serve("""{"id": 9, "retain": true, "expiresIn": 60, "zip": "files/missing.zip"}""", """{"id": 10, "retain": true, "expiresIn": 60}""")
    val out = run("native inbox.download")
    assertTrue(out.any { "GET /files/missing.zip -> 404" in it })
    // The failed zip does not fail the download: both items are still reported fetched and saved.
    assertTrue("inbox listener: fetched [9, 10] saved [9, 10]" in out)
  }

  @Test
  fun itemsParseDatesEnumsAndExtrasAndABadUrlFailsTheDownload() {
    // Item 11 carries an absolute expiry, a format and a priority written in other casings, and
    // typed extras. Item 12 has text that cannot be parsed for each of these fields.
    serve("""{"id": 11, "retain": true, "expiry": "2099-01-02T03:04:05", "format": "Fullscreen", "priority": "HIGH", "extra": {"s": "a", "n": 42, "d": 1.5}}""", """{"id": 12, "retain": true, "expiry": "not a date", "format": "huge", "priority": "?"}""")
    run("native inbox.download")
    val (first, second) = saved()
    // Formatting the parsed expiry with the same pattern, in the default time zone, gives the
    // served text back.
    assertEquals("2099-01-02T03:04:05", java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(first.expiry))
    assertEquals(DPNSInboxItemFormat.FULLSCREEN to DPNSInboxItemPriority.HIGH, first.format to first.priority)
    // The integral number 42 comes back as a Long and the fractional 1.5 as a Double.
    assertEquals(mapOf("s" to "a", "n" to 42L, "d" to 1.5), first.extra)
    // An unparseable expiry leaves the item without one, never pruned; unknown enum text is null.
    assertEquals(listOf(null, null, null), listOf(second.expiry, second.format, second.priority))

    // An icon value that is not a URL fails the whole download.
    serve("""{"id": 13, "retain": true, "expiresIn": 60, "icon": "no url"}""")
    assertTrue(run("native inbox.download").any { it.startsWith("inbox listener: error") })
    // The failed download saves nothing new: item 13 is absent, while items 11 and 12 remain.
    assertEquals(listOf(11L, 12L), saved().map { it.requestId })
  }

  @Test
  fun zipEntriesOutsideTheItemFolderAreRefused() {
    // The first content entry's path climbs out of the item's folder with ".."; the second is an
    // ordinary file.
    serve("""{"id": 14, "retain": true, "expiresIn": 60, "content": {"../escaped.html": "x", "index.html": "y"}}""")
    assertTrue("inbox listener: fetched [14] saved [14]" in run("native inbox.download"))
    // Nothing is written next to the item folders in filesDir.
    assertFalse(File(host.context.filesDir, "escaped.html").exists())
    // Item 14 ends up with no content at all, not even the ordinary index.html.
    assertEquals(listOf("native inbox.content -> []"), run("native inbox.content [14]"))
  }
}
