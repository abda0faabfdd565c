package com.welvelin.dpns.client.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;

/**
 * Clears location on the server.
 */
class DPNSClearLocationApiCall extends DPNSApiCall<Void> {
	/**
	 * Constructs a new instance with given application context and preferences.
	 *
	 * @param context The non-UI context.
	 * @param locationPreferences The location preferences.
	 * @throws DPNSConfigurationException If the given preferences doesn't contain DPNS configuration.
	 */
	DPNSClearLocationApiCall(
			final Context context,
			final DPNSLocationPreferences locationPreferences) throws DPNSConfigurationException {
		super(context, locationPreferences);
	}

	/**
	 * @return {@link Uri} for location api.
	 */
	@Override
	Uri getBaseUri() {
		// buildUri appends the device secret and then "clear" after this base.
		final String pingUrl = DPNSApiHelper.getInstance(getPreferences()).getPingUrl("location/");
		return Uri.parse(pingUrl);
	}

	/**
	 * Appends the device secret to the Uri builder.
	 *
	 * @param builder The {@link Uri.Builder} to build the Uri on. The builder is already
	 *                initialized using {@link #getBaseUri()}.
	 * @throws DPNSException If the device secret is not available.
	 */
	@Override
	void buildUri(final Uri.Builder builder) throws DPNSException {
		final String deviceSecret = getDeviceSecret();

		// An empty secret would give a path without the device segment, so the call fails before
		// any request is made.
		if (TextUtils.isEmpty(deviceSecret)) {
			throw new DPNSException("Device secret is not available in clear location API call.");
		}

		builder.appendPath(deviceSecret);
		builder.appendPath("clear");
	}

	/**
	 * @return {@code false}, since we don't have any content to post.
	 */
	@Override
	boolean shouldSetDirtyDataFlag() {
		return false;
	}

	/**
	 * @return {@code false}, since this does not send data that could be marked as dirty.
	 */
	@Override
	boolean shouldClearDirtyDataFlagOnSuccess() {
		return false;
	}

	/**
	 * @return 200.
	 */
	@Override
	boolean isResponseCodeAcceptable(final int responseCode) {
		// Only 200 counts as success; 204 or any other code is rejected.
		return responseCode == HttpURLConnection.HTTP_OK;
	}

	/**
	 * @return The name of the call.
	 */
	@Override
	protected String getName() {
		return "Clear location";
	}
}
