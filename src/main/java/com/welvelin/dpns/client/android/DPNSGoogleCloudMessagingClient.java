/*
 * Connects the SDK to Firebase Cloud Messaging. checkServices confirms Google Play Services is
 * usable, getRegistrationId fetches a token for the sender id that was read from preferences at
 * construction, and validateConfiguration rejects a configuration without both a sender id and a
 * secret.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

@SuppressWarnings("WeakerAccess")
class DPNSGoogleCloudMessagingClient extends DPNSCloudMessagingClient {

    /**
     * Captured once in the constructor; later changes to the stored sender do not reach an
     * existing client.
     */
    final String senderId;

    DPNSGoogleCloudMessagingClient(Context context, DPNSPreferences preferences) throws DPNSCloudMessagingException {
        super(context, preferences, new DPNSGoogleUniqueInstallationIdentifierProvider());
        this.senderId = preferences.getGCMSender();
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    String getPushServiceType() {
        return "android";
    }

    @Override
    void checkServices() throws DPNSCloudMessagingException {
        try {
            int playServicesResultCode = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context);

            // Any code other than SUCCESS becomes a readable message and is thrown as an
            // unavailable-service exception.
            if (playServicesResultCode != ConnectionResult.SUCCESS) {
                final String detailedMessage = GoogleApiAvailability.getInstance()
                        .getErrorString(playServicesResultCode);

                throw new DPNSCloudServiceUnavailableException(detailedMessage);
            }
        } catch (NoClassDefFoundError e) {
            throw DPNSCloudMessagingClient.createAndLogException(
                    "The Google Play Services SDK is not linked with the application.", e);
        }
    }

    @Override
    String getRegistrationId() throws DPNSException {
        try {
            // This Firebase call blocks while it fetches the token; its IOException is wrapped in
            // a DPNSException.
            return FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
        } catch (IOException e) {
            throw new DPNSException("Failed to obtain Firebase InstanceId Token.", e);
        }
    }

    @Override
    public void validateConfiguration(DPNSConfiguration configuration) throws DPNSConfigurationException {
        String gcmSender = configuration.getGcmSender();
        String dpnsSecret = configuration.getDpnsSecret();

        // Both values must be non-null and non-empty; failing either check throws.
        if (TextUtils.isEmpty(gcmSender) ||
                TextUtils.isEmpty(dpnsSecret)) {
            DPNSConfigurationException exception = new DPNSConfigurationException("Configuration must have GCM Sender ID and DPNS Secret.");
            if (DPNSLog.LOG_ENABLED)
                Log.e("DPNS", "Invalid configuration found.", exception);
            throw exception;
        }

        if (DPNSLog.LOG_ENABLED)
            Log.d("DPNS", "Google configuration is valid.");
    }
}
