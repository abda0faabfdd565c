/*
 * Gives apps one shared engine per process, held in a static field and replaced whenever a
 * configuration not equal to the stored copy is asked for. Creation always runs on the main thread
 * under the class lock: a main-thread caller builds it directly, and any other caller posts a
 * FutureTask to the main looper and blocks until it finishes. The one-argument getInstance returns
 * the current engine without locking, or else falls back to the configuration saved in
 * DPNSPreferences. The abstract methods are the engine's public API, implemented by the DPNSEngine
 * subclass.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The public entry point of the DPNS client library: one engine per process, for the configuration
 * it was last asked for.
 */
public abstract class DPNS {

    /**
     * Volatile so that the unlocked read in getInstance(Context) sees an engine that the main
     * thread has fully built.
     */
    private static volatile DPNS instance;
    /**
     * Read and written only inside the synchronized getInstanceOnMainThread, so it needs no
     * volatile; it holds the configuration the current engine was built with.
     */
    private static DPNSConfiguration instanceConfiguration;

    /**
     * Returns the engine for the configuration, building a new one when there is none or the
     * configuration differs. The engine is built on the main thread, since it observes the process
     * lifecycle; a caller on another thread waits for it.
     */
    public static DPNS getInstance(final Context context, final DPNSConfiguration configuration)
            throws DPNSConfigurationException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return getInstanceOnMainThread(context, configuration);
        }
        // Off the main thread the build is handed to the main looper, and task.get() blocks this
        // thread until the main thread has run it, so the main thread must not itself be waiting
        // on this caller.
        final FutureTask<DPNS> task = new FutureTask<>(() -> getInstanceOnMainThread(context, configuration));
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // A configuration error from the build is rethrown as is; any other failure, such as a
            // runtime exception from the engine constructor, is wrapped so callers only ever see
            // DPNSConfigurationException.
            if (e.getCause() instanceof DPNSConfigurationException) {
                throw (DPNSConfigurationException) e.getCause();
            }
            throw new DPNSConfigurationException("Failed to create the DPNS engine.", e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException clears, so code further up
            // still sees the interruption.
            Thread.currentThread().interrupt();
            throw new DPNSConfigurationException("Interrupted while creating the DPNS engine.", e);
        }
    }

    /**
     * Returns the existing engine, or one built from the stored configuration.
     */
    public static DPNS getInstance(final Context context) throws DPNSConfigurationException {
        final DPNS current = instance;
        if (current != null) {
            return current;
        }
        // With no engine yet, uses the configuration saved in the preferences and goes through the
        // thread switch above.
        return getInstance(context, DPNSPreferences.getInstance(context).getDpnsConfiguration());
    }

    private static synchronized DPNS getInstanceOnMainThread(final Context context,
            final DPNSConfiguration configuration) throws DPNSConfigurationException {
        // An equal configuration returns the existing engine; a different one builds a fresh
        // engine and replaces the stored copy.
        if (instance == null || !configuration.equals(instanceConfiguration)) {
            instance = new DPNSEngine(context, configuration);
            // A copy, since the caller may change its configuration object afterwards.
            instanceConfiguration = new DPNSConfiguration();
            instanceConfiguration.setGcmSender(configuration.getGcmSender());
            instanceConfiguration.setDpnsSecret(configuration.getDpnsSecret());
            instanceConfiguration.setDebug(configuration.isDebug());
        }
        return instance;
    }

    public abstract String getVersionName();

    public abstract int getVersionCode();

    public abstract DPNSRegistrationEditor editRegistration();

    public abstract void ping();

    public abstract void ping(DPNSTaskListener listener);

    public abstract boolean isPushEnabled();

    public abstract boolean isInAppEnabled();

    public abstract String getRegistrationId();

    public abstract String getDeviceSecret();

    public abstract void setNotificationBuilder(Class<? extends PushNotificationBuilder> builder);

    public abstract Class<? extends PushNotificationBuilder> getNotificationBuilder();

    public abstract void setGeotagProvider(Class<? extends DPNSGeotagProvider> provider);

    public abstract Class<? extends DPNSGeotagProvider> getGeotagProvider();

    public abstract boolean isLocationEnabled();

    public abstract boolean isAutomaticBackgroundLocationReportingEnabled();

    public abstract Set<String> getTags();

    public abstract void getServerTags(DPNSTagsRetrieverListener listener);

    public abstract void enableQuietTime(DPNSQuietTime quietTime);

    public abstract void disableQuietTime();

    public abstract void sendLocation(Location location);

    public abstract void enableAutomaticBackgroundLocationReporting();

    public abstract void disableAutomaticBackgroundLocationReporting();

    @Deprecated
    public abstract void enableLocation();

    @Deprecated
    public abstract void disableLocation();

    public abstract void sendDeliveryStatistics(Long deliveryId, DPNSDeliveryStatisticsEvent event);

    public abstract DPNSInboxManager getInboxManager();

    public abstract void setLocationGeotagPrivacy(DPNSGeotagPrivacy privacy);

    public abstract void setLocationPrivacyDecimals(int decimals);

    public abstract void setLocationAccuracy(int accuracy);
}
