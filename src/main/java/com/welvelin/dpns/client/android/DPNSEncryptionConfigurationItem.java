package com.welvelin.dpns.client.android;

/**
 * The encryption switch of the remote configuration, with the server's public key.
 */
class DPNSEncryptionConfigurationItem extends DPNSConfigurationItem {

    private String publicKey;

    DPNSEncryptionConfigurationItem() {
    }

    DPNSEncryptionConfigurationItem(final boolean enabled, final String publicKey) {
        super(enabled);
        this.publicKey = publicKey;
    }

    void setPublicKey(final String publicKey) {
        this.publicKey = publicKey;
    }

    String getPublicKey() {
        return publicKey;
    }
}
