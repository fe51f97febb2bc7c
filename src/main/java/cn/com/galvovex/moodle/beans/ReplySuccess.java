/*
 * result is a string, so a success check compares it with "true" as text rather than as a boolean.
 */
package cn.com.galvovex.moodle.beans;

/**
 * 发帖、回帖、修改用户信息的返回：result为"true"表示成功，否则message是错误信息。
 */
public class ReplySuccess {

	private String result;
	private String message;

	public String getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
