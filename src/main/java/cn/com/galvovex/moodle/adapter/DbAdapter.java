/*
 * Shows a list of Course objects as rows, each with the course's full name, a fixed label and a
 * fixed icon. The row count is the list size. getView inflates db_sort_item only when no row is
 * recycled and caches its three child views in a ViewHolder kept as the row's tag.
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
import cn.com.galvovex.moodle.entities.Course;

import java.util.ArrayList;
import java.util.List;

public class DbAdapter extends BaseAdapter{

	/**
	 * Starts as an empty list, so an adapter built with the context-only constructor shows no
	 * rows.
	 */
	List<Course> list = new ArrayList<Course>();
	Context context;

	public DbAdapter(Context context) {
		this.context = context;
	}
	public DbAdapter(List<Course> list, Context context) {
		this.list = list;
		this.context = context;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		if (convertView == null) {
			h = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.db_sort_item, null);
			h.course_name = (TextView) convertView.findViewById(R.id.db_name);
			h.content_size = (TextView)convertView.findViewById(R.id.db_size);
			h.img = (ImageView)convertView.findViewById(R.id.db_img);
			convertView.setTag(h);
		}else{
			h = (ViewHolder) convertView.getTag();
		}
		// Reads the course at this position on every bind, so a recycled row shows its new course
		// rather than the one it was inflated for.
		h.course_name.setText(list.get(position).getFullName());
		h.content_size.setText("试题");
		h.img.setImageResource(R.drawable.gonggao);
		return convertView;
	}
	class ViewHolder{
		TextView course_name;
		TextView content_size;
		ImageView img;
	}
}
