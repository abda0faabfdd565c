/*
 * Queues delivery statistics in the preferences and sends the whole queue through DPNSExecutor in
 * one API call. sendDeliveryStatistics adds a new status unless an equal one (same id and event)
 * is already queued, then flushes; sendPendingDeliveryStatistics, also called when an activity
 * starts, flushes whatever is queued. Both do nothing while sending is disabled in the
 * preferences.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.List;

/**
 * Reports message deliveries to the push server when the remote configuration enables it. A
 * statistic stays pending in the preferences until the server has taken it.
 */
class DPNSDeliveryStatisticsManager {

    private static DPNSDeliveryStatisticsManager instance;

    static synchronized DPNSDeliveryStatisticsManager getInstance() {
        if (instance == null) {
            instance = new DPNSDeliveryStatisticsManager();
        }
        return instance;
    }

    void sendDeliveryStatistics(final Context context, final DPNSPreferences preferences, final Long id,
            final DPNSDeliveryStatisticsEvent event) {
        // While disabled, the event is neither queued nor sent, so it is not reported later when
        // sending is enabled.
        if (!preferences.isDeliveryStatisticsSendingEnabled()) {
            if (DPNSLog.LOG_ENABLED) {
                Log.d("DPNS", "Delivery statistics are disabled, not sending.");
            }
            return;
        }

        final List<DPNSDeliveryStatisticsStatus> pending = preferences.getPendingDeliveryStatuses();
        final DPNSDeliveryStatisticsStatus status = new DPNSDeliveryStatisticsStatus(id, event, new Date());
        // Equality ignores the time, so a second RECEIVED for id 42 is dropped and the first
        // timestamp stays.
        if (!pending.contains(status)) {
            pending.add(status);
            preferences.setPendingDeliveryStatuses(pending);
        }
        sendPendingDeliveryStatistics(context, preferences);
    }

    void sendPendingDeliveryStatistics(final Context context, final DPNSPreferences preferences) {
        final List<DPNSDeliveryStatisticsStatus> pending = preferences.getPendingDeliveryStatuses();
        if (pending.isEmpty() || !preferences.isDeliveryStatisticsSendingEnabled()) {
            return;
        }
        try {
            // No listener is given, so the outcome is not observed here; statuses leave the queue
            // only through the API call's success handler.
            DPNSExecutor.getInstance().executeTask(new DPNSDeliveryStatisticsApiCall(context, preferences, pending), null);
        } catch (DPNSConfigurationException e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.w("DPNS", "Failed to send delivery statistics.", e);
            }
        }
    }
}
