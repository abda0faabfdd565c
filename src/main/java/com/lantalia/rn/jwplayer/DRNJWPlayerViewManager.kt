/*
 * Exposes a native player view to React Native under the name DRNJWPlayer. React creates one
 * DRNJWPlayerFrameLayout per element and forwards each prop to a setter on it. After each batch of
 * prop updates, the player is built if the layout reports it should be. Once built, the view's
 * React tag is registered with DRNJWPlayerModule, and it is unregistered when the view is dropped,
 * just before the layout is cleared. JavaScript drives playback through five named commands and
 * listens for fullscreen and completion events.
 */
package com.lantalia.rn.jwplayer

import com.facebook.common.logging.FLog
import com.facebook.react.bridge.NoSuchKeyException
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.longtailvideo.jwplayer.media.ads.AdBreak
import com.longtailvideo.jwplayer.media.ads.AdSource

class DRNJWPlayerViewManager(private val appContext: ReactApplicationContext) :
    SimpleViewManager<DRNJWPlayerFrameLayout>() {

    /**
     * Maps the command names JavaScript sends to the ids that receiveCommand matches on; the
     * numbers only need to be unique within this map.
     */
    private val commands: MutableMap<String, Int> = mutableMapOf(
        "play" to 0,
        "pause" to 1,
        "mute" to 2,
        "unmute" to 3,
        "fullscreen" to 4,
    )

    companion object {
        private const val REACT_CLASS = "DRNJWPlayer"
        private const val TAG = "DRNJWPlayer"
        // Only these stretching values pass setStretching; any other string throws.
        private val allowedStretchingValues: Set<String> = setOf("uniform", "exactfit", "fill", "none")
    }

    override fun getName() = REACT_CLASS
    override fun createViewInstance(reactContext: ThemedReactContext): DRNJWPlayerFrameLayout {
        return DRNJWPlayerFrameLayout(reactContext,appContext)
    }

    /**
     * Runs after React applies a batch of props, so the player is built with every prop of that
     * batch already set on the layout. The tag is registered only when a build happens, and only
     * after build returns.
     */
    override fun onAfterUpdateTransaction(frameLayout: DRNJWPlayerFrameLayout) {
        FLog.d(TAG, "creating jw player with tag ${frameLayout.id}")
        if (frameLayout.shouldBuildPlayer) {
            frameLayout.build()
            addTag(frameLayout.id)
        }
    }

    /**
     * Unregisters the tag before clearing, so the module no longer holds this view's tag once the
     * layout is cleared.
     */
    override fun onDropViewInstance(frameLayout: DRNJWPlayerFrameLayout) {
        removeTag(frameLayout.id)
        frameLayout.clear()
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? {
        // Starts from the base class's map, or an empty one if that is null, and adds two events
        // whose JavaScript prop names equal their keys, so the props onFullscreen and onComplete
        // receive them.
        val directEventTypes = (super.getExportedCustomDirectEventTypeConstants() ?: mutableMapOf())
        directEventTypes["onFullscreen"] = MapBuilder.of("registrationName", "onFullscreen")
        directEventTypes["onComplete"] = MapBuilder.of("registrationName", "onComplete")
        return directEventTypes
    }

    override fun getCommandsMap(): Map<String, Int> = commands

    override fun receiveCommand(
        frameLayout: DRNJWPlayerFrameLayout,
        commandId: Int,
        args: ReadableArray?,
    ) {
        // Each branch compares the Int id with the map lookup; an id not in the map matches no
        // branch and is ignored.
        when (commandId) {
            commands["play"] -> {
                frameLayout.play()
            }
            commands["pause"] -> {
                frameLayout.pause()
            }
            commands["mute"] -> {
                frameLayout.mute()
            }
            commands["unmute"] -> {
                frameLayout.unmute()
            }
            commands["fullscreen"] -> {
                // fullscreen needs a boolean first argument; with null or empty args the command
                // does nothing, while args [true] calls fullscreen(true).
                if (args != null && args.size() > 0) {
                    frameLayout.fullscreen(args.getBoolean(0))
                }
            }
        }
    }

    // Try to add the view's react tag to the jw player module.
    private fun addTag(reactTag: Int) {
        // getNativeModule may yield null, in which case nothing is registered.
        val jwPlayerModule = appContext.getNativeModule(DRNJWPlayerModule::class.java)
        jwPlayerModule?.addTag(reactTag)
    }

    // Try to remove the view's react tag from the jw player module.
    private fun removeTag(reactTag: Int) {
        val jwPlayerModule = appContext.getNativeModule(DRNJWPlayerModule::class.java)
        jwPlayerModule?.removeTag(reactTag)
    }

    @ReactProp(name = "playlistItem")
    fun setSource(frameLayout: DRNJWPlayerFrameLayout, item: ReadableMap) {
        // videoUrl is required, and a null value makes requireNotNull throw
        // IllegalArgumentException; the other four fields may be null.
        frameLayout.setPlaylistItem(
            requireNotNull(item.getString("videoUrl")),
            item.getString("mediaId"),
            item.getString("title"),
            item.getString("description"),
            item.getString("image")
        )
    }

    @ReactProp(name = "muted")
    fun setMuted(frameLayout: DRNJWPlayerFrameLayout, enabled: Boolean) {
        frameLayout.setMuted(enabled)
    }

    @ReactProp(name = "displayControls")
    fun setDisplayControls(frameLayout: DRNJWPlayerFrameLayout, enabled: Boolean) {
        frameLayout.setDisplayControls(enabled)
    }

    @ReactProp(name = "startInFullscreen")
    fun setStartInFullscreen(frameLayout: DRNJWPlayerFrameLayout, enabled: Boolean) {
        frameLayout.setStartInFullscreen(enabled)
    }

    @ReactProp(name = "stretching")
    fun setStretching(frameLayout: DRNJWPlayerFrameLayout, stretchingValue: String) {
        // A value such as "zoom" throws a RuntimeException here and never reaches the layout,
        // while "fill" passes.
        if (!allowedStretchingValues.contains(stretchingValue)) {
            throw RuntimeException("Invalid JWPlayer stretching value: $stretchingValue")
        }

        frameLayout.setStretching(stretchingValue)
    }

    @ReactProp(name = "displayTitle")
    fun setDisplayTitle(frameLayout: DRNJWPlayerFrameLayout, enabled: Boolean) {
        frameLayout.setDisplayTitle(enabled)
    }

    @ReactProp(name = "repeat")
    fun setRepeat(frameLayout: DRNJWPlayerFrameLayout, enabled: Boolean) {
        frameLayout.setRepeat(enabled)
    }

    @ReactProp(name = "displayDescription")
    fun setDisplayDescription(frameLayout: DRNJWPlayerFrameLayout, enabled: Boolean) {
        frameLayout.setDisplayDescription(enabled)
    }

    @ReactProp(name = "preload")
    fun setPreload(frameLayout: DRNJWPlayerFrameLayout, enabled: Boolean) {
        frameLayout.setPreload(enabled)
    }

    @ReactProp(name = "autoStart")
    fun setAutoStart(frameLayout: DRNJWPlayerFrameLayout, enabled: Boolean) {
        frameLayout.setAutoStart(enabled)
    }

    @ReactProp(name = "isFocused")
    fun setIsFocused(frameLayout: DRNJWPlayerFrameLayout, state: Boolean) {
        frameLayout.setIsFocused(state)
    }

    @ReactProp(name = "forceFullScreenOnLandscape")
    fun setForceFullscreenOnLandscape(frameLayout: DRNJWPlayerFrameLayout, state: Boolean) {
        frameLayout.forceFullscreenOnLandscape = state
    }

    @ReactProp(name = "advertising")
    fun setAdvertising(frameLayout: DRNJWPlayerFrameLayout, input: ReadableMap) {
        try {
            // An unknown client string logs a warning and falls back to VAST, so "foo" gives
            // AdSource.VAST. If reading the key throws NoSuchKeyException, VAST is also used.
            val client: AdSource = try {
                when (input.getString("client")) {
                    "vast" -> AdSource.VAST
                    "freewheel" -> AdSource.FW
                    "googleima" -> AdSource.IMA
                    else -> {
                        FLog.w(TAG, "Invalid ad client value ${input.getString("client")}")
                        AdSource.VAST
                    }
                }
            } catch (e: NoSuchKeyException) {
                // fallback to default (vast)
                AdSource.VAST
            }
            // A null schedule, an empty schedule, or any entry lacking a map, offset or tag
            // throws. The outer catch logs it, so no ad breaks at all are applied for that prop
            // update.
            val schedule = requireNotNull(input.getArray("schedule"))
            require(schedule.size() > 0)
            val adBreaks = mutableListOf<AdBreak>()
            // Builds one AdBreak per schedule entry in order; two entries give a list of two
            // breaks, each with its own offset and tag.
            for (i in 0 until schedule.size()) {
                val adItem = requireNotNull(schedule.getMap(i))
                val offset = requireNotNull(adItem.getString("offset"))
                val tag = requireNotNull(adItem.getString("tag"))

                adBreaks.add(
                    AdBreak.Builder()
                        .tag(tag)
                        .offset(offset)
                        .build()
                )
                FLog.d(TAG, "JWPlayer Advertisement - $offset - $tag")
            }
            // Reached only when every entry was valid.
            frameLayout.setAdvertising(adBreaks, client)
        } catch (e: Exception) {
            FLog.e(TAG, e, "failed to set JWPlayer advertising")
        }
    }
}
