package com.welvelin.dpns.client.android;

/**
 * Base class of the checked exceptions of the DPNS client library.
 */
public class DPNSException extends Exception {

    private static final long serialVersionUID = 1L;

    public DPNSException(final String message) {
        super(message);
    }

    public DPNSException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
