package com.welvelin.dpns.client.android;

import android.app.Activity;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

/**
 * Lifecycle callback that schedules periodic inbox message updates while an activity is started
 * and cancels them when it is stopped.
 */
public class DPNSInboxLifecycleCallback extends DPNSLifecycleCallback {

    @Override
    public void onActivityStarted(Activity activity) {
        // The 15 is paired with the interval unit constant. WorkManager raises periodic intervals
        // below 15 minutes to that minimum.
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(DPNSInboxMessageWorker.class, 15L, DPNSConstants.INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL_TIME_UNIT)
                        .addTag("PNS-Inbox-Message-Work")
                        .build();
        // Not unique work: every start enqueues another request. All of them share the tag, so
        // onActivityStopped cancels them all.
        WorkManager.getInstance(activity).enqueue(workRequest);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        DPNSInboxMessageWork messageWork = new DPNSInboxMessageWork(activity);
        // Fetches immediately on every resume, separately from the periodic schedule.
        messageWork.execute(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        WorkManager.getInstance(activity).cancelAllWorkByTag("PNS-Inbox-Message-Work");
    }
}
