package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Downloads the inbox list, then fetches the message file for each retained item. The list is
 * returned whether or not those file downloads succeed.
 */
class DPNSDownloadInboxTask extends DPNSBackgroundTask<List<DPNSInboxItem>> {

    DPNSDownloadInboxTask(Context context, DPNSInboxPreferences preferences) {
        super(context, preferences);
    }

    @Override
    public List<DPNSInboxItem> call() throws DPNSException {
        Context context = getContext();
        DPNSDownloadInboxApiCall download = new DPNSDownloadInboxApiCall(context, getPreferences());
        List<DPNSInboxItem> ret = download.call();

        // A null or empty list is returned unchanged.
        if (ret != null && !ret.isEmpty()) {
            for (DPNSInboxItem item : ret) {

                // Only download the file for items that are marked to be retained.
                if (!item.isRetain()) {
                    continue;
                }

                // Every IOException and DPNSException of the file download is caught here, so one
                // failed file neither ends the loop nor fails the list.
                try {
                    downloadZipForItem(item);
                } catch (IOException | DPNSException e) {
                    // Log the exception but do not rethrow it, so that the remaining items
                    // and the downloaded list are still handled.
                    if (DPNSLog.LOG_ENABLED) {
                        Log.e("DPNS", "Failed to download file.", e);
                    }
                }
            }
        }

        return ret;
    }

    private void downloadZipForItem(DPNSInboxItem item) throws DPNSException, IOException {
        // Nothing to download if the item has no HTML content.
        if (!item.hasHtmlContent()) {
            if (DPNSLog.LOG_ENABLED) {
                Log.d("DPNS", "There is no zip file for inbox item: " + item.getRequestId());
            }
            return;
        }

        Context context = getContext();
        DPNSInboxMessageFileDownloadApiCall download = new DPNSInboxMessageFileDownloadApiCall(context, getPreferences(), item);
        download.call();
    }

    @Override
    protected String getName() {
        return "Download inbox messages";
    }
}
