/*
 * Shows a fixed expandable list in which six chapter titles are the groups and each group shows
 * the same discussion entries from childTitles. onCreate fills both lists, attaches the inner
 * TreeViewAdapter, expands every group and consumes group clicks so the groups cannot collapse.
 * Each child row carries its own click listener that opens TopicNum, and the back layout finishes
 * the screen.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a fixed list of chapter titles as groups. Each group holds the same discussion entries
 * from childTitles.
 */
public class MasterTopic extends Activity implements View.OnClickListener {
    private RelativeLayout master_return;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.master_topic);
        master_return = (RelativeLayout) this.findViewById(R.id.master_return);
        master_return.setOnClickListener(this);
    	list.add("第一章 金融市场概论");
    	list.add("第二章 货币市场");
    	list.add("第三章 债券市场");
    	list.add("第四章 股票市场");
    	list.add("第五章 外汇市场");
    	list.add("第六章 复习、讨论、交流");
    	childTitles.add("任务3:讨论区");
		// The adapter reads list and childTitles on each call; these field initialisers run before
		// onCreate even though they are declared after it.
		expandableList = ((ExpandableListView) findViewById(R.id.ExpandableListView01));
		expandableList.setAdapter(new TreeViewAdapter(this));

		// 设置默认打开列表选项
		for (int i = 0; i < list.size(); i++) {
			expandableList.expandGroup(i);
		}

		// 设置默认点击选项不可点击

		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent,
					android.view.View v, int groupPosition, long id) {
				// Returning true consumes the group click, so the default expand and collapse
				// toggle never runs and every group stays open.
				return true;
			}
		});
    }
    	
    ExpandableListView expandableList;
    /**
     * list holds group titles and childTitles holds the child titles shared by all groups.
     */
    List<String> list = new ArrayList<String>();
    List<String> childTitles = new ArrayList<String>();
    
    public class TreeViewAdapter extends BaseExpandableListAdapter {


		/**
		 * inflater builds group rows and childInflater builds child rows, both from the same
		 * context.
		 */
		private LayoutInflater inflater;
		private LayoutInflater childInflater;

		public TreeViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			childInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// The position itself is returned, not an entry from childTitles.
			return childPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// All children share id 0, and hasStableIds returns false, so the list does not rely
			// on ids to track rows.
			return 0;
		}


		@Override
		public int getChildrenCount(int groupPosition) {
			// Every group reports the same child count, the size of childTitles.
			return childTitles.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			// The group object is a constant; group rows take their text from list in getGroupView
			// instead.
			return "dd";
		}

		@Override
		public int getGroupCount() {
			return list.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
	
			// A new row is inflated on every call and convertView is not reused.
			View myView = childInflater.inflate(R.layout.topic_child,null);
			TextView master_topic_item_discuss=(TextView)myView.findViewById(R.id.master_topic_item_discuss);
			TextView master_topic_item_topicnum=(TextView)myView.findViewById(R.id.master_topic_item_topicnum);
			TextView master_topic_item_data=(TextView)myView.findViewById(R.id.master_topic_item_data);
			RelativeLayout topic_all=(RelativeLayout)myView.findViewById(R.id.topic_all);
			master_topic_item_discuss.setText(childTitles.get(childPosition));
			// The topic count and date are fixed text and do not come from any data.
			master_topic_item_topicnum.setText("话题数量:4个");
			master_topic_item_data.setText("2015年7月6日  周一");
			
			// isChildSelectable returns false, so opening TopicNum depends on this listener on the
			// row's own layout rather than on a list child click.
			topic_all.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent intent=new Intent(MasterTopic.this,TopicNum.class);
					startActivity(intent);
				}
				
			});
			
			return myView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Each group row shows the chapter title at groupPosition in list.
			View myView = inflater.inflate(R.layout.topic_parent,null);
			TextView textview = (TextView) myView.findViewById(R.id.TextView01);
			textview.setText(list.get(groupPosition));
			return myView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the back layout is handled; any other view id falls through to the default branch.
		case R.id.master_return:
			this.finish();
			break;

		default:
			break;
		}
	}

}
