package com.welvelin.dpns.client.android;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * The DPNS configuration.
 *
 * The configuration can be read from a properties file in the assets.
 * @see #equals(Object)
 */
@SuppressWarnings("WeakerAccess")
public class DPNSConfiguration implements Serializable {

	/**
	 * Serial version uid for the {@link Serializable} implementation.
	 */
	private static final long serialVersionUID = -5521236030365168785L;

	/**
	 * The default configuration file name.
	 */
	private static final String CONFIG_FILE_NAME = "dpns.properties";

	/**
	 * The sender ID of Google.
	 */
	private String gcmSender;

	/**
	 * The DPNS secret key for the application.
	 */
	private String dpnsSecret;

	/**
	 * {@code true} if the log output should be sent to the LogCat.
	 */
	private boolean debug;

	/**
	 * @return The Google sender ID.
	 */
	public String getGcmSender() {
		return gcmSender;
	}

	/**
	 * Sets the Google sender ID.
	 */
	public void setGcmSender(final String value) {
		gcmSender = value;
	}

	/**
	 * @return The DPNS secret key for the application.
	 */
	public String getDpnsSecret() {
		return dpnsSecret;
	}

	/**
	 * Sets the DPNS secret key for the application.
	 */
	public void setDpnsSecret(final String value) {
		dpnsSecret = value;
	}

	/**
	 * {@code true} if the log output should be sent to the LogCat.
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * Sets the flag to enable/disable logging.
	 */
	public void setDebug(final boolean value) {
		debug = value;
	}

	@Override
	public boolean equals(final Object other) {
		if (other == null) {
			return false;
		}

		if ((other instanceof DPNSConfiguration) == false) {
			return false;
		}

		/**
		 * A configuration without a DPNS secret never matches another one.
		 * Otherwise the sender IDs, the DPNS secrets and the debug flags must match;
		 * two empty sender IDs are considered to match.
		 */
		if (TextUtils.isEmpty(dpnsSecret)) {
			return false;
		}

		final DPNSConfiguration that = (DPNSConfiguration) other;

		// Null and "" sender IDs both count as empty, so either matches the other.
		final boolean areGcmSendersEqual = TextUtils.isEmpty(gcmSender)
				? TextUtils.isEmpty(that.getGcmSender())
				: gcmSender.equals(that.getGcmSender());

		final boolean areDPNSSecretsEqual = dpnsSecret.equals(that.getDpnsSecret());

		return areGcmSendersEqual && areDPNSSecretsEqual && debug == that.isDebug();
	}

	@Override
	public int hashCode() {
		if (TextUtils.isEmpty(dpnsSecret)) {
			// Without a secret equals is always false, even for the same instance, so the identity
			// hash keeps hashCode consistent with it.
			return super.hashCode();
		}

		int result = 17;

		// Empty sender IDs are left out of the hash, matching equals, where null and "" compare
		// equal.
		if (!TextUtils.isEmpty(gcmSender)) {
			result = 31 * result + gcmSender.hashCode();
		}

		result = 31 * result + dpnsSecret.hashCode();
		result = 31 * result + Boolean.valueOf(debug).hashCode();
		return result;
	}

	/**
	 * Returns the default DPNS configuration data from
	 * the configuration resources.
	 *
	 * @return Default DPNS configuration.
	 * @see #fromProperties(Context, String)
	 * @throws DPNSConfigurationException If configuration is missing or is invalid.
	 */
	public static DPNSConfiguration getDefault(final Context context) throws DPNSConfigurationException {
		return fromProperties(context, CONFIG_FILE_NAME);
	}

	/**
	 * Returns the DPNS configuration data from
	 * a configuration resource.
	 *
	 * @param context Application context.
	 * @param fileName Name of the configuration properties file in assets.
	 * @return DPNS configuration values.
	 * @throws DPNSConfigurationException If configuration is missing or is invalid.
	 */
	@SuppressWarnings("StringConcatenationMissingWhitespace")
	public static DPNSConfiguration fromProperties(final Context context, final String fileName)
			throws DPNSConfigurationException {
		// try-with-resources closes the asset stream on every path, including failures while
		// loading.
		try (final InputStream stream = context.getAssets().open(fileName)) {
			final Properties properties = new Properties();
			properties.load(stream);

			return createConfigurationFromProperties(properties);
		} catch (final Exception e) {
			// Every failure, including the missing-secret exception from
			// createConfigurationFromProperties, is rewrapped here with the file name.
			throw new DPNSConfigurationException(
					String.format("The configuration file %s is missing or invalid", fileName), e);
		}
	}

	/**
	 * Reads the DPNS configuration data from a properties resource.
	 *
	 * @param properties DPNS properties file.
	 * @return Resulting DPNS configuration.
	 * @throws DPNSConfigurationException If required configuration is missing.
	 */
	private static DPNSConfiguration createConfigurationFromProperties(final Properties properties)
			throws DPNSConfigurationException {

		final DPNSConfiguration config = new DPNSConfiguration();

		// The sender ID is optional and may stay null.
		config.setGcmSender(properties.getProperty("gcmSender", null));
		config.setDpnsSecret(properties.getProperty("dpnsSecret", null));
		// parseBoolean gives true only for "true" in any letter case; a missing or other value
		// leaves debug false.
		config.setDebug(Boolean.parseBoolean(properties.getProperty("debug")));

		// The secret is the only required property; both null and "" are rejected.
		if (TextUtils.isEmpty(config.getDpnsSecret())) {
			throw new DPNSConfigurationException("Property file does not contain the DPNS Secret!");
		}

		return config;
	}
}
