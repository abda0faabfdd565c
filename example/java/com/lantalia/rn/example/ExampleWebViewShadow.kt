package com.lantalia.rn.example

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The web engine's part: a script evaluated in a web view prints its first line (robolectric.properties names this shadow). */
@Implements(WebView::class)
class ExampleWebViewShadow : ShadowWebView() {
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    super.evaluateJavascript(script, callback)
    ExampleHost.current?.out?.invoke("webview evaluate ${script.lineSequence().first()}")
  }
}
