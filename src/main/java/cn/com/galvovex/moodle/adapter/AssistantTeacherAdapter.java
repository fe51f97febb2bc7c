/*
 * List adapter for teacher rows: each Teacher becomes a row with a fixed placeholder picture, the
 * teacher name and the moodle name. Rows are recycled through convertView, and their child views
 * are found through the ViewHolder tag cache.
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
import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.entities.Teacher;

import java.util.List;

/**
 * 课程的支持教师：头像、姓名、所属站点
 */
public class AssistantTeacherAdapter extends BaseAdapter {

	private Context context;
	private List<Teacher> list;

	public AssistantTeacherAdapter(Context context, List<Teacher> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows instead of failing.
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
			// Inflated against parent with attachToRoot false, so the layout params from the XML
			// apply while the ListView does the attaching.
			convertView = LayoutInflater.from(context).inflate(R.layout.sort_item_support_teacher, parent, false);
		}
		// Lookups are cached in the row's tag, so a recycled row skips findViewById.
		ImageView image = ViewHolder.get(convertView, R.id.support_teacher_item_image);
		TextView name = ViewHolder.get(convertView, R.id.support_teacher_item_name);
		TextView depart = ViewHolder.get(convertView, R.id.support_teacher_item_depart);
		Teacher teacher = list.get(position);
		// Every row gets the same placeholder image; no teacher photo is loaded.
		image.setImageResource(R.drawable.person);
		name.setText(teacher.getTeachername());
		depart.setText(teacher.getMoodlename());
		return convertView;
	}
}
