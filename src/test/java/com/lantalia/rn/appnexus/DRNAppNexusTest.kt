/*
 * Drives DRNAppNexusBanner views and DRNAppNexusModule through host lines and checks the events
 * each step emits. A banner requests an ad once its whole prop batch is applied. It requests again
 * only when the placement, sizes, refresh interval or keywords really change, or on a loadAd
 * command. A lazy banner waits for one of three things: coming within the viewport threshold, a
 * loadLazyAd command, or a host resume after a scroll. The module and SDK flags are shared beyond
 * a single test, so they are reset after each one. Friendly obstructions are kept per module and
 * applied to every banner.
 */
package com.lantalia.rn.appnexus

import android.view.ViewGroup
import com.appnexus.opensdk.utils.Settings
import com.lantalia.rn.HostTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DRNAppNexusTest : HostTest() {
    /**
     * Builds a creation line with a 320x50 size and a height of 50. props is spliced in as raw
     * JSON members after a comma, so it must be non-empty and must not begin with a comma.
     */
    private fun banner(tag: Int, props: String) =
        "view $tag DRNAppNexusBanner {\"sizes\":[{\"width\":320,\"height\":50}],\"height\":50,$props}"

    private fun loaded(tag: Int) = "view $tag event onAdLoaded {}"

    private fun state(tag: Int) = run("native appnexus.sdkState [$tag]").single()

    /**
     * Takes everything after the obstructions key and drops the closing brace, so this only works
     * while obstructions is the last member of the state object.
     */
    private fun obstructions(tag: Int) = state(tag).substringAfter("\"obstructions\":").removeSuffix("}")

    @After
    fun resetSdkFlags() {
        DRNAppNexusModule.viewabilityLoggingEnabled = false
        Settings.getSettings().debug_mode = false
    }

    @Test
    fun bannerLoadsAfterTheBatchOnlyOnChangeAndByCommand() {
        // The load event comes once after the creation batch, not once per prop. Resending
        // identical placement, sizes and interval gives no event, while each single changed prop
        // reloads.
        assertEquals(listOf(loaded(11)), run(banner(11, "\"placementId\":\"123\",\"autoRefreshInterval\":30")))
        assertEquals(listOf<String>(), run("props 11 {\"placementId\":\"123\",\"sizes\":[{\"width\":320,\"height\":50}],\"autoRefreshInterval\":30}"))
        assertEquals(listOf(loaded(11)), run("props 11 {\"placementId\":\"124\"}"))
        assertEquals(listOf(loaded(11)), run("props 11 {\"sizes\":[{\"width\":300,\"height\":250}]}"))
        assertEquals(listOf(loaded(11)), run("props 11 {\"autoRefreshInterval\":60}"))
        assertEquals(listOf(loaded(11)), run("command 11 loadAd []"))
        // a dropped banner leaves the host's lifecycle and releases its ad's web view
        val banner = host.view(11) as ViewGroup
        run("drop 11")
        assertEquals(0, banner.childCount)
    }

    @Test
    fun keywordsTakeStringsAndListsOnlyAndReplaceTheEarlierOnes() {
        // Only string values and lists of strings are kept: the number and the nested object are
        // left out, and a list becomes one key=value entry per item.
        run(banner(11, "\"placementId\":\"123\",\"keywords\":{\"topic\":\"news\",\"tags\":[\"a\",\"b\"],\"rank\":3,\"extra\":{\"x\":\"y\"}}"))
        assertEquals(true, state(11).contains("\"keywords\":[\"topic=news\",\"tags=a\",\"tags=b\"]"))
        // A new keywords map replaces the old one instead of merging. Sending the same map again
        // is not a change, so nothing loads.
        assertEquals(listOf(loaded(11)), run("props 11 {\"keywords\":{\"topic\":\"sport\"}}"))
        assertEquals(true, state(11).contains("\"keywords\":[\"topic=sport\"]"))
        assertEquals(listOf<String>(), run("props 11 {\"keywords\":{\"topic\":\"sport\"}}"))
    }

    @Test
    fun failedRequestsReachTheComponentWithTheirCode() {
        // Placement news-top is expected to fail with code 2 and unableToFill true. A banner sent
        // without sizes fails with code 1 instead.
        assertEquals(listOf("view 12 event onAdRequestFailed {\"errorCode\":2,\"errorMessage\":\"No ad for placement news-top\",\"unableToFill\":true}"),
            run(banner(12, "\"placementId\":\"news-top\"")))
        assertEquals(listOf("view 13 event onAdRequestFailed {\"errorCode\":1,\"errorMessage\":\"Invalid request: a placement id and an ad size are needed\",\"unableToFill\":false}"),
            run("view 13 DRNAppNexusBanner {\"placementId\":\"125\"}"))
    }

    @Test
    fun eventsBeforeTheTagAreReplayedOnAttach() {
        // The native banner is created before any view tag exists, so its load event is held and
        // only emitted once it is shown in tag 21.
        assertEquals(listOf<String>(), run("native appnexus.nativeBanner [\"126\", 300, 250]"))
        assertEquals(listOf(loaded(21)), run("native appnexus.showNativeBanner [21]"))
    }

    @Test
    fun lazyAdLoadsInViewportByCommandOnScrollAndWhenShown() {
        // Tag 14 at top 100 is inside the viewport and loads at once. Tag 15 at 3000 stays silent
        // until it gets loadLazyAd.
        assertEquals(listOf(loaded(14)), run(banner(14, "\"placementId\":\"200\",\"enableLazyLoad\":true,\"top\":100")))
        assertEquals(listOf<String>(), run(banner(15, "\"placementId\":\"201\",\"enableLazyLoad\":true,\"top\":3000")))
        assertEquals(listOf(loaded(15)), run("command 15 loadLazyAd []"))
        // Inside a scroll view, the load waits until a scroll brings top 2000 near the viewport;
        // scrolling by 1800 does that.
        assertEquals(listOf<String>(), run(banner(16, "\"placementId\":\"202\",\"enableLazyLoad\":true,\"isWithinScrollView\":true,\"top\":2000")))
        assertEquals(listOf(loaded(16)), run("scroll 1800"))
        // While the host is stopped, the scroll does not trigger the load; the pending lazy load
        // fires on resume instead.
        assertEquals(listOf<String>(), run("scroll 0", banner(17, "\"placementId\":\"203\",\"enableLazyLoad\":true,\"top\":2000"), "host stop", "scroll 1800"))
        assertEquals(listOf(loaded(17)), run("host resume"))
    }

    @Test
    fun lazyAdLoadsWithinTheViewportThreshold() {
        run(banner(16, "\"placementId\":\"202\",\"enableLazyLoad\":true,\"isWithinScrollView\":true,\"top\":2000"))
        val location = IntArray(2).also { host.view(16).getLocationInWindow(it) }
        val display = host.activity.resources.displayMetrics
        // 100 dp beyond the bottom of the display
        val lastTop = display.heightPixels + (100 * display.density).toInt()
        // The banner loads once its window top minus the scroll is at most the display height plus
        // 100 dp. Scrolling by location minus lastTop minus 1 leaves the top at lastTop + 1, one
        // pixel outside; one more pixel of scroll loads it.
        assertEquals(listOf<String>(), run("scroll ${location[1] - lastTop - 1}"))
        assertEquals(listOf(loaded(16)), run("scroll ${location[1] - lastTop}"))
    }

    @Test
    fun lazyLoadAskedBeforeReadyWaitsUnlessTheRequestFailed() {
        // A lazy banner without a placement and sizes cannot request yet. The loadLazyAd it was
        // sent is kept and runs once the missing props arrive.
        run("view 15 DRNAppNexusBanner {\"enableLazyLoad\":true,\"top\":3000,\"height\":50}", "command 15 loadLazyAd []")
        assertEquals(listOf(loaded(15)), run("props 15 {\"placementId\":\"205\",\"sizes\":[{\"width\":320,\"height\":50}]}"))
        // The none placement ends in a failed request, which discards the earlier loadLazyAd. A
        // later placement change alone then loads nothing, and a fresh command is needed.
        run(banner(16, "\"placementId\":\"none\",\"enableLazyLoad\":true,\"top\":3000"), "command 16 loadLazyAd []")
        assertEquals(listOf<String>(), run("props 16 {\"placementId\":\"206\"}"))
        assertEquals(listOf(loaded(16)), run("command 16 loadLazyAd []"))
    }

    @Test
    fun viewabilityLoggingInjectsTheVerificationScriptAndDebugLoggingSetsTheSdk() {
        run(banner(11, "\"placementId\":\"123\""))
        run("call DRNAppNexusModule enableViewabilityLogging [true]")
        // With viewability logging on, a load first evaluates the verification script in the ad's
        // web view (its opening line is shown), then emits the load event.
        assertEquals(listOf("webview evaluate javascript:(function(d, script) {", loaded(11)), run("command 11 loadAd []"))
        run("call DRNAppNexusModule enableViewabilityLogging [false]")
        assertEquals(listOf(loaded(11)), run("command 11 loadAd []"))
        run("call DRNAppNexusModule enableDebugLogging [true]")
        // Debug logging is checked on the SDK's global settings, since it produces no event.
        assertEquals(true, Settings.getSettings().debug_mode)
    }

    @Test
    fun friendlyObstructionsReachEveryAdNowAndLaterUntilRemoved() {
        run(banner(11, "\"placementId\":\"123\""), "view 30 RCTView {\"top\":400,\"width\":40,\"height\":40}",
            "view 31 RCTView {\"top\":400,\"left\":50,\"width\":40,\"height\":40}")
        // Adding resolves true for a mounted tag and false for tag 99, which has no view.
        assertEquals(listOf("DRNAppNexusModule.addFriendlyObstruction -> resolve true"), run("call DRNAppNexusModule addFriendlyObstruction [30]"))
        assertEquals(listOf("DRNAppNexusModule.addFriendlyObstruction -> resolve false"), run("call DRNAppNexusModule addFriendlyObstruction [99]"))
        // Obstructions registered before banner 18 existed are applied to it as well, in a
        // different order from banner 11.
        run("native appnexus.addFriendlyObstructionNative [\"closeButton\", 31]", banner(18, "\"placementId\":\"300\",\"top\":100"))
        assertEquals("[30,31]", obstructions(11))
        assertEquals("[31,30]", obstructions(18))
        // Removing by tag and by native name clears each obstruction from every banner.
        run("call DRNAppNexusModule removeFriendlyObstruction [30]", "native appnexus.removeFriendlyObstructionNative [\"closeButton\"]")
        assertEquals("[]", obstructions(11))
        assertEquals("[]", obstructions(18))
    }
}
