/*
 * A read-only pair of strings: there are only getters, and nothing in the class assigns either
 * field.
 */
package cn.com.galvovex.moodle.beans;

/**
 * 短信验证码的返回：成功时code是验证码，失败时code为空、message是错误信息。
 */
public class Code {

	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
