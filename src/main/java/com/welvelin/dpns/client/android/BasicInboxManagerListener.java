/*
 * For each fetched item, the listener finds its saved copy and decides from that copy's read state
 * whether to start the popup activity; errors are only logged.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * The default inbox listener: shows each fetched popup item in {@link DPNSInboxMessageActivity},
 * unless its saved copy has been read already.
 */
public class BasicInboxManagerListener implements DPNSInboxManagerListener {

    @Override
    public void onInboxItemsUpdated(Context context, List<DPNSInboxItem> fetched, List<DPNSInboxItem> saved) {
        for (DPNSInboxItem item : fetched) {
            // The lookup uses DPNSInboxItem's equals. A result of -1 means there is no saved copy,
            // which counts as unread.
            int index = saved.indexOf(item);
            if (item.isPopup() && (index == -1 || !saved.get(index).isRead())) {
                Intent intent = new Intent(context, DPNSInboxMessageActivity.class);
                intent.putExtra("com.welvelin.dpns.client.android.pnsInboxItem", item);
                // The context need not be an activity, so the start asks for a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public void onError(Context context, Throwable error) {
        if (DPNSLog.LOG_ENABLED) Log.e("DPNS", "Failed to download inbox.", error);
    }
}
