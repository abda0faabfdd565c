/*
 * Runs one inbox refresh each time WorkManager starts this worker: it executes
 * DPNSInboxMessageWork with false on the application context and then returns success without
 * checking any outcome.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Periodic inbox refresh, scheduled by {@link DPNSInboxLifecycleCallback}.
 */
public class DPNSInboxMessageWorker extends Worker {

    public DPNSInboxMessageWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new DPNSInboxMessageWork(getApplicationContext()).execute(false);
        return Result.success();
    }
}
