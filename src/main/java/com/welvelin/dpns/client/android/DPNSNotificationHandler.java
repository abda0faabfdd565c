/*
 * Takes a freshly received push from arrival to a scheduled display job. It parses the payload,
 * reports a RECEIVED delivery event when a request id exists, and drops the message while quiet
 * time is active. Otherwise it packs the message into WorkManager Data and enqueues
 * DPNSNotificationProcessingWorker, which parses that Data again. Values are URL-encoded on the
 * way in because that second parse URL-decodes them.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

class DPNSNotificationHandler {

    private DPNSNotificationHandler() {
    }

    static void handleIncomingNotification(Context context, Map<String, String> notificationData,
            int originalPriority, int priority, long sentTime, int timeToLive) {
        DPNSMessage message;
        try {
            message = DPNSMessageParser.parseMessage(context, notificationData, originalPriority,
                    priority, sentTime, timeToLive);
        } catch (DPNSException e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", "Failed to initialize message parser", e);
            }
            return;
        }

        final DPNSPreferences preferences = DPNSPreferences.getInstance(context);
        // Statistics are sent before the quiet-time check, so a silenced message is still reported
        // as received.
        if (message.getRequestId() != null) {
            sendDeliveryStatistics(context, preferences, message);
        }

        DPNSQuietTime quietTime = preferences.getQuietTime();
        if (quietTime != null && quietTime.isQuietNow()) {
            if (DPNSLog.LOG_ENABLED) {
                Log.d("DPNS", "Quiet time is active: silencing push message.");
            }
            return;
        }

        Data workerInputData = createInputDataFromDPNSMessage(message);

        OneTimeWorkRequest oneTimeWorkRequest =
                new OneTimeWorkRequest.Builder(DPNSNotificationProcessingWorker.class).setInputData(
                        workerInputData).build();
        WorkManager.getInstance(context).enqueue(oneTimeWorkRequest);
    }

    private static void sendDeliveryStatistics(Context context, DPNSPreferences preferences,
            DPNSMessage message) {
        if (message.getRequestId() == null) {
            return;
        }

        DPNSDeliveryStatisticsManager.getInstance()
                .sendDeliveryStatistics(context, preferences, message.getRequestId(),
                        DPNSDeliveryStatisticsEvent.RECEIVED);
    }

    /**
     * Strings are stored under the parser's primary PNS- keys, so the worker's parse finds the
     * title, text and other fields directly and never falls back to the SPNS- keys.
     */
    private static Data createInputDataFromDPNSMessage(DPNSMessage message) {
        Data.Builder builder = new Data.Builder();
        builder.putString(DPNSMessageParser.KEY_TITLE, getEncodedValue(message.getTitle()));
        builder.putString(DPNSMessageParser.KEY_SUBTITLE, getEncodedValue(message.getSubtitle()));
        builder.putString(DPNSMessageParser.KEY_TEXT, getEncodedValue(message.getText()));
        builder.putString(DPNSMessageParser.KEY_IMAGE_URL, getEncodedValue(message.getImageUrl()));
        // These non-string values are left out of the worker's string map and read back by their
        // type instead.
        builder.putInt("PNS-Original-Priority", message.getOriginalPriority());
        builder.putInt("PNS-Priority", message.getPriority());
        builder.putLong("PNS-Sent-Time", message.getSentTime());
        builder.putInt("PNS-Time-To-Live", message.getTtl());
        builder.putBoolean("PNS-Is-Encrypted", message.isEncrypted());

        // Stored as a string so the worker's parse reads it back as a Long under the same key.
        if (message.getRequestId() != null) {
            builder.putString(DPNSMessageParser.KEY_REQUEST_ID,
                    Long.toString(message.getRequestId()));
        }

        if (!message.getExtraData().isEmpty()) {
            for (Map.Entry<String, String> entry : message.getExtraData().entrySet()) {
                // Extras may include values decrypted during the first parse; these are plain
                // text, so they are encoded too, letting the worker's decode restore them.
                builder.putString(entry.getKey(), getEncodedValue(entry.getValue()));
            }
        }

        return builder.build();
    }

    /**
     * Null and empty values both become "", so a missing title comes back from the worker as ""
     * rather than null. For example, "50% off" encodes to "50%25+off" and decodes back unchanged,
     * while the raw "50% off" would fail to decode and be lost.
     */
    private static String getEncodedValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            return URLEncoder.encode(value, DPNSMessageParser.CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Should never happen, but return an empty string anyway.
            return "";
        }
    }
}
