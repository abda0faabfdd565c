/*
 * buildNotification builds a NotificationCompat notification on CHANNEL_ID from the message's
 * fields and attaches the pending intent from getContentIntent. getContentIntent in turn fills the
 * launch intent through putMessageExtras. A subclass can override either of those two methods to
 * change what a tap delivers while the notification itself stays the same.
 */
package com.welvelin.dpns.client.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/**
 * The default builder: title, text, subtitle, the image of imageUrl as a big picture, and a content
 * intent that opens the app with the message in its extras.
 */
public class BasicPushNotificationBuilder extends PushNotificationBuilder {

    @Override
    public Notification buildNotification(final Context context, final DPNSMessage message) {
        // An application without an icon reports 0, and a notification needs a nonzero small icon,
        // so the platform chat icon is used instead.
        final int icon = context.getApplicationInfo().icon;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(message.getTitle())
                .setContentText(message.getText())
                .setSubText(message.getSubtitle())
                .setAutoCancel(true)
                .setContentIntent(getContentIntent(context, message));

        // A null or empty imageUrl skips the fetch. A null bitmap keeps the default style, so the
        // notification is still built, without a picture.
        if (!TextUtils.isEmpty(message.getImageUrl())) {
            final Bitmap image = DPNSImageUtil.getBigPictureBitmapFromUrl(context, message.getImageUrl());
            if (image != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
            }
        }
        return builder.build();
    }

    /**
     * The intent that tapping the notification sends: the app's launch activity, with the message
     * in the extras that {@link DPNSMessage#fromIntent(Intent)} reads. Called once per notification.
     */
    public PendingIntent getContentIntent(final Context context, final DPNSMessage message) {
        // getLaunchIntentForPackage returns null when the app has no launcher activity; the
        // fallback is a plain ACTION_MAIN limited to this package.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
        }
        // SINGLE_TOP together with CLEAR_TOP hands the tap to an existing instance of the activity
        // instead of stacking a new one.
        putMessageExtras(intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), message);
        // The request code sets PendingIntents apart. If two notifications got the same code,
        // FLAG_UPDATE_CURRENT would replace the earlier one's extras with the later message.
        // FLAG_IMMUTABLE stops the sender from filling in the intent.
        return PendingIntent.getActivity(context, getNextId(message), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Puts the message into the intent's extras, in the keys that {@link DPNSMessage#fromIntent(Intent)} reads.
     */
    protected Intent putMessageExtras(final Intent intent, final DPNSMessage message) {
        // Extra data goes into a nested Bundle of strings under one key, so its keys cannot clash
        // with the fixed keys below.
        final Bundle extra = new Bundle();
        for (Map.Entry<String, String> entry : message.getExtraData().entrySet()) {
            extra.putString(entry.getKey(), entry.getValue());
        }
        intent.putExtra("com.welvelin.dpns.client.android.title", message.getTitle())
                .putExtra("com.welvelin.dpns.client.android.subtitle", message.getSubtitle())
                .putExtra("com.welvelin.dpns.client.android.text", message.getText())
                .putExtra("com.welvelin.dpns.client.android.imageUrl", message.getImageUrl())
                .putExtra("com.welvelin.dpns.client.android.originalPriority", message.getOriginalPriority())
                .putExtra("com.welvelin.dpns.client.android.priority", message.getPriority())
                .putExtra("com.welvelin.dpns.client.android.sentTime", message.getSentTime())
                .putExtra("com.welvelin.dpns.client.android.ttl", message.getTtl())
                .putExtra("com.welvelin.dpns.client.android.encryption", message.isEncrypted())
                .putExtra("com.welvelin.dpns.client.android.extra", extra);
        // The request id is a nullable Long. It is written, unboxed, only when present, so for
        // messages without one the key is absent.
        if (message.getRequestId() != null) {
            intent.putExtra(DPNSMessageParser.KEY_REQUEST_ID, message.getRequestId().longValue());
        }
        return intent;
    }
}
