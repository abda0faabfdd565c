/*
 * Serializable value object for one inbox message, identified solely by its request id: equals and
 * hashCode ignore every other field. List lookups in the inbox engine therefore treat two copies
 * with the same id as the same message, even when their flags or text differ. The id also names
 * the folder under the app's files directory that holds the message's unpacked zip content.
 */
package com.welvelin.dpns.client.android;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Map;

/**
 * Stores information about a particular Inbox item with details like: unique Id, insertion timestamp, expiry timestamp,
 * title, text, zip URL and extracted zip URL. Keep forever flag means the message is not removed after its expiry timestamp. Read
 * flag saves information about an Inbox message. If it is a read message, it is true otherwise false.
 */
public class DPNSInboxItem implements Serializable {

    /**
     * Kept fixed so that instances serialized into Intent extras read back after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1251979338868423680L;

    private long requestId;
    private Date timestamp;
    /**
     * A null expiry means the inbox engine never prunes the item; otherwise the item is removed
     * once this date has passed, unless keepForever is set.
     */
    private Date expiry;
    private String title;
    private String text;
    private URL iconUrl;
    /**
     * A non-null zip URL marks the item as HTML content and is the address the file download call
     * fetches and unpacks.
     */
    private URL zipUrl;
    private URL extractedUrl;
    private DPNSInboxItemFormat format;
    private boolean popup;
    /**
     * Only downloaded items with this flag set are added to the stored inbox.
     */
    private boolean retain;
    private boolean keepForever;
    /**
     * Unset items count toward the unread total; the popup activity sets this flag when it shows
     * the message.
     */
    private boolean read;
    private DPNSInboxItemPriority priority;
    private Map<String, Serializable> extra;

    public long getRequestId() {
        return requestId;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getExpiry() {
        return expiry;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public URL getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(URL iconUrl) {
        this.iconUrl = iconUrl;
    }

    public URL getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(URL zipUrl) {
        this.zipUrl = zipUrl;
    }

    public URL getExtractedUrl() {
        return extractedUrl;
    }

    public void setExtractedUrl(URL extractedUrl) {
        this.extractedUrl = extractedUrl;
    }

    public DPNSInboxItemFormat getFormat() {
        return format;
    }

    public void setFormat(DPNSInboxItemFormat format) {
        this.format = format;
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public boolean isRetain() {
        return retain;
    }

    public void setRetain(boolean retain) {
        this.retain = retain;
    }

    public boolean isKeepForever() {
        return keepForever;
    }

    public void setKeepForever(boolean keepForever) {
        this.keepForever = keepForever;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public DPNSInboxItemPriority getPriority() {
        return priority;
    }

    public void setPriority(DPNSInboxItemPriority priority) {
        this.priority = priority;
    }

    public Map<String, Serializable> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Serializable> extra) {
        this.extra = extra;
    }

    /**
     * The popup activity uses this to choose between the web view and the plain title and text
     * views.
     */
    public boolean hasHtmlContent() {
        return zipUrl != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DPNSInboxItem)) {
            return false;
        }
        DPNSInboxItem other = (DPNSInboxItem) o;
        // Only the id is compared, matching hashCode, so a deserialized copy still finds its
        // stored entry.
        return (requestId == other.getRequestId());
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Long.hashCode folds the two 32-bit halves together; for id 5 the result is 31 * 17 + 5 =
        // 532.
        result = 31 * result + Long.valueOf(requestId).hashCode();
        return result;
    }
}
