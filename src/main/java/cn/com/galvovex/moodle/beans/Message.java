/*
 * Per-course headcount record. Through the alternate keys, student and teacher are filled from
 * either the singular or the plural JSON names. When a key is missing, the counts stay 0 and the
 * lists stay null, so callers must check for null before iterating.
 */
package cn.com.galvovex.moodle.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 一门课的人数统计（Number.message的一项）：学生按地区的列表、老师列表和总人数。
 * 同一个接口也按CourseMessageEntity解析，所以也接受"students"、"teachers"。
 */
public class Message {

	private String courseid;//课程id
	private int studentCount;//学生人数
	private int teacherCount;//老师人数

	@SerializedName(value = "student", alternate = {"students"})
	private List<StudentInfo> student;

	@SerializedName(value = "teacher", alternate = {"teachers"})
	private List<TeacherInfo> teacher;

	public String getCourseid() {
		return courseid;
	}

	public int getStudentCount() {
		return studentCount;
	}

	public int getTeacherCount() {
		return teacherCount;
	}

	public List<StudentInfo> getStudent() {
		return student;
	}

	public List<TeacherInfo> getTeacher() {
		return teacher;
	}
}
