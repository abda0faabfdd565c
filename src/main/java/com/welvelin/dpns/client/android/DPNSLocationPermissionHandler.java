package com.welvelin.dpns.client.android;

import static com.welvelin.dpns.client.android.DPNSLog.LOG_ENABLED;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * This class is responsible to define which permissions are needed for different Android versions.
 * And to create the permission request using the correct permission set, according to the Android
 * OS version.
 */
public class DPNSLocationPermissionHandler {

    /**
     * The method which initiates the permission request. Based on the Android OS version, it
     * decides which permissions need to be requested. DPNS logs appropriate error when wrong
     * arguments are used.
     * @param activity The Activity where the permission callback is coming to
     * @param permissionType Type of the permission we are requesting.
     * @param requestCode Request code
     */
    public static void requestLocationPermissions(
            @NonNull Activity activity,
            @NonNull String permissionType,
            int requestCode) {
        // A null result means nothing is requested and no dialog is shown, either because of a
        // logged error or because the current state needs no request.
        String[] permissions = getPermissionsToRequest(
                activity,
                permissionType);

        if (permissions != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * The method which initiates the permission request. Based on the Android OS version, it
     * decides which permissions need to be requested. DPNS logs appropriate error when wrong
     * arguments are used.
     * @param fragment The Fragment where the permission callback is coming to
     * @param permissionType Type of the permission we are requesting.
     * @param requestCode Request code
     */
    public static void requestLocationPermissions(
            @NonNull Fragment fragment,
            @NonNull String permissionType,
            int requestCode) {
        // getContext() is null when the fragment is detached. That case is logged and no request
        // is made.
        String[] permissions = getPermissionsToRequest(
                fragment.getContext(),
                permissionType);

        if (permissions != null) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Based on the Android OS version this method decides which permissions need to be requested.
     * When using wrong arguments it logs the appropriate error
     * @param context Context is need for permission checking
     * @param permissionType The user requested permission type
     * @return The permissions which need to be requested. Returns null if there is an issue.
     */
    @Nullable
    private static String[] getPermissionsToRequest(
            @Nullable Context context,
            @NonNull String permissionType) {
        String[] permissions = null;

        // Callers must pass a foreground permission (fine or coarse). Background alone is rejected
        // because on Android Q and newer it is requested together with the foreground one.
        if (permissionType.equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            if (LOG_ENABLED) {
                Log.e("DPNS", "DPNSLocationPermissionHandler: background permission was given" +
                        "instead of foreground permission, please use the correct permissions");
            }
        } else if (context == null) {
            if (LOG_ENABLED) {
                Log.e("DPNS", "DPNSLocationPermissionHandler: Context is not available, " +
                        "unable to initiate permission request");
            }
        } else {
            // Any state other than foreground-only or all-denied leaves permissions null, so no
            // request is made.
            DPNSLocationPermissionState permissionState = getLocationPermissionState(
                    context,
                    permissionType);

            // if the ACCESS_FINE_LOCATION, or ACCESS_COARSE_LOCATION permission hasn't been given
            // yet, add those to requests anyway for receiving "all" state for popup
            if (permissionState == DPNSLocationPermissionState.FOREGROUND_ONLY ||
                    permissionState == DPNSLocationPermissionState.ALL_DENIED) {
                // From Android R on, a request that holds background access together with
                // foreground access is ignored: foreground access is asked first, and background
                // access alone once foreground access is granted. On Android Q, background access
                // is a separate permission, so it is added to the same request to show the "all
                // the time" option. Older versions treat background as already granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    permissions = new String[] {
                            permissionState == DPNSLocationPermissionState.ALL_DENIED ?
                                    permissionType : android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    };
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions = new String[] {
                            permissionType,
                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    };
                } else {
                    permissions = new String[] {
                            permissionType
                    };
                }
            }
        }

        return permissions;
    }

    /**
     * Based on the Android OS version and the current application permissions result state, it
     * calculates the {@link DPNSLocationPermissionState} of the app's
     * execution state.
     * @return {@link DPNSLocationPermissionState} based on the current app's permission state
     */
    public static DPNSLocationPermissionState getLocationPermissionState(
            @NonNull Context context,
            @NonNull String permissionType) {
        // Only the given permission type is checked, so fine and coarse are judged separately.
        boolean hasForegroundPermission =
                ActivityCompat.checkSelfPermission(context, permissionType)
                        == PackageManager.PERMISSION_GRANTED;
        boolean hasBackgroundPermission = hasBackgroundPermission(context);

        return DPNSLocationPermissionState.getPermissionState(
                hasForegroundPermission,
                hasBackgroundPermission);

    }

    /**
     * Based on the Android OS version and the received permission result from Android OS this
     * method calculates the current application permissions state.
     * @return {@link DPNSLocationPermissionState} based on the current app's permission state
     */
    public static DPNSLocationPermissionState getLocationPermissionResult(
            String[] permissions,
            int[] grantResults) {
        // Empty arrays, as from a cancelled request, leave both false.
        boolean hasForegroundPermission = false;
        boolean hasBackgroundPermission = false;

        // permissions and grantResults must have equal length, as delivered to a permission result
        // callback. When both fine and coarse appear, the later entry decides: coarse granted
        // followed by fine denied gives no foreground permission.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION) ||
                    permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                hasForegroundPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            } else if (permission.equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                hasBackgroundPermission = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        // Background access is only granted on top of foreground access, and from Android R on it
        // is asked for alone, so a granted background permission means foreground access too.
        hasForegroundPermission = hasForegroundPermission || hasBackgroundPermission;

        return DPNSLocationPermissionState.getPermissionState(
                hasForegroundPermission,
                hasBackgroundPermission);
    }

    /**
     * Checks if the app has background permissions on an Android Q or newer device
     *
     * @param context The Android {@link Context}
     * @return {@code true} if it has background permission on Android OS before Q.
     *              {@code true} if the background permission is granted on Android OS Q or newer
     *              {@code false} if the background permission is not given Android OS Q or newer
     */
    public static boolean hasBackgroundPermission(@NonNull Context context) {
        // handle background permissions
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(
                        context,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }
}
