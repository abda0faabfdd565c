// Stand-in for the JW Player SDK's logo configuration (no registry serves the SDK).
package com.longtailvideo.jwplayer.configuration;

public class LogoConfig {
  private boolean hide;

  public boolean getHide() { return hide; }

  public static class Builder {
    private final LogoConfig config = new LogoConfig();

    public Builder hide(boolean hide) { config.hide = hide; return this; }
    public LogoConfig build() { return config; }
  }
}
