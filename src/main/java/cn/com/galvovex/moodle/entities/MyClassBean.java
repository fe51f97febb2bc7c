/*
 * Holds one class of a head teacher in my_class. The primary key is the server class id and is not
 * generated, so Gson must fill id before the row is saved.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 班主任的班级（course/index返回的一项）。主键就是服务器的班级id，不自增。
 */
@Table(name = "my_class")
public class MyClassBean {

	@Id(column = "id")
	@NoAutoIncrement
	private int id;//班级id
	@Column(column = "name")
	private String name;//班级名称
	@Column(column = "count")
	private int count;//人数

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}
}
