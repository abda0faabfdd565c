/*
 * Reports whether encryption is enabled, and returns false when the encryption helper class cannot
 * be loaded at run time.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;

class DPNSEngineUtility {

    private DPNSEngineUtility() {
        // hidden constructor
    }

    static boolean isEncryptionEnabled(Context context) {
        try {
            return DPNSEncryptionHelper.isEncryptionEnabled(context);
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }
}
