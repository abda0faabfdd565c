// Stand-in for the AppNexus (Xandr) SDK's app-event listener, which no registry serves: events that
// an ad's page sends to the app by name.
package com.appnexus.opensdk;

public interface AppEventListener {
  void onAppEvent(AdView adView, String name, String data);
}
