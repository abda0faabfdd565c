package com.welvelin.dpns.client.android;

import java.util.ArrayList;

/**
 * The header caches of all URLs, stored as one serialized preference.
 */
class DPNSHTTPHeaderCacheList extends ArrayList<DPNSHTTPHeaderCache> {

    private static final long serialVersionUID = 1L;
}
