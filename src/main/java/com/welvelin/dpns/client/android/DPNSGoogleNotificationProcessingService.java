/*
 * Handles Firebase callbacks. A new token starts a synchronization-or-ping task on the shared
 * executor. An incoming message is passed to the Firebase base class when it has a notification
 * payload, which also records the receive date; otherwise its data and delivery metadata go to
 * DPNSNotificationHandler.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives Firebase messages and new registration tokens.
 */
abstract class DPNSGoogleNotificationProcessingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String registrationId) {
        if (DPNSLog.LOG_ENABLED)
            Log.i("DPNS", "New Cloud token available: " + registrationId);

        Context context = getApplicationContext();
        DPNSPreferences preferences = DPNSPreferences.getInstance(context);
        // The token is not stored here; the task runs with the current preferences, and the null
        // second argument passes no callback to the executor.
        DPNSSynchronizationOrPingTask synchronizationOrPingTask = new DPNSSynchronizationOrPingTask(context, preferences);

        DPNSExecutor.getInstance().executeTask(synchronizationOrPingTask, null);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        if (DPNSLog.LOG_ENABLED)
            Log.d("DPNS", String.format("Received push message from %s: %s", from, data));

        Context context = getApplicationContext();

        // These delivery values are logged and then passed on with data-only messages.
        int originalPriority = remoteMessage.getOriginalPriority();
        int priority = remoteMessage.getPriority();
        long sentTime = remoteMessage.getSentTime();
        int timeToLive = remoteMessage.getTtl();

        if (DPNSLog.LOG_ENABLED)
            Log.d("DPNS", String.format("Additional information of message:%nOriginal priority: %d%nPriority: %d%nSent time: %d %nTimeToLive: %d",
                    originalPriority, priority, sentTime, timeToLive));

        DPNSPreferences preferences = DPNSPreferences.getInstance(context);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Only messages with a notification payload update the last receive date; data-only
        // messages are processed by the SDK's own handler.
        if (notification != null) {
            // Notification messages are handed to the Firebase implementation
            super.onMessageReceived(remoteMessage);
            preferences.setLastReceiveDate();
        } else {
            DPNSNotificationHandler.handleIncomingNotification(context, data, originalPriority, priority, sentTime, timeToLive);
        }
    }
}
