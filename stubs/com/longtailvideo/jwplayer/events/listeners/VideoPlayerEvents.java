// Stand-in for the JW Player SDK's player listener interfaces (no registry serves the SDK): the ones
// the project's player layout and keep-screen-on handler implement.
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.events.CompleteEvent;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.IdleEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;

public interface VideoPlayerEvents {
  interface OnFullscreenListener { void onFullscreen(FullscreenEvent event); }
  interface OnCompleteListener { void onComplete(CompleteEvent event); }
  interface OnPlayListener { void onPlay(PlayEvent event); }
  interface OnPauseListener { void onPause(PauseEvent event); }
  interface OnIdleListener { void onIdle(IdleEvent event); }
}
