/*
 * Describes the Ping API call: a request to the ping base URL with the device secret appended as a
 * path segment. Only HTTP 200 counts as success, and the call leaves the dirty-data flag alone.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;

class DPNSPingApiCall extends DPNSApiCall<Void> {

    DPNSPingApiCall(Context context, DPNSPreferences preferences)
            throws DPNSConfigurationException {
        super(context, preferences);
    }

    @Override
    Uri getBaseUri() {
        return Uri.parse(
                DPNSApiHelper.getInstance(getPreferences()).getPingUrl("ping/"));
    }

    @Override
    void buildUri(Uri.Builder builder) throws DPNSException {
        // With no device secret the request is not built at all; the call fails with a
        // DPNSException instead.
        final String deviceSecret = getDeviceSecret();
        if (TextUtils.isEmpty(deviceSecret)) {
            throw new DPNSException("Device secret is not available in Ping API call.");
        }
        builder.appendPath(deviceSecret);
    }

    @Override
    protected String getName() {
        return "Ping";
    }

    @Override
    boolean isResponseCodeAcceptable(int code) {
        // Any other status, including other 2xx codes such as 204, is treated as not acceptable.
        return code == HttpURLConnection.HTTP_OK;
    }

    @Override
    boolean shouldSetDirtyDataFlag() {
        return false;
    }

    @Override
    boolean shouldClearDirtyDataFlagOnSuccess() {
        return false;
    }
}
