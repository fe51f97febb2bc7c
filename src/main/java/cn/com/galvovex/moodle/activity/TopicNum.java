/*
 * Screen listing discussion topics. Its ListView is filled by a MasterTopicNumAdapter built from
 * this context alone, and the back row closes the screen.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.MasterTopicNumAdapter;

/**
 * 讨论区话题列表（由 MasterTopic 打开，无参数）
 */
public class TopicNum extends Activity implements View.OnClickListener {
	private RelativeLayout master_topic_num_return;
	private ListView master_topic_num_lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because requesting a window feature after content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.master_topic_num);
		master_topic_num_return = (RelativeLayout) findViewById(R.id.master_topic_num_return);
		master_topic_num_lv = (ListView) findViewById(R.id.master_topic_num_lv);
		master_topic_num_return.setOnClickListener(this);
		// The adapter receives no data from this activity; whatever rows it shows come from the
		// adapter itself.
		master_topic_num_lv.setAdapter(new MasterTopicNumAdapter(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.master_topic_num_return:
			finish();
			break;
		default:
			break;
		}
	}
}
