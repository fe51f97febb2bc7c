/*
 * Gson fills this from either of two server replies, and the result is saved to login_result. For
 * role "3", MineFragment finds the row whose id matches the current user id and shows image as the
 * avatar. Most fields have getters only, so only Gson sets them.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 登录结果：moodle取token的返回（token, error），也是班主任登录返回的message（id, name, token, 个人信息）。
 * _id是本地主键，id是用户id（字符串）。
 */
@Table(name = "login_result")
public class LoginResult {

	@Id(column = "_id")
	private int _id;//表主键

	/**
	 * Stored as text, unlike the int user ids in Information and UserResult.
	 */
	@Column(column = "id")
	private String id;//用户id
	@Column(column = "token")
	private String token;
	@Column(column = "name")
	private String name;//姓名
	@Column(column = "teacher")
	private String teacher;
	@Column(column = "major")
	private String major;//专业
	@Column(column = "email")
	private String email;
	@Column(column = "phone")
	private String phone;
	/**
	 * MineFragment shows an empty URL when this is null, which makes its options display the
	 * person placeholder.
	 */
	@Column(column = "image")
	private String image;//头像地址
	@Column(column = "nativeplace")
	private String nativeplace;//籍贯
	@Column(column = "sex")
	private String sex;
	@Column(column = "nation")
	private String nation;//民族
	@Column(column = "identity")
	private String identity;//身份
	@Column(column = "education")
	private String education;//学历
	private String error;//错误信息

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getId() {
		return id;
	}

	public String getToken() {
		return token;
	}

	public String getName() {
		return name;
	}

	public String getTeacher() {
		return teacher;
	}

	public String getMajor() {
		return major;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getImage() {
		return image;
	}

	public String getNativeplace() {
		return nativeplace;
	}

	public String getSex() {
		return sex;
	}

	public String getNation() {
		return nation;
	}

	public String getIdentity() {
		return identity;
	}

	public String getEducation() {
		return education;
	}

	/**
	 * Filled only by Gson; the class has no setter for it.
	 */
	public String getError() {
		return error;
	}
}
