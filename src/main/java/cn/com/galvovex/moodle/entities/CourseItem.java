/*
 * Maps one section of a course's contents to the course_item table through xUtils annotations.
 * Gson first puts the section's server id into the inherited id, and the caller then moves it into
 * itemId. The modules list is only filled through setModules.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * CourseItem 课程的章节（core_course_get_contents的一项）。
 * json的id先进EntityBase的id，再由调用者移到itemId（列item_id），Module按item_id关联。
 */
@Table(name = "course_item")
public class CourseItem extends EntityBase {

	@Column(column = "item_id")
	private Integer itemId;//服务器的章节id

	@Column(column = "name")
	private String name;

	@Column(column = "summary")
	private String summary;

	/**
	 * Saved as the course_id foreign key and matched against Course's course_id column; it is set
	 * only through setCourse.
	 */
	@Foreign(column = "course_id", foreign = "course_id")
	private Course course;

	/**
	 * 章节下的模块，json的modules，不是列
	 */
	private List<Module> modules;

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public String getSummary() {
		return summary;
	}

	public void setCourse(Course course) {
		this.course = course;
	}

	public List<Module> getModules() {
		return modules;
	}

	public void setModules(List<Module> modules) {
		this.modules = modules;
	}
}
