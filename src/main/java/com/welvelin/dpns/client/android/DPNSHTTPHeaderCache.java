package com.welvelin.dpns.client.android;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The response headers of the last successful request to a URL, and its time.
 */
class DPNSHTTPHeaderCache implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private Map<String, List<String>> headerFields;
    private Date lastRequestTime;

    DPNSHTTPHeaderCache() {
    }

    DPNSHTTPHeaderCache(final String url, final Map<String, List<String>> headerFields, final Date lastRequestTime) {
        this.url = url;
        this.headerFields = headerFields;
        this.lastRequestTime = lastRequestTime;
    }

    void setUrl(final String url) {
        this.url = url;
    }

    Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }

    Date getLastRequestTime() {
        return lastRequestTime;
    }

    /**
     * Entries are equal by URL, so that a lookup by URL finds the entry.
     */
    @Override
    public boolean equals(final Object other) {
        return other instanceof DPNSHTTPHeaderCache && java.util.Objects.equals(url, ((DPNSHTTPHeaderCache) other).url);
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }
}
