/*
 * Holds the fields parsed from a DPNS notification and serves them through the DPNSMessage
 * getters. Equality and hashing use only the request ID, title, subtitle, text and extras, and
 * toDataUri packs the text and extras into a form-encoded data URI.
 */
package com.welvelin.dpns.client.android;

import android.net.Uri;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

class DPNSMessageData implements DPNSMessage {

    /**
     * Stored as given and never checked, so a null map makes getExtraData, equals, hashCode and
     * toDataUri throw.
     */
    private Map<String, String> extras;

    private String title;
    private String subtitle;
    private String text;
    private String imageUrl;
    private Long requestId;
    private boolean isEncrypted;
    private int originalPriority;
    private int priority;
    private long sentTime;
    private int ttl;

    DPNSMessageData(
        Long requestId,
        Map<String, String> extras,
        String title,
        String subtitle,
        String text,
        String imageUrl,
        int originalPriority,
        int priority,
        long sentTime,
        int ttl,
        boolean isEncrypted) {
        this.requestId = requestId;
        this.extras = extras;
        this.title = title;
        this.subtitle = subtitle;
        this.text = text;
        this.imageUrl = imageUrl;
        this.originalPriority = originalPriority;
        this.priority = priority;
        this.sentTime = sentTime;
        this.ttl = ttl;
        this.isEncrypted = isEncrypted;
    }

    @Override
    @Deprecated
    public String getAlertMessage() {
        return text;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public Long getRequestId() {
        return requestId;
    }

    @Override
    public boolean isEncrypted() {
        return isEncrypted;
    }

    @Override
    public int getOriginalPriority() {
        return originalPriority;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public long getSentTime() {
        return sentTime;
    }

    @Override
    public int getTtl() {
        return ttl;
    }

    @Override
    public Map<String, String> getExtraData() {
        // A read-only view over the map passed to the constructor, so later changes to that map
        // still show through it.
        return Collections.unmodifiableMap(extras);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        // Any DPNSMessage implementation can compare equal, since the other side is read through
        // its interface getters.
        if (!(obj instanceof DPNSMessage)) {
            return false;
        }

        DPNSMessage other = (DPNSMessage) obj;
        Map<String, String> externalExtras = other.getExtraData();
        // Image URL, priorities, sent time, TTL and the encryption flag are ignored, so messages
        // that differ only in those are equal.
        return equals(requestId, other.getRequestId()) &&
            equals(title, other.getTitle()) &&
            equals(subtitle, other.getSubtitle()) &&
            equals(text, other.getText()) &&
            extras.equals(externalExtras);
    }

    /**
     * Objects.equals lets null fields compare equal to each other without a null check on either
     * side.
     */
    private boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields that equals compares, so equal messages always share a hash.
        int result = 17;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + extras.hashCode();
        return result;
    }

    @Override
    public Uri toDataUri() {
        // The text goes first under PNS-Message-Text, then the extras in map order; for text "Hi"
        // and extras {a=b} the result is
        // data:application/x-www-form-urlencoded;charset=UTF-8,PNS-Message-Text=Hi&a=b.
        Uri.Builder queryBuilder = new Uri.Builder();
        if (text != null) {
            queryBuilder.appendQueryParameter("PNS-Message-Text", text);
        }

        for (Map.Entry<String, String> entry : extras.entrySet()) {
            queryBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return Uri.parse("data:application/x-www-form-urlencoded;charset=UTF-8,"
            + queryBuilder.build().getEncodedQuery());
    }
}
