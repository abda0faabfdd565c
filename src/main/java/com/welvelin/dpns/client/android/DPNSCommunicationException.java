package com.welvelin.dpns.client.android;

/**
 * A call to the push server failed; carries the HTTP response code when one was received.
 */
public class DPNSCommunicationException extends DPNSException {

    private static final long serialVersionUID = 1L;

    private final Integer responseCode;

    public DPNSCommunicationException(final String message) {
        this(message, null, null);
    }

    public DPNSCommunicationException(final String message, final Throwable cause) {
        this(message, null, cause);
    }

    public DPNSCommunicationException(final String message, final int responseCode) {
        this(message, Integer.valueOf(responseCode), null);
    }

    public DPNSCommunicationException(final String message, final Integer responseCode, final Throwable cause) {
        super(message, cause);
        this.responseCode = responseCode;
    }

    /**
     * @return The HTTP response code, or null when none was received.
     */
    public Integer getResponseCode() {
        return responseCode;
    }
}
