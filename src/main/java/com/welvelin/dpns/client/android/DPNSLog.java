package com.welvelin.dpns.client.android;

/**
 * The library's log switch, set from the configuration's debug flag.
 */
final class DPNSLog {

    static boolean LOG_ENABLED;

    private DPNSLog() {
    }

    static void initialize(final boolean enabled) {
        LOG_ENABLED = enabled;
    }
}
