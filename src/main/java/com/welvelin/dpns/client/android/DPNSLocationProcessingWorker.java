/*
 * Turns location data queued as WorkManager input into a send to the DPNS server. doWork rebuilds
 * a Location from the input keys, which DPNSLocationManager.sendLocationUpdate writes with
 * coordinates already rounded to the configured decimals. If sending is enabled, it adds geotags
 * from the provider class stored in DPNSLocationPreferences and blanks the fields that the geotag
 * privacy level hides. It then hands the API call to DPNSExecutor together with a check on the
 * device secret and the sending flag.
 */
package com.welvelin.dpns.client.android;

import static com.welvelin.dpns.client.android.DPNSLog.LOG_ENABLED;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class DPNSLocationProcessingWorker extends Worker {

    public DPNSLocationProcessingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        DPNSLocationPreferences preferences = DPNSLocationPreferences.getInstance(getApplicationContext());
        // Read once here; the check given to the executor reads the flag again, so turning sending
        // off in between still stops the call.
        boolean isLocationSendingEnabled = preferences.isLocationSendingEnabled();

        Location location = getLocationFromInputData();
        if (location == null) {
            if (LOG_ENABLED) {
                Log.e("DPNS", "Location not available in worker.");
            }
            // Only missing coordinate keys end here; the work is marked failed rather than sending
            // a location of 0, 0.
            return Result.failure();
        }

        if (LOG_ENABLED) {
            Log.d("DPNS", String.format("Rounded location for worker lat: %s - lng: %s", location.getLatitude(), location.getLongitude()));
        }

        // When sending is disabled the work still ends in success, because dropping the update is
        // the expected outcome.
        if (isLocationSendingEnabled) {
            DPNSGeotags geotags = null;
            // A null provider, or one that fails to instantiate, leaves geotags null and the
            // location is sent without them.
            DPNSGeotagProvider geoTaggingProvider = getGeoTaggingProvider(preferences);
            if (geoTaggingProvider != null) {
                geotags = geoTaggingProvider.getGeotags(getApplicationContext(), location);
                DPNSGeotagPrivacy geotagPrivacy = preferences.getLocationGeotagPrivacy();
                // The provider may also return null, which updateGeotagByPrivacy accepts by
                // returning early.
                updateGeotagByPrivacy(geotagPrivacy, geotags);
            }

            try {
                DPNSLocationChangedApiCall locationChangedApiRequest = new DPNSLocationChangedApiCall(
                        getApplicationContext(),
                        preferences,
                        new DPNSLocation(location, geotags));
                sendLocationChange(locationChangedApiRequest, preferences);
            } catch (DPNSConfigurationException ex) {
                if (LOG_ENABLED) {
                    Log.w("DPNS", "Failed to send location change information.", ex);
                }
                // Only a failure to build the call fails the work; communication errors are caught
                // inside the task lambda, so they are logged and never reach this result.
                return Result.failure();
            }
        } else if (LOG_ENABLED) {
            Log.d("DPNS", "Location update arrived but location based push is disabled.");
        }

        return Result.success();
    }

    private Location getLocationFromInputData() {
        Location location = new Location("DPNS");
        // Missing keys default to 0; only a missing key means that no location is available. A
        // location on the equator or prime meridian, or one rounded to 0, is sent.
        location.setLatitude(getInputData().getDouble("com.welvelin.dpns.client.android.location.latitude", 0));
        location.setLongitude(getInputData().getDouble("com.welvelin.dpns.client.android.location.longitude", 0));
        location.setAccuracy(getInputData().getFloat("com.welvelin.dpns.client.android.location.accuracy", 0));

        // If either latitude or longitude is missing. Return null explicitly.
        return (!getInputData().hasKeyWithValueOfType("com.welvelin.dpns.client.android.location.latitude", Double.class)
                || !getInputData().hasKeyWithValueOfType("com.welvelin.dpns.client.android.location.longitude", Double.class)) ?
                null : location;
    }

    /**
     * newInstance needs an accessible no-argument constructor; any failure, including exceptions
     * the constructor throws, is logged and yields null so geotagging is skipped.
     */
    private DPNSGeotagProvider getGeoTaggingProvider(DPNSLocationPreferences preferences) {
        try {
            Class<? extends DPNSGeotagProvider> geotagProviderClass = preferences.getGeotagProvider();
            return geotagProviderClass != null ? geotagProviderClass.newInstance() : null;
        } catch (InstantiationException | IllegalAccessException | RuntimeException ex) {
            if (LOG_ENABLED) {
                Log.e("DPNS", "Failed to initialize geo tagging provider.", ex);
            }
        }
        return null;
    }

    private void sendLocationChange(
            final DPNSLocationChangedApiCall locationChangedApiRequest,
            final DPNSLocationPreferences preferences) {
        DPNSExecutor executor = DPNSExecutor.getInstance();
        executor.executeTaskConditionallyAfterConfigUpdate(
                getApplicationContext(),
                preferences,
                () -> {
                    try {
                        locationChangedApiRequest.call();
                    } catch (DPNSCommunicationException ex) {
                        if (LOG_ENABLED) {
                            Log.w("DPNS", "Failed to send location change information.", ex);
                        }
                    }
                },
                () -> {
                    // Returns false when no device secret is stored or location sending has been
                    // disabled since the work was queued, which tells the executor not to run the
                    // call.
                    if (TextUtils.isEmpty(preferences.getDeviceSecret())) {
                        if (LOG_ENABLED) {
                            Log.i("DPNS", "Device secret is not available, cannot send location data.");
                        }
                        return false;
                    } else if (!preferences.isLocationSendingEnabled()) {
                        if (LOG_ENABLED) {
                            Log.i("DPNS", "Location sending is disabled.");
                        }
                        return false;
                    }

                    return true;
                },
                null);
    }

    /**
     * The privacy levels are compared by declaration order: each field is cleared when the chosen
     * level is declared before that field's constant, so a later level keeps more detail.
     */
    private void updateGeotagByPrivacy(DPNSGeotagPrivacy geotagPrivacy, DPNSGeotags geotags) {
        if (geotags == null) {
            return;
        }
        if (geotagPrivacy.ordinal() < DPNSGeotagPrivacy.POSTAL_CODE.ordinal()) {
            geotags.setPostalCode(null);
        }
        if (geotagPrivacy.ordinal() < DPNSGeotagPrivacy.ADMINISTRATIVE_AREA.ordinal()) {
            geotags.setAdministrativeArea(null);
        }
        if (geotagPrivacy.ordinal() < DPNSGeotagPrivacy.SUB_ADMINISTRATIVE_AREA.ordinal()) {
            geotags.setSubAdministrativeArea(null);
        }
        if (geotagPrivacy.ordinal() < DPNSGeotagPrivacy.LOCALITY.ordinal()) {
            geotags.setLocality(null);
        }
        if (geotagPrivacy.ordinal() < DPNSGeotagPrivacy.SUB_LOCALITY.ordinal()) {
            geotags.setSubLocality(null);
        }
    }
}
