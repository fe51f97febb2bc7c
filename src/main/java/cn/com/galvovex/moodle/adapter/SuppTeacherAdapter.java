/*
 * Lists TeacherInfo rows with a fixed avatar, the teacher name, the getMoodlename text and a
 * checkbox for picking teachers. The check state of each position lives in a static map that all
 * instances share and that each two-argument construction replaces. idList collects the
 * getMteacherid values of the checked rows. setTag decides whether the checkboxes are shown, and
 * the host reads idList to get the choice.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.beans.TeacherInfo;
import cn.com.galvovex.moodle.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SuppTeacherAdapter extends BaseAdapter {

	ViewHolder h;
	Context context;
	List<TeacherInfo> list;

	/**
	 * Keyed by row position; initDate fills it with false for every position, so getView can unbox
	 * get(position) the first time a row is shown.
	 */
	private static HashMap<Integer, Boolean> isSelected;
	private boolean flag = false;
	/**
	 * Public so the host can read the chosen ids; they are kept in the order the boxes were
	 * checked.
	 */
	public List<Integer> idList = new ArrayList<Integer>();

	public SuppTeacherAdapter(Context context) {
		this.context = context;
	}

	public SuppTeacherAdapter(Context context, List<TeacherInfo> list) {
		this.context = context;
		this.list = list;
		isSelected = new HashMap<Integer, Boolean>();
		// 初始化数据
		initDate();
	}
	private void initDate() {
		if (list == null || list.size() < 1)
			return;
		// One false entry per list element; a null or empty list leaves the map empty.
		for (int i = 0; i < list.size(); i++) {
			getIsSelected().put(i, false);

		}
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			h = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.support_sort_item_teacher, null);
			h.img = (CircleImageView) convertView
					.findViewById(R.id.support_teacher_item_image);
			h.teacherName = (TextView) convertView
					.findViewById(R.id.support_teacher_item_name);
			h.depart = (TextView) convertView
					.findViewById(R.id.support_teacher_item_depart);
			h.toggle = (CheckBox) convertView.findViewById(R.id.toggle);
			h.toggle
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton v,
								boolean isChecked) {
							// 复用的行取它现在显示的位置，不用建行时的位置
							int position = (Integer) v.getTag();
							if (isChecked) {
								getIsSelected().put(position, true);
								// The contains check keeps an id from being added twice, for
								// example when setChecked re-fires the listener on a recycled row
								// that is already checked.
								if (!idList.contains(list.get(position).getMteacherid())) idList.add(list.get(position).getMteacherid());
							} else {
								getIsSelected().put(position, false);
								idList.remove(list.get(position).getMteacherid());
							}
						}
					});
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}

		h.img.setImageResource(R.drawable.person);
		h.teacherName.setText(list.get(position).getTeachername());
		h.depart.setText(this.list.get(position).getMoodlename());
		// Hidden checkboxes are INVISIBLE, not GONE, so they keep their space and the row layout
		// stays the same either way.
		if (flag) {
			h.toggle.setVisibility(View.VISIBLE);
		} else
			h.toggle.setVisibility(View.INVISIBLE);

		// 先记下本行位置：setChecked 触发的监听按本行的状态更新
		h.toggle.setTag(position);
		h.toggle.setChecked(getIsSelected().get(position));

		return convertView;
	}

	/**
	 * Only sets checkbox visibility, and it takes effect for rows bound after the call, since
	 * getView reads the flag.
	 */
	public void setTag(boolean flag) {
		this.flag = flag;
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
		SuppTeacherAdapter.isSelected = isSelected;
	}

	class ViewHolder {

		CircleImageView img;
		TextView teacherName, depart;
		CheckBox toggle;
	}

}
