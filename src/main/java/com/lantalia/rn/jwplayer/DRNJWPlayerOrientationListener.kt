package com.lantalia.rn.jwplayer

import android.hardware.SensorManager
import android.view.OrientationEventListener
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.UIManagerModule

/**
 * Enable an OrientationEventListener on a DRNJWPlayerFrameLayout to support its rotation.
 * The enable/disable of the listener is managed by <code>DRNJWPlayerModule</code> (check the docs).
 *
 * Contrary to all the other native modules here a couple things deserves to be described:
 *  - The OrientationListener managed the full screen only when it is enabled. The enable/disable of the
 *    listener is managed by <code>DRNJWPlayerModule</code> (check the docs).
 *  - Even when we need to manage the orientation of several instances of DRNJWLayerFrameLayout (i.e. a
 *    FlatList with multiple instance of DRNJWPlayer) we are going to use only one instance of this class
 *    because when more than one player is displayed together <code>DRNJWPlayerModule</code> will take care
 *    of enabling the orientation listener to the visible (it shows at least one pixel) in the windows and
 *    that is the closest to the top edge the window of all the visible DRNJWPlayer.
 *
 * This listener uses the react tag of the DRNJWPlayerFrameLayout to switch its fullscreen relying on
 * its fullscreen method
 */
class DRNJWPlayerOrientationListener(
  reactTag: Int,
  private val applicationContext: ReactApplicationContext
) : OrientationEventListener(
  applicationContext,
  SensorManager.SENSOR_DELAY_UI
) {

  companion object {
    private val TAG = DRNJWPlayerOrientationListener::class.java.simpleName
  }

  /**
   * The module rewrites this to point the shared listener at a different player.
   */
  var reactTag: Int = -1
  /**
   * Remembers the last acted-on state so fullscreen changes fire once per rotation, not on every
   * sensor event.
   */
  private var isInLandscape: Boolean = false

  init {
    this.reactTag = reactTag
  }

  override fun onOrientationChanged(orientation: Int) {

    // Angles outside these bands, such as 45, or -1 when the device lies flat, match nothing and
    // leave the state unchanged.
    val isInLandscapeNow = isLandscapeLeft(orientation) || isLandscapeRight(orientation)

    if (!isInLandscape && isInLandscapeNow) {
      // let's make the fullscreen
      enterFullscreen()
      // Set even when enterFullscreen skipped the player, so no new attempt happens until portrait
      // is seen again.
      isInLandscape = true
    } else if (isPortrait(orientation) && isInLandscape) {
      // let's exit the fullscreen
      exitFullscreen()
      // Only near-upright portrait ends landscape; upside-down (about 180) does not.
      isInLandscape = false
    }
  }

  /**
   * Put the DRNJWPlayerFrameLayout identified by reactTag in fullscreen
   */
  private fun enterFullscreen() {
    val uiManagerModule = applicationContext.getNativeModule(UIManagerModule::class.java)
    uiManagerModule?.let {
      try {
        val drnJWPlayerFrameLayout = uiManagerModule.resolveView(reactTag) as? DRNJWPlayerFrameLayout
        // An already fullscreen player is not marked, so it is not taken out of fullscreen on
        // return to portrait.
        if (drnJWPlayerFrameLayout != null && !drnJWPlayerFrameLayout.isFullscreen()) {
          // enter fullscreen
          drnJWPlayerFrameLayout.fullscreen(true)

          // enabled fullscreen by landscape
          drnJWPlayerFrameLayout.enteredFullscreenByLandscape = true
        } else {
          FLog.w(TAG, "DRNJWPlayerFrameLayout not resolved by react tag ${reactTag}")
        }
      } catch (e: Exception) {
        FLog.e(TAG, e.localizedMessage, e)
      }
    }
  }

  /**
   * Take the DRNJWPlayerFrameLayout identified by reactTag out of fullscreen,
   * if it entered fullscreen by landscape
   */
  private fun exitFullscreen() {
    val uiManagerModule = applicationContext.getNativeModule(UIManagerModule::class.java)
    uiManagerModule?.let {
      try {
        val drnJWPlayerFrameLayout = uiManagerModule.resolveView(reactTag) as? DRNJWPlayerFrameLayout
        // Only fullscreen entered by rotation is exited here; fullscreen entered another way
        // stays.
        if (drnJWPlayerFrameLayout != null && drnJWPlayerFrameLayout.enteredFullscreenByLandscape) {
          // exit fullscreen
          drnJWPlayerFrameLayout.fullscreen(false)

          // fullscreen no longer entered by landscape
          drnJWPlayerFrameLayout.enteredFullscreenByLandscape = false
        } else {
          FLog.w(TAG, "DRNJWPlayerFrameLayout not resolved by react tag ${reactTag}")
        }
      } catch (e: Exception) {
        FLog.e(TAG, e.localizedMessage, e)
      }
    }
  }

  private fun isLandscapeLeft(orientation: Int): Boolean {
    return orientation >= 85 && orientation <= 95
  }

  private fun isLandscapeRight(orientation: Int): Boolean {
    return orientation >= 265 && orientation <= 275
  }

  private fun isPortrait(orientation: Int): Boolean {
    // Portrait spans the 0/360 wrap-around: 356 to 359 and 0 to 4 (not -1, the unknown orientation).
    return orientation > 355 || orientation in 0..4
  }
}
