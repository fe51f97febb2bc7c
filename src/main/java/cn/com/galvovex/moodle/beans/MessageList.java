/*
 * Holds the list of MessageResult items from the reply; the list is null until it is filled.
 */
package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.MessageResult;

import java.util.List;

/**
 * core_message_get_messages的返回。
 */
public class MessageList {

	private List<MessageResult> messages;

	public List<MessageResult> getMessages() {
		return messages;
	}
}
