/*
 * Starts Play services location updates delivered to the shared broadcast PendingIntent, using a
 * request built from the task's priority, displacement and interval settings. It refuses with a
 * DPNSException when neither fine nor coarse location permission is granted.
 */
package com.welvelin.dpns.client.android;

import android.Manifest.permission;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;

class DPNSPlayServicesLocationEnableTask extends DPNSPlayServicesLocationTask {

    DPNSPlayServicesLocationEnableTask(Context context,
            DPNSLocationPreferences preferences) {
        super(context, preferences);
    }

    @Override
    protected Task<Void> performTask(FusedLocationProviderClient locationProvider)
            throws DPNSException {
        // setInterval is the preferred update rate, setFastestInterval caps how often updates may
        // arrive, and setSmallestDisplacement suppresses updates until the device has moved that
        // many metres.
        final LocationRequest request = LocationRequest.create()
                .setPriority(priority)
                .setSmallestDisplacement(smallestDisplacementMeters)
                .setInterval(longIntervalMillis)
                .setFastestInterval(fastestIntervalMillis);

        Context context = getContext();
        PendingIntent intent = getPendingIntent();

        // Either permission on its own is enough; the exception is thrown only when both are
        // denied, before requestLocationUpdates is reached.
        if (ContextCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            throw new DPNSException("The app has no location permissions");
        }

        return locationProvider.requestLocationUpdates(request, intent);
    }

    @Override
    protected String getName() {
        return "Enable location updates";
    }

}
