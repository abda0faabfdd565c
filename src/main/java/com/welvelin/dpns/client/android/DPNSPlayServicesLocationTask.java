package com.welvelin.dpns.client.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

abstract class DPNSPlayServicesLocationTask extends DPNSPlayServicesTask {

    DPNSPlayServicesLocationTask(Context context, DPNSLocationPreferences preferences) {
        super(context, preferences);
    }

    /**
     * Enable and disable share request code 1 and the same receiver intent. FLAG_CANCEL_CURRENT
     * cancels any earlier matching PendingIntent and returns a fresh one. FLAG_MUTABLE, required
     * from Android 12 on, lets Play services add the location result to the intent.
     */
    @SuppressWarnings("Range")
    PendingIntent getPendingIntent() {
        final Context context = getContext();
        final Intent intent =
                new Intent(context, DPNSGoogleLocationHandlerBroadcastReceiver.class);

        return PendingIntent.getBroadcast(context,
                1,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
