/*
 * Gives subclasses such as CourseItem and Material a shared primary key that is a nullable
 * Integer.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Id;

/**
 * 实体基类：自增主键id。
 * Gson也把服务器json的"id"解析到这里，调用者再把它移到各自的服务器id列后置空或换成本地主键。
 */
public class EntityBase {

	@Id(column = "id")
	private Integer id;//主键

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
