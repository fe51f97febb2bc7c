/*
 * Holds a plain year, month and day; the no-argument constructor reads today's date and shifts
 * Calendar's zero-based month to start at 1.
 */
package cn.com.galvovex.moodle.view;

import java.util.Calendar;

/**
 * 日历中的日期，month 从1开始
 */
public class CustomDate {

	public int year;
	public int month;
	public int day;

	/**
	 * 今天
	 */
	public CustomDate() {
		Calendar c = Calendar.getInstance();
		this.year = c.get(Calendar.YEAR);
		this.month = c.get(Calendar.MONTH) + 1;
		this.day = c.get(Calendar.DAY_OF_MONTH);
	}

	public CustomDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}
}
