/*
 * Holds the student and teacher lists of one course, parsed by Gson and saved in course_message.
 * The course id is the primary key and nothing generates it, so it must come from the parsed data
 * before saving.
 */
package cn.com.galvovex.moodle.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * 一门课的学生和老师（course/courseus返回的message的一项）。主键是课程id，不自增。
 * 同一个接口也按beans.Message解析，所以学生、老师列表的key取"student"、"teacher"，也接受"students"、"teachers"。
 */
@Table(name = "course_message")
public class CourseMessageEntity {

	@Id(column = "courseid")
	@NoAutoIncrement
	private int courseid;//课程id

	@SerializedName(value = "student", alternate = {"students"})
	private List<Student> students;

	@SerializedName(value = "teacher", alternate = {"teachers"})
	private List<Teacher> teachers;

	public int getCourseid() {
		return courseid;
	}

	public List<Student> getStudents() {
		return students;
	}

	public List<Teacher> getTeachers() {
		return teachers;
	}
}
