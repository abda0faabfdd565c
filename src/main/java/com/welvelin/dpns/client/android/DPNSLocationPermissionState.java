package com.welvelin.dpns.client.android;

/**
 * The location permissions that the app holds.
 */
public enum DPNSLocationPermissionState {
    ALL_GRANTED,
    FOREGROUND_ONLY,
    ALL_DENIED;

    /**
     * Background access counts only with foreground access.
     */
    static DPNSLocationPermissionState getPermissionState(boolean foreground, boolean background) {
        if (!foreground) {
            return ALL_DENIED;
        }
        return background ? ALL_GRANTED : FOREGROUND_ONLY;
    }
}
