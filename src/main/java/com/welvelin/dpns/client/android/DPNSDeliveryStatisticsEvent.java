package com.welvelin.dpns.client.android;

/**
 * What happened to a delivered message, as reported to the push server.
 */
public enum DPNSDeliveryStatisticsEvent {
    RECEIVED
}
