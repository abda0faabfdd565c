package com.welvelin.dpns.client.android;

/**
 * The library is not configured, or configured with invalid values.
 */
public class DPNSConfigurationException extends DPNSException {

    private static final long serialVersionUID = 1L;

    public DPNSConfigurationException(final String message) {
        super(message);
    }

    public DPNSConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
