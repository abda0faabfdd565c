/*
 * Mutable on/off flag for one feature of the remote configuration.
 */
package com.welvelin.dpns.client.android;

/**
 * A feature switch of the remote configuration.
 */
class DPNSConfigurationItem {

    /**
     * False until set when the no-argument constructor is used.
     */
    private boolean enabled;

    DPNSConfigurationItem() {
    }

    DPNSConfigurationItem(final boolean enabled) {
        this.enabled = enabled;
    }

    void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }
}
