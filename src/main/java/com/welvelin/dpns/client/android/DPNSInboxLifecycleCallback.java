package com.welvelin.dpns.client.android;

import android.app.Activity;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Lifecycle callback that schedules periodic inbox message updates while an activity is started
 * and cancels them when the last started one is stopped.
 */
public class DPNSInboxLifecycleCallback extends DPNSLifecycleCallback {

    private final Set<Activity> startedActivities = new HashSet<>();

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        // Only the first started activity schedules the updates; the others find them scheduled.
        if (startedActivities.size() > 1) {
            return;
        }
        // The 15 is paired with the interval unit constant. WorkManager raises periodic intervals
        // below 15 minutes to that minimum.
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(DPNSInboxMessageWorker.class, 15L, DPNSConstants.INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL_TIME_UNIT)
                        .addTag("PNS-Inbox-Message-Work")
                        .build();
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
        // An activity that stops after the next one has started leaves the updates running.
        startedActivities.remove(activity);
        if (startedActivities.isEmpty()) {
            WorkManager.getInstance(activity).cancelAllWorkByTag("PNS-Inbox-Message-Work");
        }
    }
}
