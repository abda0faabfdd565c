package com.welvelin.dpns.client.android;

import android.content.Context;

/**
 * An API call that sends this device's registration data to the push server; its success leaves
 * no dirty data behind.
 */
abstract class DPNSSynchronizationApiCall<T> extends DPNSApiCall<T> {

    DPNSSynchronizationApiCall(final Context context, final DPNSPreferences preferences)
            throws DPNSConfigurationException {
        super(context, preferences);
    }

    @Override
    String getRequestMethod() {
        return "POST";
    }

    @Override
    boolean shouldClearDirtyDataFlagOnSuccess() {
        return true;
    }
}
