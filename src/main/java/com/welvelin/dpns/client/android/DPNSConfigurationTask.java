package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

/**
 * Handles circumstances where the application should get the DPNS settings from the DPNS service.
 */
class DPNSConfigurationTask extends DPNSBackgroundTask<Void> {
	/**
	 * Constructs a new instance with given application context and preferences.
	 *
	 * @param context The non-UI context.
	 * @param preferences The global shared preferences.
	 */
	DPNSConfigurationTask(
			final Context context,
			final DPNSGlobalPreferences preferences) {
		super(context, preferences);
	}

	/**
	 * Gets dpns configuration from the server.
	 * @throws DPNSException Happens if request fails.
	 */
	@Override
	public Void call() throws DPNSException {
		final Context context = getContext();
		final DPNSGlobalPreferences preferences = getPreferences();
		final DPNSRemoteConfiguration result = new DPNSConfigurationApiCall(context, preferences).call();

		// Make necessary changes according received result.
		updateConfiguration(result, preferences);

		return null;
	}

	/**
	 * Updates settings according the received result.
	 *
	 * @param result The DPNS configuration object, may be {@code null}.
	 * @param preferences The application preferences.
	 *
	 */
	private void updateConfiguration(
			final DPNSRemoteConfiguration result,
			final DPNSGlobalPreferences preferences) {
		if (result == null) {
			return;
		}

		// A missing item leaves the stored location and statistics flags unchanged.
		if (result.getLocation() != null) {
			preferences.setLocationSendingEnabled(result.getLocation().isEnabled());
		}

		if (result.getDeliveryStatistics() != null) {
			preferences.setDeliveryStatisticsSendingEnabled(result.getDeliveryStatistics().isEnabled());
		}

		// In-app is only ever switched off here; a later enabled value does not turn it back on.
		if (result.getInApp() != null && !result.getInApp().isEnabled()) {
			if (DPNSLog.LOG_ENABLED) {
				Log.w("DPNS", "In-app messages feature is disabled, messages won't appear on device.");
			}

			preferences.setInAppEnabled(false);
		}

		if (result.getEncryption() != null) {
			preferences.setEncryptionEnabled(result.getEncryption().isEnabled());
			preferences.setEncryptionRemotePublicKey(result.getEncryption().getPublicKey());
		} else {
			// A missing encryption item disables encryption explicitly; the now non-null stored
			// flag also lets DPNSConfigurationApiCall build a cached item afterwards.
			preferences.setEncryptionEnabled(false);
		}
	}

	/**
	 * @return The name of the task.
	 */
	@Override
	protected String getName() {
		return "Configuration";
	}
}
