package com.welvelin.dpns.client.android;

import java.util.Set;

/**
 * Receives the tags that the push server holds for this device.
 */
public interface DPNSTagsRetrieverListener extends DPNSListener<Set<String>> {
}
