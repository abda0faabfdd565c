/*
 * Shows one inbox message as a popup dialog. onCreate reads the serialized item from the Intent
 * extras and finishes at once if it is absent. It then sizes the root layout as full screen or
 * banner from the item's format, fills either the web view or the title and text views, and marks
 * the item read through the inbox engine. The web view is destroyed in onDestroy.
 */
package com.welvelin.dpns.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.welvelin.dpns.client.android.inbox.R;

/**
 * Entry point for Inbox Pop up Messages
 */
public class DPNSInboxMessageActivity extends AppCompatActivity {

    private DPNSInboxItem popupMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent == null || intent.getExtras() == null
                || !intent.getExtras().containsKey("com.welvelin.dpns.client.android.pnsInboxItem")) {
            finish();
            return;
        }

        // This is a deserialized copy; marking it read below still updates the stored item because
        // the engine matches by request id.
        popupMessage = (DPNSInboxItem) intent.getExtras().getSerializable("com.welvelin.dpns.client.android.pnsInboxItem");
        setContentView(R.layout.dpns_inbox_popup_dialog);
        LinearLayout rootLayout = findViewById(R.id.root);
        boolean isBigMessage = popupMessage.getFormat() != null && popupMessage.getFormat() == DPNSInboxItemFormat.FULLSCREEN;
        // FULLSCREEN hides the status bar and stretches the root to its parent with zero margins;
        // any other or missing format uses the fixed banner height from resources.
        if (isBigMessage) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            rootLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            if (rootLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) rootLayout.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        } else {
            int height = getResources().getDimensionPixelSize(R.dimen.dpns_inbox_message_banner_popup_height);
            rootLayout.getLayoutParams().height = height;
        }

        handleMessage();
        // The application context is passed because the engine singleton keeps whichever context
        // first created it.
        DPNSInboxManagerEngine.getInstance(getApplicationContext()).markInboxItemAsRead(popupMessage, true);
        findViewById(R.id.close).setOnClickListener(view -> onBackPressed());
    }

    private void handleMessage() {
        // When zip content is present, only the web view is filled and the title and text views
        // stay as the layout declares them.
        if (popupMessage.hasHtmlContent()) {
            DPNSInboxWebView webView = findViewById(R.id.message_view);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                webView.load(popupMessage);
            }
        } else {
            AppCompatTextView title = findViewById(R.id.title);
            if (title != null) {
                // Title and text are rendered as HTML markup; an empty or null value leaves an
                // empty but visible view.
                title.setText(
                        !TextUtils.isEmpty(popupMessage.getTitle()) ?
                                Html.fromHtml(popupMessage.getTitle()) : ""
                );
                title.setVisibility(View.VISIBLE);
            }
            AppCompatTextView message = findViewById(R.id.message);
            if (message != null) {
                message.setText(
                        !TextUtils.isEmpty(popupMessage.getText()) ?
                                Html.fromHtml(popupMessage.getText()) : ""
                );
                // Lets long text scroll inside the view instead of being cut off.
                message.setMovementMethod(new ScrollingMovementMethod());
                message.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        DPNSInboxWebView webView = findViewById(R.id.message_view);
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
