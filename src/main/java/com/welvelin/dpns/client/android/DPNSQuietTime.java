/*
 * Holds the start and end clock times of a daily quiet interval and checks whether the current
 * local time falls inside it. Both ends count as quiet, and the interval may wrap past midnight.
 * Equality and hashing compare both ends.
 */
package com.welvelin.dpns.client.android;

import java.util.Calendar;

/**
 * Represents time intervals when the client should suppress push delivery.
 */
public final class DPNSQuietTime {
    private final DPNSClockTime start;
    private final DPNSClockTime end;

    public DPNSQuietTime(
            final DPNSClockTime start,
            final DPNSClockTime end) {
        // Rejecting null up front keeps equals, hashCode and isQuietNow free of null checks.
        if (start == null || end == null) {
            throw new IllegalArgumentException("The arguments cannot be null");
        }

        this.start = start;
        this.end = end;
    }

    public DPNSClockTime getStart() {
        return start;
    }

    public DPNSClockTime getEnd() {
        return end;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final DPNSQuietTime that = (DPNSQuietTime) other;

        return start.equals(that.start) && end.equals(that.end);
    }

    @Override
    public int hashCode() {
        int result = start.hashCode();
        result = 31 * result + end.hashCode();
        return result;
    }

    boolean isQuietNow() {
        final DPNSClockTime now = new DPNSClockTime(Calendar.getInstance());
        final int nowTotalMinutes = now.getTotalMinutes();
        final int startTotalMinutes = start.getTotalMinutes();
        final int endTotalMinutes = end.getTotalMinutes();
        // Suppose start is 22:00 (1320) and end is 07:00 (420). Start is later, so the wrap branch
        // runs. At 23:30 (1410) the result is quiet because 1410 >= 1320. At 12:00 (720) neither
        // test holds, so it is not quiet. If start equals end, only that one minute is quiet.
        if (startTotalMinutes <= endTotalMinutes) {
            return startTotalMinutes <= nowTotalMinutes && nowTotalMinutes <= endTotalMinutes;
        } else {
            // the interval wraps around midnight
            return startTotalMinutes <= nowTotalMinutes || nowTotalMinutes <= endTotalMinutes;
        }
    }
}
