/*
 * Lists courses with a fixed image, the course's full name, and student and teacher counts. The
 * counts are looked up by course id in two maps, and a course with no entry shows 0.
 * setStudentData fills those maps per course, and new counts show on the next bind. Tapping the
 * student or teacher label reports type 1 or 2 with that row's course id to the
 * OnItemClickListener, if one is set.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.beans.CourseName;
import cn.com.galvovex.moodle.view.DrawableCenterTextView_pd;

import java.util.HashMap;
import java.util.List;

public class MasterTeacherAdapter extends BaseAdapter {

	Context context;
	List<CourseName> list;
	/**
	 * Course id to student count; teacherCount below maps course id to teacher count in the same
	 * way.
	 */
	HashMap<Integer, Integer> stutentCount = new HashMap<Integer, Integer>();
	HashMap<Integer, Integer> teacherCount = new HashMap<Integer, Integer>();
	int tc ;
	int sc ;
	private int courseId;

	public MasterTeacherAdapter(Context context,
			List<CourseName> list) {
		this.context = context;
		this.list = list;
		stutentCount = new HashMap<Integer, Integer>();
		teacherCount = new HashMap<Integer, Integer>();
	}

	/**
	 * Uses the caller's maps, so later setStudentData calls write into them.
	 */
	public MasterTeacherAdapter(Context context,
			List<CourseName> list, HashMap<Integer, Integer> stutentCount,
			HashMap<Integer, Integer> teacherCount) {
		this.context = context;
		this.list = list;
		this.stutentCount = stutentCount;
		this.teacherCount = teacherCount;
	}
    
	/**
	 * Leaves the count maps empty, as their declarations make them; setStudentData and getView read
	 * them.
	 */
	public MasterTeacherAdapter(Context context, List<CourseName> list, int tc, int sc) {
		super();
		this.context = context;
		this.list = list;
		this.tc = tc;
		this.sc = sc;
	}

	/**
	 * Takes the student count before the teacher count. Calling it again for the same course id
	 * replaces both counts.
	 */
	public void setStudentData(int courseId, int sc, int tc) {
		this.stutentCount.put(courseId, sc);
		this.teacherCount.put(courseId, tc);
		this.sc = sc;
		this.tc = tc;
	}

	/**
	 * list stays null here, which getCount turns into 0 rows.
	 */
	public MasterTeacherAdapter() {
		super();
	}

	public MasterTeacherAdapter(Context context) {
		super();
		this.context = context;
	}

	@Override
	public int getCount() {
		return list != null?list.size():0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		if (convertView == null) {
			h = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.master_teacher_sort_item, null);
			h.mImg = (ImageView) convertView
					.findViewById(R.id.master_item_img);
			h.mCourseName = (TextView) convertView
					.findViewById(R.id.master_item_courseName);
			h.mStudent = (DrawableCenterTextView_pd) convertView
					.findViewById(R.id.master_item_student);
			h.mTeacher = (DrawableCenterTextView_pd) convertView
					.findViewById(R.id.master_item_teacher);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}
		 // The shared courseId field is overwritten on every bind and used for the map lookups
		 // just below. The click listeners read the id from list at their captured position
		 // instead.
		 courseId = list.get(position).getCourseId();
		h.mImg.setImageResource(R.drawable.cbkj);
		h.mCourseName.setText(list.get(position).getFullname());
		// A new listener replaces the old one on each bind, so a recycled row reports the course
		// it currently shows.
		h.mStudent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(1,list.get(position).getCourseId());
				}
				
			}
		});
		// courseId is boxed to an Integer key; with an entry 12 → 30, course 12 shows the student
		// label around 30, and a missing key shows the 0 label.
		h.mStudent.setText(stutentCount.get(courseId) == null ? "学生:0人" : "学生:"
				+ String.valueOf(stutentCount.get(courseId)) + "人");
		h.mTeacher
				.setText(teacherCount.get(courseId) == null ? "教师:0人"
						: "教师:"
								+ String.valueOf(teacherCount.get(courseId))
								+ "人");
		h.mTeacher.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(2,list.get(position).getCourseId());
				}
				
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView mImg;
		TextView mCourseName;
		DrawableCenterTextView_pd  mStudent;
		DrawableCenterTextView_pd  mTeacher;
	}

	private OnItemClickListener mOnItemClickListener;
	
	/**
	 * type is 1 for a tap on the student label and 2 for a tap on the teacher label.
	 */
	public static interface OnItemClickListener{
		public void onItemClick(int type,int courseId);
	}
	
	public void setOnItemClickListener(OnItemClickListener l){
		this.mOnItemClickListener = l;
	}
}
