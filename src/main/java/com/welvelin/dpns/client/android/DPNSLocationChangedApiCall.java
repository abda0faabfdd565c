/*
 * Posts one location with its geotags to the ping endpoint, addressed by the device secret. The
 * base URI is the ping URL with location/ appended. buildUri appends the secret as a path segment
 * and refuses to run without one. getPostBody builds the JSON from the DPNSLocation given at
 * construction. Only HTTP 200 counts as success, and the call never sets the dirty-data flag.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.net.HttpURLConnection;

/**
 * Sends a location and its geotags: POST {ping}location/{deviceSecret}.
 */
class DPNSLocationChangedApiCall extends DPNSApiCall<Void> {

    private final DPNSLocation location;

    DPNSLocationChangedApiCall(Context context, DPNSLocationPreferences preferences, DPNSLocation location)
            throws DPNSConfigurationException {
        super(context, preferences);
        this.location = location;
    }

    @Override
    Uri getBaseUri() {
        return Uri.parse(DPNSApiHelper.getInstance(getPreferences()).getPingUrl("location/"));
    }

    @Override
    void buildUri(Uri.Builder builder) throws DPNSException {
        String deviceSecret = getDeviceSecret();
        // Fails before any request when the secret is null or empty, since the URI would otherwise
        // end at location/ and name no device.
        if (TextUtils.isEmpty(deviceSecret)) {
            throw new DPNSException("Device secret is not available in location changed API call.");
        }
        builder.appendPath(deviceSecret);
    }

    /**
     * latitude, longitude and accuracy, then the geotags that are set.
     */
    @Override
    String getPostBody() throws Exception {
        Location l = location.getLocation();
        JSONObject body = new JSONObject()
                .put("latitude", l.getLatitude())
                .put("longitude", l.getLongitude())
                .put("accuracy", l.getAccuracy());
        DPNSGeotags geotags = location.getGeotags();
        if (geotags != null) {
            // putOpt skips null values, so geotags the provider left unset are absent from the
            // body instead of being sent as null.
            body.putOpt("postal_code", geotags.getPostalCode())
                    .putOpt("administrative_area", geotags.getAdministrativeArea())
                    .putOpt("sub_administrative_area", geotags.getSubAdministrativeArea())
                    .putOpt("locality", geotags.getLocality())
                    .putOpt("sub_locality", geotags.getSubLocality());
        }
        return body.toString();
    }

    @Override
    protected String getName() {
        return "Location changed";
    }

    @Override
    boolean shouldSetDirtyDataFlag() {
        return false;
    }

    @Override
    boolean isResponseCodeAcceptable(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_OK;
    }
}
