package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.EntityBase;

/**
 * Per-course head counts: number of students and number of teachers for courseId.
 */
public class InfoMation extends EntityBase{

	/**
	 * @return the stuNum
	 */
	public int getStuNum() {
		return stuNum;
	}
	/**
	 * @param stuNum the stuNum to set
	 */
	public void setStuNum(int stuNum) {
		this.stuNum = stuNum;
	}
	/**
	 * @return the TeaNum
	 */
	public int getTeaNum() {
		return TeaNum;
	}
	/**
	 * @param TeaNum the TeaNum to set
	 */
	public void setTeaNum(int TeaNum) {
		this.TeaNum = TeaNum;
	}
	/**
	 * @return the courseId
	 */
	public int getCourseId() {
		return courseId;
	}
	/**
	 * @param courseId the courseId to set
	 */
	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

    /**
     * The parameter teaNum fills the field TeaNum; the field name starts with a capital letter.
     */
    public InfoMation(int stuNum, int teaNum, int courseId) {
		super();
		this.stuNum = stuNum;
		this.TeaNum = teaNum;
		this.courseId = courseId;
	}
    /**
     * No-argument form leaves all three counts at 0.
     */
    public InfoMation() {
		super();
	}

	@Override
	public String toString() {
		return "InfoMation [stuNum=" + stuNum + ", TeaNum=" + TeaNum
				+ ", courseId=" + courseId + "]";
	}

	// 学生人数
    private int stuNum;

    // 老师人数
    private int TeaNum;

    private int courseId;
}
