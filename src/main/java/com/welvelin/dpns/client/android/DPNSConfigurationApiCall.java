package com.welvelin.dpns.client.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

/**
 * Gets dpns configuration from the server.
 */
class DPNSConfigurationApiCall extends DPNSCachingApiCall<DPNSRemoteConfiguration> {
	private static final String KEY_CONFIGURATION_ITEM_FIELD_PUBLICKEY = "publicKey";

	private static final String KEY_CONFIGURATION_ITEM_FIELD_ENABLED = "enabled";

	private static final String KEY_CONFIGURATION_ITEM_ENCRYPTION = "encryption";

	private static final String KEY_CONFIGURATION_ITEM_IN_APP = "inApp";

	private static final String KEY_CONFIGURATION_ITEM_LOCATION = "location";

	private static final String KEY_CONFIGURATION_ITEM_DELIVERY_STATISTICS = "deliveryStatistics";

	/**
	 * Constructs a new instance with given application context and preferences.
	 *
	 * @param context The non-UI context.
	 * @param preferences The DPNS preferences.
	 * @throws DPNSConfigurationException If the given preferences doesn't contain DPNS configuration.
	 */
	DPNSConfigurationApiCall(
			final Context context,
			final DPNSGlobalPreferences preferences) throws DPNSConfigurationException {
		super(context, preferences);
	}

	/**
	 * @return {@link Uri} for configuration api.
	 */
	@Override
	Uri getBaseUri() {
		// buildUri appends the DPNS secret and then "configuration.json" to this base.
		return Uri.parse(DPNSApiHelper.getInstance(getPreferences()).getConfigurationUrl("https://config.service.example/configurations/"));
	}

	/**
	 * Called to append the DPNS secret and "configuration.json" paths to the Uri builder.
	 *
	 * @param builder The {@link Uri.Builder} to build the Uri on. The builder is already
	 * 			initialized using {@link #getBaseUri()}.
	 * @throws DPNSException If building the Uri fails, the configuration is missing or the
	 * 			configuration contains an empty DPNS secret.
	 */
	@Override
	void buildUri(final Uri.Builder builder) throws DPNSException {
		try {
			final String dpnsSecret = getPreferences().getDpnsConfiguration().getDpnsSecret();

			if (TextUtils.isEmpty(dpnsSecret)) {
				throw new DPNSException("Failed to create DPNS configuration url. Reason: Missing DPNS secret.");
			}

			builder.appendPath(dpnsSecret);
			builder.appendPath("configuration.json");
		} catch (DPNSConfigurationException e) {
			if (DPNSLog.LOG_ENABLED) {
				Log.e("DPNS", "Failed to create DPNS configuration url.", e);
			}

			// A missing configuration surfaces as DPNSException, with the original kept as the
			// cause.
			throw new DPNSException("Failed to create DPNS configuration url.", e);
		}
	}

	/**
	 * Builds the configuration from the values stored in the preferences.
	 *
	 * @return Cached configuration item, or {@code null} if the encryption setting is not stored.
	 */
	@Override
	protected DPNSRemoteConfiguration getCachedResultItem() {
		// The stored encryption flag marks that a configuration was saved before; without it there
		// is no cached item, and DPNSCachingApiCall then neither serves the cache nor sends
		// If-None-Match.
		final Boolean isEncryptionEnabled = getPreferences().isEncryptionEnabled();

		if (isEncryptionEnabled == null) {
			return null;
		}

		// Every item is rebuilt from stored flags, so a cached result always has all four items
		// non-null, unlike a parsed one.
		final DPNSRemoteConfiguration configuration = new DPNSRemoteConfiguration();
		configuration.setLocation(new DPNSConfigurationItem(getPreferences().isLocationSendingEnabled()));
		configuration.setDeliveryStatistics(new DPNSConfigurationItem(getPreferences().isDeliveryStatisticsSendingEnabled()));
		configuration.setInApp(new DPNSConfigurationItem(getPreferences().isInAppEnabled()));
		configuration.setEncryption(new DPNSEncryptionConfigurationItem(isEncryptionEnabled,
				getPreferences().getEncryptionRemotePublicKey()));

		return configuration;
	}

	/**
	 * Tries to read the server returned configuration to a data structure.
	 *
	 * @param responseBody Configuration data from the server is in JSON format as String.
	 * @return The configuration data in it's custom data structure.
	 * @throws Exception If the reading fails.
	 */
	@Override
	DPNSRemoteConfiguration getResultForSuccess(final String responseBody) throws Exception {

		// An empty body, as a 304 reply has, yields null, and DPNSConfigurationTask then keeps the
		// stored settings.
		if (TextUtils.isEmpty(responseBody)) {
			return null;
		}

		final DPNSRemoteConfiguration config = new DPNSRemoteConfiguration();

		final JsonReader reader = new JsonReader(new StringReader(responseBody));

		reader.beginObject();

		while (reader.hasNext()) {
			// Each known key goes to its own helper; a key the server leaves out keeps its item
			// null.
			switch (reader.nextName()) {
				case KEY_CONFIGURATION_ITEM_LOCATION:
					config.setLocation(parseConfigurationItem(reader));
					break;

				case KEY_CONFIGURATION_ITEM_DELIVERY_STATISTICS:
					config.setDeliveryStatistics(parseConfigurationItem(reader));
					break;

				case KEY_CONFIGURATION_ITEM_IN_APP:
					config.setInApp(parseConfigurationItem(reader));
					break;

				case KEY_CONFIGURATION_ITEM_ENCRYPTION:
					config.setEncryption(parseEncryptionConfigurationItem(reader));
					break;

				default:
					// Unknown top-level keys are skipped, so extra server fields do not break
					// parsing.
					reader.skipValue();
					break;
			}
		}

		reader.endObject();

		return config;
	}

	/**
	 * Parses a regular configuration item. e.g. location, inapp or delivery statistics.
	 *
	 * @param reader {@link JsonReader} to read the elements from.
	 * @return An instantiated and parsed {@link DPNSConfigurationItem}.
	 */
	private DPNSConfigurationItem parseConfigurationItem(final JsonReader reader) {
		return parseConfigurationItem(reader, new DPNSConfigurationItem());
	}

	/**
	 * Parses an encryption configuration item using a specific parser.
	 *
	 * @param reader {@link JsonReader} to read the elements from.
	 * @return An instantiated {@link DPNSEncryptionConfigurationItem}.
	 */
	private DPNSEncryptionConfigurationItem parseEncryptionConfigurationItem(final JsonReader reader) {
		// The cast holds because the given instance itself, or null, is returned.
		return (DPNSEncryptionConfigurationItem) parseConfigurationItem(reader, new DPNSEncryptionConfigurationItem());
	}

	/**
	 * Generic parser for configuration items.
	 *
	 * Uses {@link DPNSEncryptionConfigurationItem} and {@link DPNSConfigurationItem}
	 * as data models. Reads enabled value and, if an {@link DPNSEncryptionConfigurationItem}
	 * is used, reads also the public key.
	 *
	 * @param reader {@link JsonReader} to read the elements from.
	 * @param configurationItem An instance of the item to parse.
	 * @return An instance of {@code configurationItem}, or {@code null} if reading fails.
	 */
	private DPNSConfigurationItem parseConfigurationItem(
			final JsonReader reader,
			final DPNSConfigurationItem configurationItem) {
		try {
			reader.beginObject();

			// The subtype check must come first: an encryption item is also a
			// DPNSConfigurationItem and would otherwise lose its public key.
			if (configurationItem instanceof DPNSEncryptionConfigurationItem) {
				parseEncryptionItem(reader, (DPNSEncryptionConfigurationItem) configurationItem);
			} else {
				parseRegularItem(reader, configurationItem);
			}

			reader.endObject();
		} catch (IOException e) {
			if (DPNSLog.LOG_ENABLED) {
				Log.e("DPNS", "Failed to parse DPNS configuration item.", e);
			}

			// A failed item is returned as null. A value of the wrong type makes nextBoolean or
			// nextString throw IllegalStateException, which this catch does not take.
			return null;
		}

		return configurationItem;
	}

	/**
	 * Parses the regular configuration item.
	 *
	 * @param reader {@link JsonReader} to read the elements from.
	 * @param config The configuration item to fill.
	 * @throws IOException If reading fails.
	 */
	private void parseRegularItem(final JsonReader reader, final DPNSConfigurationItem config) throws IOException {
		while (reader.hasNext()) {
			// nextName is consumed on every pass; skipValue then drops the value of any other
			// field.
			if (KEY_CONFIGURATION_ITEM_FIELD_ENABLED.equals(reader.nextName())) {
				config.setEnabled(reader.nextBoolean());
			} else {
				reader.skipValue();
			}
		}
	}

	/**
	 * Parses the encryption configuration item.
	 *
	 * @param reader {@link JsonReader} to read the elements from.
	 * @param config The configuration item to fill.
	 * @throws IOException If reading fails.
	 */
	private void parseEncryptionItem(final JsonReader reader, final DPNSEncryptionConfigurationItem config) throws IOException {
		while (reader.hasNext()) {
			final String key = reader.nextName();

			if (KEY_CONFIGURATION_ITEM_FIELD_ENABLED.equals(key)) {
				config.setEnabled(reader.nextBoolean());
			} else if (KEY_CONFIGURATION_ITEM_FIELD_PUBLICKEY.equals(key)) {
				config.setPublicKey(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
	}

	/**
	 * @return The name of the call.
	 */
	@Override
	protected String getName() {
		return "Configuration";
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
	 * @return 200 or 304, since the call is cacheable.
	 */
	@Override
	boolean isResponseCodeAcceptable(final int responseCode) {
		// 304 is accepted because DPNSCachingApiCall sends If-None-Match with the stored ETag.
		return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED;
	}

	/**
	 * @return {@code true}, authentication is required here.
	 */
	@Override
	boolean shouldUseAuthentication() {
		return true;
	}
}
