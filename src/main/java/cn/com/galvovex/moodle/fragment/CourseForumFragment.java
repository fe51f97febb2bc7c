/*
 * Variant of CourseAllFragment that passes "forum" to initData on each refresh path and binds the
 * list as an ExpandableListView.
 */
package cn.com.galvovex.moodle.fragment;

import android.view.View;
import android.widget.ExpandableListView;

import cn.com.galvovex.moodle.CourseActivity;
import cn.com.galvovex.moodle.R;

public class CourseForumFragment extends CourseAllFragment {

    public CourseForumFragment(Integer courseId,CourseActivity activity) {
        super(courseId,activity);
    }

    @Override
    protected void refreshInitData(){
        super.refreshInitData();
        initData("forum");
    }

    @Override
    protected void initListView(View view){
        // initData runs before the list view is looked up in the inflated view.
        initData("forum");
        courseItemListView = (ExpandableListView)view.findViewById(R.id.course_item_list);
    }

    @Override
    public void setreFreshListener() {
        // Lists are fetched first, then initData runs, then refreshData.
        getListData();
        initData("forum");
        refreshData();
    }
}
