package com.welnotix;

/**
 * Holds one daily time: hour, minute and second.
 */
public class DateTimeSet {
	int hour = 0;
	int min = 0;
	int sec = 0;

	/**
	 * Values are stored as given, with no range check.
	 */
	public DateTimeSet(int hour, int min, int sec) {
		this.hour = hour;
		this.min = min;
		this.sec = sec;
	}

	public int getHour() {
		return hour;
	}

	public int getMin() {
		return min;
	}
}
