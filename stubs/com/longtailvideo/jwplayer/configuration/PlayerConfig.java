// Stand-in for the JW Player SDK's player configuration (no registry serves the SDK): the settings
// the project sets, kept for the player view stand-in.
package com.longtailvideo.jwplayer.configuration;

import com.longtailvideo.jwplayer.media.ads.Advertising;
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem;
import java.util.List;

public class PlayerConfig {
  private LogoConfig logoConfig;
  private boolean controls;
  private List<PlaylistItem> playlist;
  private String stretching = "uniform";
  private boolean displayTitle = true;
  private boolean displayDescription = true;
  private boolean repeat;
  private boolean preload;
  private boolean autostart;
  private Advertising advertising;

  public LogoConfig getLogoConfig() { return logoConfig; }
  public boolean getControls() { return controls; }
  public List<PlaylistItem> getPlaylist() { return playlist; }
  public void setPlaylist(List<PlaylistItem> playlist) { this.playlist = playlist; }
  public String getStretching() { return stretching; }
  public void setStretching(String stretching) { this.stretching = stretching; }
  public boolean getDisplayTitle() { return displayTitle; }
  public void setDisplayTitle(boolean displayTitle) { this.displayTitle = displayTitle; }
  public boolean getDisplayDescription() { return displayDescription; }
  public void setDisplayDescription(boolean displayDescription) { this.displayDescription = displayDescription; }
  public boolean getRepeat() { return repeat; }
  public void setRepeat(boolean repeat) { this.repeat = repeat; }
  public boolean getPreload() { return preload; }
  public void setPreload(boolean preload) { this.preload = preload; }
  public boolean getAutostart() { return autostart; }
  public void setAutostart(boolean autostart) { this.autostart = autostart; }
  public Advertising getAdvertising() { return advertising; }
  public void setAdvertising(Advertising advertising) { this.advertising = advertising; }

  /**
   * This stub's Builder sets only the logo and the controls; any other setting must go through the
   * setters on the built config, where the SDK's Builder offers them all.
   */
  public static class Builder {
    private final PlayerConfig config = new PlayerConfig();

    public Builder logoConfig(LogoConfig logoConfig) { config.logoConfig = logoConfig; return this; }
    public Builder controls(boolean controls) { config.controls = controls; return this; }
    public PlayerConfig build() { return config; }
  }
}
