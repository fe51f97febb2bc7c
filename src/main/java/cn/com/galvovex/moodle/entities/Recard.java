/*
 * Read-only Gson model with no setters; data stays null when the reply has no such key.
 */
package cn.com.galvovex.moodle.entities;

import java.util.List;

/**
 * 学习记录的一组（Gson）：text是组名，data是组内的记录。
 */
public class Recard {

	private String text;
	private List<RecardData> data;

	public String getText() {
		return text;
	}

	public List<RecardData> getData() {
		return data;
	}
}
