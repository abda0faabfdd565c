/*
 * Static helpers for moving bytes between streams, files and HTTP connections. getBytesFromStream
 * and writeToFile copy in 4096-byte chunks until read returns -1, and they leave the source stream
 * open for the caller. unpackZip builds on writeToFile and createDirectory to expand a zip
 * download into a folder, checking each entry's resolved path against the canonical target root
 * before writing it.
 */
package com.welvelin.dpns.client.android;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class for handling input/output operations.
 */
public class DPNSIOUtil {

    private DPNSIOUtil() {
    }

    /**
     * Returns every remaining byte of the stream, or an empty array when the stream is already at
     * its end; the input is not closed here, so the caller's try-with-resources owns it.
     */
    public static byte[] getBytesFromStream(InputStream input) throws IOException {
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            int bytesRead;
            byte[] data = new byte[4096];
            while ((bytesRead = input.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, bytesRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        }
    }

    /**
     * Connecting sends the request; for an HTTP error status getInputStream throws IOException
     * instead of returning a body.
     */
    public static InputStream getInputStream(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        return connection.getInputStream();
    }

    /**
     * The source is not closed, which lets unpackZip pass its ZipInputStream: there read returns
     * -1 at the end of the current entry, so exactly one entry is written and the stream stays
     * usable for the next. An existing file at the path is overwritten.
     */
    public static void writeToFile(InputStream in, String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[4096];
            int length;
            while ((length = in.read(buf)) != -1) {
                out.write(buf, 0, length);
            }
        }
    }

    public static void unpackZip(HttpURLConnection connection, String unzipLocation) throws IOException {
        try (ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(connection.getInputStream()))) {
            createDirectory(unzipLocation);
            if (DPNSLog.LOG_ENABLED)
                Log.d("DPNS", String.format(Locale.ROOT, "Unpacking zip content to: %s", unzipLocation));
            String canonicalRoot = new File(unzipLocation).getCanonicalPath();
            ZipEntry zipEntry;
            while ((zipEntry = zipInput.getNextEntry()) != null) {
                String path = unzipLocation + File.separator + zipEntry.getName();
                // Reject entries that would be written outside the target directory
                String canonicalPath = new File(path).getCanonicalPath();
                // Appending the separator keeps a sibling such as /files/70 from passing as inside
                // /files/7, and an entry resolving to the root itself, such as ./, is allowed.
                // Example: root /files/7 with entry ../8/a resolves to /files/8/a, so unpacking
                // stops with an IOException and entries already written stay on disk.
                if (!canonicalPath.equals(canonicalRoot) && !canonicalPath.startsWith(canonicalRoot + File.separator)) {
                    throw new IOException("Zip entry outside of target directory: " + zipEntry.getName());
                }
                if (zipEntry.isDirectory()) {
                    createDirectory(path);
                } else {
                    // Many zip tools list no entry for a file's folder: it is made here.
                    createDirectory(new File(path).getParent());
                    writeToFile(zipInput, path);
                    if (DPNSLog.LOG_ENABLED) Log.d("DPNS", "File created with path: " + path);
                    zipInput.closeEntry();
                }
            }
        }
    }

    /**
     * Creates the folder and any missing parents; an existing path is only logged, and a failed
     * mkdirs becomes an IOException that stops unpacking.
     */
    private static void createDirectory(String path) throws IOException {
        File dir = new File(path);
        if (dir.exists()) {
            if (DPNSLog.LOG_ENABLED) Log.d("DPNS", "Directory already exists with path: " + path);
        } else {
            boolean directoryCreated = dir.mkdirs();
            if (!directoryCreated) {
                throw new IOException("Failed to create directory: " + dir);
            } else {
                if (DPNSLog.LOG_ENABLED) Log.d("DPNS", "Directory created with path: " + path);
            }
        }
    }
}
