package com.welvelin.dpns.client.android;

/**
 * The receiver of location updates from Google Play services, declared in the manifest.
 */
public class DPNSGoogleLocationHandlerBroadcastReceiver extends DPNSGoogleLocationProcessingBroadcastReceiver {
}
