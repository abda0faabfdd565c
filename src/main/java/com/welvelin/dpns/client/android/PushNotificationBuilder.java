package com.welvelin.dpns.client.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Turns a received message into a notification. Subclasses need a public no-argument constructor:
 * the library creates them from the class set with {@link DPNS#setNotificationBuilder(Class)}.
 */
public abstract class PushNotificationBuilder {

    /**
     * The channel (and channel group) of the library's notifications.
     */
    public static final String CHANNEL_ID = "dpns";

    public PushNotificationBuilder() {
    }

    /**
     * @return The notification, or null to show none.
     */
    public abstract Notification buildNotification(Context context, DPNSMessage message);

    /**
     * @return The notification id: the message's request id where it has one, so that a revoke
     * message naming it cancels the notification.
     */
    public int getNextId(final DPNSMessage message) {
        return message.getRequestId() != null ? message.getRequestId().intValue() : (int) System.currentTimeMillis();
    }

    public NotificationChannelGroup buildNotificationChannelGroup(final Context context, final DPNSMessage message,
            final NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        final NotificationChannelGroup group = new NotificationChannelGroup(CHANNEL_ID, "Push notifications");
        notificationManager.createNotificationChannelGroup(group);
        return group;
    }

    public NotificationChannel buildNotificationChannel(final Context context, final DPNSMessage message,
            final NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        final NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Push notifications",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setGroup(CHANNEL_ID);
        notificationManager.createNotificationChannel(channel);
        return channel;
    }
}
