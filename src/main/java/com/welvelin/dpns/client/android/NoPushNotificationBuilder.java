package com.welvelin.dpns.client.android;

import android.app.Notification;
import android.content.Context;

/**
 * Shows no notification; set by {@link DPNS#setNotificationBuilder(Class)} with null.
 */
public class NoPushNotificationBuilder extends PushNotificationBuilder {

    @Override
    public Notification buildNotification(final Context context, final DPNSMessage message) {
        return null;
    }
}
