/*
 * Shows the study record of one course as an expandable list, with one group per Recard and one
 * child row per entry of its getData(). onCreateView takes the course id from the arguments set by
 * newInstance. It parses that course's file in MoodleApplication.recordDIR with Gson into recard
 * and copies the result into list, which TreeViewAdapter reads on every call. When the file is
 * missing or unreadable, the list stays empty. UserRecard rebuilds the view once the file is
 * written, which runs this path again.
 */
package cn.com.galvovex.moodle.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.Recard;
import cn.com.galvovex.moodle.entities.RecardData;
import cn.com.galvovex.moodle.utils.FileHelper;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 
 * 具体的item内容
 */
public class VpSimpleFragment extends Fragment {
	/**
	 * 课程id参数的键
	 */
	public static final String BUNDLE_TITLE = "title";
	/*
	 * UI控件
	 */
    ExpandableListView expandableList;
    private Integer mCourseId;
    List<Recard> list = new ArrayList<Recard>();
    List<String> recordTitles=new ArrayList<String>();//学习记录的标题
    private View view;
    private Recard[] recard;
	/**
	 * 重载
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false, so the inflated tree is returned for the fragment to place rather
		// than added to that group.
		view=inflater.inflate(R.layout.user_recard_sort_list,
				(ViewGroup) getActivity().findViewById(R.id.ExpandableListView01), false);
		/*
		 * UI控件初始化
		 */
        expandableList = (ExpandableListView) view.findViewById(R.id.ExpandableListView01);
        // The adapter reads list on demand, so entries added to list later in this method still
        // show up when the list is first drawn.
        expandableList.setAdapter(new TreeViewAdapter(getActivity()));
		Bundle bundle = getArguments();
		if (bundle != null) {
			// getInt returns 0 when the key is absent, though newInstance always puts it.
			mCourseId = bundle.getInt(BUNDLE_TITLE);
		 	String fileName = MoodleApplication.recordDIR + File.separator
		 			+ mCourseId.toString();
		 	File f = new File(fileName);
		 	if (f.exists()) {
		 		//读取离线记录数据
		 		String str = FileHelper.readSDFile(fileName);
		 		try{
		 		recard = new Gson().fromJson(str, Recard[].class);
		 		}catch(Exception e){
		 			// Unparsable content becomes an empty array, so the page shows no groups
		 			// instead of failing.
		 			recard = new Recard[0];
		 		}
		 	}
		}
        // The fragment instance and these lists outlive its view. Without clearing, each detach
        // and attach from UserRecard would append the same groups again.
        list.clear();
    	recordTitles.clear();
    	// Copies only when recard is non-null and has at least one element. On first creation, a
    	// missing file leaves recard null and the list empty.
    	if(recard!=null&&(recard==null || recard.length!=0))
    	{
    	for(Recard re:recard)
    	{
    		list.add(re);	
    	}
    		System.out.println(list+":list");
    	}
		return view;
	}



	/**
	 * 
	 * @param courseId	课程id
	 * @return
	 */
	public static VpSimpleFragment newInstance(Integer courseId) {
		Bundle bundle = new Bundle();
		bundle.putInt(BUNDLE_TITLE, courseId);
		VpSimpleFragment fragment = new VpSimpleFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	public class TreeViewAdapter extends BaseExpandableListAdapter{

        //两个inflater变量，分别用于parent和child的布局。
        private LayoutInflater inflater;
        private LayoutInflater childInflater;
        public TreeViewAdapter(Context c)
        {
            inflater=LayoutInflater.from(c);
            childInflater=LayoutInflater.from(c);
        }
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        public int getChildrenCount(int groupPosition) {
            // Each group's child count is the size of that Recard's data list, which getChildView
            // indexes with the same positions.
            return list.get(groupPosition).getData().size();
        }

        public Object getGroup(int groupPosition) {
            return "dd";
        }

        public int getGroupCount() {
            return list.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            View myView=childInflater.inflate(R.layout.child, null);
            TextView textview = (TextView) myView.findViewById(R.id.TextView001);
            TextView sort_times=(TextView) myView.findViewById(R.id.sort_times);
            TextView sort_data=(TextView) myView.findViewById(R.id.sort_data);
            // Each child row is filled from entry childPosition of group groupPosition's data
            // list: its text, its last access, and its view count.
            RecardData recardData=list.get(groupPosition).getData().get(childPosition);
            textview.setText(recardData.getText());
            sort_data.setText(recardData.getLastaccess());
            // A view count of "-" shows the no-reads text; any other value is wrapped, so "3"
            // becomes 阅读3次.
            if(recardData.getNumviews().equals("-"))
            {
            	
            	sort_times.setText("暂无阅读");
            }else{
        	sort_times.setText("阅读"+recardData.getNumviews()+"次");
            }
            return myView;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            View myView=inflater.inflate(R.layout.parent, null);
            TextView textview = (TextView) myView.findViewById(R.id.TextView01);
            ImageView img=(ImageView) myView.findViewById(R.id.img);
            textview.setText(list.get(groupPosition).getText());
            if(isExpanded)
             {
                img.setImageResource(R.drawable.narrow_up);
             }
            else
            {
                img.setImageResource(R.drawable.narrow_down);
            }
            return myView;
        }}
}
