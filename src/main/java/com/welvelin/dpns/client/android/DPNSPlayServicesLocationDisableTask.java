/*
 * Stops Play services location updates by removing the registration tied to the shared
 * PendingIntent, the same request code and receiver intent that the enable task registers with.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;

class DPNSPlayServicesLocationDisableTask extends DPNSPlayServicesLocationTask {

    DPNSPlayServicesLocationDisableTask(Context context,
            DPNSLocationPreferences preferences) {
        super(context, preferences);
    }

    @Override
    protected Task<Void> performTask(FusedLocationProviderClient locationProvider) {
        return locationProvider.removeLocationUpdates(getPendingIntent());
    }

    @Override
    protected String getName() {
        return "Disable location updates";
    }

}
