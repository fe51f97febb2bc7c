/*
 * Shows courses alongside a parallel list of longs that gives each course's file count at the same
 * position. Each row shows the course's full name, a label built around the count, and a fixed
 * local-file icon. Rows are inflated from local_sort_item once and their views are cached in a
 * ViewHolder tag.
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

public class LocalAdapter extends BaseAdapter{

	List<Course> list = new ArrayList<Course>();
	/**
	 * Parallel to list: entry i is shown as the file count of course i, so it needs at least as
	 * many entries as list, or getView throws IndexOutOfBoundsException.
	 */
	List<Long> l = new ArrayList<Long>();
	Context context;

	public LocalAdapter(Context context) {
		this.context = context;
	}
	/**
	 * Leaves list empty, so getCount is 0 and no rows show.
	 */
	public LocalAdapter(Context context,List<Long> l) {
		this.context = context;
		this.l = l;
	}
	public LocalAdapter(Context context,List<Course> list, List<Long> l) {
		this.context = context;
		this.list = list;
		this.l = l;
	}
	public LocalAdapter(List<Course> list) {
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.local_sort_item, null);
			h.courseName = (TextView) convertView.findViewById(R.id.local_name);
			h.contentSize = (TextView)convertView.findViewById(R.id.local_size);
			h.img = (ImageView)convertView.findViewById(R.id.local_img);
			convertView.setTag(h);
		}else{
			h = (ViewHolder) convertView.getTag();
		}
		h.courseName.setText(list.get(position).getFullName());
		// The count is placed between the two fixed label parts; a value of 12 shows as that label
		// around "12".
		h.contentSize.setText("共" + String.valueOf(l.get(position)) + "个文件");
		h.img.setImageResource(R.drawable.local_file);
		return convertView;
	}
	
	class ViewHolder{
		TextView courseName;
		TextView contentSize;
		ImageView img;
	}
	
}
