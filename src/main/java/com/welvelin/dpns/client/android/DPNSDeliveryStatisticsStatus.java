/*
 * Immutable record of one delivery event to report, kept in the pending queue until it is sent.
 */
package com.welvelin.dpns.client.android;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * One delivery statistic waiting to be sent: a message's request id, the event and its time.
 */
class DPNSDeliveryStatisticsStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final DPNSDeliveryStatisticsEvent event;
    private final Date time;

    DPNSDeliveryStatisticsStatus(final Long id, final DPNSDeliveryStatisticsEvent event, final Date time) {
        this.id = id;
        this.event = event;
        this.time = time;
    }

    Long getId() {
        return id;
    }

    DPNSDeliveryStatisticsEvent getEvent() {
        return event;
    }

    Date getTime() {
        return time;
    }

    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof DPNSDeliveryStatisticsStatus)) {
            return false;
        }
        final DPNSDeliveryStatisticsStatus that = (DPNSDeliveryStatisticsStatus) other;
        // Time is left out, so two reports of the same event for the same id count as one entry in
        // the queue.
        return Objects.equals(id, that.id) && event == that.event;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal statuses share a hash code.
        return Objects.hash(id, event);
    }
}
