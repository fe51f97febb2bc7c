/*
 * Holds the count of enrolled students from one area for one course. A stored row is identified by
 * the courseid and areaid pair rather than by the local _id. An update finds the row by both
 * values and then changes count through setCount.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 选课学生按地区的统计（CourseMessageEntity.students的一项）：name地区名，count人数。
 * 按courseid和areaid找到已有的行。
 */
@Table(name = "student")
public class Student {

	@Id(column = "_id")
	private int _id;//表主键
	@Column(column = "courseid")
	private int courseid;//课程id
	@Column(column = "areaid")
	private int areaid;//地区id
	@Column(column = "name")
	private String name;//地区名
	@Column(column = "count")
	private int count;//人数

	public int getCourseid() {
		return courseid;
	}

	public void setCourseid(int courseid) {
		this.courseid = courseid;
	}

	public int getAreaid() {
		return areaid;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
