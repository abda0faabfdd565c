package com.welvelin.dpns.client.android;

/**
 * The messaging service that the manifest names (com.google.firebase.MESSAGING_EVENT).
 */
public class DPNSGoogleNotificationHandlerService extends DPNSGoogleNotificationProcessingService {
}
