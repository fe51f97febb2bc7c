/*
 * Turns millisecond timestamps into display text: a relative age for last-access times and a
 * date-dependent pattern for message times.
 */
package cn.com.galvovex.moodle.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 时间格式化
 */
public class DateTimeUtils {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * 距今多久，如"5分钟前"、"3天前"；一个月以上显示日期
	 * 
	 * @param time
	 *            毫秒；0表示从未访问
	 */
	public static String getDateDurationFormat(long time) {
		if (time <= 0) {
			return "从未访问";
		}
		// A time in the future gives a negative duration and falls into "刚刚". Integer division
		// truncates, so 90 minutes ago is 5,400,000 ms, which is below DAY, and prints "1小时前".
		long duration = System.currentTimeMillis() - time;
		if (duration < MINUTE) {
			return "刚刚";
		} else if (duration < HOUR) {
			return duration / MINUTE + "分钟前";
		} else if (duration < DAY) {
			return duration / HOUR + "小时前";
		} else if (duration < 30 * DAY) {
			return duration / DAY + "天前";
		}
		// At 30 days or more the absolute date is shown, formatted in the device's default time
		// zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/**
	 * 消息时间：今天显示"HH:mm"，今年显示"MM-dd HH:mm"，否则显示"yyyy-MM-dd HH:mm"
	 * 
	 * @param time
	 *            毫秒
	 */
	public static String getDateForSendMessageFormat(long time) {
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		String pattern;
		// The year is compared first because DAY_OF_YEAR alone would match the same calendar day
		// in a different year.
		if (now.get(Calendar.YEAR) != c.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) != c.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd HH:mm";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
