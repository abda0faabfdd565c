// Stand-in for the AppNexus (Xandr) SDK's click-through choice, which no registry serves: where a
// tapped ad opens. The banner view opens taps in the device's browser.
package com.appnexus.opensdk;

public enum ANClickThroughAction {
  OPEN_DEVICE_BROWSER
}
