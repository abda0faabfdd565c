/*
 * Background task that downloads an inbox item's zip with HTTP GET and unpacks it into a folder
 * named by the item's request id under the app's files directory, the same folder the inbox engine
 * deletes. A missing URL, a connection failure, a non-200 status or an unpack error becomes a
 * DPNSCommunicationException. Once the connection is opened, it is disconnected in every case.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Task for downloading and unpacking the ZIP content of an inbox message
 */
class DPNSInboxMessageFileDownloadApiCall extends DPNSBackgroundTask<Void> {

    private DPNSInboxItem inboxItem;

    DPNSInboxMessageFileDownloadApiCall(Context context, DPNSGlobalPreferences preferences, DPNSInboxItem inboxItem) {
        super(context, preferences);
        this.inboxItem = inboxItem;
    }

    @Override
    public Void call() throws DPNSException {
        if (DPNSLog.LOG_ENABLED) Log.d("DPNS", String.format("Performing the %s API call", getName()));

        URL zipUrl = inboxItem.getZipUrl();

        if (zipUrl == null) {
            throw new DPNSCommunicationException("URL not available for ZIP file.");
        }

        HttpURLConnection connection;
        try {
            connection = setupConnection(zipUrl);
        } catch (IOException e) {
            throw new DPNSCommunicationException("Failed to initialize HTTP connection for DPNS API call", e);
        }

        try {
            // getResponseCode sends the request; only 200 passes, so a 204, or a redirect that is
            // not followed, such as one to another protocol, fails here.
            validateResponseCode(connection);
            String requestId = String.valueOf(inboxItem.getRequestId());
            // Unpacking reads the body of the connection checked above; a zip entry resolving
            // outside this folder aborts with an IOException.
            DPNSIOUtil.unpackZip(connection, getContext().getFilesDir() + File.separator + requestId);
        } catch (IOException e) {
            throw new DPNSCommunicationException("Error while performing DPNS API call.", e);
        } finally {
            connection.disconnect();
        }
        // The task yields no value; success means no exception was thrown.
        return null;
    }

    @Override
    protected String getName() {
        return "Inbox message file downloader";
    }

    private HttpURLConnection setupConnection(URL url) throws IOException {
        if (DPNSLog.LOG_ENABLED) Log.d("DPNS", String.format("Setting up HTTP connection for the DPNS API request at %s", url));

        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException ex) {
            if (DPNSLog.LOG_ENABLED) Log.e("DPNS", "Failed to open connection for the DPNS API request", ex);
            throw ex;
        }

        connection.setRequestMethod("GET");
        // Redirects within the same protocol are followed, and caching is off so each call fetches
        // the zip again.
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);

        return connection;
    }

    private void validateResponseCode(HttpURLConnection connection) throws IOException, DPNSCommunicationException {
        int responseCode = connection.getResponseCode();
        if (DPNSLog.LOG_ENABLED) Log.d("DPNS", String.format(Locale.ROOT, "The HTTP response code is: %d", responseCode));

        if (responseCode != HttpURLConnection.HTTP_OK) {
            String error = String.format(Locale.ROOT, "Invalid HTTP response code: %d", responseCode);
            throw new DPNSCommunicationException(error);
        }
    }
}
