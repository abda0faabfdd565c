package com.welvelin.dpns.client.android;

import java.util.Locale;

/**
 * Priority of an inbox item.
 */
public enum DPNSInboxItemPriority {
    LOW,
    NORMAL,
    HIGH;

    /**
     * @return The priority named by the text, in any case, or null for unknown text.
     */
    static DPNSInboxItemPriority parse(String text) {
        for (DPNSInboxItemPriority priority : values()) {
            if (priority.name().equals(text == null ? null : text.toUpperCase(Locale.ROOT))) {
                return priority;
            }
        }
        return null;
    }
}
