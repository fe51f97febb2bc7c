/*
 * Stores the opening post of a forum discussion in reply_description. It keeps that post's own id
 * apart from the discussion id it belongs to.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 话题本身（ReplyList.description）。_id是本地主键，id是话题首帖的id（回帖时作parent），created是秒。
 */
@Table(name = "reply_description")
public class ReplyDescription {

	@Id(column = "_id")
	private int _id;//表主键

	/**
	 * Differs from discussion; replies must use this value, not the discussion id.
	 */
	@Column(column = "id")
	private int id;//首帖id
	@Column(column = "discussion")
	private int discussion;//话题id
	@Column(column = "subject")
	private String subject;//标题
	/**
	 * Seconds; multiply by 1000 before formatting with Java date classes.
	 */
	@Column(column = "created")
	private long created;//发表时间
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

	public int getDiscussion() {
		return discussion;
	}

	public String getSubject() {
		return subject;
	}

	public long getCreated() {
		return created;
	}

	public String getUserfullname() {
		return userfullname;
	}
}
