package com.lantalia.rn.jwplayer

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import com.facebook.common.logging.FLog
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.NativeViewHierarchyManager
import com.facebook.react.uimanager.UIManagerModule
import org.wonday.orientation.OrientationModule

/**
 * UIManager Module class that will track all instances of this DRNJWPlayer module.
 * It's responsible of enabling and disabling the native module that are responsible of
 * changing the orientation accordingly to the ORIENTATION props in order to fulfill the following business logic:
 *    1) When the video enters into full screen the orientation is unlocked, and <code>DRNJWPlayerOrientationListener</code>
 *       switches the player to fullscreen when the device is rotated to landscape.
 *    2) When the video is not in fullscreen, orientation changes are ignored and orientation is locked to match the value contained in
 *       ORIENTATION props current value.
 *    3) In order to support more instances of this view manager and to support the onScroll event when we have a list of multiple instance of this player
 *       we will track the status of multiple instance of this particular player and we subscribe the orientation module only to the player
 *       that is displayed on the screen (even partially). Every time the DRNJWPlayer changes its visibility we re-evaluate here if orientation has to be
 *       lock to the player, or unlocked and let a particular instance on DRNJWPlayerFrameLayout to subscribe the DRNJWPlayerOrientationListener
 */
@ReactModule(name = DRNJWPlayerModule.REACT_CLASS)
class DRNJWPlayerModule(private val appContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(appContext), LifecycleEventListener {

  /**
   * Stays null until JS sends a valid value to setOrientation; while null, lockToOrientation and
   * unlockOrientation do nothing.
   */
  private var orientation: Orientation? = null

  /**
   * One listener shared by every player; it exists only while some player qualifies to handle
   * rotation.
   */
  private var orientationListener: DRNJWPlayerOrientationListener? = null

  /**
   * The value strings must match exactly, case included, what JS passes to setOrientation.
   */
  enum class Orientation(val value: String) {
    PORTRAIT("PORTRAIT"),
    LANDSCAPE_LEFT("LANDSCAPE-LEFT"),
    LANDSCAPE_RIGHT("LANDSCAPE-RIGHT"),
    PORTRAIT_UPSIDEDOWN("PORTRAIT-UPSIDEDOWN")
  }

  /**
   * A set, so a duplicate tag is ignored by addTag and does not trigger another visibility check.
   */
  internal val reactTags = mutableSetOf<Int>()

  fun addTag(reactTag: Int) {
    if (!reactTags.contains(reactTag)) {
      reactTags.add(reactTag)

      // re-evaluate which player handles the orientation
      this.checkPlayersVisibility()
    }
  }

  fun removeTag(reactTag: Int) {
    if (reactTags.contains(reactTag)) {
      reactTags.remove(reactTag)

      // re-evaluate which player handles the orientation
      this.checkPlayersVisibility()
    }
  }

  /**
   * Parse a requested orientation string into an Orientation value, or null if parsing fails.
   */
  @ReactMethod
  fun setOrientation(orientationString: String) {

    // An unknown string clears the previous value rather than keeping it, so later lock and unlock
    // calls become no-ops.
    orientation = when (orientationString) {
      Orientation.LANDSCAPE_RIGHT.value -> Orientation.LANDSCAPE_RIGHT
      Orientation.LANDSCAPE_LEFT.value -> Orientation.LANDSCAPE_LEFT
      Orientation.PORTRAIT_UPSIDEDOWN.value -> Orientation.PORTRAIT_UPSIDEDOWN
      Orientation.PORTRAIT.value -> Orientation.PORTRAIT
      else -> {
        FLog.e(TAG, "Invalid orientation value ${orientationString}")
        null
      }
    }
  }

  /**
   * Lock the screen to the requested orientation (orientation)
   */
  internal fun lockToOrientation() {
    orientation?.let { requestedOrientation ->
      // call lock methods on orientation static library
      val orientationModule = appContext.getNativeModule(OrientationModule::class.java)
      // If OrientationModule is not registered, the screen is left as it is.
      orientationModule?.let {
        when (requestedOrientation) {
          Orientation.PORTRAIT_UPSIDEDOWN -> it.lockToPortraitUpsideDown()
          Orientation.PORTRAIT -> it.lockToPortrait()
          Orientation.LANDSCAPE_RIGHT -> it.lockToLandscapeRight()
          Orientation.LANDSCAPE_LEFT -> it.lockToLandscapeLeft()
          else -> {}
        }
      }
    }
  }

  /**
   * Unlock the orientation of the screen (for instance when the video is played in fullscreen)
   */
  internal fun unlockOrientation() {
    // Unlocking only applies once an orientation was requested, so the screen is never unlocked
    // without a value to lock back to.
    if (orientation != null) {
      // call unlock method on orientation static library
      val orientationModule = appContext.getNativeModule(OrientationModule::class.java)
      orientationModule?.let {
        it.unlockAllOrientations()
      }
    }
  }

  /**
   * Register to the orientation listener accordingly to the identifier of one DRNJWPlayerFrameLayout
   * that is the selected one for the orientation management.
   * For other invocation passed when using multiple instance of DRNJWPlayer it will simply change the react tag
   * because all other instance of the DRNJWPlayerFrameLayout are using always the same instance of the listener
   */
  internal fun registerOrientationListener(reactTag: Int) {
    // Reusing the instance keeps it enabled and avoids adding this module as a lifecycle listener
    // twice; only the target player changes.
    if (orientationListener != null) {
      orientationListener!!.reactTag = reactTag
    } else {
      orientationListener = DRNJWPlayerOrientationListener(reactTag, this.appContext)
      orientationListener?.enable()

      // subscribe the home resume and pause
      appContext.addLifecycleEventListener(this)
    }
  }

  /**
   * Also called when no listener exists; a later registration then creates a new one and
   * subscribes to lifecycle events again.
   */
  internal fun unregisterOrientationListener() {
    orientationListener?.disable()
    orientationListener = null

    appContext.removeLifecycleEventListener(this)
  }

  /**
   * Look for the visible player, shown in its javascript screen and forcing fullscreen on landscape,
   * that is closest to the top of the window, and attach the orientation listener to it.
   * If there is none, lock the orientation and remove the listener.
   */
  @ReactMethod
  fun checkPlayersVisibility() {

    // no players tracked: lock the orientation
    if (reactTags.isEmpty()) {
      // With no players left, the screen returns to the requested orientation without measuring
      // anything, and the orientation listener is removed.
      this.lockToOrientation()
      this.unregisterOrientationListener()
      return
    }

    //  get the UIManager from the react context
    val uiManagerModule = appContext.getNativeModule(UIManagerModule::class.java)
    uiManagerModule?.let {
      // The block runs on the UI thread after pending view updates are applied, so newly mounted
      // players can be resolved and measured.
      uiManagerModule.addUIBlock { nativeViewHierarchyManager ->

        // check the player that better fits the visibility and the order in list
        val windowSize = getWindowSize()
        var bestReactTag: Int? = null
        // Smallest window top wins; starting at Int.MAX_VALUE lets any visible candidate beat it.
        // Example: tops 300 and -100 (scrolled partly off) pick the -100 player.
        var visibilityLevel = Int.MAX_VALUE

        reactTags.forEach { reactTag ->
          val drnJWPlayerFrameLayout: DRNJWPlayerFrameLayout? =
            uiManagerModule.resolveView(reactTag) as? DRNJWPlayerFrameLayout

          if (drnJWPlayerFrameLayout == null) {
            FLog.w(TAG, "Could not find DRNJWPlayerFrameLayout with tag ${reactTag}")
          } else if (drnJWPlayerFrameLayout.visibility == View.VISIBLE && drnJWPlayerFrameLayout.isInJavascriptScreen && drnJWPlayerFrameLayout.forceFullscreenOnLandscape) {
            val windowVisibilityLevel = getWindowYIfVisible(drnJWPlayerFrameLayout, nativeViewHierarchyManager, windowSize)
            windowVisibilityLevel?.let {
              if (windowVisibilityLevel < visibilityLevel) {
                bestReactTag = reactTag
                visibilityLevel = windowVisibilityLevel
              }
            }

          }
        }

        // The winner gets the listener before the screen is unlocked, so the first rotation
        // already reaches the right player.
        if (bestReactTag != null) {
          registerOrientationListener(bestReactTag as Int)

          // unlock general orientation of the screen
          unlockOrientation()
        } else {
          // lock general orientation of the screen
          lockToOrientation()

          // remove orientation listener
          unregisterOrientationListener()
        }
      }
    }

  }

  internal fun getWindowYIfVisible(
    view: DRNJWPlayerFrameLayout,
    nativeViewHierarchyManager: NativeViewHierarchyManager,
    windowSize: Point
  ): Int? {
    return getViewRectInWindow(view, nativeViewHierarchyManager).let {
      if (isViewRectInViewPort(it, windowSize)) {
        FLog.d(TAG, "player ${view.id} is within viewport")

        // return top so we will treat equally a component with the bottom visible and another with top visible
        it.top
      } else {
        FLog.d(TAG, "player ${view.id} is outside viewport")

        null
      }
    }
  }

  private fun isViewRectInViewPort(viewRect: Rect, windowSize: Point): Boolean {
    // True when the rect overlaps the window, with more than 10 px below the top edge. Example: a
    // 1920 px tall window, a rect with top -500 and bottom 5 counts as outside.
    return viewRect.left <= windowSize.x && viewRect.right > 0 && viewRect.top <= windowSize.y && viewRect.bottom > 10
  }

  /**
   * Compute the rect of the view in window coordinates
   * @param view - the view to measure
   * @return the Rect in the window
   */
  private fun getViewRectInWindow(
    view: DRNJWPlayerFrameLayout,
    nativeViewHierarchyManager: NativeViewHierarchyManager
  ): Rect {
    val xy = IntArray(4)
    // Only the x and y written here are used; the size comes from the view itself.
    nativeViewHierarchyManager.measureInWindow(view.id, xy);

    return Rect(xy[0], xy[1], xy[0] + view.width, xy[1] + view.height)
  }

  internal fun getWindowSize(): Point {
    val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val windowSize = Point()
    // Display size in pixels, used as the viewport bounds.
    wm.defaultDisplay.getSize(windowSize)

    return windowSize
  }

  /**
   * DRNJWPlayerFrameLayout has entered full screen
   */
  fun onFullscreenEnter() {
    // Lets the device rotate freely while the video is fullscreen.
    unlockOrientation()
  }

  /**
   * Video has exit full screen
   */
  fun onFullscreenExit() {
    // Restores the requested orientation, if any, once fullscreen ends.
    lockToOrientation()
  }

  override fun onHostResume() {
    // The sensor listener only runs while the host is in the foreground.
    orientationListener?.enable()
  }

  override fun onHostPause() {
    orientationListener?.disable()
  }

  override fun onHostDestroy() {
    orientationListener?.disable()

    // No further lifecycle callbacks are wanted once the host is destroyed.
    appContext.removeLifecycleEventListener(this)
  }

  companion object {
    internal val TAG = DRNJWPlayerModule::class.java.simpleName
    const val REACT_CLASS = "DRNJWPlayerModule"
  }

  /**
   * Define the name of the native react module. JS layer, when querying for this, will
   * receive this specific string here.
   */
  override fun getName(): String {
    // Must match the @ReactModule name, since JS looks the module up by this string.
    return REACT_CLASS
  }
}
