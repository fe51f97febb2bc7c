/*
 * Local database entity for a teacher linked to a course through courseid. The primary key comes
 * from the caller rather than from the database.
 */
package cn.com.galvovex.moodle.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;

public class Teacher {

	@Id(column = "mteacherid")
	@NoAutoIncrement
	private int mteacherid;
	/**
	 * Column names equal the field names, so a rename must change both together.
	 */
	@Column(column = "teachername")
	private String teachername;
	@Column(column = "moodlename")
	private String moodlename;
	@Column(column = "courseid")
	private int courseid;//老师所在课程id
	
	public Teacher() {
	}


	public int getMteacherid() {
		return mteacherid;
	}


	public void setMteacherid(int mteacherid) {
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


	public int getCourseid() {
		return courseid;
	}


	public void setCourseid(int courseid) {
		this.courseid = courseid;
	}


	@Override
	public String toString() {
		return "Teacher [mteacherid=" + mteacherid + ", teachername="
				+ teachername + ", moodlename=" + moodlename + ", courseid="
				+ courseid + "]";
	}

	

}
