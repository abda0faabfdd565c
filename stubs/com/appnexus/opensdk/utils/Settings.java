// Stand-in for the AppNexus (Xandr) SDK's shared settings, which no registry serves: debug_mode makes
// the ad views log each request and its result.
package com.appnexus.opensdk.utils;

public final class Settings {
  private static final Settings settings = new Settings();

  public boolean debug_mode = false;

  public static Settings getSettings() { return settings; }
}
