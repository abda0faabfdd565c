/*
 * Registers this device with the push server. It builds a JSON body from the stored preferences
 * and uses authentication only while no device secret is stored. It accepts 201 Created as success
 * and saves the device secret from the response headers, together with the advertising identifier
 * when one is available. After a successful response it records the app version and the full sync
 * date.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DPNSRegistrationApiCall extends DPNSSynchronizationApiCall<Void> {
    DPNSRegistrationApiCall(
            final Context context,
            final DPNSPreferences preferences)
            throws DPNSConfigurationException {
        super(context, preferences);
    }

    @Override
    protected String getPostBody()
            throws JSONException {
        final JSONObject json = new JSONObject();

        final DPNSPreferences prefs = (DPNSPreferences) getPreferences();

        final String token = prefs.getRegistrationId();
        json.put("token", token);
        // Reported as false whenever the token is empty, even if the user enabled push.
        json.put("push_enabled", prefs.isPushEnabled() && !TextUtils.isEmpty(token));
        json.put("in_app_enabled", prefs.isInAppEnabled());
        // The tags field is sent only when there are tags. getTags returns a fresh copy on each
        // call.
        if (!prefs.getTags().isEmpty()) {
            json.put("tags", new JSONArray(prefs.getTags()));
        }

        if (DPNSEngineUtility.isEncryptionEnabled(getContext())) {
            final String keyStr = DPNSEncryptionHelper.getPublicKeyStr(getContext());
            final String authSecretStr = DPNSEncryptionHelper.getAuthSecretStr(getContext());
            // The two keys are sent only together. If either value is missing, both are left out.
            if (keyStr != null && authSecretStr != null) {
                json.put("public_key", keyStr);
                json.put("auth_secret", authSecretStr);
            }
        }

        return json.toString();
    }

    @Override
    boolean shouldUseAuthentication() {
        final DPNSPreferences prefs = (DPNSPreferences) getPreferences();
        final String deviceSecretBase64Preference = prefs.getDeviceSecret();

        // True only while no device secret is stored, that is, until a registration has saved one
        // in parseHeaders.
        return TextUtils.isEmpty(deviceSecretBase64Preference);
    }

    @Override
    protected boolean isResponseCodeAcceptable(final int responseCode) {
        return super.isResponseCodeAcceptable(responseCode) || responseCode == HttpURLConnection.HTTP_CREATED;
    }

    @Override
    protected void parseHeaders(final String urlForDebugLogging, final Map<String, List<String>> headerFields) {
        // Evaluated before the secret is saved below, so it tells whether this response belongs to
        // the first registration. Errors are logged only in that case.
        final boolean isFirstRegistration = shouldUseAuthentication();
        if (headerFields == null || headerFields.isEmpty()) {
            if (isFirstRegistration && DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", "There are no header fields at first registration. Device secret cannot be saved.");
            }
            return;
        }

        final String deviceSecretBase64UrlSafeEncoded = getDeviceSecretFromHeaders(headerFields);
        if (TextUtils.isEmpty(deviceSecretBase64UrlSafeEncoded)) {
            if (isFirstRegistration && DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", "Device secret header field has no value at first registration. Device secret cannot be saved.");
            }
            return;
        }

        final DPNSPreferences prefs = (DPNSPreferences) getPreferences();
        prefs.setDeviceSecret(deviceSecretBase64UrlSafeEncoded);

        String advertisingId = null;
        try {
            final DPNSCloudMessagingClient client = DPNSCloudMessagingClient.provideClient(getContext(), prefs);
            advertisingId = client.getUniqueInstallationIdentifierProvider().getIdentifier(getContext());
        } catch (final DPNSConfigurationException e) {
            if (isFirstRegistration && DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", "Unique installation identifier is not available.", e);
            }
        }
        // An empty or unavailable identifier does not overwrite one that was stored earlier.
        if (!TextUtils.isEmpty(advertisingId)) {
            prefs.setAdvertisingId(advertisingId);
        }
    }

    private String getDeviceSecretFromHeaders(final Map<String, List<String>> headerFields) {
        String deviceSecretBase64UrlSafeEncoded = getHeader(headerFields, "X-PNS-Device-Secret");
        if (TextUtils.isEmpty(deviceSecretBase64UrlSafeEncoded)) {
            // fall back to the legacy header name
            deviceSecretBase64UrlSafeEncoded = getHeader(headerFields, "X-SPNS-Device-Secret");
        }
        return deviceSecretBase64UrlSafeEncoded;
    }

    @Override
    Void getResultForSuccess(final String responseDataStr)
            throws Exception {
        // The app version and sync date are recorded only after the base class has produced its
        // result without throwing.
        final Void ret = super.getResultForSuccess(responseDataStr);
        final DPNSPreferences prefs = (DPNSPreferences) getPreferences();
        prefs.setAppVersion(DPNSCommonUtility.getAppVersionCode(getContext()));
        prefs.setLastFullSyncDate();

        return ret;
    }

    @Override
    protected String getName() {
        return "Registration";
    }
}
