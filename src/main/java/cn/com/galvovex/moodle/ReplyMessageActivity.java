package cn.com.galvovex.moodle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.beans.ReplyList;
import cn.com.galvovex.moodle.beans.ReplySuccess;
import cn.com.galvovex.moodle.entities.ReplyDescription;
import cn.com.galvovex.moodle.entities.ReplyPosts;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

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
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shows one forum discussion, with its opening post as a header and its replies as a list. Both
 * come from the local database, or from the Moodle web service when nothing is cached or the user
 * refreshes. A typed reply is posted to the discussion, with the loaded header's id as its parent.
 */
public class ReplyMessageActivity extends FragmentActivity implements
		View.OnClickListener {

	private Intent intent;
	private RelativeLayout back;
	private TextView send;
	private TextView qtime;
	private TextView title;
	private TextView topTitle;
	private EditText editText;
	private Gson gson = new Gson();
	private ListView mListView;
	private RListViewAdapter adapter;
	/**
	 * Header of the discussion. It stays null until it is loaded from the database or the server,
	 * and sending is refused while it is null.
	 */
	private ReplyDescription desc;
	/**
	 * The adapter reads this field on every call, so findall can swap in a new list and the view
	 * picks it up after notifyDataSetChanged.
	 */
	private List<ReplyPosts> list = new ArrayList<ReplyPosts>();
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	/**
	 * Discussion id from the "id" extra, or -1 when the extra is missing; it keys both the
	 * database queries and the fetch request.
	 */
	private int id;
	private ImageView refresh;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to index 0.
	 */
	private static String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五",
			"星期六" };
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent is stored before initView, which reads its "title" extra.
		intent = getIntent();
		id = intent.getIntExtra("id", -1);
		setContentView(R.layout.activity_reply_message);
		initView();
		// The adapter is built after initView has found mListView, and before findall, which calls
		// notifyDataSetChanged on it.
		adapter = new RListViewAdapter();
		mListView.setAdapter(adapter);
		findall();
	}

	/**
	 * Loads the cached replies for this discussion, sorted by created, together with its header.
	 */
	public void findall() {
		try {
			List<ReplyPosts> dbfind = MoodleApplication.db.findAll(Selector
					.from(ReplyPosts.class)
					.where("discussion", "=", Integer.valueOf(id))
					.orderBy("created", true));

			desc = MoodleApplication.db
					.findFirst(Selector.from(ReplyDescription.class).where(
							"discussion", "=", Integer.valueOf(id)));
			// The cache is used only when the header row exists. Otherwise the server is asked,
			// and its callback stores the rows and calls findall again.
			if (desc != null && dbfind != null) {
				list = dbfind;
				ui();
			} else {
				getReplyInfo();
			}

		} catch (DbException e) {
			e.printStackTrace();
		}
		// Runs on both branches, so on a cache miss the list first redraws with whatever it
		// already held.
		adapter.notifyDataSetChanged();
	}

	private class RListViewAdapter extends BaseAdapter {
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows reuse convertView when the list recycles one, inflating a new row only when none is
		 * given.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ReplyMessageActivity.this)
						.inflate(R.layout.reply_message_item, null);
			}
			TextView name = ViewHolder.get(convertView, R.id.reply_name);
			TextView message = ViewHolder.get(convertView, R.id.reply_message);
			TextView time = ViewHolder.get(convertView, R.id.reply_time);
			ImageView view = ViewHolder.get(convertView,
					R.id.reply_circleimage);

			ReplyPosts ps = list.get(position);
			// created is in seconds; multiplying by 1000L makes it long milliseconds for Date.
			Date date = new Date(ps.getCreated() * 1000L);
			time.setText(sdf.format(date));
			// The message arrives as HTML and is shown as styled text.
			message.setText(Html.fromHtml(ps.getMessage()));
			name.setText(ps.getUserfullname());
			return convertView;
		}
	}

	public void initView() {
		mListView = (ListView) findViewById(R.id.reply_message);
		back = (RelativeLayout) findViewById(R.id.reply_back);
		send = (TextView) findViewById(R.id.reply_send);
		refresh = (ImageView) findViewById(R.id.refresh);
		// reply_time and reply_name are also row ids. This lookup runs before any row exists, so
		// it finds the header views.
		qtime = (TextView) findViewById(R.id.reply_time);
		title = (TextView) findViewById(R.id.reply_name);
		topTitle = (TextView) findViewById(R.id.reply_title);
		editText = (EditText) findViewById(R.id.reply_edit);
		// The watcher keeps Send enabled only while the box holds text.
		editText.addTextChangedListener(textWatcher);
		topTitle.setText(intent.getStringExtra("title"));
		setAllListener();
	}

	public void setAllListener() {
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		refresh.setOnClickListener(this);
	}

	/**
	 * Asynchronous POST whose reply is handled by replyInfoResult. It is called on a cache miss,
	 * on refresh and after a successful reply.
	 */
	public void getReplyInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");// 请求返回的数据格式参数json
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("discussionid", String.valueOf(id));
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper
						.getMOD_FORUM_GET_FORUM_DISCUSSION_POSTS());
		// 执行请求操作
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				replyInfoResult);
	}

	/**
	 * Reads desc without a null check, so callers must first make sure the header is loaded, as
	 * onClick does.
	 */
	public void sendReply() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");// 请求返回的数据格式参数json
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		// 回帖
		params.addBodyParameter("subject", "");
		params.addBodyParameter("message", editText.getText().toString());
		params.addBodyParameter("discussion", String.valueOf(desc.getDiscussion()));
		params.addBodyParameter("parent", String.valueOf(desc.getId()));
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getMOD_FORUM_ADD_FORUM_DISCUSSION_POSTS());

		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				replymessageResult);
	}

	//文本框监听内容变化
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (!TextUtils.isEmpty(editText.getText().toString())) {
				send.setEnabled(true);//发送按钮可操作
				send.setTextColor(Color.WHITE);
			} else {
				send.setEnabled(false);//发送按钮不可操作
				send.setTextColor(Color.GRAY);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	//获取消息回复的列表的callback
	RequestCallBack<String> replyInfoResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("rrr", responseInfo.result);
			ReplyList	mReplyList = gson.fromJson(responseInfo.result,
					ReplyList.class);
			// An error object (e.g. an expired token) parses without description and posts; the
			// screen then keeps what it shows.
			if (mReplyList != null && mReplyList.getDescription() != null && mReplyList.getPosts() != null) {
				// Header and posts are upserted by server id. When a row with that id already
				// exists, its local _id is copied in, so saveOrUpdate overwrites it rather than
				// adding a duplicate.
				desc = mReplyList.getDescription();
				List<ReplyPosts> data = mReplyList.getPosts();
				try {
					ReplyDescription rdp = MoodleApplication.db
							.findFirst(Selector
									.from(ReplyDescription.class)
									.where("id", "=", Integer.valueOf(desc.getId())));
					if (rdp == null) {
						MoodleApplication.db.save(desc);
					} else {
						desc.set_id(rdp.get_id());
						MoodleApplication.db.saveOrUpdate(desc);
					}

					for (ReplyPosts r : data) {
						ReplyPosts rp = MoodleApplication.db
								.findFirst(Selector
										.from(ReplyPosts.class)
										.where("id", "=",
												Integer.valueOf(r.getId())));
						if (rp == null) {
							MoodleApplication.db.save(r);
						} else {
							r.set_id(rp.get_id());
							MoodleApplication.db.saveOrUpdate(r);
						}
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				// The screen is redrawn from the stored rows, not straight from the response. The
				// refresh spin stops only on this path.
				findall();
				refresh.clearAnimation();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(ReplyMessageActivity.this,msg,Toast.LENGTH_SHORT).show();
			// Any network error while loading shows the message and closes the screen.
			finish();
		}
	};

	// 回帖之后的回调处理
	RequestCallBack<String> replymessageResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("mmm", responseInfo.result);
			ReplySuccess replySuccess = gson.fromJson(responseInfo.result,
					ReplySuccess.class);
			if (replySuccess != null) {
				// The service's result field is compared as the string "true"; any other value
				// leaves the screen unchanged.
				if ("true".equals(replySuccess.getResult())) {
					// 消息回复成功收起软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							editText.getWindowToken(), 0);
					// Sets the result the launching screen receives when this one finishes.
					setResult(6672, intent);
					// Clearing the text fires the watcher, which disables Send again.
					editText.setText("");
					// Fetches again so the new reply appears in the list.
					getReplyInfo();
					Toast.makeText(ReplyMessageActivity.this,"消息回复成功",Toast.LENGTH_SHORT).show();
				}
			}

		}

		@Override
		public void onFailure(HttpException error, String msg) {
			// Send stays disabled after a failure until the text is edited, which re-enables it
			// through the watcher.
			Toast.makeText(ReplyMessageActivity.this,"消息回复失败",Toast.LENGTH_SHORT).show();
		}
	};
 
    //将Date类型转换成week类型
	public static String DateToWeek(Date date) {
	    // For example, a date that falls on a Wednesday gives DAY_OF_WEEK 4, which returns
	    // WEEK[3]. Values outside 1 to 7 return null.
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
	    int w = cal.get(Calendar.DAY_OF_WEEK);
	    if ((w >= 1 ) && (w <= WEEK.length)) {
	      return WEEK[w - 1];
	    }
	    return null;
	}
    
	/**
	 * Fills the header from desc, so it needs desc loaded first; findall calls it only after the
	 * header row was found.
	 */
	public void ui() {
		title.setText(desc.getSubject());

		Date date = new Date(desc.getCreated() * 1000L);
		// The weekday is appended directly after the formatted time, with no separator.
		qtime.setText("由 " + desc.getUserfullname() + " 发表于 "
				+ sdf.format(date)+DateToWeek(date));
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reply_back:
			finish();
			break;
	
		case R.id.reply_send:
			// The reply needs the loaded discussion (desc); before it has come, nothing is sent.
			if (!TextUtils.isEmpty(editText.getText().toString()) && desc != null) {
			    // Disabled at once so that repeated taps can't post the same reply twice while the
			    // request runs.
			    send.setEnabled(false);
				sendReply();
				Log.i("text", "已经点击了发送按钮");
			}
			break;
		case R.id.refresh:
			// 加载动画
			Animation operatingAnim = AnimationUtils.loadAnimation(this,
					R.anim.refresh);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			if (operatingAnim != null) {
				Toast.makeText(this, "正在刷新数据", Toast.LENGTH_SHORT).show();
				refresh.startAnimation(operatingAnim);
				// The spin keeps running until a successful, parsable fetch clears it.
				getReplyInfo();
			}
			break;
		}

	}
}
