/*
 * Links one course to one teacher as a row of course_teacher_relation. A course with several
 * teachers needs one row per teacher, filled through setCourseid and setTeacherid.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 课程与老师的对应关系，teacherid是Teacher的mteacherid。
 */
@Table(name = "course_teacher_relation")
public class CourseTeacherRelation {

	/**
	 * Local row key; no setter touches it.
	 */
	@Id(column = "_id")
	private int id;//主键
	@Column(column = "courseid")
	private int courseid;//课程id
	@Column(column = "teacherid")
	private int teacherid;//老师id

	public void setCourseid(int courseid) {
		this.courseid = courseid;
	}

	public int getTeacherid() {
		return teacherid;
	}

	public void setTeacherid(int teacherid) {
		this.teacherid = teacherid;
	}
}
