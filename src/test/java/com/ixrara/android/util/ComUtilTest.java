/*
 * Pins down ComUtil's formatting and parsing rules with worked values: byte sizes in K or M, the
 * first yuan amount in a text, month:count records, day and time differences, and weekday names.
 */
package com.ixrara.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ComUtilTest {

	@Test
	public void formatByteSwitchesToMegabytesAt100K() {
		// 102399 / 1024 is 99.999, printed as 100.0 K. Exactly 102400 bytes (100 K) already
		// switches to M and prints as 0.1.
		assertEquals("100.0 K", ComUtil.formatByte(102399));
		assertEquals("0.1 M", ComUtil.formatByte(102400));
		assertEquals("50.0 K", ComUtil.formatByte(51200));
	}

	@Test
	public void formatByte2SwitchesToMegabytesAt600K() {
		assertEquals("300.00K", ComUtil.formatByte2(307200));
		// 614390 / 1024 gives 599.99 K. 614400 is 600 K and switches to 614400 / 1048576 = 0.59 M,
		// with two decimals in both units.
		assertEquals("599.99K", ComUtil.formatByte2(614390));
		assertEquals("0.59M", ComUtil.formatByte2(614400));
	}

	@Test
	public void getYuanTakesTheFirstAmountInYuan() {
		// Only a number directly followed by 元 counts, and the first such number wins. A value too
		// large for int and a null text both give 0.
		assertEquals(100, ComUtil.getYuan("满100元减20元"));
		assertEquals(0, ComUtil.getYuan("满100减20"));
		assertEquals(0, ComUtil.getYuan("99999999999元"));
		assertEquals(0, ComUtil.getYuan(null));
	}

	@Test
	public void monthRecordsNeedTheMonthAndCountShape() {
		assertTrue(ComUtil.isMonth(3, "3:12"));
		assertTrue(ComUtil.isMonth(3, "3"));
		assertFalse(ComUtil.isMonth(4, "3:12"));
		assertFalse(ComUtil.isMonth(3, ""));
		// getRecords needs exactly the shape month:count with a matching month; an extra field or
		// a bare month gives 0, even though isMonth accepts the bare month.
		assertEquals(12, ComUtil.getRecords(3, "3:12"));
		assertEquals(0, ComUtil.getRecords(4, "3:12"));
		assertEquals(0, ComUtil.getRecords(3, "3:12:1"));
		assertEquals(0, ComUtil.getRecords(3, "3"));
	}

	@Test
	public void diffDayWithinAndAcrossYears() {
		assertEquals(30, ComUtil.diffDay(new GregorianCalendar(2024, Calendar.MARCH, 1), new GregorianCalendar(2024, Calendar.MARCH, 31)));
		assertEquals(-30, ComUtil.diffDay(new GregorianCalendar(2024, Calendar.MARCH, 31), new GregorianCalendar(2024, Calendar.MARCH, 1)));
		assertEquals(1, ComUtil.diffDay(new GregorianCalendar(2023, Calendar.DECEMBER, 31), new GregorianCalendar(2024, Calendar.JANUARY, 1)));
		assertEquals(366 + 365, ComUtil.diffDay(new GregorianCalendar(2024, Calendar.JANUARY, 1), new GregorianCalendar(2026, Calendar.JANUARY, 1)));
		assertEquals(0, ComUtil.diffDay(null, new GregorianCalendar(2024, Calendar.JANUARY, 1)));
	}

	@Test
	public void diffTimeDropsSecondsAndNeverGoesNegative() {
		// 90061000 ms is 86400000 + 3600000 + 60000 + 1000, so the result is 1 day, 1 hour and 1
		// minute, and the leftover second is dropped.
		assertEquals("1天1时1分", ComUtil.diffTime(0, 90061000L));
		assertEquals("0天0时0分", ComUtil.diffTime(5000, 1000));
		assertEquals("0天0时0分", ComUtil.diffTime(0, 59999));
	}

	@Test
	public void weekdayNamesStartOnSunday() {
		// The three dates are a Sunday, a Wednesday and a Saturday of one week.
		assertEquals("星期日", ComUtil.getWeekOfDate(new GregorianCalendar(2026, Calendar.DECEMBER, 13).getTime()));
		assertEquals("星期三", ComUtil.getWeekOfDate(new GregorianCalendar(2026, Calendar.DECEMBER, 16).getTime()));
		assertEquals("星期六", ComUtil.getWeekOfDate(new GregorianCalendar(2026, Calendar.DECEMBER, 19).getTime()));
	}
}
