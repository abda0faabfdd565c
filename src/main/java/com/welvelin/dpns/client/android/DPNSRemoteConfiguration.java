/*
 * Plain mutable holder for four configuration items; encryption has its own item type, unlike the
 * other three. The fields start null, and the setters store whatever they get, null included,
 * without checks. A reader therefore tests each getter's result before using it.
 */
package com.welvelin.dpns.client.android;

/**
 * The application's configuration as the push server gives it; an item the server leaves out is
 * null.
 */
class DPNSRemoteConfiguration {

    private DPNSConfigurationItem location;
    private DPNSConfigurationItem deliveryStatistics;
    private DPNSConfigurationItem inApp;
    private DPNSEncryptionConfigurationItem encryption;

    DPNSConfigurationItem getLocation() {
        return location;
    }

    void setLocation(final DPNSConfigurationItem location) {
        this.location = location;
    }

    DPNSConfigurationItem getDeliveryStatistics() {
        return deliveryStatistics;
    }

    void setDeliveryStatistics(final DPNSConfigurationItem deliveryStatistics) {
        this.deliveryStatistics = deliveryStatistics;
    }

    DPNSConfigurationItem getInApp() {
        return inApp;
    }

    void setInApp(final DPNSConfigurationItem inApp) {
        this.inApp = inApp;
    }

    DPNSEncryptionConfigurationItem getEncryption() {
        return encryption;
    }

    void setEncryption(final DPNSEncryptionConfigurationItem encryption) {
        this.encryption = encryption;
    }
}
