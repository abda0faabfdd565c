package com.welvelin.dpns.client.android;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * DPNS message, helps to retrieve data from a {@link Intent} received from DPNS notification.
 */
public interface DPNSMessage {

    /**
     * Retrieve message information from {@link Intent}.
     *
     * @param intent {@link Intent} from push notification.
     * @return The {@link DPNSMessage}.
     */
    @NonNull
    static DPNSMessage fromIntent(Intent intent) {
        // Declared non-null. Parsing is delegated to DPNSMessageParser.
        return DPNSMessageParser.fromIntent(intent);
    }

    /**
     * @return the title from message
     */
    String getTitle();

    /**
     * @return the subtitle from message
     */
    String getSubtitle();

    /**
     * @return notification text from message
     */
    String getText();

    /**
     * @return notification text from message
     * @deprecated Use {@link #getText()} instead.
     */
    @Deprecated
    String getAlertMessage();

    /**
     * @return image url from message
     */
    String getImageUrl();

    /**
     * Optional Key of a request for identification.
     *
     * @return The ID of the request.
     */
    Long getRequestId();

    boolean isEncrypted();

    int getOriginalPriority();

    int getPriority();

    long getSentTime();

    int getTtl();

    /**
     * Key-value pairs from message
     *
     * @return message extra data
     */
    Map<String, String> getExtraData();

    /**
     * In DPNSMessageData this is a data: URI holding the text and the extras as form-encoded
     * pairs.
     */
    Uri toDataUri();
}
