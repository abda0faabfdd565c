package com.welvelin.dpns.client.android;

import android.app.Activity;

/**
 * Sends the delivery statistics still pending when the app comes forward.
 */
public class DPNSDeliveryStatisticsLifeCycleCallback extends DPNSLifecycleCallback {

    @Override
    public void onActivityStarted(Activity activity) {
        DPNSDeliveryStatisticsManager.getInstance().sendPendingDeliveryStatistics(activity,
                DPNSPreferences.getInstance(activity));
    }
}
