// Stand-in for the JW Player SDK's fullscreen handler interface (no registry serves the SDK).
package com.longtailvideo.jwplayer.fullscreen;

import android.view.ViewGroup;

public interface FullscreenHandler {
  void onFullscreenRequested();
  void onFullscreenExitRequested();
  void onResume();
  void onPause();
  void onDestroy();
  void updateLayoutParams(ViewGroup.LayoutParams layoutParams);
  void onAllowRotationChanged(boolean allowRotation);
  void setUseFullscreenLayoutFlags(boolean useFlags);
}
