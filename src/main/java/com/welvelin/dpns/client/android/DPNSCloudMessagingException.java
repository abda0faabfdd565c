package com.welvelin.dpns.client.android;

/**
 * The cloud messaging service (Play services / Firebase) failed or is missing.
 */
public class DPNSCloudMessagingException extends DPNSException {

    private static final long serialVersionUID = 1L;

    public DPNSCloudMessagingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
