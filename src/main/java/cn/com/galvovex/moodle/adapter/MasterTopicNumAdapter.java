/*
 * Shows a fixed number of discussion-topic rows, each with the same fixed title, starter, date and
 * reply texts. Texts are set only when a row is first inflated. Because every position shows the
 * same content, a recycled row already carries the right texts and is returned without rebinding.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;

import java.util.List;

public class MasterTopicNumAdapter extends BaseAdapter {
	Context context;
	List<String> list;

	public MasterTopicNumAdapter(Context context, List<String> list) {
		this.context = context;
		this.list = list;
	}

	public MasterTopicNumAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Fixed at five, so the list view asks getView only for positions 0 to 4, whatever list
		// was passed in.
		return 5;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.master_topic_num_sort_item,null);
			h.tTitle = (TextView) convertView
					.findViewById(R.id.master_topic_num_item_title);
			h.tPeople = (TextView) convertView
					.findViewById(R.id.master_topic_num_item_people);
			h.tDate = (TextView) convertView
					.findViewById(R.id.master_topic_num_item_date);
			h.tReply = (TextView) convertView
					.findViewById(R.id.master_topic_num_item_reply);
			// Written only at inflation; no per-position data is read, so recycled rows need no
			// update.
			h.tTitle.setText("第一章讨论与答疑");
			h.tPeople.setText("话题发起人:王芳老师");
			h.tDate.setText("2015年06月25日  星期四");
			h.tReply.setText("(2回复)");
			convertView.setTag(h);

		} else {
			h = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	class ViewHolder {
		TextView tTitle;
		TextView tPeople;
		TextView tDate;
		TextView tReply;
	}

}
