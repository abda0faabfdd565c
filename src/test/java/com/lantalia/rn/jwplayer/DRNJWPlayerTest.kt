/*
 * Drives DRNJWPlayer views and DRNJWPlayerModule through host lines and reads the built player and
 * the window back as JSON from native entries. A player is built once, after its prop batch, and
 * later prop updates change it in place; without an activity, the build waits for an update.
 * Commands play, pause, mute and toggle fullscreen. Fullscreen moves the player into the content
 * view and sets immersive flags. The module's orientation setting and visibility check pick one
 * player to receive rotation events: focused, forcing fullscreen on landscape, inside the
 * viewport, and nearest the top.
 */
package com.lantalia.rn.jwplayer

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import com.lantalia.rn.HostTest
import com.longtailvideo.jwplayer.JWPlayerView
import com.longtailvideo.jwplayer.core.PlayerState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DRNJWPlayerTest : HostTest() {
  /**
   * Runs one native entry and parses the JSON after the arrow in its single output line.
   */
  private fun native(entry: String) = JSONObject(run("native $entry").single().substringAfter(" -> "))

  /**
   * Keeps only fullscreen events, because commands and rotations can emit other lines too.
   */
  private fun fullscreenEvents(vararg calls: String) = run(*calls).filter { "onFullscreen" in it }

  /** A player view at [top] that is focused and forces fullscreen on landscape, unless [props] say otherwise. */
  private fun player(tag: Int, top: Int, props: String = "") =
    """view $tag DRNJWPlayer {"playlistItem":{"videoUrl":"https://example.org/$tag.mp4"},"isFocused":true,""" +
      """"forceFullScreenOnLandscape":true$props,"left":0,"top":$top,"width":320,"height":180}"""

  /**
   * Moves a view by sending only its layout props.
   */
  private fun moveTo(tag: Int, top: Int) = """props $tag {"left":0,"top":$top,"width":320,"height":180}"""

  @Test
  fun `the player is built once after the prop batch with its configuration`() {
    run(player(21, 0, ""","muted":true,"displayControls":false,"stretching":"fill","repeat":true,"autoStart":false,""" +
      """"advertising":{"client":"vast","schedule":[{"offset":"pre","tag":"https://example.org/ad.xml"}]}"""))
    val built = native("jwplayer.player [21]")
    // controls mirrors displayControls and autostart mirrors autoStart, and the ad client name
    // comes back upper-cased.
    assertEquals(listOf(true, false, "fill", true, false, "IDLE", "view 21"),
      listOf("muted", "controls", "stretching", "repeat", "autostart", "state", "parent").map { built.get(it) })
    assertEquals("https://example.org/21.mp4", built.getJSONArray("playlist").getJSONObject(0).getString("file"))
    assertEquals("""{"client":"VAST","schedule":[{"offset":"pre","tag":"https:\/\/example.org\/ad.xml"}]}""",
      built.getJSONObject("advertising").toString())
    run("""props 21 {"displayControls":true}""")
    assertEquals(true, native("jwplayer.player [21]").get("controls"))
    // Changing a prop updates the existing player, so the view still has one child.
    assertEquals(1, (host.view(21) as ViewGroup).childCount)
  }

  @Test
  fun `a player asked for while there is no activity is built by a later update`() {
    // Destroying the host leaves no activity, so the view stays empty until a prop update after
    // resume builds the player.
    host.reactContext.onHostDestroy()
    run(player(24, 0))
    assertEquals(0, (host.view(24) as ViewGroup).childCount)
    host.reactContext.onHostResume(host.activity)
    run("""props 24 {"muted":true}""")
    assertEquals(listOf(true, "view 24"), native("jwplayer.player [24]").let { listOf(it.get("muted"), it.get("parent")) })
  }

  @Test
  fun `an unknown stretching value is refused and an ad schedule with an untagged break is dropped`() {
    // An unknown stretching value fails the view creation. An ad schedule with a break that has no
    // tag leaves advertising null instead of failing.
    assertEquals(listOf("view failed RuntimeException: Invalid JWPlayer stretching value: wide"),
      run(player(22, 0, ""","stretching":"wide"""")))
    run(player(23, 0, ""","advertising":{"client":"freewheel","schedule":[{"offset":"pre","tag":"https://example.org/a.xml"},{"offset":"post"}]}"""))
    assertTrue(native("jwplayer.player [23]").isNull("advertising"))
  }

  @Test
  fun `commands drive the player, fullscreen moves it into the content view and the screen stays on while playing`() {
    run(player(21, 0, ""","muted":true,"repeat":true"""))
    // The player view is kept so that its state can still be checked after the view is dropped.
    val player = (host.view(21) as ViewGroup).getChildAt(0) as JWPlayerView
    run("command 21 play")
    // The window keeps the screen on only while the player is playing.
    assertEquals(true, native("jwplayer.window").get("keepScreenOn"))
    run("command 21 pause")
    assertEquals("PAUSED", native("jwplayer.player [21]").get("state"))
    assertEquals(false, native("jwplayer.window").get("keepScreenOn"))
    run("command 21 unmute")
    assertEquals(false, native("jwplayer.player [21]").get("muted"))
    run("command 21 mute", "command 21 play")
    assertEquals(listOf("view 21 event onFullscreen {\"fullscreen\":true}"), fullscreenEvents("command 21 fullscreen [true]"))
    val fullscreen = native("jwplayer.player [21]")
    // Fullscreen keeps the playing state and the mute, reparents the player into the content view
    // and sets the immersive flags. Leaving fullscreen puts the player back in its view and clears
    // the flags.
    assertEquals(listOf("content view", FULLSCREEN_FLAGS, "PLAYING", true),
      listOf("parent", "systemUiVisibility", "state", "muted").map { fullscreen.get(it) })
    assertEquals(true, native("jwplayer.window").get("layoutNoLimits"))
    assertEquals(listOf("view 21 event onFullscreen {\"fullscreen\":false}"), fullscreenEvents("command 21 fullscreen [false]"))
    assertEquals(listOf("view 21", 0), native("jwplayer.player [21]").let { listOf(it.get("parent"), it.get("systemUiVisibility")) })
    assertEquals(false, native("jwplayer.window").get("layoutNoLimits"))
    // The native finish entry emits onComplete. The player was built with repeat, and its state
    // still reads PLAYING afterwards.
    assertEquals(listOf("view 21 event onComplete null"), run("native jwplayer.finish [21]"))
    assertEquals("PLAYING", native("jwplayer.player [21]").get("state"))
    run("drop 21")
    // Dropping the view stops the player and clears keep-screen-on.
    assertEquals(PlayerState.IDLE, player.state)
    assertEquals(false, native("jwplayer.window").get("keepScreenOn"))
  }

  @Test
  fun `setOrientation locks with no qualifying player and the top player's rotation listener toggles fullscreen`() {
    // With no player mounted, the visibility check locks to the set orientation and reports it
    // through lockDidChange.
    val locked = run("call DRNJWPlayerModule setOrientation [\"PORTRAIT\"]", "call DRNJWPlayerModule checkPlayersVisibility")
    assertTrue("event lockDidChange {\"orientation\":\"PORTRAIT\"}" in locked)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
    // Two qualifying players unlock the screen to sensor rotation. Of the two, 32 at top 60 is
    // nearer the top and gets the rotation events.
    run(player(31, 250), player(32, 60), "call DRNJWPlayerModule checkPlayersVisibility")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, host.activity.requestedOrientation)
    assertEquals(listOf("view 32 event onFullscreen {\"fullscreen\":true}"), fullscreenEvents("rotate 90"))
    assertEquals(listOf("view 32 event onFullscreen {\"fullscreen\":false}"), fullscreenEvents("rotate 0"))
    // After rotating back, the requested orientation is portrait again.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
    // an invalid orientation clears the setting: the screen is neither unlocked nor locked any more
    run("call DRNJWPlayerModule setOrientation [\"SIDEWAYS\"]")
    // With the setting cleared, mounting and dropping players sends no lock change and leaves the
    // requested orientation as it was.
    assertTrue(run(player(33, 0), "drop 31", "drop 32", "drop 33").none { "lockDidChange" in it })
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
  }

  @Test
  fun `the listener goes to the focused, forcing player in the viewport nearest the window top`() {
    // 32 is not focused and 34 does not force fullscreen, so only 31, 33 and 35 can qualify.
    run("call DRNJWPlayerModule setOrientation [\"PORTRAIT\"]",
      player(31, 250), player(32, 60, ""","isFocused":false"""), player(33, 600),
      player(34, 0, ""","forceFullScreenOnLandscape":false"""), player(35, -200),
      "call DRNJWPlayerModule checkPlayersVisibility")
    // 35 is partly scrolled off the top: its top is the smallest
    assertEquals(listOf("view 35 event onFullscreen {\"fullscreen\":true}"), fullscreenEvents("rotate 90"))
    run("rotate 0")
    // the content starts 56 px down: at -226 only 10 px of 35 show, which counts as outside
    run(moveTo(35, -226), "call DRNJWPlayerModule checkPlayersVisibility")
    assertEquals(listOf("view 31 event onFullscreen {\"fullscreen\":true}"), fullscreenEvents("rotate 90"))
    // One pixel lower, 11 px of 35 show, which counts as inside, so 35 takes the listener back
    // from 31.
    run("rotate 0", moveTo(35, -225), "call DRNJWPlayerModule checkPlayersVisibility")
    assertEquals(listOf("view 35 event onFullscreen {\"fullscreen\":true}"), fullscreenEvents("rotate 90"))
    // Both moves are made without a visibility check; the next check picks them up together.
    run("rotate 0", moveTo(35, -300), moveTo(31, 415))
    // none left in the viewport: the orientation is locked and rotation does nothing
    assertTrue("event lockDidChange {\"orientation\":\"PORTRAIT\"}" in run("call DRNJWPlayerModule checkPlayersVisibility"))
    assertEquals(emptyList<String>(), fullscreenEvents("rotate 90"))
  }

  @Test
  fun `landscape and portrait bands (lying flat is neither), and fullscreen entered otherwise than by rotation is not left by rotation`() {
    run(player(31, 0))
    // In this sequence, 80, 96, 180, 5, 95 and flat change nothing, while 265 enters fullscreen
    // and 356 leaves it.
    assertEquals(emptyList<String>(), fullscreenEvents("rotate 80", "rotate 96"))
    assertEquals(listOf("view 31 event onFullscreen {\"fullscreen\":true}"), fullscreenEvents("rotate 265"))
    assertEquals(emptyList<String>(), fullscreenEvents("rotate 180", "rotate 5", "rotate 95", "rotate flat"))
    assertEquals(listOf("view 31 event onFullscreen {\"fullscreen\":false}"), fullscreenEvents("rotate 356"))
    // Fullscreen entered by command is kept through a rotation to landscape and back.
    assertEquals(listOf("view 31 event onFullscreen {\"fullscreen\":true}"),
      fullscreenEvents("command 31 fullscreen [true]", "rotate 90", "rotate 0"))
    assertEquals(true, native("jwplayer.player [31]").get("fullscreen"))
  }

  companion object {
    /**
     * System UI flags expected on the player in fullscreen: immersive sticky, with the layout
     * extended under the hidden status and navigation bars.
     */
    private const val FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
  }
}
