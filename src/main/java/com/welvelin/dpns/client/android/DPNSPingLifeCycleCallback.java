package com.welvelin.dpns.client.android;

import android.app.Activity;
import android.util.Log;

/**
 * A class which overrides the on start method of every activity run in an app and calls the
 * ping.
 */
public class DPNSPingLifeCycleCallback extends DPNSLifecycleCallback {

    /**
     * Pings on every activity start, not once per app launch. Configuration errors are logged and
     * swallowed so the activity still starts.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        try {
            DPNS.getInstance(activity).ping();
        } catch (DPNSConfigurationException e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.e("DPNS", "Failed to call scheduled ping task", e);
            }
        }
    }
}
