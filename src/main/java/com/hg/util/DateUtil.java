/*
 * Formats dates with fixed patterns, building a new SimpleDateFormat on each call, so no formatter
 * is shared between threads.
 */
package com.hg.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time texts: dates as "yyyy-MM-dd", times as "HH:mm:ss", both as "yyyy-MM-dd HH:mm:ss".
 */
public class DateUtil {
	static final String DATE = "yyyy-MM-dd";
	private static final String TIME = "HH:mm:ss";
	static final String DATE_TIME = DATE + " " + TIME;

	private DateUtil() {
	}

	public static String format(Date date) {
		return format(date, DATE_TIME);
	}

	public static String format(Date date, String pattern) {
		// HH is the 24-hour clock, so 3 PM shows as 15.
		return new SimpleDateFormat(pattern).format(date);
	}

	public static String date() {
		return format(new Date(), DATE);
	}

	public static String time() {
		return format(new Date(), TIME);
	}

	public static String dateTime() {
		return format(new Date());
	}
}
