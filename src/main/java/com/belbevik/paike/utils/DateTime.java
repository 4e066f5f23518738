/*
 * Formats millisecond timestamps with a pattern in the default time zone and names today's weekday
 * in Chinese.
 */
package com.belbevik.paike.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTime {
	private static final String[] WEEKDAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五",
			"星期六" };

	/**
	 * @param time 毫秒
	 */
	public static String getDateFormated(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	public static String getDateFormated(String pattern) {
		return getDateFormated(pattern, System.currentTimeMillis());
	}

	public static String getWeekday() {
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
		// WEEKDAYS from 0.
		return WEEKDAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
	}
}
