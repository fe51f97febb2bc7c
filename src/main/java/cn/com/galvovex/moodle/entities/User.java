/*
 * Stores a course or class member in the user table through public fields.
 * BeanAdapter.getMemberUserList copies these fields one by one from MemberResult. The _id and
 * user_id column names are public constants, so queries and joins can refer to them. BeanAdapter
 * never sets id, so a new object keeps the default 0 until the row is stored.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 用户（课程成员、班级成员）。id是本地主键，列名_id（CourseUserMapping按_id关联）；userId是moodle用户id。
 */
@Table(name = "user")
public class User {

	public static final String ID_FIELD_NAME = "_id";//主键
	@Id(column = ID_FIELD_NAME)
	public int id;

	public static final String USER_ID_FIELD_NAME = "user_id";//moodle用户id
	@Column(column = USER_ID_FIELD_NAME)
	public int userId;

	@Column(column = "username")
	public String username;
	@Column(column = "fullname")
	public String fullname;
	@Column(column = "image_url")
	public String imageUrl;
	@Column(column = "small_image_url")
	public String smallImageUrl;
	@Column(column = "lastaccess")
	public long lastaccess;//最后访问时间(秒)
	@Column(column = "department")
	public String department;
	@Column(column = "email")
	public String email;
	/**
	 * BeanAdapter copies MemberResult.phone2 here; UserResult keeps the phone2 name instead.
	 */
	@Column(column = "phone")
	public String phone;
	@Column(column = "interests")
	public String interests;
	@Column(column = "idnumber")
	public String idnumber;
	@Column(column = "icq")
	public String icq;
	@Column(column = "skype")
	public String skype;
	@Column(column = "institution")
	public String institution;
	@Column(column = "address")
	public String address;
	@Column(column = "yahoo")
	public String yahoo;

	public int getUserId() {
		return userId;
	}

	public String getFullname() {
		return fullname;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}
}
