package com.welvelin.dpns.client.android;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * A unit of work that DPNSExecutor runs on its background thread.
 *
 * @param <T> The type of the result.
 */
abstract class DPNSBackgroundTask<T> implements Callable<T> {

    private final Context context;
    private final DPNSGlobalPreferences preferences;

    DPNSBackgroundTask(final Context context, final DPNSGlobalPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    Context getContext() {
        return context;
    }

    DPNSGlobalPreferences getPreferences() {
        return preferences;
    }

    /**
     * @return The name of the task, for logging.
     */
    protected abstract String getName();

    @Override
    public abstract T call() throws DPNSException;
}
