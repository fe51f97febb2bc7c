/*
 * Passes "quiz" to the inherited initData at each of its three hooks: after a refresh, when the
 * list view is set up, and when setreFreshListener reloads the list data from the database.
 */
package cn.com.galvovex.moodle.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import cn.com.galvovex.moodle.CourseActivity;
import cn.com.galvovex.moodle.R;

public class CourseTestFragment extends CourseAllFragment {

	public CourseTestFragment(Integer courseId,CourseActivity activity) {
		super(courseId, activity);
	}
	
	@Override
	protected void refreshInitData() {
		super.refreshInitData();
		initData("quiz");
	}

	@Override
	protected void initListView(View view) {
		initData("quiz");
		this.courseItemListView = (ExpandableListView) view.findViewById(R.id.course_item_list);
	}
	public void setreFreshListener(){
		getListData();
		initData("quiz");
		refreshData();
	}
}
