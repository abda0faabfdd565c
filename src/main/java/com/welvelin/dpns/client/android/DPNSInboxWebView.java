package com.welvelin.dpns.client.android;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows the web content of an inbox item: its zip content unpacked into
 * filesDir/&lt;requestId&gt;/, entered through index.html, else its extracted URL.
 */
public class DPNSInboxWebView extends WebView {

    static final String ENTRY_FILE = "index.html";

    public DPNSInboxWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void load(DPNSInboxItem item) {
        File entry = new File(new File(getContext().getFilesDir(), String.valueOf(item.getRequestId())), ENTRY_FILE);
        if (entry.isFile()) {
            // Needed from Android 11 on to read the unpacked files.
            getSettings().setAllowFileAccess(true);
            loadUrl(Uri.fromFile(entry).toString());
        } else if (item.getExtractedUrl() != null) {
            loadUrl(item.getExtractedUrl().toString());
        }
    }
}
