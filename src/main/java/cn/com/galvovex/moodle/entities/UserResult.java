/*
 * Mirrors Moodle's user record in user_result through public fields named after the JSON keys, so
 * Gson fills them directly. For roles other than "3", MineFragment finds the row whose id is the
 * current user id. It shows profileimageurlsmall as the avatar, and fullname when no name is
 * known.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * moodle用户信息（core_user_get_users_by_id / 课程成员），字段名即json的key。
 * _id是本地主键，id是moodle用户id。界面上icq当性别、skype当民族、yahoo当学历用。
 */
@Table(name = "user_result")
public class UserResult {

	@Id(column = "_id")
	public int _id;//表主键

	@Column(column = "id")
	public int id;//moodle用户id
	@Column(column = "username")
	public String username;
	@Column(column = "fullname")
	public String fullname;
	@Column(column = "email")
	public String email;
	@Column(column = "phone2")
	public String phone2;
	@Column(column = "department")
	public String department;//院系
	@Column(column = "institution")
	public String institution;//专业
	@Column(column = "icq")
	public String icq;//性别
	@Column(column = "skype")
	public String skype;//民族
	@Column(column = "yahoo")
	public String yahoo;//学历
	@Column(column = "address")
	public String address;
	@Column(column = "idnumber")
	public String idnumber;//学籍
	@Column(column = "interests")
	public String interests;
	@Column(column = "profileimageurl")
	public String profileimageurl;
	@Column(column = "profileimageurlsmall")
	public String profileimageurlsmall;
	@Column(column = "lastaccess")
	public long lastaccess;//最后访问时间(秒)

	public String getProfileimageurlsmall() {
		return profileimageurlsmall;
	}
}
