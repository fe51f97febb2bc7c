/*
 * Holds one final course grade that Gson fills from the JSON keys finalgrade, courseid, fullname
 * and userid, and that xUtils stores in table allgrade under other column names. The fields are
 * boxed, so a key missing from the JSON leaves null rather than zero. The pair getUserId and
 * setUserId read and write the field user_Id, whose column is also user_Id.
 */
package cn.com.galvovex.moodle.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "allgrade")
public class AllGrade extends EntityBase {

	@SerializedName("finalgrade")
	@Column(column = "allGrade")
	private Double allGrade;

	@SerializedName("courseid")
	@Column(column = "courseId")
	private Integer courseId;

	@SerializedName("fullname")
	@Column(column = "courseName")
	private String courseName;

	@SerializedName("userid")
	@Column(column = "user_Id")
	private Integer user_Id;


	public Integer getUserId() {
		return user_Id;
	}

	public void setUserId(Integer userId) {
		this.user_Id = userId;
	}

	public Integer getCourseId() {
		return courseId;
	}

	public void setCourseId(Integer courseId) {
		this.courseId = courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}

	public Double getAllGrade() {
		return allGrade;
	}

	public void setAllGrade(Double allGrade) {
		this.allGrade = allGrade;
	}

	@Override
	public String toString() {
		return "AllGrade [userId=" + user_Id + ", courseId=" + courseId
				+ ", courseName=" + courseName + ", allGrade=" + allGrade + "]";
	}
}
