/*
 * Refreshes the cloud messaging token, then chooses between a full registration and a ping. call
 * registers through DPNSCloudMessagingClient and fails on an empty token. It then asks
 * needsFullSynchronization, which checks the token against the stored one, the device secret, the
 * dirty flag, the app version and the date of the last full sync.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Registers the cloud messaging token, then sends the full registration when the server may not
 * hold this device's current data, and a ping otherwise.
 */
class DPNSSynchronizationOrPingTask extends DPNSBackgroundTask<Void> {

    /**
     * A full registration is sent at least this often, even with nothing changed.
     */
    private static final long FULL_SYNC_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(7);

    DPNSSynchronizationOrPingTask(final Context context, final DPNSPreferences preferences) {
        super(context, preferences);
    }

    @Override
    public Void call() throws DPNSException {
        final DPNSPreferences preferences = (DPNSPreferences) getPreferences();
        // Read before register runs, so the comparison below sees the id as it was before this
        // call.
        final String oldRegistrationId = preferences.getRegistrationId();
        final String registrationId = DPNSCloudMessagingClient.provideClient(getContext(), preferences).register();
        if (TextUtils.isEmpty(registrationId)) {
            throw new DPNSCloudMessagingException("No valid registration id is available.", null);
        }

        if (needsFullSynchronization(preferences, !registrationId.equals(oldRegistrationId))) {
            if (DPNSLog.LOG_ENABLED) {
                Log.d("DPNS", "Sending the full registration.");
            }
            new DPNSRegistrationApiCall(getContext(), preferences).call();
        } else {
            new DPNSPingApiCall(getContext(), preferences).call();
            // The ping date is stored only after the call returns, so a ping that throws leaves
            // the previous date in place.
            preferences.setLastPingDate();
        }
        return null;
    }

    private boolean needsFullSynchronization(final DPNSPreferences preferences, final boolean newRegistrationId) {
        final Date lastFullSync = preferences.getLastFullSyncDate();
        // Any one condition forces a full send. For example, a full sync 8 days ago exceeds the
        // 7-day interval, while one 6 days ago, with nothing else changed, leads to a ping.
        return newRegistrationId
                || TextUtils.isEmpty(preferences.getDeviceSecret())
                || preferences.hasDirtyData()
                || preferences.getAppVersion() != DPNSCommonUtility.getAppVersionCode(getContext())
                || lastFullSync == null
                || System.currentTimeMillis() - lastFullSync.getTime() > FULL_SYNC_INTERVAL_MILLIS;
    }

    @Override
    protected String getName() {
        return "Synchronization or ping";
    }
}
