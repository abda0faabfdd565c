/*
 * Turns a push payload, given as a string map, into a DPNSMessageData, and rebuilds one from an
 * Intent's extras. parseMessage takes the request id, title, subtitle, text and image URL out of
 * the map, preferring each PNS- key over its SPNS- backup. Whatever is left is URL-decoded into
 * the extra data, and an encrypted payload entry is swapped for its decrypted key/value pairs. The
 * map passed in is changed in place, because consumed keys are removed from it. The same parser
 * runs twice: once when the push arrives and again in the worker on re-encoded copies of the
 * values.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The parser that convert the notification into {@link DPNSMessage}. Notifications using the
 * SPNS-prefixed backup keys have
 * slightly different format that requires some pre-processing.
 *
 * It also decrypts the incoming message if encryption is enabled and message is encrypted.
 */
class DPNSMessageParser {

    /**
     * Used here for URL-decoding and by the notification handler for URL-encoding, so a value
     * written by one is read back unchanged by the other.
     */
    static final String CHARSET = "UTF-8";

    /**
     * Key for the value denoting a delivery request identifier for the message delivered to this
     * device.
     */
    static final String KEY_REQUEST_ID = "PNS-Request-Id";

    /**
     * Key for the value denoting a title of the message delivered to this device.
     */
    static final String KEY_TITLE = "PNS-Message-Title";

    /**
     * Key for the value denoting a subtitle of the message delivered to this device.
     */
    static final String KEY_SUBTITLE = "PNS-Message-Subtitle";

    /**
     * Key for the value denoting a text body of the message delivered to this device.
     */
    static final String KEY_TEXT = "PNS-Message-Text";

    /**
     * Key for the value denoting an image URL of the message delivered to this device.
     */
    static final String KEY_IMAGE_URL = "PNS-Image-URL";

    /**
     * Each backup key is read only when its PNS- key is absent from the map; for example,
     * SPNS-Message-Title supplies the title only if PNS-Message-Title is missing.
     */
    static final String BACKUP_KEY_REQUEST_ID = "SPNS-Request-Id";
    static final String BACKUP_KEY_TITLE = "SPNS-Message-Title";
    static final String BACKUP_KEY_SUBTITLE = "SPNS-Message-Subtitle";
    static final String BACKUP_KEY_TEXT = "SPNS-Message-Text";
    static final String BACKUP_KEY_IMAGE_URL = "SPNS-Image-URL";

    /**
     * Decryption is turned on only when it is enabled for the app and the payload itself is
     * detected as encrypted; either check failing passes false.
     */
    static DPNSMessageData parseMessage(Context context, Map<String, String> notificationData,
            int originalPriority, int priority, long sentTime, int timeToLive) throws DPNSException {

        return parseMessage(context, notificationData, originalPriority, priority, sentTime,
                timeToLive, DPNSEngineUtility.isEncryptionEnabled(context) &&
                        DPNSEncryptionHelper.isPayloadEncrypted(notificationData));
    }

    private static Map<String, String> changeDataKeys(Map<String, String> notificationData) {
        Map<String, String> dpnsNotificationData = new ArrayMap<>();
        Set<String> keys = notificationData.keySet();
        for (String key : keys) {
            if (key.startsWith("SPNS")) {
                String replacedKey = key.replaceFirst("^SPNS-", "PNS-");
                dpnsNotificationData.put(replacedKey, notificationData.get(key));
            } else {
                dpnsNotificationData.put(key, notificationData.get(key));
            }
        }
        return dpnsNotificationData;
    }

    /**
     * Removes every key it consumes from notificationData, so afterwards the caller's map holds
     * only the unconsumed entries.
     */
    static DPNSMessageData parseMessage(Context context, Map<String, String> notificationData,
            int originalPriority, int priority, long sentTime, int timeToLive,
            boolean isEncryptionEnabled) throws DPNSException {

        String requestIdKey = KEY_REQUEST_ID;

        if (!notificationData.containsKey(requestIdKey)) {
            requestIdKey = BACKUP_KEY_REQUEST_ID;
        }

        Long requestId = null;
        if (notificationData.containsKey(requestIdKey)) {
            String requestIdStr = notificationData.get(requestIdKey);
            if (!TextUtils.isEmpty(requestIdStr)) {
                try {
                    requestId = Long.valueOf(requestIdStr);
                    // The key is removed only after a successful parse, so a value such as "abc"
                    // leaves requestId null and stays in the map, where it ends up in the extras.
                    notificationData.remove(requestIdKey);
                } catch (NumberFormatException e) {
                    Log.e("DPNS", "Failed to parse request id as Long value.", e);
                }
            } else {
                Log.w("DPNS", "Request id is empty.");
            }
        }

        // When both the PNS- and SPNS- keys are present, only the PNS- one is removed, so the
        // backup entry falls through into the extras.
        String title = getAndRemoveDecodedValue(notificationData, KEY_TITLE, BACKUP_KEY_TITLE);
        String subtitle =
                getAndRemoveDecodedValue(notificationData, KEY_SUBTITLE, BACKUP_KEY_SUBTITLE);
        String imageUrl =
                getAndRemoveDecodedValue(notificationData, KEY_IMAGE_URL, BACKUP_KEY_IMAGE_URL);

        // Follows the same primary-then-backup rule as the title, written out with explicit
        // containsKey checks.
        String text = null;
        if (notificationData.containsKey(KEY_TEXT)) {
            text = getAndRemoveDecodedValue(notificationData, KEY_TEXT);
        } else if (notificationData.containsKey(BACKUP_KEY_TEXT)) {
            text = getAndRemoveDecodedValue(notificationData, BACKUP_KEY_TEXT);
        }

        Map<String, String> extra = new HashMap<>(notificationData.size());
        // Iterate over a copy of the keys, since the encrypted payload is removed from the map.
        for (String key : new ArrayList<>(notificationData.keySet())) {
            // The decrypted entries go into the extras as they are, without URL-decoding. If a
            // plain key and a decrypted key share a name, whichever is put last wins.
            if ("PNS-Encrypted-Payload".equals(key) && isEncryptionEnabled) {
                Map<String, String> decryptedData = DPNSEncryptionHelper.decryptFromJwt(context,
                        notificationData.get(key));
                extra.putAll(decryptedData);
                notificationData.remove(key);
            } else {
                // An entry whose value fails to decode comes back null and is left out of the
                // extras.
                String decodedValue = getDecodedValue(notificationData, key);
                if (decodedValue != null) {
                    extra.put(key, decodedValue);
                }
            }
        }

        return new DPNSMessageData(requestId, extra, title, subtitle, text, imageUrl,
                originalPriority, priority, sentTime, timeToLive, isEncryptionEnabled);
    }

    private static String getDecodedValue(Map<String, String> values, String key) {
        String rawValue = values.get(key);

        return decodeValue(key, rawValue);
    }

    /**
     * Uses containsKey rather than a null check, so a primary key that maps to null gives null and
     * the backup key is never read.
     */
    private static String getAndRemoveDecodedValue(Map<String, String> values, String key,
            String backupKey) {
        if (values.containsKey(key)) {
            return getAndRemoveDecodedValue(values, key);
        } else {
            return getAndRemoveDecodedValue(values, backupKey);
        }
    }

    private static String getAndRemoveDecodedValue(Map<String, String> values, String key) {
        String rawValue = values.remove(key);

        return decodeValue(key, rawValue);
    }

    /**
     * Null input gives null. URLDecoder turns "a+b%21" into "a b!", and a malformed escape such as
     * "%zz" throws an IllegalArgumentException, which is logged here and turned into null.
     */
    private static String decodeValue(String key, String rawValue) {
        if (rawValue == null) {
            return null;
        }

        try {
            return URLDecoder.decode(rawValue, CHARSET);
        } catch (UnsupportedEncodingException | RuntimeException e) {
            if (DPNSLog.LOG_ENABLED) {
                Log.w("DPNS",
                        String.format("Invalid URL encoded format of extra data '%s': %s", key,
                                rawValue), e);
            }
            return null;
        }
    }

    /**
     * Returns null for a null Intent or one without extras. Keys missing from the Bundle get its
     * defaults: 0 for numbers, false for the flag, null for strings. Non-string entries of the
     * nested extra Bundle are skipped.
     */
    static DPNSMessage fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        final Bundle intentExtras = intent.getExtras();
        if (intentExtras == null) {
            return null;
        }

        Map<String, String> extraData = new HashMap<>();
        final Bundle extra =
                intentExtras.getBundle("com.welvelin.dpns.client.android.extra");
        if (extra != null) {
            for (String key : extra.keySet()) {
                String value = extra.getString(key);
                if (value != null) {
                    extraData.put(key, value);
                }
            }
        }

        // getLong returns 0 when the id is absent, so a message rebuilt here carries 0 rather than
        // a null request id.
        return new DPNSMessageData(intentExtras.getLong(DPNSMessageParser.KEY_REQUEST_ID),
                extraData,
                intentExtras.getString("com.welvelin.dpns.client.android.title"),
                intentExtras.getString("com.welvelin.dpns.client.android.subtitle"),
                intentExtras.getString("com.welvelin.dpns.client.android.text"),
                intentExtras.getString("com.welvelin.dpns.client.android.imageUrl"),
                intentExtras.getInt("com.welvelin.dpns.client.android.originalPriority"),
                intentExtras.getInt("com.welvelin.dpns.client.android.priority"),
                intentExtras.getLong("com.welvelin.dpns.client.android.sentTime"),
                intentExtras.getInt("com.welvelin.dpns.client.android.ttl"),
                intentExtras.getBoolean("com.welvelin.dpns.client.android.encryption"));
    }
}
