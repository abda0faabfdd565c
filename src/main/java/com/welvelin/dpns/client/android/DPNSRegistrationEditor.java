package com.welvelin.dpns.client.android;

import java.util.Set;

/**
 * Collects changes of this device's registration; {@link #commit()} stores them and synchronizes
 * them with the push server.
 */
public interface DPNSRegistrationEditor {

    DPNSRegistrationEditor enablePush();

    DPNSRegistrationEditor disablePush();

    DPNSRegistrationEditor setInAppEnabled(boolean enabled);

    DPNSRegistrationEditor addTag(String tag) throws DPNSTagNameTooLongException;

    DPNSRegistrationEditor removeTag(String tag);

    DPNSRegistrationEditor setTags(Set<String> tags) throws DPNSTagNameTooLongException;

    void commit();

    /**
     * @param listener Told on the main thread once the change has been synchronized.
     */
    void commit(DPNSTaskListener listener);
}
