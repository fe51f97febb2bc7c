/*
 * Stores one user record in the information table. It keeps the generated local _id apart from the
 * Moodle user id, so lookups can go by id.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 个人信息（core_user_get_users_by_id）。_id是本地主键，id是moodle用户id。
 */
@Table(name = "information")
public class Information {

	@Id(column = "_id")
	private int _id;//表主键

	@Column(column = "id")
	private int id;//moodle用户id

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public int getId() {
		return id;
	}
}
