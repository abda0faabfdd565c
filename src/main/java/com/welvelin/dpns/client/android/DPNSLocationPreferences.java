/*
 * Persists location reporting settings on top of DPNSGlobalPreferences, with one lazily created
 * instance per process. Each setter writes one key and calls apply. Each getter falls back to a
 * default when its key is missing: no geotag provider, SUB_LOCALITY privacy, 2 decimals and 100
 * metres.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

/**
 * Preferences of location reporting: the geotag provider, the privacy settings and the accuracy.
 */
class DPNSLocationPreferences extends DPNSGlobalPreferences {

    private static final String KEY_GEOTAG_PROVIDER = "geotagProvider";
    private static final String KEY_GEOTAG_PRIVACY = "geotagPrivacy";
    private static final String KEY_PRIVACY_DECIMALS = "locationPrivacyDecimals";
    private static final String KEY_LOCATION_ACCURACY = "locationAccuracy";

    /**
     * Two decimals of a degree, about a kilometre.
     */
    private static final int DEFAULT_PRIVACY_DECIMALS = 2;
    /**
     * Becomes the smallest displacement of location updates in DPNSPlayServicesTask, so with no
     * stored value, moves under 100 metres are not reported.
     */
    private static final int DEFAULT_LOCATION_ACCURACY_METERS = 100;

    private static DPNSLocationPreferences sInstance;

    static synchronized DPNSLocationPreferences getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new DPNSLocationPreferences(context);
        }
        return sInstance;
    }

    private DPNSLocationPreferences(final Context context) {
        super(context);
    }

    void setGeotagProvider(final Class<? extends DPNSGeotagProvider> provider) {
        putOrRemoveClass(KEY_GEOTAG_PROVIDER, provider);
        apply();
    }

    /**
     * @return The stored provider class, or null when none is stored or it cannot be loaded.
     */
    Class<? extends DPNSGeotagProvider> getGeotagProvider() {
        final String className = getString(KEY_GEOTAG_PROVIDER, null);
        if (className == null) {
            return null;
        }
        try {
            // asSubclass turns a stored class that does not extend DPNSGeotagProvider into a
            // ClassCastException. Like a class missing at runtime, this is logged and read as no
            // provider.
            return Class.forName(className).asSubclass(DPNSGeotagProvider.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            if (DPNSLog.LOG_ENABLED) Log.e("DPNS", "Geotag provider class is invalid: " + className, e);
            return null;
        }
    }

    void setLocationGeotagPrivacy(final DPNSGeotagPrivacy privacy) {
        if (privacy != null) {
            // Stored by enum constant name, so renaming a constant makes older stored values
            // unreadable, and the getter then falls back to SUB_LOCALITY.
            putString(KEY_GEOTAG_PRIVACY, privacy.name());
        } else {
            remove(KEY_GEOTAG_PRIVACY);
        }
        apply();
    }

    /**
     * @return The stored level; every geotag is sent when none is stored.
     */
    DPNSGeotagPrivacy getLocationGeotagPrivacy() {
        final String name = getString(KEY_GEOTAG_PRIVACY, null);
        // Matches by name in a loop instead of calling valueOf, so a missing key (null) or an
        // unknown name never throws and simply yields the default.
        for (DPNSGeotagPrivacy privacy : DPNSGeotagPrivacy.values()) {
            if (privacy.name().equals(name)) {
                return privacy;
            }
        }
        return DPNSGeotagPrivacy.SUB_LOCALITY;
    }

    void setLocationPrivacyDecimals(final int decimals) {
        putInt(KEY_PRIVACY_DECIMALS, decimals);
        apply();
    }

    int getLocationPrivacyDecimals() {
        return getInt(KEY_PRIVACY_DECIMALS, DEFAULT_PRIVACY_DECIMALS);
    }

    void setLocationAccuracy(final int accuracyMeters) {
        putInt(KEY_LOCATION_ACCURACY, accuracyMeters);
        apply();
    }

    int getLocationAccuracy() {
        return getInt(KEY_LOCATION_ACCURACY, DEFAULT_LOCATION_ACCURACY_METERS);
    }
}
