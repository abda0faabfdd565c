package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles access to the cloud messaging service
 */
abstract class DPNSCloudMessagingClient {
	/**
	 * Application context
	 */
	final Context context;

	/**
	 * Preferences
	 */
	private final DPNSPreferences preferences;

	/**
	 * Provides access to the {@link DPNSUniqueInstallationIdentifierProvider}.
	 */
	private DPNSUniqueInstallationIdentifierProvider identifierProvider;

	/**
	 * Constructs a new instance of this class.
	 *
	 * @param context Application context.
	 * @param prefs DPNS preferences.
	 * @param provider {@link DPNSUniqueInstallationIdentifierProvider} used to get installation id.
	 * @throws DPNSCloudMessagingException If the services are not available.
	 */
	DPNSCloudMessagingClient(
			final Context context,
			final DPNSPreferences prefs,
			final DPNSUniqueInstallationIdentifierProvider provider) throws DPNSCloudMessagingException {

		this.context = context;
		this.preferences = prefs;
		this.identifierProvider = provider;

		// checkServices runs before any subclass constructor body, so implementations must not
		// rely on their own fields there.
		checkServices();
	}

	/**
	 * Gets the DPNS server push service type for the client.
	 */
	abstract String getPushServiceType();

	/**
	 * Verifies that the configuration contains valid values and that
	 * the implementation will be able to register the device with
	 * the configuration properties.
	 *
	 * @param config DPNS configuration.
	 * @throws DPNSConfigurationException If services are missing or the configuration is incorrect.
	 */
	public abstract void validateConfiguration(DPNSConfiguration config) throws DPNSConfigurationException;

	/**
	 * Checks that the services are available for the client.
	 *
	 * @throws DPNSCloudMessagingException If services are not available (missing, etc..).
	 */
	abstract void checkServices() throws DPNSCloudMessagingException;

	/**
	 * Registration to cloud messaging service.
	 *
	 * Use {@link #checkServices()} to figure out if the device supports this client implementation.
	 *
	 * Use {@link DPNSCloudMessagingClient#register()} when registering, it also stores the result.
	 *
	 * @return Registration id string.
	 *
	 * @throws DPNSException If registration fails.
	 */
	abstract String getRegistrationId() throws DPNSException;

	/**
	 * Gets the provider of the unique installation identifier.
	 *
	 * @return The {@link DPNSUniqueInstallationIdentifierProvider} given in the constructor.
	 */
	DPNSUniqueInstallationIdentifierProvider getUniqueInstallationIdentifierProvider() {
		return identifierProvider;
	}

	/**
	 * Gets a registration token for this application and stores
	 * it to the shared preferences. In addition performs book-keeping tasks.
	 *
	 * <p>This method <strong>should not</strong> be called from the main thread.
	 *
	 * <p>See the service specific implementations about possible exceptions
	 * that might occur.
	 *
	 * @return Registration id string which may be empty on failure.
	 *
	 * @throws DPNSCloudMessagingException If getting the registration id or the book-keeping tasks fail.
	 */
	synchronized String register() throws DPNSCloudMessagingException {
		// Synchronized so that concurrent registrations do not interleave fetching and storing the
		// id.
		final String registrationId;

		try {
			registrationId = getRegistrationId();
		} catch (DPNSException e) {
			throw createAndLogException("Failed to get Instance ID token for Cloud Messaging.", e);
		}

		// An id from the invalid set is never stored, so any previously stored registration id
		// stays in the preferences.
		if (DPNSConstants.INVALID_REGISTRATION_IDS.contains(registrationId)) {
			if (DPNSLog.LOG_ENABLED) {
				Log.d("DPNS", "New registration id (" + registrationId + ") is not valid.");
			}

			// We have an invalid registration id, return empty to indicate failure.
			return "";
		}

		try {
			// The id is returned only after it was stored; only a RuntimeException from storing is
			// wrapped.
			preferences.setRegistrationId(registrationId);
		} catch (RuntimeException e) {
			throw createAndLogException("Failed to perform book-keeping after registration.", e);
		}

		return registrationId;
	}

	/**
	 * Creates a new DPNSCloudMessagingException with given message and the given cause.
	 *
	 * Also logs the exception with the message and the cause.
	 *
	 * @param message Message for the exception.
	 * @param cause Exception that caused the unified exception.
	 * @return A new {@link DPNSCloudMessagingException}.
	 */
	static DPNSCloudMessagingException createAndLogException(
			final String message,
			final Throwable cause) {
		if (DPNSLog.LOG_ENABLED) {
			Log.e("DPNS", message, cause);
		}

		return new DPNSCloudMessagingException(message, cause);
	}

	/**
	 * Tries to get Cloud Messaging client.
	 *
	 * @param context Application context.
	 * @param preferences DPNS preferences.
	 * @return A valid {@link DPNSCloudMessagingClient}.
	 * @throws DPNSConfigurationException If no service client is available.
	 */
	static synchronized DPNSCloudMessagingClient provideClient(
			final Context context,
			final DPNSPreferences preferences) throws DPNSConfigurationException {

		// The stored service type is a client class name and is tried first.
		final String preferencesPushServiceType = preferences.getServiceType();

		final String firstFailureMessage;
		final String fallbackFailureMessage;
		final String classForFallback;

		try {
			return getCloudMessagingClient(context, preferencesPushServiceType, preferences);
		} catch (DPNSException e) {
			// If the stored type is the class name compared here, the other class is the fallback;
			// any other stored value, including null, falls back to the class in the else branch.
			if ("com.welvelin.dpns.client.android.DPNSHuaweiCloudMessagingClient".equals(preferencesPushServiceType)) {
				firstFailureMessage = "Huawei services module is not available.";
				fallbackFailureMessage = "Play services module is not available.";
				classForFallback = "com.welvelin.dpns.client.android.DPNSGoogleCloudMessagingClient";
			} else {
				firstFailureMessage = "Play services module is not available, checking Huawei services.";
				fallbackFailureMessage = "Huawei services module is not available.";
				classForFallback = "com.welvelin.dpns.client.android.DPNSHuaweiCloudMessagingClient";
			}

			// Log the first exception.
			if (DPNSLog.LOG_ENABLED) {
				Log.w("DPNS", firstFailureMessage);
			}
		}

		try {
			// Reached only when the first attempt failed; the messages set above match this order
			// of attempts.
			return getCloudMessagingClient(context, classForFallback, preferences);
		} catch (DPNSException e) {

			// Log the second exception.
			if (DPNSLog.LOG_ENABLED) {
				Log.w("DPNS", fallbackFailureMessage);
			}
		}

		// We failed...
		throw new DPNSConfigurationException(
				"Cloud mobile services are missing from project. Make sure you " +
						"included either Google or Huawei modules");
	}

	/**
	 * Creates the {@link DPNSCloudMessagingClient} with an instance of the given implementation class.
	 *
	 * @param context The application context.
	 * @param className Name of the client implementation class.
	 * @param preferences The DPNS preferences.
	 * @return An instance of the client.
	 * @throws DPNSException If the instance could not be created.
	 */
	private static DPNSCloudMessagingClient getCloudMessagingClient(
			final Context context,
			final String className,
			final DPNSPreferences preferences) throws DPNSException {

		// The map pairs each constructor parameter type with its argument; LinkedHashMap keeps the
		// Context, DPNSPreferences insertion order.
		final Map<Class<?>, Object> arguments = new LinkedHashMap<>();
		arguments.put(Context.class, context);
		arguments.put(DPNSPreferences.class, preferences);

		return new DPNSReflectionUtility().loadByReflection(
				context,
				className,
				DPNSCloudMessagingClient.class,
				arguments);
	}
}
