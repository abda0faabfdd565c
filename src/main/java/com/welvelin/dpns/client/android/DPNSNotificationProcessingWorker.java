/*
 * Runs as a WorkManager job to display a message the notification handler enqueued. It rebuilds
 * the message by passing the string values of its input Data, plus the typed priority, time, TTL
 * and encryption entries, back through DPNSMessageParser. A message carrying a PNS-Revoke extra
 * cancels earlier notifications instead of showing one. Any other message is built by the
 * configured PushNotificationBuilder, falling back to BasicPushNotificationBuilder, and posted
 * after the Android O channel group and channel are set up.
 */
package com.welvelin.dpns.client.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

public class DPNSNotificationProcessingWorker extends Worker {

    public DPNSNotificationProcessingWorker(@NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private DPNSMessage getMessageFromInputData() throws DPNSException {
        Map<String, Object> inputValues = getInputData().getKeyValueMap();
        if (inputValues.isEmpty()) {
            return null;
        }
        Map<String, String> notificationData = new HashMap<>();
        for (Map.Entry<String, Object> entry : inputValues.entrySet()) {
            // Only string values go into the parser's map; the typed entries written by the
            // handler are read separately below.
            if (entry.getValue() instanceof String) {
                notificationData.put(entry.getKey(), (String) entry.getValue());
            }
        }
        // Relies on the handler having written these five typed entries; the casts unbox them
        // directly.
        int originalPriority = (Integer) inputValues.get("PNS-Original-Priority");
        int priority = (Integer) inputValues.get("PNS-Priority");
        long sentTime = (Long) inputValues.get("PNS-Sent-Time");
        int ttl = (Integer) inputValues.get("PNS-Time-To-Live");
        boolean isEncrypted = (Boolean) inputValues.get("PNS-Is-Encrypted");
        // The stored encryption flag is passed as the decryption switch, so decryption happens
        // here only if a PNS-Encrypted-Payload string is still in the data.
        return DPNSMessageParser.parseMessage(getApplicationContext(), notificationData, originalPriority,
                priority, sentTime, ttl, isEncrypted);
    }

    @NonNull
    @Override
    public Result doWork() {
        DPNSMessage message;
        try {
            message = getMessageFromInputData();

            if (message == null) {
                throw new DPNSException(
                        "Failed to get message from input data, message is null");
            }
        } catch (DPNSException e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", "DPNS message is not available. Cannot create notification.");
            }
            // A failed result ends this work request; no notification is shown for the message.
            return Result.failure();
        }

        final DPNSPreferences preferences =
                DPNSPreferences.getInstance(getApplicationContext());
        showNotification(getApplicationContext(), preferences, message);
        return Result.success();
    }

    private static void showNotification(final Context context, final DPNSPreferences preferences,
            final DPNSMessage message) {
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            if (DPNSLog.LOG_ENABLED) {
                Log.e("DPNS",
                        "Error building notification: NotificationManager not available.");
            }
            return;
        }

        // A revoke message shows nothing. The value "all" clears every notification of the app;
        // any other value is taken as a notification id.
        if (!message.getExtraData().isEmpty()
                && null != message.getExtraData().get("PNS-Revoke")) {
            String notificationId = message.getExtraData().get("PNS-Revoke");

            if ("all".equals(notificationId)) {
                notificationManager.cancelAll();
            } else {
                try {
                    // The value is parsed as a long and truncated to int, so for example
                    // "4294967297" cancels notification id 1.
                    notificationManager.cancel(Long.valueOf(notificationId).intValue());
                } catch (NumberFormatException e) {
                    Log.e("DPNS",
                            "Provided request id is not a number: unable to revoke previous "
                                    + "notification.");
                }
            }
            return;
        }

        final PushNotificationBuilder notificationBuilder =
                getNotificationBuilder(preferences);
        Notification notification;
        int nextId;
        try {
            notification = notificationBuilder.buildNotification(context, message);
            // The id comes from the builder, so posting with an id already in use replaces that
            // notification instead of adding a new one.
            nextId = notificationBuilder.getNextId(message);
        } catch (final Exception e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.w("DPNS", "Error building notification", e);
            }
            return;
        }

        // A null notification from the builder means nothing is shown and the last receive date
        // stays unchanged.
        if (notification == null) {
            return;
        }

        preferences.setLastReceiveDate();

        // On Android O and later, the channel group and channel are created before notify because
        // notifications there are posted to a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup channelGroup =
                    notificationBuilder.buildNotificationChannelGroup(context, message,
                            notificationManager);
            // A missing group or channel is only logged; the notification is still posted below.
            if (channelGroup == null && DPNSLog.LOG_ENABLED) {
                Log.w("DPNS",
                        "Notification channel group is not available at notification creation.");
            }

            NotificationChannel channel =
                    notificationBuilder.buildNotificationChannel(context, message,
                            notificationManager);
            if (channel == null && DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", "Failed to create notification channel.");
            }
        }

        notificationManager.notify(nextId, notification);
    }

    /**
     * Read the device preferences to see if a custom push notification builder is set. If it is,
     * then instantiate a builder of that class.
     *
     * @return Returns a new a push notification builder.
     */
    private static PushNotificationBuilder getNotificationBuilder(DPNSPreferences preferences) {
        // A null class also ends in the fallback, since the resulting NullPointerException is a
        // RuntimeException; the class needs an accessible no-argument constructor for newInstance
        // to work.
        Class<?> builderClass = preferences.getPushNotificationBuilder();
        try {
            return (PushNotificationBuilder) builderClass.newInstance();
        } catch (final InstantiationException | IllegalAccessException | RuntimeException e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", "Failed to initialize push notification builder.", e);
            }
            return new BasicPushNotificationBuilder();
        }
    }

}
