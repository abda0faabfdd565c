package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

import java.util.Date;

/**
 * One inbox refresh.
 */
class DPNSInboxMessageWork {

    private final Context context;

    DPNSInboxMessageWork(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @param force Download now. Without it the download is skipped while the last update is more
     *              recent than the periodic refresh interval.
     */
    void execute(boolean force) {
        Date last = DPNSInboxPreferences.getInstance(context).getLastInboxUpdateTime();
        long interval = DPNSConstants.INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL_TIME_UNIT.toMillis(15L);
        if (!force && last != null && System.currentTimeMillis() - last.getTime() < interval) {
            if (DPNSLog.LOG_ENABLED) Log.d("DPNS", "Inbox was updated recently, skipping the refresh.");
            return;
        }
        DPNSInboxManagerEngine.getInstance(context).downloadInbox();
    }
}
