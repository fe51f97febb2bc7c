/*
 * Row of table student_bean and an intent payload for one class student, with xUtils column
 * mappings and getters only. Because of @NoAutoIncrement, the id must already hold the server
 * value before the row is saved.
 */
package cn.com.galvovex.moodle.beans;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

/**
 * 班级的学生（course/cusers返回的一项）。主键就是服务器的id，不自增；studentid是moodle用户id。
 * 作为intent的extra传递，所以实现Serializable。
 */
@Table(name = "student_bean")
public class StudentBean implements Serializable {

	/**
	 * Must be unique for each student, since it is the table's primary key.
	 */
	@Id(column = "id")
	@NoAutoIncrement
	private int id;
	@Column(column = "studentid")
	private int studentid;//moodle用户id
	@Column(column = "username")
	private String username;//登录名
	@Column(column = "name")
	private String name;//姓名
	@Column(column = "email")
	private String email;
	@Column(column = "phone")
	private String phone;

	public int getId() {
		return id;
	}

	public int getStudentid() {
		return studentid;
	}

	public String getUsername() {
		return username;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}
}
