/*
 * Serves as the concrete SDK entry point. Its constructor validates and stores the configuration,
 * loads the optional inbox and location modules, sets up logging, schedules location monitoring
 * after a configuration update, and registers lifecycle callbacks. Most public methods then read
 * or write DPNSPreferences directly, while ping, tag retrieval and the location start go through
 * the shared single-thread DPNSExecutor. The inbox and location manager fields stay null when
 * their module classes are missing, and every method that uses locationManager checks it for null
 * first.
 */
package com.welvelin.dpns.client.android;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Set;

class DPNSEngine extends DPNS {

    /**
     * The application context is kept instead of the caller's context, so the engine never holds
     * on to an activity.
     */
    private final Context context;
    private final DPNSPreferences preferences;
    private final DPNSExecutor taskExecutor;
    /**
     * Stays null when the location module is not on the classpath.
     */
    private DPNSLocationManager locationManager;
    /**
     * Stays null when the inbox module is not on the classpath; getInboxManager then returns null.
     */
    private DPNSInboxManager inboxManager;

    DPNSEngine(Context context, DPNSConfiguration configuration) throws DPNSConfigurationException {
        if (DPNSLog.LOG_ENABLED) {
            Log.d("DPNS", String.format("DPNS client SDK version: %s", getVersionName()));
        }

        this.context = context.getApplicationContext();
        preferences = DPNSPreferences.getInstance(this.context);
        DPNSCloudMessagingClient messagingClient = DPNSCloudMessagingClient.provideClient(context, preferences);
        // Validation runs before the configuration is written to the preferences.
        messagingClient.validateConfiguration(configuration);

        preferences.setDPNSConfiguration(configuration);

        taskExecutor = DPNSExecutor.getInstance();

        // NoClassDefFoundError is caught because the module's classes may be absent from the app.
        // The field then stays null and the engine runs without that feature.
        try {
            inboxManager = DPNSInboxManagerEngine.getInstance(context);
        } catch (NoClassDefFoundError e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.d("DPNS", "Inbox module is not available");
            }
        }

        try {
            locationManager = DPNSLocationManager.getInstance(context);
        } catch (NoClassDefFoundError e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.d("DPNS", "Location module is not available", e);
            }
        }

        DPNSLog.initialize(preferences.isDebugEnabled());

        if (DPNSLog.LOG_ENABLED) {
            String registrationId = getRegistrationId();
            if (registrationId != null) {
                Log.d("DPNS", String.format("Google Cloud Messaging registration ID: %s", registrationId));
            }
        }

        // The configuration task runs first. Afterwards, whether it succeeded or failed, the
        // automatic-location preference is read and monitoring is started only if it returns true.
        taskExecutor.executeTaskConditionallyAfterConfigUpdate(context, preferences,
                () -> startLocationMonitoring(), preferences::isAutomaticLocationUpdatesEnabled, null);

        // Ping and delivery statistics callbacks are always added; inbox and location callbacks
        // only when their managers were loaded.
        DPNSLifecycleCallbackManager lifecycleCallbackManager = DPNSLifecycleCallbackManager.getInstance();
        lifecycleCallbackManager.addDPNSLifecycleCallback(new DPNSPingLifeCycleCallback());
        lifecycleCallbackManager.addDPNSLifecycleCallback(new DPNSDeliveryStatisticsLifeCycleCallback());

        if (inboxManager != null) {
            lifecycleCallbackManager.addDPNSLifecycleCallback(new DPNSInboxLifecycleCallback());
        }

        if (locationManager != null) {
            lifecycleCallbackManager.addDPNSLifecycleCallback(new DPNSLocationLifeCycleCallback(locationManager));
        }

        // The manager observes the process lifecycle. It is also removed from and then re-added to
        // the application's activity callbacks, so if the same instance was registered by an
        // earlier engine it stays registered once.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(
                lifecycleCallbackManager);

        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbackManager);
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbackManager);
    }

    @Override
    public String getVersionName() {
        return "3.1.0";
    }

    @Override
    public int getVersionCode() {
        return 2;
    }

    @Override
    public DPNSRegistrationEditor editRegistration() {

        // A new editor is made on each call, and all editors share the same preferences object.
        return new DPNSRegistrationEditorImplementation(context, preferences);
    }

    @Override
    public void ping() {
        // With a null listener the ping still runs, but its outcome is reported to no one.
        ping(null);
    }

    @Override
    public void ping(DPNSTaskListener listener) {

        // Runs after the configuration update. A failed ping is logged and rethrown unchecked, so
        // the executor tells the listener.
        taskExecutor.executeTaskConditionallyAfterConfigUpdate(context, preferences, () -> {
            try {
                // A null condition is passed, so the ping runs even when the configuration update
                // failed.
                new DPNSSynchronizationOrPingTask(context, preferences).call();
            } catch (DPNSException e) {
                if (DPNSLog.LOG_ENABLED) {
                    Log.w("DPNS", "Failed to run ping task.");
                }
                throw new RuntimeException(e);
            }
        }, null, listener);
    }

    @Override
    public boolean isPushEnabled() {
        return preferences.isPushEnabled();
    }

    @Override
    public boolean isInAppEnabled() {
        return preferences.isInAppEnabled();
    }

    @Override
    public String getRegistrationId() {
        return preferences.getRegistrationId();
    }

    @Override
    public String getDeviceSecret() {
        return preferences.getDeviceSecret();
    }

    public DPNSPreferences getPreferences() {

        return preferences;
    }

    public Context getContext() {

        return context;
    }

    @Override
    public void setNotificationBuilder(Class<? extends PushNotificationBuilder> builder) {

        preferences.setPushNotificationBuilder(builder);
    }

    @Override
    public Class<? extends PushNotificationBuilder> getNotificationBuilder() {

        return preferences.getPushNotificationBuilder();
    }

    @Override
    public void setGeotagProvider(Class<? extends DPNSGeotagProvider> provider) {
        // Without the location module the provider is silently not stored, and getGeotagProvider
        // returns null.
        if (locationManager != null) {
            locationManager.setGeotagProvider(provider);
        }
    }

    @Override
    public Class<? extends DPNSGeotagProvider> getGeotagProvider() {
        if (locationManager != null) {
            return locationManager.getGeotagProvider();
        } else {
            return null;
        }
    }


    /**
     * Returns whether location based messaging is enabled. Please note that it does not show whether it is enabled at
     * the server side.
     * @return true if location based messaging is enabled locally.
     */
    @Override
    public boolean isLocationEnabled() {
        return preferences.isLocationSendingEnabled();
    }


    @Override
    public boolean isAutomaticBackgroundLocationReportingEnabled() {
        return preferences.isAutomaticLocationUpdatesEnabled();
    }

    @Override
    public Set<String> getTags() {
        return preferences.getTags();
    }

    @Override
    public void getServerTags(DPNSTagsRetrieverListener listener) {
        DPNSTagsRetrieverApiCall tagsRetrieverTask;
        try {
            // A configuration error is reported to the listener right away on the calling thread
            // and no task is queued. Otherwise the executor runs the task and posts the result to
            // the main thread.
            tagsRetrieverTask = new DPNSTagsRetrieverApiCall(context, preferences);
        } catch (DPNSConfigurationException e) {
            if (listener != null) {
                listener.onFailure(e);
            }
            return;
        }

        taskExecutor.executeTask(tagsRetrieverTask, listener);
    }

    @Override
    public void enableQuietTime(DPNSQuietTime quietTime) {
        // A null argument leaves any earlier quiet time setting unchanged.
        if (quietTime == null) {
            if (DPNSLog.LOG_ENABLED) {
                Log.w("DPNS", "The quiet time argument is null, not enabling quiet time.");
            }
            return;
        }

        preferences.setQuietTime(quietTime);
    }

    @Override
    public void disableQuietTime() {
        preferences.disableQuietTime();
    }

    @Override
    public void sendLocation(final Location location) {
        if (locationManager != null) {
            locationManager.sendLocationUpdate(context, location);
        } else {
            if (DPNSLog.LOG_ENABLED) {
                Log.i("DPNS", "Location sending is not available");
            }
        }
    }

    @Override
    public void enableAutomaticBackgroundLocationReporting() {
        // The preference is saved even without the location module; startLocationMonitoring then
        // only logs.
        preferences.setAutomaticLocationUpdates(true);
        startLocationMonitoring();
    }

    @Override
    public void disableAutomaticBackgroundLocationReporting() {
        preferences.setAutomaticLocationUpdates(false);
        // Stopping also clears the user's location on the server, through stopLocationMonitoring.
        stopLocationMonitoring();
    }

    @Override
    @Deprecated
    public void enableLocation() {
        enableAutomaticBackgroundLocationReporting();
    }

    private void startLocationMonitoring() {
        if (locationManager != null) {
            locationManager.startLocationMonitoring(context);
        } else {
            if (DPNSLog.LOG_ENABLED) {
                Log.i("DPNS", "Location sending is not available");
            }
        }
    }

    @Override
    @Deprecated
    public void disableLocation() {
        disableAutomaticBackgroundLocationReporting();
    }

    private void stopLocationMonitoring() {
        if (locationManager != null) {
            // Monitoring is stopped first, then the stored location is cleared on the server.
            locationManager.stopLocationMonitoring(context);
            locationManager.clearUserLocationOnServer(context);
        }
    }


    @Override
    public void sendDeliveryStatistics(Long deliveryId, DPNSDeliveryStatisticsEvent event) {
        // Passes the engine's own context and preferences to the shared delivery statistics
        // manager.
        DPNSDeliveryStatisticsManager.getInstance().sendDeliveryStatistics(getContext(), getPreferences(), deliveryId, event);
    }

    @Override
    public DPNSInboxManager getInboxManager() {

        return inboxManager;
    }

    @Override
    public void setLocationGeotagPrivacy(DPNSGeotagPrivacy privacy) {
        if (locationManager != null) {
            locationManager.setLocationGeotagPrivacy(privacy);
        }
    }

    @Override
    public void setLocationPrivacyDecimals(int decimals) {
        if (locationManager != null) {
            locationManager.setLocationPrivacyDecimals(decimals);
        }
    }

    @Override
    public void setLocationAccuracy(int accuracy) {
        if (locationManager != null) {
            locationManager.setLocationAccuracy(accuracy);
        }
    }

    void setCustomServers(String apiServer, String pingServer) {
        // The two servers are stored separately; getCustomServers returns them in this order, API
        // server first, then ping server.
        preferences.setCustomServer(apiServer);
        preferences.setCustomPingServer(pingServer);
    }

    String[] getCustomServers() {
        return new String[] {preferences.getCustomServer(), preferences.getCustomPingServer()};
    }

    /**
     * The service type is kept only in preferences; resetServiceType clears any override.
     */
    void setServiceTypeHuawei() {
        preferences.setServiceTypeHuawei();
    }

    void setServiceTypeFirebase() {
        preferences.setServiceTypeFirebase();
    }

    void resetServiceType() {
        preferences.resetServiceType();
    }

    String getServiceType() {
        return preferences.getServiceType();
    }


}
