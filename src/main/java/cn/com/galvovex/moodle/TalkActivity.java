/*
 * Lists the discussions of one forum, whose id and title come from the intent. Rows are read from
 * the local TalkList table by forum. When the table has none, and on pull-to-refresh, a
 * forum-discussions request is posted; each returned item is inserted or updated by its server id,
 * and then the table is read again. Tapping a row opens ReplyMessageActivity and the add icon
 * opens AddTopicActivity, both for a result, and a matching result code starts another fetch. A
 * non-array reply is shown as a toast and closes the screen.
 */
package cn.com.galvovex.moodle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.entities.TalkList;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 话题列表界面
 */
public class TalkActivity extends FragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private XCustomListView mListView;
	private RelativeLayout back;
	private ImageView add;
	private Intent intent;
	/**
	 * Reads the list field on every call, so any replacement of list needs notifyDataSetChanged.
	 */
	private TalkAdapter adapter;
	private List<TalkList> list;
	/**
	 * Forum id from the "id" extra, 0 when the extra is missing; used as the database filter and
	 * the request's forumids[0].
	 */
	private int id;
	private String titles;
	private TextView title;

	private Gson gson = new Gson();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		id = intent.getIntExtra("id", 0);
		titles = intent.getStringExtra("title");
		setContentView(R.layout.activity_talk);
		initview();
		process();
		setAllListener();

	}

	public void initview() {
		mListView = (XCustomListView) findViewById(R.id.talk_listview);
		back = (RelativeLayout) findViewById(R.id.talk_back);
		title = (TextView) findViewById(R.id.talk_title);
		add = (ImageView) findViewById(R.id.add_topic);
		title.setText(titles);
		// Pull-to-refresh is on and load-more is off, so onLoadMore is never needed.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);

	}

	public void process() {
		// The list must exist before the adapter is attached, because getCount calls list.size().
		list = new ArrayList<TalkList>();
		adapter = new TalkAdapter();
		mListView.setAdapter(adapter);
		dataLoad();

	}

	/**
	 * Replaces list with the cached rows for this forum. When none exist, it starts a fetch whose
	 * success path saves the rows and calls dataLoad again. notifyDataSetChanged runs at once, so
	 * the old or empty list shows until that reply arrives. On a DbException the list is left
	 * unchanged.
	 */
	public void dataLoad() {
		try {
			List<TalkList> data = MoodleApplication.db.findAll(Selector.from(
					TalkList.class).where("forum", "=", id));
			if (data != null && data.size() > 0) {
				list = data;
			} else {
				getTalkInfo(id);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	public void setAllListener() {
		add.setOnClickListener(this);
		back.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				Toast.makeText(TalkActivity.this, "正在刷新数据", Toast.LENGTH_SHORT)
						.show();
				getTalkInfo(id);
				// Runs right after the request is started, so the refresh header closes before the
				// reply arrives.
				mListView.stop();
			}

			@Override
			public void onLoadMore() {

			}
		});
	}

	public void getTalkInfo(int id) {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("forumids[0]", String.valueOf(id));
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getMOD_FORUM_GET_FORUM_DISCUSSIONS());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				talkInfoResult);
	}

	RequestCallBack<String> talkInfoResult = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> arg0) {
			String result = arg0.result;
			// 解析出TalkList的集合
			Log.d("ttt", result);
			// Only a body starting with "[" is treated as a discussion array. Anything else is
			// parsed as a single TalkList whose message is shown before the activity finishes.
			if ("[".equals(result.substring(0, 1))) {
				TalkList[] talkList = gson.fromJson(result, TalkList[].class);
				try {
					if (talkList.length > 0) {
						// Upsert by server id: an existing row's local _id is copied onto the new
						// item so that saveOrUpdate overwrites that row instead of adding a
						// duplicate.
						for (TalkList talkItem : talkList) {
							TalkList talk = MoodleApplication.db
									.findFirst(Selector.from(TalkList.class)
											.where("id", "=", talkItem.getId()));
							if (talk == null) {
								MoodleApplication.db.save(talkItem);
							} else {
								talkItem.set_id(talk.get_id());
								MoodleApplication.db.saveOrUpdate(talkItem);
							}
						}
						dataLoad();
					} else {
						// An empty array leaves the current list as it is and only shows the hint.
						Toast.makeText(TalkActivity.this, "暂无话题，请点击右上角添加话题",
								Toast.LENGTH_LONG).show();
					}
				} catch (DbException e) {
					e.printStackTrace();
				}

			} else {
				TalkList talkList = gson.fromJson(result, TalkList.class);
				Toast.makeText(TalkActivity.this, talkList.getMessage(),
						Toast.LENGTH_SHORT).show();
				TalkActivity.this.finish();
			}

		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {

		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// The list view counts a header row at position 0, so data rows are offset by one; for
		// example, position 3 opens list item 2.
		if (position > 0) {
			Intent it = new Intent(TalkActivity.this,
					ReplyMessageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", list.get(position - 1).getId());
			bundle.putString("title", titles);
			it.putExtras(bundle);
			startActivityForResult(it, 4485);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code is paired with its own result code: 4485 with 6672 from
		// ReplyMessageActivity, and 4725 with 24586 from AddTopicActivity. Either pair refetches
		// this forum.
		if (requestCode == 4485 && resultCode == 6672) {
			getTalkInfo(this.id);
		}
		if (requestCode == 4725 && resultCode == 24586) {
			getTalkInfo(this.id);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.talk_back:
			this.finish();
			break;
		case R.id.add_topic:
			Intent intent = new Intent(TalkActivity.this,
					AddTopicActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("forumid", id);
			bundle.putString("forumname", titles);
			intent.putExtras(bundle);
			startActivityForResult(intent, 4725);
			break;
		default:
			break;
		}
	}

	private class TalkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when no recycled view is passed in.
			if (convertView == null) {
				convertView = LayoutInflater.from(TalkActivity.this).inflate(
						R.layout.talk_item, null);
			}
			TextView question = ViewHolder.get(convertView, R.id.talk_question);
			TextView reply = ViewHolder.get(convertView, R.id.talk_reply);
			TextView people = ViewHolder.get(convertView, R.id.talk_people);
			TextView time = ViewHolder.get(convertView, R.id.talk_time);

			TalkList pt = list.get(position);

			question.setText(pt.getName());
			reply.setText("(" + pt.getNumreplies() + "回复)");
			people.setText(pt.getFirstuserfullname());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
			// getTimemodified is in seconds, and the 1000L factor makes the product a long;
			// 3,000,000 s becomes 3,000,000,000 ms, which would overflow an int.
			Date date = new Date(pt.getTimemodified() * 1000L);
			String timee = sdf.format(date);
			time.setText(timee);
			return convertView;
		}
	}

}
