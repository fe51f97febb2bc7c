/*
 * Caches detailed profile fields of one student in student_info, found by studentid rather than by
 * the local _id. Rows come either from Moodle's user data or from a StudentBean copy. Only a
 * StudentBean copy sets name, so rows from Moodle leave it null. Only studentid, fullname, name,
 * email and phone2 have setters, so institution, icq, skype and yahoo are filled only when Gson
 * parses a Moodle reply.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 学生详细信息（core_user_get_users_by_id的一项，或由StudentBean抄来）。按studentid查找。
 * name不是moodle的key，只有从StudentBean抄来的才有。界面上icq当性别、skype当民族、yahoo当学历用。
 */
@Table(name = "student_info")
public class StudentInfo {

	@Id(column = "_id")
	private int _id;//表主键
	@Column(column = "studentid")
	private int studentid;//moodle用户id
	@Column(column = "fullname")
	private String fullname;
	@Column(column = "name")
	private String name;
	@Column(column = "email")
	private String email;
	@Column(column = "phone2")
	private String phone2;
	@Column(column = "institution")
	private String institution;//专业
	@Column(column = "icq")
	private String icq;//性别
	@Column(column = "skype")
	private String skype;//民族
	@Column(column = "yahoo")
	private String yahoo;//学历

	public void setStudentid(int studentid) {
		this.studentid = studentid;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone2() {
		return phone2;
	}

	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}

	public String getInstitution() {
		return institution;
	}

	public String getIcq() {
		return icq;
	}

	public String getSkype() {
		return skype;
	}

	public String getYahoo() {
		return yahoo;
	}
}
