package com.welvelin.dpns.client.android;

/**
 * The cloud messaging services are on the device but not usable (missing, disabled or outdated).
 */
public class DPNSCloudServiceUnavailableException extends DPNSCloudMessagingException {

    private static final long serialVersionUID = 1L;

    public DPNSCloudServiceUnavailableException(final String message) {
        super(message, null);
    }
}
