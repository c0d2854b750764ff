/*
 * Checks DateTime's parsing of slash dates and colon times, its fixed-width formatters, and
 * setting, rolling and epoch round trips.
 */
package com.welnotix;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class DateTimeTest {

	@Test
	public void parsesAndFormatsADate() {
		DateTime dt = DateTime.fromYY_MM_DD("2024/03/05");
		assertEquals("2024/03/05", dt.getYY_MM_DD());
		assertEquals("20240305", dt.getYYMMDD());
		assertEquals("20240305000000", dt.getYYMMDDHHNNSS());
		// a missing day stays 0, the day before the 1st
		assertEquals("2024/02/29", DateTime.fromYY_MM_DD("2024/3").getYY_MM_DD());
	}

	@Test
	public void parsesATimeOnToday() {
		DateTime dt = DateTime.fromHH_NN_SS("14:07:09");
		assertEquals("14:07:09", dt.getHH_NN_SS());
		assertEquals("140709", dt.getHHNNSS());
		assertEquals(new DateTime().getYY_MM_DD(), dt.getYY_MM_DD());
		// A lone hour fills minutes and seconds with zero and is padded to two digits.
		assertEquals("07:00:00", DateTime.fromHH_NN_SS("7").getHH_NN_SS());
	}

	@Test
	public void setsAndRolls() {
		DateTime dt = new DateTime();
		dt.setDate(2024, 12, 31);
		dt.setTime(23, 30, 0);
		assertEquals("2024/12/31 23:30:00", dt.getYY_MM_DD_HH_NN_SS());
		// 23:30 plus 90 minutes is 01:00 the next day, and the change carries into day, month and
		// year.
		dt.roll(Calendar.MINUTE, 90);
		assertEquals("2025/01/01 01:00:00", dt.getYY_MM_DD_HH_NN_SS());
		long t = dt.getTimeFromEpoch();
		dt.roll(Calendar.DAY_OF_MONTH, 1);
		// Restoring the saved epoch undoes the one-day roll.
		dt.setTimeFromEpoch(t);
		assertEquals("20250101010000", dt.getYYMMDDHHNNSS());
	}
}
