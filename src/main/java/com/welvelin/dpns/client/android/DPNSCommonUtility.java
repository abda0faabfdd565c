package com.welvelin.dpns.client.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * General utility class.
 */
class DPNSCommonUtility {

	/**
	 * Gets {@link PackageInfo} for giver application context.
	 *
	 * @param context
	 * 		Application context, must not be {@code null}.
	 * @return {@link PackageInfo} or {@code null} if it could not be fetched.
	 */
	static PackageInfo getPackageInfo(final Context context) {
		final String packageName = context.getPackageName();
		final PackageManager packageManager = context.getPackageManager();

		try {
			// Flag 0 will bring us the app version name too.
			return packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			if (DPNSLog.LOG_ENABLED) {
				Log.w("DPNS",
						String.format("Failed to get application info for package %s", packageName), e);
			}

			// Callers get null here, and getAppVersionCode then reports 0.
			return null;
		}
	}

	/**
	 * Gets the version code for given {@link PackageInfo}.
	 *
	 * @param packageInfo
	 * 		PackageInfo instance for which the version code needs to be fetched.
	 * @return The version code for the PackageInfo or 0.
	 */
	static long getAppVersionCode(final PackageInfo packageInfo) {
		// To make sure we catch when null PackageInfo is given as a parameter.
		if (packageInfo == null) {
			if (DPNSLog.LOG_ENABLED) {
				Log.e("DPNS", "Unable to get PackageInfo");
			}

			// 0 can also be a real version code, so callers cannot tell this failure from it.
			return 0;
		}

		// getLongVersionCode exists only from API 28; below that the int versionCode field is the
		// only source.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return packageInfo.getLongVersionCode();
		}

		return packageInfo.versionCode;
	}

	/**
	 * Helper method for getting the version code directly from the context.
	 *
	 * @param context
	 * 		Application context, must not be {@code null}.
	 * @return The version code for the application given the context.
	 * @see #getAppVersionCode(PackageInfo)
	 */
	static long getAppVersionCode(final Context context) {
		return getAppVersionCode(getPackageInfo(context));
	}
}
