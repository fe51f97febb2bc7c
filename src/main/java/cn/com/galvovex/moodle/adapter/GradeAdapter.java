/*
 * Shows GradeItem rows from the inherited item list. Each row gives the chapter name, then
 * labelled score, percentage and maximum grade. A row is inflated from layout_grade_item only when
 * none is recycled, and its child views are fetched through ViewHolder.get on each bind.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.entities.GradeItem;

public class GradeAdapter  extends FBaseAdapter<GradeItem> {
	
	public GradeAdapter(Context context){
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the parent with false gives the row the parent's layout params without
			// attaching it, since the list view attaches rows itself.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_grade_item, parent, false);
		}
		TextView grade_item = ViewHolder.get(convertView,
				R.id.grade_item);
		
		TextView grade_score = ViewHolder.get(convertView,
				R.id.grade_score);
		
		TextView grade_percent = ViewHolder.get(convertView,
				R.id.grade_percent);
		
		TextView grade_max = ViewHolder.get(convertView,
				R.id.grade_max);
		
		grade_item.setText(mItemLists.get(position).chapterName);
		// Joining each value to its label hands setText a String, whatever the field's own type.
		grade_score.setText("得分："+mItemLists.get(position).score);
		grade_percent.setText("百分比："+mItemLists.get(position).percentage);
		grade_max.setText("满分："+mItemLists.get(position).maxGrade);
		return convertView;
	}
}
