/*
 * Supplies the installation identifier as the Firebase instance id, read from the default
 * FirebaseInstanceId on each call.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The Firebase instance id of this installation.
 */
class DPNSGoogleUniqueInstallationIdentifierProvider implements DPNSUniqueInstallationIdentifierProvider {

    @Override
    public String getIdentifier(final Context context) {
        return FirebaseInstanceId.getInstance().getId();
    }
}
