package com.lantalia.rn.example

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.lantalia.rn.jwplayer.DRNJWPlayerFrameLayout
import com.longtailvideo.jwplayer.JWPlayerView

/**
 * Video player entries. `jwplayer.player [TAG]`: the player of the DRNJWPlayer view TAG as the app
 * sees it (state, configuration, where it sits). `jwplayer.window`: the activity window's flags the
 * player sets (keep screen on, fullscreen layout) and its requested orientation.
 * `jwplayer.finish [TAG]`: the renderer's part, the playing item reaches its end.
 */
fun ExampleHost.registerJwplayerEntries() {
  natives["jwplayer.player"] = { args -> describe(player(args.getInt(0))) }
  natives["jwplayer.window"] = { _ -> window() }
  natives["jwplayer.finish"] = { args -> player(args.getInt(0)).finishItem() }
}

/** The player in the layout TAG, or the one the layout moved into the content view for fullscreen. */
private fun ExampleHost.player(tag: Int): JWPlayerView {
  val layout = view(tag) as DRNJWPlayerFrameLayout
  val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
  return (children(layout) + if (layout.isFullscreen()) children(content) else emptyList())
    .filterIsInstance<JWPlayerView>().firstOrNull() ?: error("no player in view $tag")
}

private fun children(group: ViewGroup): List<View> = (0 until group.childCount).map { group.getChildAt(it) }

private fun ExampleHost.describe(player: JWPlayerView): Map<String, Any?> {
  val config = player.config
  return mapOf(
    "state" to player.state.name, "muted" to player.mute, "controls" to player.controls, "fullscreen" to player.fullscreen,
    "parent" to if (player.parent === activity.findViewById(android.R.id.content)) "content view" else "view ${(player.parent as View).id}",
    "systemUiVisibility" to player.systemUiVisibility,
    "playlist" to config.playlist?.map { mapOf("file" to it.file, "mediaId" to it.mediaId, "title" to it.title, "description" to it.description, "image" to it.image) },
    "stretching" to config.stretching, "displayTitle" to config.displayTitle, "displayDescription" to config.displayDescription,
    "repeat" to config.repeat, "preload" to config.preload, "autostart" to config.autostart, "logoHidden" to config.logoConfig.hide,
    "advertising" to config.advertising?.let { ads ->
      mapOf("client" to ads.client.name, "schedule" to ads.schedule.map { mapOf("offset" to it.offset, "tag" to it.tag) })
    },
  )
}

/** The activity window's flags that the player sets, and the orientation it requests. */
private fun ExampleHost.window(): Map<String, Any?> {
  val flags = activity.window.attributes.flags
  return mapOf(
    "keepScreenOn" to (flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0),
    "layoutNoLimits" to (flags and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS != 0),
    "requestedOrientation" to activity.requestedOrientation,
  )
}
