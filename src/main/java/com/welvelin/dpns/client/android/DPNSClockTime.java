package com.welvelin.dpns.client.android;

import java.util.Calendar;
import java.util.Locale;

/**
 * Represents a clock time.
 *
 * Stores the time in minutes from 00:00 (as 0) to 23:59 (as 1439).
 */
public final class DPNSClockTime {

	private final int hours;
	private final int minutes;

	/**
	 * Constructs a new instance from hours and minutes.
	 * @param hours 0-23
	 * @param minutes 0-59
	 */
	public DPNSClockTime(final int hours, final int minutes) {
		if (hours < 0 || hours >= 24 || minutes < 0 || minutes >= 60) {
			throw new IllegalArgumentException("The hours must be between 0 and 23, " +
					"and the minutes must be between 0 and 59");
		}

		this.hours = hours;
		this.minutes = minutes;
	}

	/**
	 * Constructs a new instance from totalMinutes.
	 * @param totalMinutes 0-1439
	 */
	DPNSClockTime(final int totalMinutes) {
		// 90 gives 01:30. Out-of-range input fails in the other constructor: -1 gives minutes -1
		// and 1440 gives hours 24, and both throw IllegalArgumentException.
		this(totalMinutes / 60, totalMinutes % 60);
	}

	/**
	 * Constructs a new instance from the {@link Calendar}
	 */
	DPNSClockTime(final Calendar now) {
		this(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	/**
	 * Gets hours.
	 * @return 0-23
	 */
	public int getHours() {
		return hours;
	}

	/**
	 * Gets minutes.
	 * @return 0-59
	 */
	public int getMinutes() {
		return minutes;
	}

	/**
	 * Gets hours and minutes converted to total minutes.
	 * @return 0-1439
	 */
	int getTotalMinutes() {
		return hours * 60 + minutes;
	}

	/**
	 * Writes hours:minutes, e.g. 00:00, 23:59.
	 */
	@Override
	public String toString() {
		return String.format(Locale.ROOT, "%02d:%02d", hours, minutes);
	}

	/**
	 * Just compares hours and minutes.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final DPNSClockTime that = (DPNSClockTime) obj;

		return hours == that.hours && minutes == that.minutes;
	}

	/**
	 * Just uses total minutes as a hashcode.
	 */
	@Override
	public int hashCode() {
		// Equal times have equal totals, and each total belongs to exactly one time, so this stays
		// consistent with equals.
		return getTotalMinutes();
	}
}
