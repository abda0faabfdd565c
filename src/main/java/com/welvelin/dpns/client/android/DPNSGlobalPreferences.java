/*
 * Stores the SDK's settings and runtime state in the shared-preferences namespace passed to the
 * base class, through its typed get, put and remove helpers, with setters normally following their
 * change with apply(). Construction runs a migration chain: import the old parcel file, drop
 * obsolete keys and a known-invalid registration id, call the subclass hook, then copy the legacy
 * namespace in. Any exception in that chain is logged and swallowed. Changing the application
 * secret, the custom server or the custom ping server clears the stored device secret. Serialized
 * lists hold HTTP header caches and pending delivery statuses, and the status methods are
 * synchronized read-modify-write operations.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class DPNSGlobalPreferences extends DPNSBasePreferences {

    /**
     * Private app file holding a marshalled Bundle in the older storage format;
     * migratePreferencesFromParcel imports it and then deletes it.
     */
    private static final String OLD_FILE_NAME = "push.prefs";
    /**
     * Namespace handed to the base class; migratePreferencesFromLegacy also derives the legacy
     * namespace name from it with a prefix replacement.
     */
    private static final String SHARED_PREFERENCES_NAME = "DPNS client SDK for Android";

    /**
     * These configuration keys are written together by setDPNSConfiguration and read back by
     * getDpnsConfiguration.
     */
    private static final String CONFIG_KEY_GCM_SENDER_ID = "gcmSender";
    private static final String CONFIG_KEY_DPNS_APP_SECRET = "dpnsSecret";
    private static final String CONFIG_KEY_DEBUG = "debug";

    /**
     * The vibrate, senderIds, sound and lights keys are only used to remove obsolete entries
     * during migration, while quietTimeEnabled and dirty_data are also imported from the parcel
     * file.
     */
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_REGISTRATION_ID = "registrationId";
    private static final String KEY_DEVICE_SECRET = "deviceSecret";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_SENDER_IDS = "senderIds";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_LIGHTS = "lights";
    private static final String KEY_QUIET_ENABLED = "quietTimeEnabled";
    private static final String KEY_IN_APP_ENABLED = "inAppEnabled";
    private static final String KEY_CUSTOM_SERVER = "customServer";
    private static final String KEY_DIRTY_DATA = "dirty_data";
    private static final String KEY_CUSTOM_PING_SERVER = "customPingServer";
    private static final String KEY_CONNECTION_CACHE_LIST = "connectionCacheList";
    private static final String KEY_PENDING_DELIVERY_STATUSES = "pendingDeliveryStatuses";
    private static final String KEY_LOCATION_UPDATES_ENABLED = "locationEnabled";
    private static final String KEY_DELIVERY_STATISTICS_SENDING_ENABLED = "deliveryStatisticsSendingEnabled";
    private static final String KEY_LOCATION_SENDING_ENABLED = "locationSendingEnabled";
    private static final String KEY_ENCRYPTION_ENABLED = "encryptionEnabled";
    private static final String KEY_ENCRYPTION_REMOTE_PUBLIC_KEY = "encryptionRemotePublicKey";

    /**
     * Migration runs in the constructor, so every instance does the checks before first use;
     * failures inside migrate do not abort construction.
     */
    DPNSGlobalPreferences(Context context) {
        super(context, SHARED_PREFERENCES_NAME);
        migrate(context);
    }

    /**
     * Class loader given to the Bundle rebuilt from the old parcel file; a subclass can override
     * it so that its own Parcelable values in that bundle can be loaded.
     */
    protected ClassLoader getMigrationClassLoader() {
        return ClassLoader.getSystemClassLoader();
    }

    /**
     * Sets the DPNS configuration parameters such as DPNS Secret etc.
     */
    void setDPNSConfiguration(DPNSConfiguration configuration) {
        String gcmSender = configuration.getGcmSender();
        String dpnsSecret = configuration.getDpnsSecret();
        // The old secret is read before the put below overwrites it, so the comparison sees the
        // previous value.
        String oldDPNSSecret = getString(CONFIG_KEY_DPNS_APP_SECRET, null);

        putString(CONFIG_KEY_GCM_SENDER_ID, gcmSender);
        putString(CONFIG_KEY_DPNS_APP_SECRET, dpnsSecret);
        putBoolean(CONFIG_KEY_DEBUG, configuration.isDebug());

        // Example: old "a", new "b" removes the device secret; on first configuration the old
        // value is null, equals(null) is false, so it is removed as well.
        if (!dpnsSecret.equals(oldDPNSSecret)) {
            // A changed application secret invalidates the stored device secret.
            remove(KEY_DEVICE_SECRET);
        }

        apply();
    }

    /**
     * getDPNSSecret throws when the stored secret is null or empty, so this fails for an
     * unconfigured instance; the sender may come back null.
     */
    public DPNSConfiguration getDpnsConfiguration() throws DPNSConfigurationException {
        DPNSConfiguration configuration = new DPNSConfiguration();

        configuration.setGcmSender(getGCMSender());
        configuration.setDpnsSecret(getDPNSSecret());
        configuration.setDebug(isDebugEnabled());

        return configuration;
    }

    /**
     * Migrates old-style SPNS preferences to the new ones.
     */
    private void migrate(Context context) {
        // The parcel import runs first so that obsolete keys a subclass hook copies in are removed
        // by the cleanup steps that follow.
        try {
            migratePreferencesFromParcel(context);
            migratePreferencesRemoveBuilderParameters();
            migratePreferencesRemoveRegisteredSenderIds();
            migratePreferencesRemoveInvalidRegistrationId();

            migrateTask();

            // Legacy values are copied last, so the removal steps above only see them on the next
            // construction.
            migratePreferencesFromLegacy(context);
        } catch (Exception e) {
            Log.w("DPNS", "Failed to migrate the old-style preferences.", e);
        }
    }

    /**
     * Subclass hook for extra migration, called after the built-in cleanup; it does nothing by
     * default.
     */
    protected void migrateTask() {
    }

    /**
     * Returns whether debug mode is enabled.
     */
    public boolean isDebugEnabled() {
        // Defaults to false when no configuration has been stored yet.
        return getBoolean(CONFIG_KEY_DEBUG, false);
    }

    public String getGCMSender() {
        return getString(CONFIG_KEY_GCM_SENDER_ID, null);
    }

    /**
     * Throws with the message "The DPNS application secret is not configured properly" when the
     * value is unset or empty.
     */
    String getDPNSSecret() throws DPNSConfigurationException {
        return getNonNullStringPreference(CONFIG_KEY_DPNS_APP_SECRET, "DPNS application secret");
    }

    /**
     * Returns whether push notifications are enabled.
     */
    public boolean isPushEnabled() {
        return getBoolean(KEY_ENABLED, false);
    }

    public void setPushEnabled(boolean enabled) {
        putBoolean(KEY_ENABLED, enabled);
        apply();
    }

    public boolean isInAppEnabled() {
        // Defaults to true when never stored, unlike push, which defaults to false.
        return getBoolean(KEY_IN_APP_ENABLED, true);
    }

    public void setInAppEnabled(boolean enabled) {
        putBoolean(KEY_IN_APP_ENABLED, enabled);
        apply();
    }

    public String getRegistrationId() {
        return getString(KEY_REGISTRATION_ID, null);
    }

    public void setRegistrationId(String registrationId) {
        putString(KEY_REGISTRATION_ID, registrationId);
        apply();
    }

    public String getDeviceSecret() {
        return getString(KEY_DEVICE_SECRET, null);
    }

    public void setDeviceSecret(String deviceSecret) {
        putString(KEY_DEVICE_SECRET, deviceSecret);
        apply();
    }

    private DPNSHTTPHeaderCacheList getDPNSHTTPHeaderCacheList() {
        // A missing value, or one of another type, yields a new empty list, so callers can use and
        // modify the result without null checks.
        Serializable serializable = getSerializable(KEY_CONNECTION_CACHE_LIST, new DPNSHTTPHeaderCacheList());

        return (serializable != null && serializable instanceof DPNSHTTPHeaderCacheList) ?
                (DPNSHTTPHeaderCacheList) serializable : new DPNSHTTPHeaderCacheList();
    }

    private void setConnectionCacheList(ArrayList<DPNSHTTPHeaderCache> list) {
        try {
            putSerializable(KEY_CONNECTION_CACHE_LIST, list);
            apply();
        } catch (IOException e) {
            if (DPNSLog.LOG_ENABLED)
                Log.e("DPNS", "Failed to serialize connection cache list", e);
        }
    }

    /**
     * Any entry that DPNSHTTPHeaderCache.equals matches to the given cache is dropped and the new
     * one is appended, so an updated entry moves to the end of the list.
     */
    void setDPNSHTTPHeaderCache(DPNSHTTPHeaderCache cache) {
        List<DPNSHTTPHeaderCache> list = getDPNSHTTPHeaderCacheList();
        int index = list.indexOf(cache);
        if (index != -1) {
            list.remove(index);
        }
        list.add(cache);
        setConnectionCacheList((ArrayList<DPNSHTTPHeaderCache>) list);
    }

    DPNSHTTPHeaderCache getDPNSHTTPHeaderCache(String url) {
        List<DPNSHTTPHeaderCache> list = getDPNSHTTPHeaderCacheList();
        if (list.isEmpty()) {
            return null;
        }
        // Lookup probe with only the URL set; whether it matches a stored entry depends on how
        // DPNSHTTPHeaderCache.equals treats the URL.
        DPNSHTTPHeaderCache tempCache = new DPNSHTTPHeaderCache();
        tempCache.setUrl(url);
        int index = list.indexOf(tempCache);
        return index != -1 ? list.get(index) : null;
    }

    public boolean hasDirtyData() {
        // Only the presence of the key counts, not its value; setDirtyData(false) removes the key
        // instead of storing false.
        return isSet(KEY_DIRTY_DATA);
    }

    void setDirtyData(boolean dirtyData) {
        if (dirtyData) {
            putBoolean(KEY_DIRTY_DATA, true);
        } else {
            remove(KEY_DIRTY_DATA);
        }

        apply();
    }

    String getCustomServer() {
        return getString(KEY_CUSTOM_SERVER, null);
    }

    /**
     * Example: old "a", new "a" keeps the device secret; new "b" clears it; null or "" clears it
     * and removes the key, even if no server was set before. setDeviceSecret applies its change
     * before the server key is updated.
     */
    void setCustomServer(String customServer) {
        String oldCustomServer = getCustomServer();
        if (TextUtils.isEmpty(customServer) || !customServer.equals(oldCustomServer)) {
            // Clear the device secret when the custom server is changed or removed
            setDeviceSecret(null);
        }

        if (!TextUtils.isEmpty(customServer)) {
            putString(KEY_CUSTOM_SERVER, customServer);
        } else {
            remove(KEY_CUSTOM_SERVER);
        }

        apply();
    }

    String getCustomPingServer() {
        return getString(KEY_CUSTOM_PING_SERVER, null);
    }

    /**
     * Same rules as setCustomServer, and both clear the same device secret.
     */
    void setCustomPingServer(String customPingServer) {
        String oldPingServer = getCustomPingServer();
        if (TextUtils.isEmpty(customPingServer) || !customPingServer.equals(oldPingServer)) {
            // Clear the device secret when the custom ping server is changed or removed
            setDeviceSecret(null);
        }

        if (!TextUtils.isEmpty(customPingServer)) {
            putString(KEY_CUSTOM_PING_SERVER, customPingServer);
        } else {
            remove(KEY_CUSTOM_PING_SERVER);
        }

        apply();
    }

    void setDeliveryStatisticsSendingEnabled(boolean yesOrNo) {
        putBoolean(KEY_DELIVERY_STATISTICS_SENDING_ENABLED, yesOrNo);
        apply();
    }

    public boolean isDeliveryStatisticsSendingEnabled() {
        return getBoolean(KEY_DELIVERY_STATISTICS_SENDING_ENABLED, true);
    }

    public void setAutomaticLocationUpdates(boolean yesOrNo) {
        putBoolean(KEY_LOCATION_UPDATES_ENABLED, yesOrNo);
        apply();
    }

    public boolean isAutomaticLocationUpdatesEnabled() {
        return getBoolean(KEY_LOCATION_UPDATES_ENABLED, false);
    }

    void setLocationSendingEnabled(boolean yesOrNo) {
        putBoolean(KEY_LOCATION_SENDING_ENABLED, yesOrNo);
        apply();
    }

    boolean isLocationSendingEnabled() {
        return getBoolean(KEY_LOCATION_SENDING_ENABLED, true);
    }

    void setEncryptionEnabled(Boolean yesOrNo) {
        putBoolean(KEY_ENCRYPTION_ENABLED, yesOrNo);
        apply();
    }

    /**
     * Three states: null when the key was never written, so callers can tell "not decided" from a
     * stored false.
     */
    Boolean isEncryptionEnabled() {
        return isSet(KEY_ENCRYPTION_ENABLED) ? getBoolean(KEY_ENCRYPTION_ENABLED, false) : null;
    }

    String getEncryptionRemotePublicKey() {
        return getString(KEY_ENCRYPTION_REMOTE_PUBLIC_KEY, null);
    }

    void setEncryptionRemotePublicKey(String key) {
        putString(KEY_ENCRYPTION_REMOTE_PUBLIC_KEY, key);
        apply();
    }

    /**
     * SharedPreferences throws ClassCastException on a type mismatch. Example: a stored int 42
     * makes getLong throw, and getInt then returns 42 widened to 42L; a value of any other type
     * gives 0.
     */
    long getAppVersion() {
        try {
            return getLong(KEY_APP_VERSION, 0L);
        } catch (ClassCastException ex) {
            try {
                // Fall back to a value stored as int
                return getInt(KEY_APP_VERSION, 0);
            } catch (ClassCastException ex1) {
                return 0L;
            }
        }
    }

    void setAppVersion(long appVersion) {
        putLong(KEY_APP_VERSION, appVersion);
        apply();
    }

    // Helper methods
    private String getNonNullStringPreference(String key, String description) throws DPNSConfigurationException {
        String value = getString(key, null);
        // Null and "" both count as not configured.
        if (value == null || value.length() == 0) {
            String message = String.format("The %s is not configured properly", description);
            throw new DPNSConfigurationException(message);
        }
        return value;
    }

    // Migration methods
    protected void migratePreferences(String key, Bundle bundle) {}

    // Migrates the preferences stored in the old parcel file
    private synchronized void migratePreferencesFromParcel(Context context) {
        // Read once before the import, and used for all logging in this migration.
        final boolean debugEnabled = isDebugEnabled();

        try (FileInputStream stream = context.openFileInput(OLD_FILE_NAME)) {
            parseAndProcessParcelData(context, DPNSIOUtil.getBytesFromStream(stream), debugEnabled);
        } catch (FileNotFoundException e) {
            if (debugEnabled) {
                Log.d("DPNS", "The old-style preferences file does not exist, migration is unnecessary.");
            }
        } catch (IOException e) {
            if (debugEnabled) {
                Log.w("DPNS", "Failed to read the old-style preferences.", e);
            }
        }
    }

    private void parseAndProcessParcelData(Context context, byte[] data, boolean debugEnabled) {
        // A Parcel from obtain() must be handed back with recycle(), which the finally block does
        // on every path.
        Parcel parcel = Parcel.obtain();
        try {
            final ClassLoader classLoader = getMigrationClassLoader();
            Bundle bundle = new Bundle(classLoader);

            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is reset to 0
            // before the bundle reads it.
            parcel.setDataPosition(0);
            bundle.readFromParcel(parcel);

            for (String key : bundle.keySet()) {
                if (key == null) {
                    continue;
                }

                switch (key) {
                    // Only these two keys are copied, as booleans; every other key goes to the
                    // subclass hook.
                    case KEY_QUIET_ENABLED:
                    case KEY_DIRTY_DATA:
                        // Boolean value.
                        putBoolean(key, bundle.getBoolean(key));
                        break;
                    default:
                        // Let subclasses migrate any other key
                        migratePreferences(key, bundle);
                        break;
                }
            }
            // Imported values are persisted before the source file is deleted; if parsing throws,
            // deletion is skipped and the next construction tries again.
            apply();

            boolean success = context.deleteFile(OLD_FILE_NAME);
            if (debugEnabled) {
                if (success) {
                    Log.i("DPNS", "Migration complete. The old-style preferences file has been deleted.");
                } else {
                    Log.w("DPNS", "Migration complete, but the old-style preferences file couldn't be deleted.");
                }
            }
        } catch (RuntimeException e) {
            Log.w("DPNS", "Failed to migrate the old-style preferences.", e);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Moves all preferences from the old SPNS name space to the DPNS ones, renaming their keys.
     */
    private synchronized void migratePreferencesFromLegacy(Context context) {
        // "DPNS client SDK for Android" becomes "SPNS client SDK for Android".
        String oldSharedPreferencesName = SHARED_PREFERENCES_NAME.replaceFirst("^DPNS", "SPNS");
        SharedPreferences oldPreferences = context.getSharedPreferences(oldSharedPreferencesName, Context.MODE_PRIVATE);

        Map<String, ?> preferences = oldPreferences.getAll();
        for (Map.Entry<String, ?> entry : preferences.entrySet()) {
            // Rename the old SPNS prefs with DPNS new ones
            String newKey = entry.getKey().replaceFirst("^spns", "dpns");

            // Use the generic method to put it
            put(newKey, entry.getValue());
        }

        apply();

        // Remove the old SPNS values here.
        oldPreferences.edit().clear().apply();
    }

    /**
     * Removes only the keys that are present, logging each one in debug mode; apply runs even if
     * nothing was removed.
     */
    synchronized void migratePreferencesRemoveKeys(String[] keys) {
        final boolean debugEnabled = isDebugEnabled();

        for (String key : keys) {
            if (isSet(key)) {
                if (debugEnabled) {
                    Log.d("DPNS", String.format("Removing the obsolete '%s' preference.", key));
                }
                remove(key);
            }
        }

        apply();
    }

    private synchronized void migratePreferencesRemoveInvalidRegistrationId() {
        String[] keys = {KEY_REGISTRATION_ID};

        String registrationId = getRegistrationId();
        // An unset or empty id is left alone; an id is removed only if
        // DPNSConstants.INVALID_REGISTRATION_IDS lists it.
        if (TextUtils.isEmpty(registrationId)) {
            return;
        }

        if (DPNSConstants.INVALID_REGISTRATION_IDS.contains(registrationId)) {
            migratePreferencesRemoveKeys(keys);
        }
    }

    private synchronized void migratePreferencesRemoveBuilderParameters() {
        String[] keys = {KEY_VIBRATE, KEY_SOUND, KEY_LIGHTS};
        migratePreferencesRemoveKeys(keys);
    }

    private synchronized void migratePreferencesRemoveRegisteredSenderIds() {
        String[] keys = {KEY_SENDER_IDS};
        migratePreferencesRemoveKeys(keys);
    }

    // Methods to persist pending delivery statistics statuses information
    synchronized List<DPNSDeliveryStatisticsStatus> getPendingDeliveryStatuses() {
        Serializable serializable = getSerializable(KEY_PENDING_DELIVERY_STATUSES, new ArrayList<DPNSDeliveryStatisticsStatus>());

        return serializable != null ? (List<DPNSDeliveryStatisticsStatus>) serializable :
                new ArrayList<DPNSDeliveryStatisticsStatus>();
    }

    synchronized void setPendingDeliveryStatuses(List<DPNSDeliveryStatisticsStatus> statuses) {
        // Null or empty removes the key, so no empty list is ever stored. Otherwise the input is
        // copied into a new ArrayList before serializing, and a serialization failure is logged
        // while apply still runs.
        if (statuses == null || statuses.isEmpty()) {
            remove(KEY_PENDING_DELIVERY_STATUSES);
        } else {
            try {
                putSerializable(KEY_PENDING_DELIVERY_STATUSES, new ArrayList<>(statuses));
            } catch (IOException e) {
                if (DPNSLog.LOG_ENABLED)
                    Log.e("DPNS", "Failed to serialize pending delivery statuses.", e);
            }
        }
        apply();
    }

    /**
     * Only statuses already stored, as matched by equals, are replaced; new ones are ignored.
     * Example: stored [A, B] and update [B', C], where B' equals B, gives [A, B'], and C is
     * dropped.
     */
    synchronized void updatePendingDeliveryStatuses(List<DPNSDeliveryStatisticsStatus> statuses) {
        List<DPNSDeliveryStatisticsStatus> oldStatuses = getPendingDeliveryStatuses();
        for (DPNSDeliveryStatisticsStatus status : statuses) {
            int index = oldStatuses.indexOf(status);
            if (index != -1) {
                oldStatuses.set(index, status);
            }
        }
        setPendingDeliveryStatuses(oldStatuses);
    }

    /**
     * Drops every stored status that the argument contains; if none remain,
     * setPendingDeliveryStatuses removes the key.
     */
    synchronized void removePendingDeliveryStatuses(List<DPNSDeliveryStatisticsStatus> statuses) {
        List<DPNSDeliveryStatisticsStatus> oldStatuses = getPendingDeliveryStatuses();
        for (Iterator<DPNSDeliveryStatisticsStatus> it = oldStatuses.iterator(); it.hasNext(); ) {
            DPNSDeliveryStatisticsStatus status = it.next();
            if (statuses.contains(status)) {
                it.remove();
            }
        }
        setPendingDeliveryStatuses(oldStatuses);
    }
}
