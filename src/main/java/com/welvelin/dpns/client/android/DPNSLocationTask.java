package com.welvelin.dpns.client.android;

import android.content.Context;

/**
 * A task of the location module, loaded by {@link DPNSLocationManager} by reflection with the
 * arguments (Context, DPNSLocationPreferences).
 */
abstract class DPNSLocationTask<T> extends DPNSBackgroundTask<T> {

    DPNSLocationTask(Context context, DPNSLocationPreferences preferences) {
        super(context, preferences);
    }
}
