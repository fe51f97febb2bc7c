/*
 * Holds one course as Gson parses it from JSON and as xUtils stores it in table course, with most
 * fields carrying both a JSON key and a column name. The two names often differ: enrolledusercount
 * lands in column num, idnumber in cNO, and the key courseId in course_id. Counts and flags such
 * as num and visible are kept as strings, not numbers. courseItems carries no @Column or
 * SerializedName annotation and has no getter or setter here. toString prints every field,
 * courseItems included.
 */
package cn.com.galvovex.moodle.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * Course 课程 由多个老师发的有专业的多个人组成的一门课。
 *
 */
@Table(name = "course")
public class Course extends EntityBase {

	// 对应的是course:{}的信息
	@Column(column = "course_id")
	@SerializedName("courseId")
	private Integer courseId;

	@Column(column = "shortname")
	@SerializedName("shortname")
	private String shortName;

	@Column(column = "fullname")
	@SerializedName("fullname")
	private String fullName;

	@Column(column = "summary")
	@SerializedName("summary")
	private String summary;

	/**
	 * The enrolled-user count arrives under enrolledusercount and is kept as a String, so callers
	 * must parse it before doing arithmetic.
	 */
	@Column(column = "num")
	@SerializedName("enrolledusercount")
	private String num;

	@Column(column = "cNO")
	@SerializedName("idnumber")
	private String cNO;

	@Column(column = "visible")
	@SerializedName("visible")
	private String visible;

	@Column(column = "imageurl")
	@SerializedName("imageurl")
	private String imageurl;


	@Column(column = "teachers")
	@SerializedName("teachers")
	private String teachers;

	 /**
	  * Nothing in this class reads or writes courseItems except toString.
	  */
	 private List<CourseItem> courseItems;

	public void setImageurl(String imageurl) {
		this.imageurl = imageurl;
	}

	public String getImageurl() {
		return imageurl;
	}

	public Course() {
		super();
	}

	public Integer getCourseId() {
		return courseId;
	}

	public void setCourseId(Integer courseId) {
		this.courseId = courseId;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getcNO() {
		return cNO;
	}

	public void setcNO(String cNO) {
		this.cNO = cNO;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getTeachers() {
		return teachers;
	}

	public void setTeachers(String teachers) {
		this.teachers = teachers;
	}

	@Override
	public String toString() {
		return "Course [courseId=" + courseId + ", shortName=" + shortName
				+ ", fullName=" + fullName + ", summary=" + summary + ", num="
				+ num + ", cNO=" + cNO + ",imageurl="+imageurl+" visible=" + visible + ", teachers=" + teachers
			+ ", courseItems=" + courseItems  + "]";
	}

}
