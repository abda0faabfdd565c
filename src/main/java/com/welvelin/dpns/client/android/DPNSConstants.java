package com.welvelin.dpns.client.android;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class DPNSConstants {

    /**
     * Registration ids that the cloud messaging service hands out instead of a real token.
     */
    static final Set<String> INVALID_REGISTRATION_IDS = Collections.singleton("BLACKLISTED");

    static final TimeUnit INBOX_MESSAGE_UPDATE_REPEAT_INTERVAL_TIME_UNIT = TimeUnit.MINUTES;

    private DPNSConstants() {
    }
}
