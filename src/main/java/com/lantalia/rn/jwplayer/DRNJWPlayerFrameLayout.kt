/*
 * Hosts a JW Player view inside a React Native FrameLayout and relays its fullscreen and
 * completion events to JavaScript. Options set before build() either go into the shared
 * PlayerConfig, which build() hands to the JWPlayerView constructor, or into start flags for mute
 * and controls; once the player exists, mute and controls go straight to it. build() needs a
 * current activity, and it wires the listeners and lifecycle callbacks that clear() later removes.
 * On fullscreen the player view is moved from this layout into the activity's content view, with
 * the other children hidden, and moved back on exit.
 */
package com.lantalia.rn.jwplayer

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.longtailvideo.jwplayer.JWPlayerView
import com.longtailvideo.jwplayer.configuration.LogoConfig
import com.longtailvideo.jwplayer.configuration.PlayerConfig
import com.longtailvideo.jwplayer.core.PlayerState
import com.longtailvideo.jwplayer.events.CompleteEvent
import com.longtailvideo.jwplayer.events.FullscreenEvent
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents
import com.longtailvideo.jwplayer.media.ads.AdBreak
import com.longtailvideo.jwplayer.media.ads.AdSource
import com.longtailvideo.jwplayer.media.ads.Advertising
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem

class DRNJWPlayerFrameLayout(context: Context, private val appContext: ReactApplicationContext) : FrameLayout(context),
        LifecycleEventListener,
        VideoPlayerEvents.OnFullscreenListener, VideoPlayerEvents.OnCompleteListener {
    /**
     * Assigned once in init with the logo hidden and controls on; the config setters below change
     * this object, not the live player.
     */
    private val config: PlayerConfig
    private var playerView: JWPlayerView? = null
    /**
     * Measures to the current width and height exactly and lays out at the current bounds;
     * requestLayout posts it.
     */
    private val measureAndLayout = Runnable {
        measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }
    private var playing = false

    /**
     * Start flags read only by build(); setMuted and setDisplayControls write them only while no
     * player exists.
     */
    private var startInFullscreen = false
    private var startWithControls = true
    private var startMuted = false
    /**
     * Stays true until build() succeeds; build() skips its work once this is false.
     */
    var shouldBuildPlayer = true
        private set
    private var keepScreenOnHandler: DRNJWPlayerKeepScreenOnHandler? = null
    private var isFocused = false
    var forceFullscreenOnLandscape = false
    /**
     * This class only clears this flag, when fullscreen is exited in onFullscreen.
     */
    var enteredFullscreenByLandscape = false

    val isInJavascriptScreen: Boolean
        get() = isFocused

    fun build() {
        // Runs at most once: shouldBuildPlayer is cleared once the player is built; without an
        // activity nothing is built and a later call tries again.
        if (shouldBuildPlayer && playerView == null) {
            val activity = appContext.currentActivity
            if (activity != null) {
                // The player is built from the activity, not the React context, and receives
                // whatever config holds at this moment.
                val playerView = JWPlayerView(activity, config)
                playerView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Every callback of this handler is empty, so the re-parenting in onFullscreen is
                // what moves the view on fullscreen changes.
                playerView.setFullscreenHandler(DRNJWPlayerFullscreenHandler())

                // If user set the player to mute or controls, we pass them at start
                playerView.mute = startMuted
                playerView.controls = startWithControls

                // Complete and fullscreen event
                playerView.addOnFullscreenListener(this)
                playerView.addOnCompleteListener(this)

                // Adds the view to this FrameLayout
                addView(playerView)
                // Assigned before setFullscreen below, so that if onFullscreen runs from that
                // call, attachVideoToContentView finds the player instead of returning early.
                this.playerView = playerView

                // If user set the player to be fullscreen, we set that
                if (startInFullscreen) {
                    playerView.setFullscreen(true, true)
                }

                appContext.addLifecycleEventListener(this)
                // Created only when the activity has a window; clear() detaches its listeners from
                // the player.
                activity.getWindow()?.let { window ->
                    keepScreenOnHandler = DRNJWPlayerKeepScreenOnHandler(playerView, window)
                }
                shouldBuildPlayer = false
            }
        }
    }

    fun isFullscreen(): Boolean {
        return if (this.playerView != null) {
            playerView?.getFullscreen() ?: false
        } else {
            false
        }
    }

    /**
     * Stops playback and detaches listeners, but keeps playerView and leaves shouldBuildPlayer
     * false, so a later build() does not create a new player.
     */
    fun clear() {
        playerView?.let { player ->
            player.stop()
            player.removeOnFullscreenListener(this)
            player.removeOnCompleteListener(this)
            keepScreenOnHandler?.removeListeners(player)
        }
        appContext.removeLifecycleEventListener(this)
    }

    fun play() {
        playerView?.let { player ->
            player.play()
        }
    }

    fun pause() {
        playerView?.let { player ->
            player.pause()
        }
    }

    fun mute() {
        playerView?.let { player ->
            player.setMute(true)
        }
    }

    fun unmute() {
        playerView?.let { player ->
            player.setMute(false)
        }
    }

    /**
     * Calls setFullscreen only when the requested state differs from the current one; for example,
     * fullscreen(true) while already fullscreen does nothing.
     */
    fun fullscreen(state: Boolean) {
        playerView?.let { player ->
            if (state && !player.getFullscreen()) {
                player.setFullscreen(state, true)
            } else if (!state && player.getFullscreen()) {
                player.setFullscreen(state, true)
            }
        }
    }

    /**
     * Replaces the whole playlist in config with a list of one item; the live player is not
     * touched here.
     */
    fun setPlaylistItem(
            videoUrl: String,
            mediaId: String?,
            title: String?,
            description: String?,
            image: String?) {
        val item = PlaylistItem(videoUrl)
        item.mediaId = mediaId
        item.title = title
        item.description = description
        item.image = image
        val itemList: MutableList<PlaylistItem> = ArrayList()
        itemList.add(item)
        this.config.playlist = itemList
    }

    fun setStartInFullscreen(startInFullscreen: Boolean) {
        this.startInFullscreen = startInFullscreen
    }

    /**
     * Goes to the player if one exists; otherwise it is stored and applied by build().
     */
    fun setMuted(muted: Boolean) {
        if (this.playerView != null) {
            this.playerView?.setMute(muted)
        } else {
            this.startMuted = muted
        }
    }

    fun setDisplayControls(displayControls: Boolean) {
        if (this.playerView != null) {
            this.playerView?.controls = displayControls
        } else {
            this.startWithControls = displayControls
        }
    }

    fun setStretching(stretching: String) {
        this.config.stretching = stretching
    }

    fun setDisplayTitle(displayTitle: Boolean) {
        this.config.displayTitle = displayTitle
    }

    fun setRepeat(repeat: Boolean) {
        this.config.repeat = repeat
    }

    fun setDisplayDescription(displayDescription: Boolean) {
        this.config.setDisplayDescription(displayDescription)
    }

    fun setPreload(preload: Boolean) {
        this.config.preload = preload
    }

    fun setAutoStart(value: Boolean) {
        this.config.autostart = value
    }

    /**
     * Replaces any earlier advertising on config; the ad client defaults to VAST.
     */
    fun setAdvertising(schedule: List<AdBreak>, client: AdSource = AdSource.VAST) {
        this.config.advertising = Advertising(client, schedule)
    }

    fun setIsFocused(isFocused: Boolean) {
        this.isFocused = isFocused
    }

    override fun requestLayout() {
        super.requestLayout()

        // React Native does not run a layout pass after requestLayout(), so
        // simulate one here to give the enclosed player view its correct size.
        post(measureAndLayout)
    }

    /**
     * Entering fullscreen notifies DRNJWPlayerModule and then moves the player into the content
     * view; exiting clears enteredFullscreenByLandscape, notifies the module and moves it back. In
     * both cases the state is then sent to JavaScript as onFullscreen under this view's id.
     */
    override fun onFullscreen(fullscreenEvent: FullscreenEvent) {
        if (fullscreenEvent.getFullscreen()) {
            val drnJwPlayerModule = appContext.getNativeModule(
                DRNJWPlayerModule::class.java)
            if (drnJwPlayerModule != null) {
                drnJwPlayerModule.onFullscreenEnter()
            }
            attachVideoToContentView()
        } else {
            this.enteredFullscreenByLandscape = false

            val drnJwPlayerModule = appContext.getNativeModule(
                DRNJWPlayerModule::class.java)
            if (drnJwPlayerModule != null) {
                drnJwPlayerModule.onFullscreenExit()
            }
            attachVideoToReactViewGroup()
        }
        val event = Arguments.createMap()
        event.putBoolean("fullscreen", fullscreenEvent.getFullscreen())
        // The cast throws if the view was created with a context that is not a ReactContext; the
        // event is dropped while no Catalyst instance is active.
        val reactContext = context as ReactContext
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "onFullscreen", event)
        }
    }

    override fun onComplete(completeEvent: CompleteEvent) {
        val reactContext = context as ReactContext
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "onComplete", null)
        }
    }

    /**
     * Returns the activity's root content container, or null when there is no current activity.
     */
    private fun findContentViewGroup(): ViewGroup? {
        val activity = appContext.currentActivity
        return activity?.findViewById(android.R.id.content)
    }

    /**
     * Pauses playback before the move and resumes it afterwards only if it was playing. If there
     * is no content view, the player stays in this layout but is still resumed.
     */
    private fun attachVideoToContentView() {
        val playerView = playerView
        if (playerView != null) {
            val wasPlaying = playerView.state == PlayerState.PLAYING
            if (wasPlaying) {
                playerView.pause()
            }
            val contentViewGroup = findContentViewGroup()
            if (contentViewGroup != null) {
                // Siblings are hidden before the player is added, so the loop never hides the
                // player itself.
                for (i in 0 until contentViewGroup.childCount) {
                    val childView = contentViewGroup.getChildAt(i)
                    childView.visibility = View.GONE
                }
                removeView(playerView)
                playerView.setSystemUiVisibility(FULLSCREEN_SYSTEM_UI_VISIBILITY)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val activity = appContext.currentActivity
                    if (activity != null) {
                        val window = activity.window
                        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen
                        // decorations; attachVideoToReactViewGroup clears it again.
                        window?.setFlags(
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        )
                    }
                }
                contentViewGroup.addView(playerView)
            }
            if (wasPlaying) {
                playerView.play()
            }
        }
    }

    /**
     * Mirrors attachVideoToContentView in reverse order, and also pauses and resumes playback
     * around the move.
     */
    private fun attachVideoToReactViewGroup() {
        val playerView = playerView
        if (playerView != null) {
            val wasPlaying = playerView.state == PlayerState.PLAYING
            if (wasPlaying) {
                playerView.pause()
            }
            val contentViewGroup = findContentViewGroup()
            if (contentViewGroup != null) {
                // The player is removed before the visibility loop, so only the content view's own
                // children are shown again.
                contentViewGroup.removeView(playerView)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    val activity = appContext.currentActivity
                    if (activity != null) {
                        val window = activity.window
                        window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                    }
                }
                for (i in 0 until contentViewGroup.childCount) {
                    val childView = contentViewGroup.getChildAt(i)
                    childView.visibility = View.VISIBLE
                }
                playerView.setSystemUiVisibility(WINDOWED_SYSTEM_UI_VISIBILITY)
                addView(playerView)
            }
            if (wasPlaying) {
                playerView.play()
            }
        }
    }

    override fun onHostResume() {
        playerView?.let { view ->
            view.onResume()
        }
    }

    /**
     * Pauses playback before the player's own onPause, so it does not keep playing while the host
     * is in the background.
     */
    override fun onHostPause() {
        playerView?.let { view ->
            view.pause()
            view.onPause()
        }
    }

    override fun onHostDestroy() {
        playerView?.let { view ->
            view.onDestroy()
        }
    }

    companion object {
        private const val TAG = "DRNJWPlayerFrameL"
        const val WINDOWED_SYSTEM_UI_VISIBILITY = View.SYSTEM_UI_FLAG_VISIBLE
        /**
         * The immersive flags are added only on KitKat and later, the API level where they exist;
         * earlier versions get the plain fullscreen and hide-navigation flags.
         */
        private val FULLSCREEN_SYSTEM_UI_VISIBILITY =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * Runs after the property initializers and is the only place the val config is assigned.
     */
    init {
        val configBuilder = PlayerConfig.Builder();
        val logoConfig = LogoConfig.Builder();
        logoConfig.hide(true)
        configBuilder.logoConfig(logoConfig.build())
        configBuilder.controls(true);
        config = configBuilder.build()
    }
}
