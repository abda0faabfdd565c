package com.welvelin.dpns.client.android;

import static com.welvelin.dpns.client.android.DPNSLog.LOG_ENABLED;

import android.app.Activity;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * {@link DPNSLifecycleCallback} implementation for location events.
 */
public class DPNSLocationLifeCycleCallback extends DPNSLifecycleCallback {

    private DPNSLocationManager locationManager;

    private final Set<Activity> resumedActivities = new HashSet<>();

    public DPNSLocationLifeCycleCallback(DPNSLocationManager locationManager) {
        this.locationManager = locationManager;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities.add(activity);
        // Runs on every resume. Repeated calls are harmless because the manager starts monitoring
        // only once until it is stopped.
        locationManager.startLocationMonitoring(activity);
        if (LOG_ENABLED) {
            Log.d("DPNS", "Start location monitoring in the foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Monitoring keeps running after the activity stops while another activity of the app has
        // resumed and not stopped, or with background location access. Before Android Q that check
        // always passes, so on those versions monitoring is never stopped here.
        resumedActivities.remove(activity);
        if (!resumedActivities.isEmpty()) {
            return;
        }
        if (!DPNSLocationPermissionHandler.hasBackgroundPermission(activity)) {
            locationManager.stopLocationMonitoring(activity);
            if (LOG_ENABLED) {
                Log.i("DPNS", "The app has no ACCESS_BACKGROUND_LOCATION enabled, stopping background location updates.");
            }
        } else {
            if (LOG_ENABLED) {
                Log.d("DPNS", "Location updates running in the background");
            }
        }
    }
}
