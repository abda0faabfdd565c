/*
 * Stores the library's internal settings (quiet time, tags, notification builder class, sync,
 * receive and ping timestamps, advertising id and messaging service type) through the put, get and
 * apply helpers inherited from DPNSGlobalPreferences, and upgrades values written in older
 * formats. getInstance hands out one shared instance per process. Migration runs through three
 * overridden hooks: migratePreferences converts single old Bundle values by key, migrateTask
 * rewrites quiet time and prunes over-long tags, and getMigrationClassLoader supplies a loader
 * whose loadClass leaves its findings in static fields of DPNSMigrationParcelable. The
 * notification-builder branch of migratePreferences reads those fields, so the loader must have
 * run before that key is migrated. Every setter here ends with apply().
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Preferences that are required by the DPNS library, and are not exposed directly via the public API.
 */
class DPNSPreferences extends DPNSGlobalPreferences {

    private static final String KEY_TAGS = "tags";
    private static final String KEY_NOTIFICATION_BUILDER = "notificationBuilder";
    private static final String KEY_LAST_FULL_SYNC_DATE = "lastFullSyncDate";
    private static final String KEY_ADVERTISING_ID = "advertisingId";
    private static final String KEY_LAST_RECEIVE_DATE = "lastReceiveDate";
    private static final String KEY_LAST_PING_DATE = "lastPingDate";
    private static final String KEY_QUIET_ENABLED = "quietTimeEnabled";
    private static final String KEY_QUIET_START = "quietStartTime";
    private static final String KEY_QUIET_END = "quietEndTime";
    /**
     * Read nowhere in this class except by migratePreferencesQuietTime, which deletes it.
     */
    private static final String KEY_QUIET_ZONE = "quietTimeZone";
    /**
     * Holds a fully qualified client class name, not a short label.
     */
    private static final String KEY_SERVICE_TYPE = "serviceType";

    /**
     * singleton instance
     */
    private static DPNSPreferences sInstance;

    /**
     * Constructs and returns the singleton preferences instance.
     */
    static synchronized DPNSPreferences getInstance(final Context context) {
        // The method is synchronized, so concurrent first calls still build only one instance.
        // Only the Context passed by the first call is kept, and later Contexts are ignored.
        if (sInstance == null) {
            sInstance = new DPNSPreferences(context);
        }
        return sInstance;
    }

    private DPNSPreferences(final Context context) {
        super(context);
    }

    /**
     * Each key is converted from its old Bundle value separately. Keys not listed fall into the
     * empty default branch and are not copied.
     */
    @Override
    protected void migratePreferences(
            final String key,
            final Bundle oldValue) {
        switch (key) {
            case KEY_QUIET_START:
            case KEY_QUIET_END:
                // Copied as long on purpose, so that migratePreferencesQuietTime can read the
                // values with getLong and detect old millisecond timestamps.
                putLong(key, oldValue.getLong(key));
                break;
            case KEY_TAGS:
                // Old tags were a String[]. Turning the array into a set collapses duplicates, and
                // a null array leaves the key unset.
                final String[] array = oldValue.getStringArray(key);
                if (array != null) {
                    putStringSet(key, new HashSet<>(Arrays.asList(array)));
                }
                break;
            case KEY_NOTIFICATION_BUILDER:
                // Both fields are filled by DPNSMigrationClassLoader.loadClass. builderClass stays
                // null if no class was found or if validation rejected the class.
                final Class<? extends PushNotificationBuilder> builderClass = DPNSMigrationParcelable.migratedPushNotificationBuilderClass;
                String oldValueClassName = DPNSMigrationParcelable.originalPushNotificationBuilderClassName;
                if (oldValueClassName == null) {
                    oldValueClassName = "unknown class";
                }

                if (builderClass != null) {
                    if (isDebugEnabled()) {
                        final String newValueClassName = builderClass.getName();
                        if (!newValueClassName.equals(oldValueClassName)) {
                            Log.i("DPNS", String.format("The push notification builder class has been changed from %s to %s.", oldValueClassName, newValueClassName));
                        }
                    }
                    // Persists the class name, so getPushNotificationBuilder resolves the migrated
                    // class from now on.
                    setPushNotificationBuilder(builderClass);
                } else {
                    if (isDebugEnabled()) {
                        Log.w("DPNS", String.format("Failed to migrate the push notification builder class from the old-style preferences file: %s", oldValueClassName));
                    }
                }
                break;
            default:
        }
    }

    @Override
    protected void migrateTask() {
        // Quiet time is migrated first, then tags. The two steps touch different keys.
        migratePreferencesQuietTime();
        migratePreferencesRemoveTooLongTags();
    }

    @Override
    protected ClassLoader getMigrationClassLoader() {
        // A new loader is created on each call, but its results go into the shared static fields
        // of DPNSMigrationParcelable.
        return new DPNSMigrationClassLoader();
    }

    /**
     * Returns null while quiet time is disabled. Otherwise it turns the minute counts that
     * setQuietTime stored back into clock times. A missing value defaults to 0.
     */
    DPNSQuietTime getQuietTime() {
        final boolean quietTimeEnabled = getBoolean(KEY_QUIET_ENABLED, false);
        if (quietTimeEnabled) {
            final int start = getInt(KEY_QUIET_START, 0);
            final int end = getInt(KEY_QUIET_END, 0);
            final DPNSClockTime startTime = new DPNSClockTime(start);
            final DPNSClockTime endTime = new DPNSClockTime(end);
            return new DPNSQuietTime(startTime, endTime);
        } else {
            return null;
        }
    }

    /**
     * setting the quiet time local cache status
     *
     * @param quietTime the quiet time to set
     */
    public void setQuietTime(final DPNSQuietTime quietTime) {
        // quietTime and both of its ends must be non-null. They are stored as int minute totals,
        // the format that migration converts millisecond values into.
        final int start = quietTime.getStart().getTotalMinutes();
        final int end = quietTime.getEnd().getTotalMinutes();
        putInt(KEY_QUIET_START, start);
        putInt(KEY_QUIET_END, end);
        putBoolean(KEY_QUIET_ENABLED, true);
        apply();
    }

    /**
     * disabling quiet time
     */
    public void disableQuietTime() {
        putBoolean(KEY_QUIET_ENABLED, false);
        // getQuietTime already ignores start and end while the flag is false, so removing them
        // only drops stale values.
        remove(KEY_QUIET_START);
        remove(KEY_QUIET_END);
        apply();
    }

    /**
     * getting locally cached tags
     *
     * @return A set of tags
     */
    public Set<String> getTags() {
        final Set<String> tagsSet = getStringSet(KEY_TAGS, null);
        // Always returns a new mutable set, empty when nothing is stored, so callers may change it
        // without altering the stored tags.
        return (tagsSet != null ? new HashSet<>(tagsSet) : new HashSet<>(0));
    }

    /**
     * caching the given set of tags
     *
     * @param tags the tags to cache
     */
    public void setTags(final Set<String> tags) {
        putStringSet(KEY_TAGS, tags);
        apply();
    }

    String getAdvertisingId() {
        return getString(KEY_ADVERTISING_ID, null);
    }

    void setAdvertisingId(final String advertisingId) {
        putString(KEY_ADVERTISING_ID, advertisingId);
        apply();
    }

    /**
     * Falls back to BasicPushNotificationBuilder in three cases: nothing is stored, the stored
     * class cannot be found, or the class is not a concrete PushNotificationBuilder.
     */
    public Class<? extends PushNotificationBuilder> getPushNotificationBuilder() {
        final String builderClassName = getString(KEY_NOTIFICATION_BUILDER, null);
        if (builderClassName == null) {
            return BasicPushNotificationBuilder.class;
        }

        try {
            final Class<?> clazz = Class.forName(builderClassName);
            final Class<? extends PushNotificationBuilder> builderClass = validatePushNotificationBuilder(clazz);
            if (builderClass != null) {
                return builderClass;
            }

            if (DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", String.format("Push notification builder class is invalid: %s", builderClassName));
            }

        } catch (final ClassNotFoundException e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", String.format("Push notification builder class not found: %s", builderClassName), e);
            }
        }

        return BasicPushNotificationBuilder.class;
    }

    public void setPushNotificationBuilder(final Class<? extends PushNotificationBuilder> builderClass) {
        // A null argument is stored as NoPushNotificationBuilder. An explicit null therefore
        // differs from an unset key, which resolves to BasicPushNotificationBuilder.
        final Class<? extends PushNotificationBuilder> theBuilderClass = builderClass == null ? NoPushNotificationBuilder.class : builderClass;
        putString(KEY_NOTIFICATION_BUILDER, theBuilderClass.getName());
        apply();
    }

    Date getLastFullSyncDate() {
        // Null until setLastFullSyncDate has been called once.
        return getDate(KEY_LAST_FULL_SYNC_DATE, null);
    }

    void setLastFullSyncDate() {
        putCurrentDate(KEY_LAST_FULL_SYNC_DATE);
        apply();
    }

    Date getLastReceiveDate() {
        return getDate(KEY_LAST_RECEIVE_DATE, null);
    }

    void setLastReceiveDate() {
        putCurrentDate(KEY_LAST_RECEIVE_DATE);
        apply();
    }

    Date getLastPingDate() {
        return getDate(KEY_LAST_PING_DATE, null);
    }

    void setLastPingDate() {
        putCurrentDate(KEY_LAST_PING_DATE);
        apply();
    }

    String getServiceType() {
        // Falls back to the Google client class when nothing is stored, for example after
        // resetServiceType.
        return getString(KEY_SERVICE_TYPE, "com.welvelin.dpns.client.android.DPNSGoogleCloudMessagingClient");
    }

    void setServiceTypeHuawei() {
        putString(KEY_SERVICE_TYPE, "com.welvelin.dpns.client.android.DPNSHuaweiCloudMessagingClient");
        apply();
    }

    void setServiceTypeFirebase() {
        putString(KEY_SERVICE_TYPE, "com.welvelin.dpns.client.android.DPNSGoogleCloudMessagingClient");
        apply();
    }

    void resetServiceType() {
        remove(KEY_SERVICE_TYPE);
        apply();
    }

    /**
     * getTags returns a copy, so removing entries through the iterator edits only that copy until
     * setTags writes it back. For example, a 200-character tag exceeds the 191 limit and is
     * dropped. Data is flagged dirty only when at least one tag was removed.
     */
    private synchronized void migratePreferencesRemoveTooLongTags() {
        final Set<String> tags = getTags();
        boolean modified = false;

        final Iterator<String> tagsIter = tags.iterator();
        while (tagsIter.hasNext()) {
            final String tag = tagsIter.next();
            try {
                DPNSRegistrationEditorImplementation.validateTag(tag);
            } catch (final DPNSTagNameTooLongException exception) {
                if (DPNSLog.LOG_ENABLED) {
                    Log.i("DPNS", String.format("Migrating tag names: tag name exceeds %d characters, removing: %s", exception.getTagNameLengthLimit(), tag), exception);
                }
                tagsIter.remove();
                modified = true;
            }
        }
        if (modified) {
            setTags(tags);
            setDirtyData(true);
        }
    }

    /**
     * Converts quiet time stored in the old format into minute totals, then removes the obsolete
     * time-zone key whether or not quiet time is enabled.
     */
    private synchronized void migratePreferencesQuietTime() {
        final boolean isDebug = isDebugEnabled();

        final boolean quietTimeEnabled = getBoolean(KEY_QUIET_ENABLED, false);
        if (quietTimeEnabled) {
            try {
                final long quietStart = getLong(KEY_QUIET_START, 0L);
                final long quietEnd = getLong(KEY_QUIET_END, 0L);

                // values above a day's minutes are old-style timestamps in milliseconds
                if (quietStart > 1440L || quietEnd > 1440L) {
                    // Calendar.getInstance uses the default time zone, so each old timestamp
                    // becomes the local clock time of day. A value of exactly 1440 is not treated
                    // as a timestamp.
                    final Calendar calendar = Calendar.getInstance();

                    calendar.setTimeInMillis(quietStart);
                    final DPNSClockTime newQuietStart = new DPNSClockTime(calendar);

                    calendar.setTimeInMillis(quietEnd);
                    final DPNSClockTime newQuietEnd = new DPNSClockTime(calendar);

                    final DPNSQuietTime newQuietTime = new DPNSQuietTime(newQuietStart, newQuietEnd);

                    if (isDebug) {
                        Log.d("DPNS", String.format("Migrating quiet time: the device won't receive push messages from %s to %s.", newQuietStart, newQuietEnd));
                    }

                    setQuietTime(newQuietTime);
                    apply();
                }
            } catch (final ClassCastException e) {
                if (isDebug) {
                    Log.w("DPNS", "Quiet time values are stored as integers now, instead of long values, so there is nothing to do.", e);
                }
            }
        }

        final String[] removeKeys = new String[]{
                KEY_QUIET_ZONE,
        };
        migratePreferencesRemoveKeys(removeKeys);
    }

    /**
     * Returns null for classes that do not implement PushNotificationBuilder or that are abstract,
     * because neither kind can be used as a builder.
     */
    private Class<? extends PushNotificationBuilder> validatePushNotificationBuilder(final Class<?> builderClass) {
        if (!PushNotificationBuilder.class.isAssignableFrom(builderClass) || Modifier.isAbstract(builderClass.getModifiers())) {
            return null;
        }

        return builderClass.asSubclass(PushNotificationBuilder.class);
    }

    /**
     * Every class name the migration loader is asked for resolves to this type. Reading an old
     * stored value therefore yields an empty instance, and the real result travels through the
     * static fields below. Writing to a parcel is not supported.
     */
    private static class DPNSMigrationParcelable implements Parcelable {
        public static final Creator<DPNSMigrationParcelable> CREATOR = new Creator<DPNSMigrationParcelable>() {
            @Override
            public DPNSMigrationParcelable createFromParcel(final Parcel source) {
                return new DPNSMigrationParcelable();
            }

            @Override
            public DPNSMigrationParcelable[] newArray(final int size) {
                return new DPNSMigrationParcelable[0];
            }
        };

        /**
         * Holds the validated builder class found by the latest loadClass call. It stays set
         * across calls until it is overwritten.
         */
        static Class<? extends PushNotificationBuilder> migratedPushNotificationBuilderClass;

        /**
         * Holds the last class name requested from the loader, even when that class could not be
         * loaded.
         */
        static String originalPushNotificationBuilderClassName;

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            throw new UnsupportedOperationException("Writing is not supported.");
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Delegates to the class loader of PushNotificationBuilder, so the current builder classes
     * resolve directly.
     */
    private class DPNSMigrationClassLoader extends ClassLoader {
        DPNSMigrationClassLoader() {
            super(PushNotificationBuilder.class.getClassLoader());
        }

        /**
         * Whatever name is requested, this returns DPNSMigrationParcelable.class. The only lasting
         * effect is on the static fields. It first tries the name as given and maps old package
         * prefixes only when that lookup fails.
         */
        @Override
        protected Class<DPNSMigrationParcelable> loadClass(
                final String name,
                final boolean resolve) {
            DPNSMigrationParcelable.originalPushNotificationBuilderClassName = name;

            Class<?> builderClass = null;

            try {
                builderClass = super.loadClass(name, resolve);
            } catch (final ClassNotFoundException e) {
                if (DPNSLog.LOG_ENABLED) {
                    Log.w("DPNS", "Failed to load PushNotificationBuilder. Migration is necessary.", e);
                }

                final String[] oldPackageNames = new String[]{"hu.sanomamedia.spns.android.gcm.", "com.sanomamdc.spns.client.android."};
                // The current package comes from PushNotificationBuilder itself, with a trailing
                // dot so it can replace an old prefix that also ends in a dot.
                final String newPackageName = PushNotificationBuilder.class.getPackage().getName() + ".";

                if (name.startsWith(oldPackageNames[0])) {
                    builderClass = loadClass(name, oldPackageNames[0], newPackageName);
                } else if (name.startsWith(oldPackageNames[1])) {
                    // The old package part is lower case and replaceFirst is case-sensitive, so
                    // the first "SPNS" it finds is in the simple class name.
                    final String className = name.replaceFirst("SPNS", "DPNS");
                    builderClass = loadClass(className, oldPackageNames[1], newPackageName);
                }
            }

            // Stores the class only if validation accepts it. An invalid class leaves the earlier
            // static value untouched.
            if (builderClass != null) {
                final Class<? extends PushNotificationBuilder> theBuilderClass = validatePushNotificationBuilder(builderClass);
                if (theBuilderClass != null) {
                    DPNSMigrationParcelable.migratedPushNotificationBuilderClass = theBuilderClass;
                }
            }

            return DPNSMigrationParcelable.class;
        }

        /**
         * Returns null instead of throwing when the mapped name cannot be loaded, so the caller
         * simply skips storing it.
         */
        private Class<?> loadClass(
                final String oldClassName,
                final String oldPackageName,
                final String newPackageName) {
            Class<?> result = null;

            // For example, prefix + "SPNSFooBuilder" becomes
            // "com.welvelin.dpns.client.android.DPNSFooBuilder".
            final String newClassName = newPackageName + oldClassName.substring(oldPackageName.length());

            try {
                result = super.loadClass(newClassName, false);
            } catch (final ClassNotFoundException e) {
                if (DPNSLog.LOG_ENABLED) {
                    Log.w("DPNS", "Failed to load migrated class.", e);
                }
            }

            return result;
        }
    }
}
