/*
 * Clock helpers returning epoch milliseconds and the local calendar date as text.
 */
package org.xy.util;

import java.util.Calendar;

public class DateUtil {
	public static long getTime() {
		return System.currentTimeMillis();
	}

	// 年_月_日，不补零，例如 2026_12_5
	public static String getDateString() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1.
		return c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH);
	}
}
