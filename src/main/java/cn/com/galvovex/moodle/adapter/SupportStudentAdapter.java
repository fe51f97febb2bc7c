/*
 * List adapter for enrollment by region: each Student supplies a region name and a head count,
 * shown as the count followed by the 人 suffix. Rows are recycled through convertView, and their
 * child views are cached with ViewHolder.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.entities.Student;

import java.util.List;

/**
 * 选课学生：每个地区一行，显示地区名和人数
 */
public class SupportStudentAdapter extends BaseAdapter {

	private Context context;
	private List<Student> list;

	public SupportStudentAdapter(Context context, List<Student> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return list == null ? 0 : list.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only inflated when there is no row to recycle; the cached lookups below then work
			// for either case.
			convertView = LayoutInflater.from(context).inflate(R.layout.support_student, parent, false);
		}
		TextView place = ViewHolder.get(convertView, R.id.support_student_place);
		TextView students = ViewHolder.get(convertView, R.id.students);
		Student student = list.get(position);
		place.setText(student.getName());
		// The count is turned into text before the suffix is added, e.g. a count of 25 shows as
		// 25人.
		students.setText(student.getCount() + "人");
		return convertView;
	}
}
