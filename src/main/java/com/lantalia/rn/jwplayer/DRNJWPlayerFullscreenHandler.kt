/*
 * Satisfies JW Player's FullscreenHandler with empty callbacks, so DRNJWPlayerFrameLayout handles
 * fullscreen layout itself.
 */
package com.lantalia.rn.jwplayer

import android.view.ViewGroup
import com.longtailvideo.jwplayer.fullscreen.FullscreenHandler

class DRNJWPlayerFullscreenHandler : FullscreenHandler {
    override fun onFullscreenRequested() {}
    override fun onFullscreenExitRequested() {}


    override fun onResume() {}
    override fun onPause() {}
    override fun onDestroy() {}
    override fun updateLayoutParams(layoutParams: ViewGroup.LayoutParams) {}
    override fun onAllowRotationChanged(allowRotation: Boolean) {}
    override fun setUseFullscreenLayoutFlags(useFlags: Boolean) {}
}
