/*
 * Stores one reply of a forum discussion in reply_posts. The discussion column lets all replies of
 * one thread be selected together.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 话题的回帖（ReplyList.posts的一项）。_id是本地主键，id是服务器的帖子id，created是秒。
 */
@Table(name = "reply_posts")
public class ReplyPosts {

	@Id(column = "_id")
	private int _id;//表主键

	@Column(column = "id")
	private int id;//帖子id
	@Column(column = "discussion")
	private int discussion;//话题id
	@Column(column = "created")
	private long created;//发表时间
	/**
	 * Raw HTML as sent, so it has to be rendered or stripped before it is shown as plain text.
	 */
	@Column(column = "message")
	private String message;//内容(html)
	@Column(column = "userfullname")
	private String userfullname;//发帖人

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getId() {
		return id;
	}

	public long getCreated() {
		return created;
	}

	public String getMessage() {
		return message;
	}

	public String getUserfullname() {
		return userfullname;
	}
}
