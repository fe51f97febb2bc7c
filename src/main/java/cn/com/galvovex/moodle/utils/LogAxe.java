/*
 * Splits text into consecutive chunks of at most 3000 characters; a null input gives an empty
 * list.
 */
package cn.com.galvovex.moodle.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 把过长的文本切成多段，便于分段打印日志
 */
public class LogAxe {

	/** 每段的最大长度 */
	private static final int MAX_LENGTH = 3000;

	public static List<String> cutLog(String log) {
		List<String> logs = new ArrayList<String>();
		if (log == null) {
			return logs;
		}
		for (int start = 0; start < log.length(); start += MAX_LENGTH) {
			// Math.min trims the last chunk, so a 7000-character string yields chunks of 3000,
			// 3000 and 1000 characters.
			logs.add(log.substring(start, Math.min(log.length(), start + MAX_LENGTH)));
		}
		return logs;
	}
}
