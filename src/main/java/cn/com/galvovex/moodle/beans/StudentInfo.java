package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.EntityBase;

/**
 * count is a String while areaid, sc and tc are boxed Integers that may be null.
 */
public class StudentInfo  extends EntityBase{


	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}


	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the count
	 */
	public String getCount() {
		return count;
	}


	/**
	 * @param count the count to set
	 */
	public void setCount(String count) {
		this.count = count;
	}


	/**
	 * @return the areaid
	 */
	public Integer getAreaid() {
		return areaid;
	}


	/**
	 * @param areaid the areaid to set
	 */
	public void setAreaid(Integer areaid) {
		this.areaid = areaid;
	}


	/**
	 * @return the courseId
	 */
	public String getCourseId() {
		return courseId;
	}


	/**
	 * @param courseId the courseId to set
	 */
	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}
	
	
	
	/**
	 * Returns null until set; unboxing it to int would throw NullPointerException.
	 */
	public Integer getSc() {
		return sc;
	}


	public void setSc(Integer sc) {
		this.sc = sc;
	}


	public Integer getTc() {
		return tc;
	}


	public void setTc(Integer tc) {
		this.tc = tc;
	}


	/**
	 * Leaves courseId, sc and tc null; only name, count and areaid are set.
	 */
	public StudentInfo(String name, String count, Integer areaid) {
		super();
		this.name = name;
		this.count = count;
		this.areaid = areaid;
	}


	/**
	 * Every field starts null.
	 */
	public StudentInfo() {
		super();
	}


	@Override
	public String toString() {
		return "StudentInfo [name=" + name + ", count=" + count + ", areaid="
				+ areaid + ", courseId=" + courseId + ", sc=" + sc + ", tc="
				+ tc + "]";
	}


	private String courseId;

    private String name;

    private String count;

    private Integer areaid;
    
    private Integer sc;
    
    private Integer tc;

}
