/*
 * Reads a JavaScript asset and runs it inside an ad's WebView by wrapping it in a self-invoking
 * function that appends a script element to the page head. The asset text is URL-encoded and then
 * Base64-encoded, so it can sit inside a single-quoted JS string literal; the page reverses both
 * steps with window.atob and decodeURIComponent. The snippet returns true or a JSON error string,
 * and that value is only logged.
 */
package com.lantalia.rn.appnexus

import android.util.Base64
import android.webkit.WebView

import com.facebook.common.logging.FLog
import com.facebook.react.bridge.ReactContext

import java.io.InputStream
import java.net.URLEncoder

object AdWebViewScriptInjector {
    private val TAG = this.javaClass.simpleName

    fun injectScripts(webView: WebView, reactContext: ReactContext) {

        // The payload holds only Base64 characters, so it cannot end the quoted literal early; the
        // callback receives the snippet's result as a JSON string.
        webView.evaluateJavascript("javascript:(function(d, script) {\n" +
            "try {\n" +
            "   script = d.createElement('script');\n" +
            "   script.type = 'text/javascript';\n" +
            "   script.async = true;\n" +
            "   script.innerHTML = decodeURIComponent(window.atob('${encodeScript(readFileContents("omid-validation-verification-script-v1.js", reactContext))}'));" +
            "   d.getElementsByTagName('head')[0].appendChild(script);\n" +
            "   console.log('added verification script');\n" +
            "   return true;\n" +
            "} catch(error) { console.log(error); return JSON.stringify(error, null, 2); }\n" +
            "}(document));") { value -> FLog.d(TAG, "Received value: $value") }
    }

    /**
     * Throws if the asset is missing, and decodes the bytes with the platform default charset.
     */
    private fun readFileContents(fileName: String, reactContext: ReactContext): String {
        val inputStream: InputStream = reactContext.assets.open(fileName)
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()
        return String(buffer)
    }

    // URL-encoded for decodeURIComponent, then Base64 for window.atob on the JS side
    private fun encodeScript(contents: String): String {
        // URLEncoder turns spaces into "+", which decodeURIComponent would keep as a plus, so "a
        // b" becomes "a+b" and then "a%20b", which decodes back to "a b"; a literal "+" in the
        // source is already "%2B".
        return Base64.encodeToString(URLEncoder.encode(contents, "UTF-8").replace("+", "%20").toByteArray(), Base64.NO_WRAP)
    }
}
