package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.LoginResult;

/**
 * Wraps a LoginResult under the name message.
 */
public class TeacherResult {

    private LoginResult message;

	/**
	 * @return the message
	 */
	public LoginResult getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(LoginResult message) {
		this.message = message;
	}

	
   
}
