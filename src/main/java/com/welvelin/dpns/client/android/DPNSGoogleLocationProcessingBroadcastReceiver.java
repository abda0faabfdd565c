/*
 * Receives location broadcasts from Google Play services, takes the last location out of the
 * LocationResult in the intent, and passes it to DPNSLocationManager for sending; a null intent or
 * an intent without a location is logged and ignored.
 */
package com.welvelin.dpns.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

/**
 * Broadcast receiver for location updates.
 * <p>
 * Receives location updates from Google Play services.
 */
abstract class DPNSGoogleLocationProcessingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            if (DPNSLog.LOG_ENABLED)
                Log.d("DPNS", "Received location update but intent was null.");
            return;
        }

        Location location = null;
        // Intents without a LocationResult leave location null and are dropped below.
        if (LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            location = locationResult.getLastLocation();
        }

        if (location == null) {
            if (DPNSLog.LOG_ENABLED)
                Log.d("DPNS", "Received location update but last location was null.");
            return;
        }

        if (DPNSLog.LOG_ENABLED)
            Log.d("DPNS", "Received location lat:" + location.getLatitude() + " - lng: " + location.getLongitude());

        // The location is forwarded for sending only after both null checks pass.
        DPNSLocationManager locationManager = DPNSLocationManager.getInstance(context);
        locationManager.sendLocationUpdate(context, location);
    }
}
