// Stand-in for the Gigya sign-in SDK's plugin event (no registry serves the SDK): the parameters of
// a screen-set event or a refused request, as the stand-in web bridge got them.
package com.gigya.android.sdk.ui.plugin;

import java.util.Map;

public class GigyaPluginEvent {
  private final Map<String, Object> eventMap;

  public GigyaPluginEvent(Map<String, Object> eventMap) {
    this.eventMap = eventMap;
  }
}
