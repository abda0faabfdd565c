// Stand-in for the AppNexus (Xandr) SDK's global settings, which no registry serves. The ad service
// is not rebuilt: init tells the listener on the main
// thread; with Open Measurement on, ad views keep their friendly obstructions for measurement.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class SDKSettings {
  static boolean omEnabled;

  public interface InitListener {
    void onInitFinished(boolean success);
  }

  private SDKSettings() {}

  public static void init(Context context, InitListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinished(context != null));
  }

  public static void setOMEnabled(boolean enabled) { omEnabled = enabled; }

  // Requests are answered on the main thread either way.
  public static void enableBackgroundThreading(boolean enabled) {}
}
