/*
 * Stores one teaching material in the material table. Gson puts the server id into the inherited
 * id, so the caller must copy it through setMaterialId and set courseId.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 课程教学资料（MaterialResult.resource的一项）。json的id由调用者移到materialId（列materialid）。
 */
@Table(name = "material")
public class Material extends EntityBase {

	@Column(column = "materialid")
	private Integer materialId;//服务器的资料id

	/**
	 * Set by the caller, so that materials can be selected per course.
	 */
	@Column(column = "courseid")
	private int courseId;//课程id

	@Column(column = "resource_name")
	private String resourceName;//资料名称

	public void setMaterialId(Integer materialId) {
		this.materialId = materialId;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getResourceName() {
		return resourceName;
	}
}
