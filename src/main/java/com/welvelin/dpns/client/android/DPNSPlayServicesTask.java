/*
 * Base for location tasks that hand a request to the fused location provider and block the
 * background thread until the returned Play services Task completes. Subclasses supply performTask
 * and may adjust the priority, displacement and interval fields. These start at balanced power
 * accuracy, the stored accuracy, 15 minutes and 1 minute.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * A location task run through the fused location provider of Google Play services. It waits for
 * the provider's task to finish.
 */
abstract class DPNSPlayServicesTask extends DPNSLocationTask<Void> {

    int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * The location accuracy of the preferences: smaller moves are not reported.
     */
    float smallestDisplacementMeters;
    long longIntervalMillis = TimeUnit.MINUTES.toMillis(15);
    long fastestIntervalMillis = TimeUnit.MINUTES.toMillis(1);

    DPNSPlayServicesTask(Context context, DPNSLocationPreferences preferences) {
        super(context, preferences);
        smallestDisplacementMeters = preferences.getLocationAccuracy();
    }

    protected abstract Task<Void> performTask(FusedLocationProviderClient locationProvider) throws DPNSException;

    @Override
    public Void call() throws DPNSException {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getContext());
        try {
            // Tasks.await must not run on the main thread. A failed task surfaces as
            // ExecutionException and is rethrown with its own cause.
            Tasks.await(performTask(client));
        } catch (ExecutionException e) {
            throw new DPNSException(getName() + " failed", e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new DPNSException(getName() + " was interrupted", e);
        }
        return null;
    }
}
