/*
 * Expandable list adapter whose groups are CourseItem entries and whose children are each entry's
 * modules. A group row shows the item's name and summary, plus an arrow that reflects whether the
 * group is expanded. A child row shows a discussion icon, the module's view time as a China-locale
 * date, its reply count and its name. Group and child counts come straight from the list and each
 * item's module list. Both holder types are filled by xUtils ViewUtils.inject from their
 * @ViewInject annotations.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.CourseItem;
import cn.com.galvovex.moodle.entities.Module;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class FormListAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * Each entry is one group; its getModules() list supplies that group's children.
	 */
	private List<CourseItem> mAllListView;

	public FormListAdapter(Context context, List<CourseItem> mAllListView) {
		super();
		this.context = context;
		this.mAllListView = mAllListView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder cHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.course_second_item,null);
			cHolder = new ChildHolder();
			// ViewUtils.inject sets each ChildHolder field to the view whose id its @ViewInject
			// annotation names, so no findViewById calls are needed here.
			ViewUtils.inject(cHolder, convertView);
			convertView.setTag(cHolder);
		} else {
			cHolder = (ChildHolder) convertView.getTag();
		}
		// Built on every bind; the pattern prints year, month and day followed by the weekday name
		// in the China locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日E", Locale.CHINA);
		cHolder.resType.setBackgroundResource(R.drawable.icon_discuss);
		// The element is cast to Module, so each entry of getModules() must be a Module or this
		// throws ClassCastException.
		Module m = (Module) mAllListView.get(groupPosition).getModules().get(childPosition);
		// The view time is taken as seconds and multiplied by 1000 to give the milliseconds
		// SimpleDateFormat expects. The long literal makes the product a long, so 1,000,000,000
		// seconds becomes 1,000,000,000,000 ms without int overflow.
		cHolder.viewTime.setText(format.format(m.getViewtime()*1000l));
		cHolder.topicNum.setText("话题数量："+m.getNumreplies()+"个");
		cHolder.name.setText(m.getName());
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mAllListView.get(groupPosition).getModules().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return mAllListView.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder gHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.course_first_item, null);
			gHolder = new GroupHolder();
			ViewUtils.inject(gHolder, convertView);
			convertView.setTag(gHolder);

		} else {
			gHolder = (GroupHolder) convertView.getTag();
		}
		gHolder.summary.setText(mAllListView.get(groupPosition).getSummary());
		gHolder.name.setText(mAllListView.get(groupPosition).getName());
		// isExpanded comes from the list view on each bind, so a recycled group row never keeps a
		// stale arrow.
		if (isExpanded) {
			gHolder.extend.setImageResource(R.drawable.narrow_up);
		}else {
			gHolder.extend.setImageResource(R.drawable.narrow_down);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	/**
	 * Views of one group row, bound by ViewUtils.inject to the ids named in the annotations.
	 */
	class GroupHolder {
		@ViewInject(R.id.course_item_time)
		private TextView time;
		@ViewInject(R.id.course_item_name)
		private TextView name;
		@ViewInject(R.id.course_item_img)
		private ImageView extend;
		@ViewInject(R.id.course_item_summary)
		private TextView summary;
	}

	class ChildHolder {
		@ViewInject(R.id.course_item_name)
		private TextView name;
		@ViewInject(R.id.course_item_second_img)
		private ImageView resType;
		@ViewInject(R.id.course_item_download)
		private Button download;
		@ViewInject(R.id.textView_viewtime)
		private TextView viewTime;
		@ViewInject(R.id.textView_topic_number)
		private TextView topicNum;
	}

}
