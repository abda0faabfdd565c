package com.welvelin.dpns.client.android;

import android.content.Context;

/**
 * Gives the identifier of this installation from the cloud messaging service.
 */
interface DPNSUniqueInstallationIdentifierProvider {

    String getIdentifier(Context context) throws DPNSConfigurationException;
}
