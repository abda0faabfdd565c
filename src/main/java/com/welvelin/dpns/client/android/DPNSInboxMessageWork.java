package com.welvelin.dpns.client.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One inbox refresh.
 */
class DPNSInboxMessageWork {

    private final Context context;

    DPNSInboxMessageWork(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @param onMainThread Whether the caller runs on the main thread. Otherwise the refresh is
     *                     posted there, because a download with in-app messages disabled tells the
     *                     listener on the calling thread, and listeners run on the main thread.
     */
    void execute(boolean onMainThread) {
        if (onMainThread) {
            DPNSInboxManagerEngine.getInstance(context).downloadInbox();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> execute(true));
        }
    }
}
