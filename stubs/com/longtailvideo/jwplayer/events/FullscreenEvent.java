// Stand-in for the JW Player SDK's fullscreen event (no registry serves the SDK).
package com.longtailvideo.jwplayer.events;

public class FullscreenEvent {
  private final boolean fullscreen;

  public FullscreenEvent(boolean fullscreen) { this.fullscreen = fullscreen; }

  public boolean getFullscreen() { return fullscreen; }
}
