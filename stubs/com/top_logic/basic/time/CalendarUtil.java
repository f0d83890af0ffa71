/*
 * Stand-in for the framework's calendar utilities.
 */
package com.top_logic.basic.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Factories for calendars and date formats.
 */
public class CalendarUtil {

	/**
	 * A calendar for the current time in the given locale.
	 */
	public static Calendar createCalendar(Locale locale) {
		return Calendar.getInstance(locale);
	}

	/**
	 * A date format for the given pattern.
	 */
	public static SimpleDateFormat newSimpleDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}

}
