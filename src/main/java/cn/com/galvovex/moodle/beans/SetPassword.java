/*
 * Only status and msg are mapped, so one class can parse several differently shaped status
 * replies.
 */
package cn.com.galvovex.moodle.beans;

/**
 * 后台返回的状态：班主任登录为"true"/"false"，重置密码成功为"1"；msg是提示。
 * 不能有String类型的message：登录成功时message是一个对象。
 */
public class SetPassword {

	private String status;
	private String msg;

	public String getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
}
