/*
 * Holds only the error message of a failed backend reply, read through getMessage.
 */
package cn.com.galvovex.moodle.beans;

/**
 * 后台失败时的返回：message是错误信息。
 */
public class BaseResult {

	private String message;

	public String getMessage() {
		return message;
	}
}
