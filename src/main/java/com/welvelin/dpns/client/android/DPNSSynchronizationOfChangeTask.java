/*
 * Runs after a registration edit, holding a snapshot of push, in-app, tags and quiet time taken
 * before that edit. call compares each value against the current preferences. On any difference it
 * marks the data dirty and runs DPNSSynchronizationOrPingTask on the same thread, where the dirty
 * flag forces a full registration instead of a ping.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;

import java.util.Objects;
import java.util.Set;

/**
 * Compares the registration data with the state before a committed change, and synchronizes it
 * when anything differs.
 */
class DPNSSynchronizationOfChangeTask extends DPNSBackgroundTask<Void> {

    private final boolean oldPushEnabled;
    private final boolean oldInAppEnabled;
    private final Set<String> oldTags;
    private final DPNSQuietTime oldQuietTime;

    DPNSSynchronizationOfChangeTask(final Context context, final DPNSPreferences preferences,
            final boolean oldPushEnabled, final boolean oldInAppEnabled, final Set<String> oldTags,
            final DPNSQuietTime oldQuietTime) {
        super(context, preferences);
        this.oldPushEnabled = oldPushEnabled;
        this.oldInAppEnabled = oldInAppEnabled;
        this.oldTags = oldTags;
        this.oldQuietTime = oldQuietTime;
    }

    @Override
    public Void call() throws DPNSException {
        final DPNSPreferences preferences = (DPNSPreferences) getPreferences();
        if (oldPushEnabled != preferences.isPushEnabled()
                || oldInAppEnabled != preferences.isInAppEnabled()
                || !oldTags.equals(preferences.getTags())
                || !Objects.equals(oldQuietTime, preferences.getQuietTime())) {
            preferences.setDirtyData(true);
            new DPNSSynchronizationOrPingTask(getContext(), preferences).call();
        }
        return null;
    }

    @Override
    protected String getName() {
        return "Synchronization of change";
    }
}
