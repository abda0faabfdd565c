/*
 * Reads the device registration and collects its tags array into a set, so duplicates merge and
 * order is lost. This request never sets the dirty-data flag.
 */
package com.welvelin.dpns.client.android;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads this device's registration from the push server and returns its tags.
 */
class DPNSTagsRetrieverApiCall extends DPNSApiCall<Set<String>> {

    DPNSTagsRetrieverApiCall(final Context context, final DPNSPreferences preferences)
            throws DPNSConfigurationException {
        super(context, preferences);
    }

    @Override
    Set<String> getResultForSuccess(final String jsonBody) throws Exception {
        final Set<String> tags = new HashSet<>();
        // optJSONArray gives null for a missing or non-array tags value, so the loop below returns
        // an empty set instead of failing.
        final JSONArray array = new JSONObject(jsonBody).optJSONArray("tags");
        for (int i = 0; array != null && i < array.length(); i++) {
            tags.add(array.getString(i));
        }
        return tags;
    }

    @Override
    boolean shouldSetDirtyDataFlag() {
        return false;
    }

    @Override
    protected String getName() {
        return "Tags retrieval";
    }
}
