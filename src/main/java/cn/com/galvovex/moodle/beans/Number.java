/*
 * Wrapper whose only content is the list of per-course Message counts.
 */
package cn.com.galvovex.moodle.beans;

import java.util.List;

/**
 * course/courseus的返回：message是各门课的人数统计。
 */
public class Number {

	private List<Message> message;

	public List<Message> getMessage() {
		return message;
	}
}
