package com.welvelin.dpns.client.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the {@link android.content.Intent#ACTION_BOOT_COMPLETED} broadcast after the device has
 * booted and initializes the DPNS engine.
 */
abstract class DPNSBootCompletedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (DPNSLog.LOG_ENABLED) {
      Log.i("DPNS", "DPNS received boot completed event. ");
    }

    // Load preferences.
    final DPNSPreferences preferences = DPNSPreferences.getInstance(context);

    // Obtain the DPNS engine instance.
    try {
      // Without a valid stored configuration the engine is not started and the receiver stops
      // here.
      final DPNSConfiguration configuration = preferences.getDpnsConfiguration();
      DPNS.getInstance(context.getApplicationContext(), configuration).ping();
    } catch (DPNSConfigurationException e) {
      if (DPNSLog.LOG_ENABLED) {
        Log.e("DPNS", "Failed to get the DPNS engine instance.", e);
      }
      return;
    }

    // Check if this DPNS client is configured for location based push notifications.
    boolean locationBasedPushEnabled = preferences.isLocationSendingEnabled();

    // Log the current state of location based push.
    if (DPNSLog.LOG_ENABLED) {
      // The location setting is only read and logged here. Nothing else changes.
      Log.i("DPNS",
          "Current state of location based push: " + (locationBasedPushEnabled ? "enabled"
              : "disabled"));
    }
  }
}
