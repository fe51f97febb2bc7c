/*
 * Stores one forum discussion summary in talk_list and is also the Gson target when the server
 * replies with an error object. In that case the error text arrives in message, which has only a
 * getter. The local _id is generated, while id keeps the server's discussion id.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 论坛的话题（mod_forum_get_forum_discussions的一项）。_id是本地主键，id是话题id，timemodified是秒。
 * 出错时服务器返回一个对象，错误信息在message里。
 */
@Table(name = "talk_list")
public class TalkList {

	@Id(column = "_id")
	private int _id;//表主键

	@Column(column = "id")
	private int id;//话题id
	@Column(column = "forum")
	private int forum;//论坛id
	@Column(column = "name")
	private String name;//话题名
	@Column(column = "numreplies")
	private int numreplies;//回复数
	@Column(column = "firstuserfullname")
	private String firstuserfullname;//发起人
	/**
	 * Seconds since the epoch, so values can be compared directly to sort by last change.
	 */
	@Column(column = "timemodified")
	private long timemodified;//修改时间
	/**
	 * No column annotation and no setter; only Gson fills it.
	 */
	private String message;//错误信息

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getNumreplies() {
		return numreplies;
	}

	public String getFirstuserfullname() {
		return firstuserfullname;
	}

	public long getTimemodified() {
		return timemodified;
	}

	public String getMessage() {
		return message;
	}
}
