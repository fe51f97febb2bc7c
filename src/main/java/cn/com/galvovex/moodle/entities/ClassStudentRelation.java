/*
 * Link row pairing a class id with a StudentBean id. The _id key is held in field id and has no
 * accessor, so callers set both sides and read back only studentId.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 班级与学生的对应关系，studentId是StudentBean的id。
 */
@Table(name = "class_student_relation")
public class ClassStudentRelation {

	@Id(column = "_id")
	private int id;//主键
	@Column(column = "classId")
	private int classId;//班级id
	@Column(column = "studentId")
	private int studentId;//学生id

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public int getStudentId() {
		return studentId;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}
}
