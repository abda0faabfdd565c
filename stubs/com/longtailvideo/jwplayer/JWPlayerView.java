// Stand-in for the JW Player SDK's player view: no registry serves the SDK, and its video renderer
// is not rebuilt. A plain view that keeps the player state its calls set (playing, muted, controls,
// fullscreen) and tells its listeners. An autostart config starts playing once the view is attached;
// the playing item finishes when finishItem() is called (the renderer's part, taken by the run):
// the complete listeners are told, and with repeat on the item plays again.
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.widget.FrameLayout;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.CompleteEvent;
import com.longtailvideo.jwplayer.events.FullscreenEvent;
import com.longtailvideo.jwplayer.events.IdleEvent;
import com.longtailvideo.jwplayer.events.PauseEvent;
import com.longtailvideo.jwplayer.events.PlayEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.fullscreen.FullscreenHandler;
import java.util.ArrayList;
import java.util.List;

public class JWPlayerView extends FrameLayout {
  private final PlayerConfig config;
  private PlayerState state = PlayerState.IDLE;
  private boolean mute;
  private boolean controls;
  private boolean fullscreen;
  private FullscreenHandler fullscreenHandler;
  private final List<VideoPlayerEvents.OnFullscreenListener> fullscreenListeners = new ArrayList<>();
  private final List<VideoPlayerEvents.OnCompleteListener> completeListeners = new ArrayList<>();
  private final List<VideoPlayerEvents.OnPlayListener> playListeners = new ArrayList<>();
  private final List<VideoPlayerEvents.OnPauseListener> pauseListeners = new ArrayList<>();
  private final List<VideoPlayerEvents.OnIdleListener> idleListeners = new ArrayList<>();

  public JWPlayerView(Context context, PlayerConfig config) {
    super(context);
    this.config = config;
    this.controls = config.getControls();
    if (config.getAutostart()) {
      post(this::play);
    }
  }

  public PlayerConfig getConfig() { return config; }
  public PlayerState getState() { return state; }
  public boolean getMute() { return mute; }
  public void setMute(boolean mute) { this.mute = mute; }
  public boolean getControls() { return controls; }
  public void setControls(boolean controls) { this.controls = controls; }
  public boolean getFullscreen() { return fullscreen; }
  public void setFullscreenHandler(FullscreenHandler handler) { this.fullscreenHandler = handler; }

  /**
   * This stub plays nothing: it only moves the state to PLAYING and tells the play listeners at
   * once, even with no playlist, where the SDK loads and renders the media first.
   */
  public void play() {
    if (state == PlayerState.PLAYING) return;
    state = PlayerState.PLAYING;
    for (VideoPlayerEvents.OnPlayListener l : new ArrayList<>(playListeners)) l.onPlay(new PlayEvent());
  }

  public void pause() {
    if (state != PlayerState.PLAYING) return;
    state = PlayerState.PAUSED;
    for (VideoPlayerEvents.OnPauseListener l : new ArrayList<>(pauseListeners)) l.onPause(new PauseEvent());
  }

  public void stop() {
    if (state == PlayerState.IDLE) return;
    state = PlayerState.IDLE;
    for (VideoPlayerEvents.OnIdleListener l : new ArrayList<>(idleListeners)) l.onIdle(new IdleEvent());
  }

  /** The playing item reached its end. */
  public void finishItem() {
    if (state != PlayerState.PLAYING) return;
    state = PlayerState.COMPLETE;
    for (VideoPlayerEvents.OnCompleteListener l : new ArrayList<>(completeListeners)) l.onComplete(new CompleteEvent());
    if (config.getRepeat()) play();
  }

  /**
   * Only the handler and the fullscreen listeners are told here; the view's own layout and the
   * screen's orientation are left alone, and allowRotation is ignored.
   */
  public void setFullscreen(boolean fullscreen, boolean allowRotation) {
    if (this.fullscreen == fullscreen) return;
    this.fullscreen = fullscreen;
    if (fullscreenHandler != null) {
      if (fullscreen) fullscreenHandler.onFullscreenRequested(); else fullscreenHandler.onFullscreenExitRequested();
    }
    for (VideoPlayerEvents.OnFullscreenListener l : new ArrayList<>(fullscreenListeners)) l.onFullscreen(new FullscreenEvent(fullscreen));
  }

  public void onResume() { if (fullscreenHandler != null) fullscreenHandler.onResume(); }
  public void onPause() { if (fullscreenHandler != null) fullscreenHandler.onPause(); }
  /**
   * Only the fullscreen handler is told here; the state, the listeners and a posted autostart
   * stay, where the SDK releases its player.
   */
  public void onDestroy() { if (fullscreenHandler != null) fullscreenHandler.onDestroy(); }

  public void addOnFullscreenListener(VideoPlayerEvents.OnFullscreenListener l) { fullscreenListeners.add(l); }
  public void removeOnFullscreenListener(VideoPlayerEvents.OnFullscreenListener l) { fullscreenListeners.remove(l); }
  public void addOnCompleteListener(VideoPlayerEvents.OnCompleteListener l) { completeListeners.add(l); }
  public void removeOnCompleteListener(VideoPlayerEvents.OnCompleteListener l) { completeListeners.remove(l); }
  public void addOnPlayListener(VideoPlayerEvents.OnPlayListener l) { playListeners.add(l); }
  public void removeOnPlayListener(VideoPlayerEvents.OnPlayListener l) { playListeners.remove(l); }
  public void addOnPauseListener(VideoPlayerEvents.OnPauseListener l) { pauseListeners.add(l); }
  public void removeOnPauseListener(VideoPlayerEvents.OnPauseListener l) { pauseListeners.remove(l); }
  public void addOnIdleListener(VideoPlayerEvents.OnIdleListener l) { idleListeners.add(l); }
  public void removeOnIdleListener(VideoPlayerEvents.OnIdleListener l) { idleListeners.remove(l); }
}
