/*
 * Holds one teacher record as an EntityBase subclass: an id, a teacher name and a moodle name,
 * plus courseId, sc and tc, all reached through getters and setters.
 */
package cn.com.galvovex.moodle.beans;

import cn.com.galvovex.moodle.entities.EntityBase;

public class TeacherInfo extends EntityBase {
	
	   
	  /**
	   * Sets only the id and the two names; courseId, sc and tc stay null until their setters run.
	   */
	  public TeacherInfo(Integer mteacherid, String teachername,
			String moodlename) {
		super();
		this.mteacherid = mteacherid;
		this.teachername = teachername;
		this.moodlename = moodlename;
	}
	
	  

	public TeacherInfo() {
		super();
	}



	// 老师表示id;
	   private Integer mteacherid;
	   
	   // 老师名字;
	   private String teachername;
	   
	   // moodle 名;
	   private String moodlename;
	   
	   /**
	    * The Integer and String fields are objects, so they start as null rather than zero, and
	    * callers reading sc or tc must allow for null.
	    */
	   private String courseId;
	   
	   private Integer sc;
	    
	    private Integer tc;

	@Override
	public String toString() {
		// Includes all six fields and prints null for any field that was never set.
		return "TeacherInfo [mteacherid=" + mteacherid + ", teachername="
				+ teachername + ", moodlename=" + moodlename + ", courseId="
				+ courseId + ", sc=" + sc + ", tc=" + tc + "]";
	}

	public Integer getMteacherid() {
		return mteacherid;
	}

	public void setMteacherid(Integer mteacherid) {
		this.mteacherid = mteacherid;
	}

	public String getTeachername() {
		return teachername;
	}

	public void setTeachername(String teachername) {
		this.teachername = teachername;
	}

	public String getMoodlename() {
		return moodlename;
	}

	public void setMoodlename(String moodlename) {
		this.moodlename = moodlename;
	}

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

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
	
	   
	   
}
