/*
 * Shows StudentInfo entries as rows with a place name and a student count, using a view holder
 * kept in each row's tag. getItem returns the entry at a position and getItemId returns the
 * position itself.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.beans.StudentInfo;

import java.util.HashMap;
import java.util.List;

public class SuppStudentAdapter extends BaseAdapter{

	Context context;
	List<StudentInfo> list;
	HashMap<Integer,String> names=new HashMap<Integer,String>();//创建一个用于存放学生姓名索引的hashmap
	HashMap<Integer,Integer> counts=new HashMap<Integer,Integer>();
	int courseId;
	
	public SuppStudentAdapter( Context context ){
		this.context = context;
	}
	public SuppStudentAdapter( Context context ,List<StudentInfo> list)
	{
		this.context=context;
		this.list=list;
	}
	
	@Override
	public int getCount() {
		// The list is read without a null check, so it has to be supplied through the two-argument
		// constructor before the adapter is attached.
		return list.size();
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
		ViewHolder h;
		if(convertView==null)
		{
			h=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.support_sort_item_student, null);
			
			h.place=(TextView)convertView.findViewById(R.id.support_student_place);
			h.students=(TextView)convertView.findViewById(R.id.students);
		
			// The holder is stored in the tag so that later binds of this recycled view reach the
			// two text views directly.
			convertView.setTag(h);
		}else{
			h=(ViewHolder)convertView.getTag();
		}
		
		// Only the texts change per bind; the layout and holder are reused.
		h.place.setText(list.get(position).getName());
		h.students.setText(list.get(position).getCount());
		
		return convertView;
	}
	class ViewHolder
	{
		TextView place,students;
	}

}
