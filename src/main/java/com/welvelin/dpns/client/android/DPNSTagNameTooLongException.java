/*
 * Carries the exceeded length limit alongside the message, which names the limit and the tag.
 * Locale.ROOT keeps the number's digits the same whatever the device locale.
 */
package com.welvelin.dpns.client.android;

import java.util.Locale;

/**
 * A tag name is longer than the server accepts.
 */
public class DPNSTagNameTooLongException extends DPNSException {

    private static final long serialVersionUID = 1L;

    private final int tagNameLengthLimit;

    public DPNSTagNameTooLongException(final String tag, final int limit) {
        super(String.format(Locale.ROOT, "The tag name exceeds %d characters: %s", limit, tag));
        tagNameLengthLimit = limit;
    }

    public int getTagNameLengthLimit() {
        return tagNameLengthLimit;
    }
}
