/*
 * One object subscribes to four of the player's events and turns each into setting or clearing
 * FLAG_KEEP_SCREEN_ON on the window it was given. Construction attaches it and matches the flag to
 * the player's current state. removeListeners detaches it from the player passed in, so callers
 * pass the view it was built with, and then clears the flag.
 */
package com.lantalia.rn.jwplayer

import android.view.Window
import android.view.WindowManager
import com.longtailvideo.jwplayer.JWPlayerView
import com.longtailvideo.jwplayer.core.PlayerState
import com.longtailvideo.jwplayer.events.CompleteEvent
import com.longtailvideo.jwplayer.events.IdleEvent
import com.longtailvideo.jwplayer.events.PauseEvent
import com.longtailvideo.jwplayer.events.PlayEvent
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents

/**
 * Keeps the window's screen on while the player plays, and lets it go when playback pauses, stops
 * or completes, or when the listeners are removed.
 */
class DRNJWPlayerKeepScreenOnHandler(playerView: JWPlayerView, private val window: Window) :
    VideoPlayerEvents.OnPlayListener, VideoPlayerEvents.OnPauseListener,
    VideoPlayerEvents.OnIdleListener, VideoPlayerEvents.OnCompleteListener {

    init {
        playerView.addOnPlayListener(this)
        playerView.addOnPauseListener(this)
        playerView.addOnIdleListener(this)
        playerView.addOnCompleteListener(this)
        // A player that is already PLAYING fires no new play event, so the flag is set here from
        // its state; any other state clears it.
        keepScreenOn(playerView.state == PlayerState.PLAYING)
    }

    fun removeListeners(player: JWPlayerView) {
        player.removeOnPlayListener(this)
        player.removeOnPauseListener(this)
        player.removeOnIdleListener(this)
        player.removeOnCompleteListener(this)
        // Clearing after detaching means no event can set the flag again, even if playback is
        // still running.
        keepScreenOn(false)
    }

    override fun onPlay(playEvent: PlayEvent) = keepScreenOn(true)

    override fun onPause(pauseEvent: PauseEvent) = keepScreenOn(false)

    override fun onIdle(idleEvent: IdleEvent) = keepScreenOn(false)

    override fun onComplete(completeEvent: CompleteEvent) = keepScreenOn(false)

    /**
     * addFlags and clearFlags change only this bit and leave the window's other flags as they are.
     */
    private fun keepScreenOn(on: Boolean) {
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
