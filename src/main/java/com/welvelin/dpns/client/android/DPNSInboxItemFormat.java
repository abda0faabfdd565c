package com.welvelin.dpns.client.android;

import java.util.Locale;

/**
 * How a popup inbox item is shown.
 */
public enum DPNSInboxItemFormat {
    FULLSCREEN,
    BANNER;

    /**
     * @return The format named by the text, in any case, or null for unknown text.
     */
    static DPNSInboxItemFormat parse(String text) {
        for (DPNSInboxItemFormat format : values()) {
            if (format.name().equals(text == null ? null : text.toUpperCase(Locale.ROOT))) {
                return format;
            }
        }
        return null;
    }
}
