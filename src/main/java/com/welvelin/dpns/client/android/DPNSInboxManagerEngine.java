/*
 * Process-wide inbox manager that keeps downloaded messages in the inbox preferences and their
 * unpacked files in per-id folders under the app's files directory. Building the instance, listing
 * the stored inbox and downloading all first prune expired items and delete their folders.
 * Downloads run on the shared executor; the result is merged into a copy of the cached list, saved
 * back, and reported to the listener on the main thread. Changes to single items copy the stored
 * list, replace or remove the entry with the matching request id, and save the whole list again.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Entry point for managing inbox. This class implements the inbox manager
 * by processing all the cached inbox items stored in the inbox preferences.
 */
class DPNSInboxManagerEngine implements DPNSInboxManager {

    private static DPNSInboxManagerEngine instance;
    private DPNSInboxPreferences preferences;
    private DPNSExecutor executor;
    /**
     * Held weakly so the singleton does not keep the first caller's context alive; once that
     * context is collected, downloads and folder deletions only log.
     */
    private WeakReference<Context> contextReference;

    private DPNSInboxManagerEngine(Context context) {
        this.preferences = DPNSInboxPreferences.getInstance(context);
        this.executor = DPNSExecutor.getInstance();
        this.contextReference = new WeakReference<>(context);
        removeExpiredItems();
    }

    /**
     * The first caller's context is the one kept; later calls return the same instance and ignore
     * their argument.
     */
    static synchronized DPNSInboxManagerEngine getInstance(Context context) {
        if (instance == null) {
            instance = new DPNSInboxManagerEngine(context);
        }
        return instance;
    }

    @Override
    public void downloadInbox() {
        Context context = getContext();
        if (context == null) {
            if (DPNSLog.LOG_ENABLED) Log.d("DPNS", "Failed to download inBox, context not available");
            return;
        }
        removeExpiredItems();

        // With in-app messages off, nothing is fetched: the listener is called at once with an
        // empty new-items list and the current cache.
        if (!preferences.isInAppEnabled()) {
            if (DPNSLog.LOG_ENABLED) Log.i("DPNS", "In-app messages are disabled for the app.");
            getInboxManagerListener().onInboxItemsUpdated(context, Collections.unmodifiableList(Collections.emptyList()), getDownloadedInbox());
            return;
        }

        DPNSDownloadInboxTask downloadInboxTask = new DPNSDownloadInboxTask(context, preferences);
        executor.executeTask(downloadInboxTask, new DPNSListener<List<DPNSInboxItem>>() {
            @Override
            public void onSuccess(List<DPNSInboxItem> result) {
                // Starts from a copy because the pruned cache is an unmodifiable view. Example:
                // cached ids 1 and 2 plus a response of 2, 3 and 4 with only 2 and 3 retained
                // saves 1, 2, 3, while the listener receives all of 2, 3, 4 as fetched.
                List<DPNSInboxItem> itemsToSave = new ArrayList<>(getDownloadedInbox());
                collectItemsToSaveFromResponse(result, itemsToSave);
                saveInboxItems(itemsToSave);
                preferences.setLastInboxUpdateTime();
                List<DPNSInboxItem> fetched = (result == null) ? Collections.emptyList() : result;
                // Posting to the main looper makes the listener run on the main thread, whichever
                // thread delivers the result.
                new Handler(Looper.getMainLooper()).post(() ->
                        getInboxManagerListener().onInboxItemsUpdated(
                                context,
                                Collections.unmodifiableList(fetched),
                                Collections.unmodifiableList(itemsToSave)
                        )
                );
            }

            @Override
            public void onFailure(Throwable t) {
                new Handler(Looper.getMainLooper()).post(() -> getInboxManagerListener().onError(context, t));
            }
        });
    }

    @Override
    public List<DPNSInboxItem> getDownloadedInbox() {
        removeExpiredItems();
        return Collections.unmodifiableList(preferences.getInboxItems());
    }

    @Override
    public void markInboxItemAsRead(DPNSInboxItem item, boolean markAsRead) {
        item.setRead(markAsRead);
        updateStoredItems(item);
    }

    @Override
    public void markInboxItemToKeepForever(DPNSInboxItem item, boolean keepForever) {
        item.setKeepForever(keepForever);
        updateStoredItems(item);
    }

    @Override
    public int getUnreadInboxItemsCount() {
        // Example: three stored items with one marked read give 2; expired items are pruned before
        // counting.
        List<DPNSInboxItem> items = getDownloadedInbox();
        if (items.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (DPNSInboxItem item : items) {
            if (!item.isRead()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void removeInboxItem(DPNSInboxItem item) {
        List<DPNSInboxItem> itemsToSave = new ArrayList<>(getDownloadedInbox());

        // Removal matches by request id, so the folder is deleted and the list saved only when a
        // stored item has that id.
        if (itemsToSave.remove(item)) {
            deleteFile(item);
            saveInboxItems(itemsToSave);
        }
    }

    @Override
    public void clearInbox() {
        // Folders are deleted first, then an empty list replaces the stored one; items the listing
        // prunes as expired lose their folders during that listing.
        for (DPNSInboxItem item : getDownloadedInbox()) {
            deleteFile(item);
        }
        preferences.setInboxItems(Collections.emptyList());
    }

    @Override
    public DPNSInboxManagerListener getInboxManagerListener() {

        DPNSInboxManagerListener listener;
        listener = preferences.getInboxManagerListener();
        // Without a stored listener, every call returns a new BasicInboxManagerListener.
        return listener == null ? new BasicInboxManagerListener() : listener;
    }

    @Override
    public void setInboxManagerListener(Class<? extends DPNSInboxManagerListener> listener) {
        preferences.setInboxManagerListener(listener);
    }

    private void collectItemsToSaveFromResponse(List<DPNSInboxItem> pnsInboxItemList, List<DPNSInboxItem> cachedInboxItems) {
        if (pnsInboxItemList == null || pnsInboxItemList.isEmpty()) {
            if (DPNSLog.LOG_ENABLED) Log.d("DPNS", "There is no new inbox message.");
            return;
        }
        for (DPNSInboxItem item : pnsInboxItemList) {
            if (!item.isRetain()) {
                continue;
            }
            // An id already cached keeps its stored version, with its read and keep-forever flags,
            // instead of the downloaded copy.
            if (!cachedInboxItems.contains(item)) {
                cachedInboxItems.add(item);
            }
        }
    }

    private void updateStoredItems(DPNSInboxItem item) {
        List<DPNSInboxItem> cachedItems = new ArrayList<>(getDownloadedInbox());

        // indexOf uses the id-only equals, so the caller's object, possibly a deserialized copy,
        // replaces the stored entry with all its fields. If the id is not stored, the caller's
        // item keeps its new flag but nothing is saved.
        int index = cachedItems.indexOf(item);
        if (index == -1) {
            if (DPNSLog.LOG_ENABLED) Log.w("DPNS", "Cannot find item in cached items.");
            return;
        }
        cachedItems.set(index, item);
        saveInboxItems(cachedItems);
    }

    private void saveInboxItems(List<DPNSInboxItem> cachedItems) {
        preferences.setInboxItems(cachedItems);
    }

    private void removeExpiredItems() {
        // The list is saved back only if at least one item was removed. Items kept forever, and
        // items without an expiry, are never pruned.
        List<DPNSInboxItem> items = preferences.getInboxItems();
        if (items.isEmpty()) {
            return;
        }
        boolean isDeleted = false;
        for (Iterator<DPNSInboxItem> iterator = items.iterator(); iterator.hasNext(); ) {
            DPNSInboxItem item = iterator.next();
            if (item.isKeepForever() == false && item.getExpiry() != null && item.getExpiry().before(new Date())) {
                iterator.remove();
                deleteFile(item);
                isDeleted = true;
            }
        }
        if (isDeleted) {
            saveInboxItems(items);
        }
    }

    private void deleteFile(DPNSInboxItem item) {
        Context context = getContext();
        if (context == null) {
            if (DPNSLog.LOG_ENABLED)
                Log.d("DPNS", "Context not available, failed to delete file with id: " + item.getRequestId());
        } else {
            // The folder name is the request id, the same path the file download call unpacks the
            // zip into.
            deleteRecursively(new File(context.getFilesDir(), String.valueOf(item.getRequestId())));
        }
    }

    /**
     * The item's file is the folder its zip content was unpacked into.
     */
    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children are deleted before their parent folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    private Context getContext() {
        return contextReference != null ? contextReference.get() : null;
    }
}
