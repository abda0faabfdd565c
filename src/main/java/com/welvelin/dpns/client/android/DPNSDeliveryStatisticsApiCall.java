/*
 * Builds one POST to the statistics endpoint for a batch of pending delivery statistics, with the
 * device secret as the last path segment and a JSON body listing each id, event name and time. The
 * superclass drives the request through these overridden hooks, and getResultForSuccess removes
 * the batch from the stored pending list, so statuses not removed stay queued for a later send.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Sends pending delivery statistics: POST {api}statistics/{deviceSecret} with
 * {"statistics":[{"id", "event", "timestamp"}]}. The sent ones leave the pending list on success.
 */
class DPNSDeliveryStatisticsApiCall extends DPNSApiCall<Void> {

    /**
     * The pending list handed over by the manager; the same entries are serialized into the body
     * and later removed.
     */
    private final List<DPNSDeliveryStatisticsStatus> statuses;

    DPNSDeliveryStatisticsApiCall(final Context context, final DPNSPreferences preferences,
            final List<DPNSDeliveryStatisticsStatus> statuses) throws DPNSConfigurationException {
        super(context, preferences);
        this.statuses = statuses;
    }

    @Override
    Uri getBaseUri() {
        return Uri.parse(DPNSApiHelper.getInstance(getPreferences()).getUrl("statistics/"));
    }

    @Override
    void buildUri(final Uri.Builder builder) throws DPNSException {
        final String deviceSecret = getDeviceSecret();
        // A null or empty secret stops the call before any request, since the URL needs it as a
        // path segment.
        if (TextUtils.isEmpty(deviceSecret)) {
            throw new DPNSException("Device secret is not available in delivery statistics API call.");
        }
        builder.appendPath(deviceSecret);
    }

    @Override
    String getRequestMethod() {
        return "POST";
    }

    @Override
    String getPostBody() throws Exception {
        // A new formatter per call because SimpleDateFormat is not thread-safe; it writes local
        // time in the device's default zone with no offset, and Locale.ROOT keeps the digits
        // ASCII.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        final JSONArray array = new JSONArray();
        for (DPNSDeliveryStatisticsStatus status : statuses) {
            array.put(new JSONObject().put("id", status.getId()).put("event", status.getEvent().name())
                    .put("timestamp", format.format(status.getTime())));
        }
        return new JSONObject().put("statistics", array).toString();
    }

    @Override
    Void getResultForSuccess(final String jsonBody) {
        getPreferences().removePendingDeliveryStatuses(statuses);
        return null;
    }

    @Override
    boolean shouldSetDirtyDataFlag() {
        return false;
    }

    @Override
    protected String getName() {
        return "Delivery statistics";
    }
}
