/*
 * Downloads the device's inbox from the server and turns the JSON array in the response body into
 * a list of DPNSInboxItem objects. The request URI is the inbox base URL with the device secret
 * appended as one path segment. getResultForSuccess reads each array element with parseInboxItem,
 * which hands the nested "extra" object to parseExtraData. Only HTTP 200 is accepted, and the call
 * neither sets nor clears the dirty-data flag.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class DPNSDownloadInboxApiCall extends DPNSApiCall<List<DPNSInboxItem>> {

    /**
     * JSON field names of one inbox item object; parseInboxItem skips any field not listed here.
     */
    private static final String KEY_INBOX_ITEM_REQUEST_ID = "id";
    private static final String KEY_INBOX_ITEM_TIMESTAMP = "timestamp";

    private static final String KEY_INBOX_ITEM_EXPIRY = "expiry";

    private static final String KEY_INBOX_ITEM_TITLE = "title";
    
    private static final String KEY_INBOX_ITEM_TEXT = "text";
    
    private static final String KEY_INBOX_ITEM_ICON = "icon";

    private static final String KEY_INBOX_ITEM_ZIP = "zip";
    
    private static final String KEY_INBOX_ITEM_EXTRACTED = "extracted";

    private static final String KEY_INBOX_ITEM_FORMAT = "format";
    
    private static final String KEY_INBOX_ITEM_POPUP = "popup";
    
    private static final String KEY_INBOX_ITEM_RETAIN = "retain";
    
    private static final String KEY_INBOX_ITEM_PRIORITY = "priority";
    
    private static final String KEY_INBOX_ITEM_EXTRA = "extra";

    DPNSDownloadInboxApiCall(Context context, DPNSGlobalPreferences preferences) throws DPNSConfigurationException {
        super(context, preferences);
    }

    @Override
    Uri getBaseUri() {
        // The base is the "inbox/" endpoint as resolved by DPNSApiHelper for these preferences.
        return Uri.parse(DPNSApiHelper.getInstance(getPreferences()).getUrl("inbox/"));
    }

    @Override
    void buildUri(Uri.Builder builder) throws DPNSException {
        String deviceSecret = getDeviceSecret();
        // An empty or null secret throws before any segment is appended, so the URI is never built
        // without the device part.
        if (TextUtils.isEmpty(deviceSecret)) {
            throw new DPNSException("Device secret is not available. " +
                    "Cannot download inbox messages for User.");
        }
        builder.appendPath(deviceSecret);
    }

    @Override
    List<DPNSInboxItem> getResultForSuccess(String response) throws Exception {
        // An empty or null body yields null rather than an empty list, while a body of "[]" yields
        // an empty list.
        if (TextUtils.isEmpty(response)) {
            return null;
        }

        List<DPNSInboxItem> ret = new ArrayList<>();

        JsonReader reader = new JsonReader(new StringReader(response));
        // The body must be a top-level JSON array. Any other shape makes beginArray throw, and
        // that exception leaves this method.
        reader.beginArray();
        while(reader.hasNext()) {
            ret.add(parseInboxItem(reader));
        }
        reader.endArray();

        return ret;
    }

    private DPNSInboxItem parseInboxItem(JsonReader reader) throws IOException {
        // A new formatter is made for each item, so no formatter is shared. The pattern has no
        // zone field, so times are read in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        DPNSInboxItem ret = new DPNSInboxItem();

        reader.beginObject();
        while(reader.hasNext()) {
            switch (reader.nextName()) {
                case KEY_INBOX_ITEM_REQUEST_ID:
                    ret.setRequestId(reader.nextLong());
                    break;
                case KEY_INBOX_ITEM_TIMESTAMP:
                    // The string is consumed before parsing, so a bad timestamp is only logged and
                    // left unset and the reader stays in step for the next field.
                    String timestampStr = reader.nextString();
                    try {
                        ret.setTimestamp(simpleDateFormat.parse(timestampStr));
                    } catch (ParseException e) {
                        Log.e("DPNS", "Failed to parse timestamp for inbox item.", e);
                    }
                    break;
                case KEY_INBOX_ITEM_EXPIRY:
                    String expiry = reader.nextString();
                    try {
                        ret.setExpiry(simpleDateFormat.parse(expiry));
                    } catch (ParseException e) {
                        Log.e("DPNS", "Failed to parse expiry for inbox item.", e);
                    }
                    break;
                case KEY_INBOX_ITEM_TITLE:
                    ret.setTitle(reader.nextString());
                    break;
                case KEY_INBOX_ITEM_TEXT:
                    ret.setText(reader.nextString());
                    break;
                case KEY_INBOX_ITEM_ICON:
                    // An empty URL is logged and left unset. A non-empty but malformed string
                    // makes new URL throw MalformedURLException, an IOException, which ends the
                    // parse of the whole response.
                    String iconUrl = reader.nextString();
                    if (!TextUtils.isEmpty(iconUrl)) {
                        ret.setIconUrl(new URL(iconUrl));
                    } else {
                        Log.e("DPNS", "Icon url is not available in inbox message.");
                    }
                    break;
                case KEY_INBOX_ITEM_ZIP:
                    String zipUrl = reader.nextString();
                    if (!TextUtils.isEmpty(zipUrl)) {
                        ret.setZipUrl(new URL(zipUrl));
                    } else {
                        Log.e("DPNS", "Zip url is not available in inbox message.");
                    }
                    break;
                case KEY_INBOX_ITEM_EXTRACTED:
                    String extractedUrl = reader.nextString();
                    if (!TextUtils.isEmpty(extractedUrl)) {
                        ret.setExtractedUrl(new URL(extractedUrl));
                    } else {
                        Log.e("DPNS", "Extracted url is not available in inbox message.");
                    }
                    break;
                case KEY_INBOX_ITEM_FORMAT:
                    // Format and priority arrive as strings and are mapped by their enums' own
                    // parse methods.
                    ret.setFormat(DPNSInboxItemFormat.parse(reader.nextString()));
                    break;
                case KEY_INBOX_ITEM_POPUP:
                    ret.setPopup(reader.nextBoolean());
                    break;
                case KEY_INBOX_ITEM_RETAIN:
                    // Retain must be a JSON boolean; DPNSDownloadInboxTask downloads the zip only
                    // for items where it is true.
                    ret.setRetain(reader.nextBoolean());
                    break;
                case KEY_INBOX_ITEM_PRIORITY:
                    ret.setPriority(DPNSInboxItemPriority.parse(reader.nextString()));
                    break;
                case KEY_INBOX_ITEM_EXTRA:
                    ret.setExtra(parseExtraData(reader));
                    break;

                // Skip any unknown key
                default:
                    // skipValue consumes the whole value, nested objects or arrays included, so
                    // the next nextName call lands on the following key.
                    reader.skipValue();
            }
        }
        reader.endObject();
        // Keys that were absent from the object leave their fields at the DPNSInboxItem defaults.
        return ret;
    }

    /**
     * Reads one flat object. Numbers become Long when integral and Double otherwise; every other
     * value is read with nextString.
     */
    private Map<String, Serializable> parseExtraData(JsonReader reader) throws IOException {
        Map<String, Serializable> ret = new HashMap<>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            Serializable value = null;
            if (reader.peek() == JsonToken.NUMBER) {
                try {
                    // For 42, nextLong returns 42 and a Long is stored. For 1.5, nextLong throws
                    // NumberFormatException, value stays null, and the nextDouble call below reads
                    // 1.5 as a Double.
                    value = reader.nextLong();
                } catch (NumberFormatException e) {
                    Log.e("DPNS", "Got numeric value as extra data, but cannot convert to long value.");
                }
                if (value == null) {
                    try {
                        value = reader.nextDouble();
                    } catch (NumberFormatException e) {
                        Log.e("DPNS", "Got numeric value as extra data, but cannot convert to double value.");
                    }
                }
            } else {
                value = reader.nextString();
            }

            // Only a value that was read is stored. A repeated name overwrites the earlier entry
            // in the HashMap.
            if (value != null) {
                ret.put(name, value);
            }
        }

        reader.endObject();

        return ret;
    }

    @Override
    protected String getName() {
        return "Download inbox";
    }

    @Override
    boolean shouldSetDirtyDataFlag() {
        return false;
    }

    @Override
    boolean shouldClearDirtyDataFlagOnSuccess() {
        return false;
    }

    @Override
    boolean isResponseCodeAcceptable(int code) {
        // Any other status, including other 2xx codes such as 204, is not accepted.
        return code == HttpURLConnection.HTTP_OK;
    }
}
