// Stand-in for the Gigya sign-in SDK's web bridge interface (no registry serves the SDK); the
// stand-in Gigya's createWebBridge implements it.
package com.gigya.android.sdk.ui.plugin;

import android.view.View;
import android.webkit.WebView;
import com.gigya.android.sdk.GigyaPluginCallback;

public interface IGigyaWebBridge<T> {
  void attachTo(WebView webView, GigyaPluginCallback<T> pluginCallback, View progressView);

  void detachFrom(WebView webView);

  boolean invoke(String url);
}
