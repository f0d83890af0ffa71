/*
 * Stand-in for the framework's day range.
 */
package com.top_logic.base.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * {@link TimeRangeIterator} over the days from a start day to an end day, both included.
 */
public class DayRange implements TimeRangeIterator {

	private Calendar _current;

	private Date _start;

	private Date _end;

	private SimpleDateFormat _format;

	/**
	 * Sets the range to the days from the day of the given start to the day of the given end.
	 */
	public void init(Locale locale, Date start, Date end) {
		_format = new SimpleDateFormat("yyyy-MM-dd", locale);
		_current = Calendar.getInstance(locale);
		_start = dayOf(start);
		_end = dayOf(end);
		reset();
	}

	private Date dayOf(Date date) {
		_current.setTime(date);
		_current.set(Calendar.HOUR_OF_DAY, 0);
		_current.set(Calendar.MINUTE, 0);
		_current.set(Calendar.SECOND, 0);
		_current.set(Calendar.MILLISECOND, 0);
		return _current.getTime();
	}

	@Override
	public Date next() {
		if (_current.getTime().after(_end)) {
			return null;
		}
		_current.add(Calendar.DAY_OF_YEAR, 1);
		return _current.getTime().after(_end) ? null : _current.getTime();
	}

	@Override
	public String formatCurrent() {
		return formatInternal(_current.getTime());
	}

	@Override
	public void reset() {
		resetBefore(_start);
	}

	/**
	 * Moves the given number of days, as as many calls of {@link #next()}.
	 */
	public void skip(int days) {
		for (int i = 0; i < days; i++) {
			next();
		}
	}

	/**
	 * Makes the day before the given day current, so that {@link #next()} yields the given day.
	 */
	public void resetBefore(Date day) {
		_current.setTime(dayOf(day));
		_current.add(Calendar.DAY_OF_YEAR, -1);
	}

	/**
	 * The first day of the range.
	 */
	public Date getStart() {
		return _start;
	}

	/**
	 * The last day of the range.
	 */
	public Date getEnd() {
		return _end;
	}

	/**
	 * The given day as text, as {@link #formatCurrent()} gives it.
	 */
	public String formatInternal(Date day) {
		return _format.format(day);
	}

}
