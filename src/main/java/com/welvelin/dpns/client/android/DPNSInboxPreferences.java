package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Preferences of the inbox: the saved items, the time of the last update and the listener class.
 */
class DPNSInboxPreferences extends DPNSGlobalPreferences {

    private static final String KEY_INBOX_ITEMS = "inboxItems";
    private static final String KEY_LAST_INBOX_UPDATE_TIME = "lastInboxUpdateTime";
    private static final String KEY_INBOX_MANAGER_LISTENER = "inboxManagerListener";

    private static DPNSInboxPreferences sInstance;

    static synchronized DPNSInboxPreferences getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new DPNSInboxPreferences(context);
        }
        return sInstance;
    }

    private DPNSInboxPreferences(final Context context) {
        super(context);
    }

    /**
     * @return A new modifiable list of the saved items, empty when none are saved.
     */
    @SuppressWarnings("unchecked")
    List<DPNSInboxItem> getInboxItems() {
        final Object items = getSerializable(KEY_INBOX_ITEMS, null);
        return items instanceof List ? new ArrayList<>((List<DPNSInboxItem>) items) : new ArrayList<>();
    }

    void setInboxItems(final List<DPNSInboxItem> items) {
        try {
            putSerializable(KEY_INBOX_ITEMS, new ArrayList<>(items));
            apply();
        } catch (IOException e) {
            if (DPNSLog.LOG_ENABLED) Log.e("DPNS", "Failed to save inbox items.", e);
        }
    }

    void setLastInboxUpdateTime() {
        putCurrentDate(KEY_LAST_INBOX_UPDATE_TIME);
        apply();
    }

    /**
     * @return A new instance of the stored listener class, or null when none is stored or it
     * cannot be created.
     */
    DPNSInboxManagerListener getInboxManagerListener() {
        final String className = getString(KEY_INBOX_MANAGER_LISTENER, null);
        if (className == null) {
            return null;
        }
        try {
            return (DPNSInboxManagerListener) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            if (DPNSLog.LOG_ENABLED) Log.e("DPNS", "Failed to create inbox manager listener: " + className, e);
            return null;
        }
    }

    void setInboxManagerListener(final Class<? extends DPNSInboxManagerListener> listener) {
        putOrRemoveClass(KEY_INBOX_MANAGER_LISTENER, listener);
        apply();
    }
}
