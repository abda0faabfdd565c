package com.welvelin.dpns.client.android;

import android.content.Context;

import java.util.List;

/**
 * Told of inbox downloads on the main thread. Implementations need a public no-argument
 * constructor, because the library creates them from the stored class name.
 */
public interface DPNSInboxManagerListener {

    /**
     * @param fetched The items of this download.
     * @param saved   The items saved on the device after it.
     */
    void onInboxItemsUpdated(Context context, List<DPNSInboxItem> fetched, List<DPNSInboxItem> saved);

    void onError(Context context, Throwable error);
}
