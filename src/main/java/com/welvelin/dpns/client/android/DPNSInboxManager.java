package com.welvelin.dpns.client.android;

import java.util.List;

/**
 * Manages the inbox of this device: downloads it from DPNS and keeps the retained items.
 */
public interface DPNSInboxManager {

    /**
     * Downloads the inbox. The listener gets the fetched and the saved items.
     */
    void downloadInbox();

    /**
     * Returns the saved items, without the expired ones.
     */
    List<DPNSInboxItem> getDownloadedInbox();

    void markInboxItemAsRead(DPNSInboxItem item, boolean markAsRead);

    void markInboxItemToKeepForever(DPNSInboxItem item, boolean keepForever);

    int getUnreadInboxItemsCount();

    void removeInboxItem(DPNSInboxItem item);

    void clearInbox();

    DPNSInboxManagerListener getInboxManagerListener();

    /**
     * Sets the listener class. It is created by its public no-argument constructor.
     */
    void setInboxManagerListener(Class<? extends DPNSInboxManagerListener> listener);
}
