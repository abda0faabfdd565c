package com.welvelin.dpns.client.android;

import static com.welvelin.dpns.client.android.DPNSLog.LOG_ENABLED;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Location manager class, which contains all internal logic related to location monitoring.
 */
class DPNSLocationManager {

    private static final String ERROR_LOC_NOT_ENABLED = "Location sending is not enabled for this application.";
    private static final String ERROR_LOC_UPDATE_NOT_ENABLED = "Location update is not enabled, won't start location monitoring.";

    private static DPNSLocationManager instance;

    private DPNSExecutor taskExecutor;
    private DPNSLocationPreferences preferences;

    /**
     * compareAndSet lets each start and stop transition run its task at most once, even when
     * called from several threads.
     */
    private final AtomicBoolean isLocationMonitoringRunning = new AtomicBoolean(false);

    private DPNSLocationManager(Context context, DPNSExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
        preferences = DPNSLocationPreferences.getInstance(context);
    }

    /**
     * Retrieve a {@link DPNSLocationManager} instance.
     *
     * @param context The {@link Context}.
     * @return The {@link DPNSLocationManager} instance.
     */
    static synchronized DPNSLocationManager getInstance(Context context) {
        // Only the first caller's context is used to build the instance. Contexts passed later are
        // ignored.
        if (instance == null) {
            instance = new DPNSLocationManager(context, DPNSExecutor.getInstance());
        }
        return instance;
    }

    /**
     * Starts location monitoring, if the app has location sending enabled, and app location updates
     * are enabled. Has no effect if location monitoring is already running.
     *
     * @param context The application context.
     */
    void startLocationMonitoring(Context context) {
        boolean isLocationSendingEnabled = preferences.isLocationSendingEnabled();
        boolean isAutomaticLocationUpdatesEnabled = preferences.isAutomaticLocationUpdatesEnabled();

        if (isLocationSendingEnabled && isAutomaticLocationUpdatesEnabled) {
            // The flag is set before the task is loaded. If loading fails it stays set, so later
            // starts return early until stopLocationMonitoring clears it.
            if (isLocationMonitoringRunning.compareAndSet(false, true)) {
                try {
                    DPNSLocationTask<?> locationTask = getLocationEnableTask(context);
                    taskExecutor.executeTask(locationTask, null);
                } catch (DPNSConfigurationException ex) {
                    if (LOG_ENABLED) {
                        Log.e("DPNS", "Invalid location task used", ex);
                    }
                }
            }
        } else if (LOG_ENABLED) {
            // When both settings are off, the "sending not enabled" message wins because that
            // check comes first.
            Log.i("DPNS", isLocationSendingEnabled ? ERROR_LOC_UPDATE_NOT_ENABLED : ERROR_LOC_NOT_ENABLED);
        }
    }

    /**
     * Stops location monitoring. Has no effect if location monitoring is already stopped.
     *
     * @param context The application context.
     */
    void stopLocationMonitoring(Context context) {
        // Only a running monitor is stopped. The flag is cleared before the disable task is
        // loaded, so a failed load still counts as stopped.
        if (isLocationMonitoringRunning.compareAndSet(true, false)) {
            try {
                DPNSLocationTask<?> locationTask = getLocationDisableTask(context);
                taskExecutor.executeTask(locationTask, null);
            } catch (DPNSConfigurationException ex) {
                if (LOG_ENABLED) {
                    Log.e("DPNS", "Invalid location task used", ex);
                }
            }
        }
    }

    /**
     * Clear all user location on the server.
     *
     * @param context The application context.
     */
    void clearUserLocationOnServer(Context context) {
        try {
            // A failure to build the call is only logged. The clear is not retried here.
            DPNSClearLocationApiCall clearLocationRequest = new DPNSClearLocationApiCall(context, preferences);
            taskExecutor.executeTask(clearLocationRequest, null);
        } catch (DPNSConfigurationException ex) {
            if (LOG_ENABLED) {
                Log.w("DPNS", "Failed to clear location information.", ex);
            }
        }
    }

    /**
     * Sets geotag provider class to use for location changes.
     *
     * @param geotagProviderClass The geotag provider class.
     */
    void setGeotagProvider(Class<? extends DPNSGeotagProvider> geotagProviderClass) {
        preferences.setGeotagProvider(geotagProviderClass);
    }

    /**
     * Gets the geotag provider class to use for location changes.
     *
     * @return The geotag provider class.
     */
    Class<? extends DPNSGeotagProvider> getGeotagProvider() {
        return preferences.getGeotagProvider();
    }

    /**
     * Sets geotag privacy to use for location changes.
     *
     * @param geotagPrivacy Level of privacy for geotag.
     */
    void setLocationGeotagPrivacy(DPNSGeotagPrivacy geotagPrivacy) {
        preferences.setLocationGeotagPrivacy(geotagPrivacy);
    }

    /**
     * Sets the number of decimals to use when sending location to DPNS.
     *
     * @param locationEffectiveDecimals The number of decimals to use.
     */
    void setLocationPrivacyDecimals(int locationEffectiveDecimals) {
        preferences.setLocationPrivacyDecimals(locationEffectiveDecimals);
    }

    /**
     * Sets the location/GPS updater accuracy in meters.
     *
     * @param locationAccuracy The location accuracy.
     */
    void setLocationAccuracy(int locationAccuracy) {
        preferences.setLocationAccuracy(locationAccuracy);
    }

    /**
     * Sends the new location to the device specific worker for processing.
     *
     * @param context  The application context.
     * @param location The new {@link Location}.
     */
    void sendLocationUpdate(Context context, Location location) {
        if (!preferences.isLocationSendingEnabled()) {
            if (LOG_ENABLED) {
                Log.i("DPNS", ERROR_LOC_NOT_ENABLED);
            }
            return;
        }

        int effectiveDecimals = preferences.getLocationPrivacyDecimals();

        // Coordinates are rounded here, so the worker never receives full precision. Accuracy is
        // passed unrounded. These keys must match the ones DPNSLocationProcessingWorker reads.
        Data locationData = new Data.Builder()
                .putDouble("com.welvelin.dpns.client.android.location.latitude", roundCoordinateToDecimalPoints(effectiveDecimals, location.getLatitude()))
                .putDouble("com.welvelin.dpns.client.android.location.longitude", roundCoordinateToDecimalPoints(effectiveDecimals, location.getLongitude()))
                .putFloat("com.welvelin.dpns.client.android.location.accuracy", location.getAccuracy())
                .build();

        OneTimeWorkRequest locationWorkRequest =
                new OneTimeWorkRequest.Builder(DPNSLocationProcessingWorker.class)
                        .setInputData(locationData)
                        .build();

        // Each update becomes an independent one-time request, processed later by WorkManager
        // rather than on the caller's thread.
        WorkManager.getInstance(context).enqueue(locationWorkRequest);
    }

    /**
     * Rounds to a fixed number of decimals. With 2 decimals, 52.37403 becomes 5237.403, rounds to
     * 5237 and gives 52.37. With 0 decimals whole degrees remain; a negative count rounds to tens
     * of degrees or coarser.
     */
    private double roundCoordinateToDecimalPoints(int decimalPoints, double coordinate) {
        double effectivePrecision = Math.pow(10.0, decimalPoints);

        double value = Math.round(coordinate * effectivePrecision);

        return value / effectivePrecision;
    }

    /**
     * Google Play Services is tried first and Huawei second. If both task classes are present, the
     * Play Services one is used.
     */
    private DPNSLocationTask<?> getLocationEnableTask(Context context) throws DPNSConfigurationException {
        try {
            return getLocationTask(context, "com.welvelin.dpns.client.android.DPNSPlayServicesLocationEnableTask");
        } catch (DPNSConfigurationException e) {
            try {
                return getLocationTask(context, "com.welvelin.dpns.client.android.DPNSHuaweiServicesLocationEnableTask");
            } catch (DPNSConfigurationException e2) {
                throw new DPNSConfigurationException("Cloud mobile services are missing from project. Make sure you included either Google or Huawei modules");
            }
        }
    }

    private DPNSLocationTask<?> getLocationDisableTask(Context context) throws DPNSConfigurationException {
        try {
            return getLocationTask(context, "com.welvelin.dpns.client.android.DPNSPlayServicesLocationDisableTask");
        } catch (DPNSConfigurationException e) {
            try {
                return getLocationTask(context, "com.welvelin.dpns.client.android.DPNSHuaweiServicesLocationDisableTask");
            } catch (DPNSConfigurationException e2) {
                throw new DPNSConfigurationException("Cloud mobile services are missing from project. Make sure you included either Google or Huawei modules");
            }
        }
    }

    /**
     * The task is built by reflection from these arguments. LinkedHashMap keeps them in the order
     * Context, then preferences.
     */
    private DPNSLocationTask<?> getLocationTask(Context context, String className) throws DPNSConfigurationException {
        Map<Class<?>, Object> initParamMap = new LinkedHashMap<>();
        initParamMap.put(Context.class, context);
        initParamMap.put(DPNSLocationPreferences.class, preferences);

        DPNSReflectionUtility reflectionUtility = new DPNSReflectionUtility();
        try {
            return reflectionUtility.loadByReflection(context, className, DPNSLocationTask.class, initParamMap);
        } catch (DPNSException e) {
            // The reflection error is dropped. Only the missing class name is reported.
            throw new DPNSConfigurationException(String.format("Location task not found: %s", className));
        }
    }
}
