package com.welvelin.dpns.client.android;

/**
 * The boot receiver that the manifest names (android.intent.action.BOOT_COMPLETED).
 */
public class DPNSBootCompletedHandlerReceiver extends DPNSBootCompletedReceiver {
}
