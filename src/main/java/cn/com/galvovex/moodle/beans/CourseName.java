/*
 * Persisted as table course_name through xUtils column annotations on top of EntityBase. courseId
 * can be changed after loading, while fullname has only a getter.
 */
package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.EntityBase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 主持教师的课程（moodle_enrol_get_users_courses的一项）。保存时id还是服务器的课程id，courseId也是。
 */
@Table(name = "course_name")
public class CourseName extends EntityBase {

	@Column(column = "courseId")
	private int courseId;//课程id

	@Column(column = "fullname")
	private String fullname;//课程名

	public int getCourseId() {
		return courseId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getFullname() {
		return fullname;
	}
}
