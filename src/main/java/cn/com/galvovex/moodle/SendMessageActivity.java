/*
 * Shows a one-to-one message thread with the user whose id arrives in the launching Intent, and
 * sends new text to that user. onCreate reads the extras and loads the current user's and the
 * recipient's cached records for avatars. It then binds the views, loads saved messages from the
 * local database into MessageAdapter, and wires the listeners. Sending posts to the site's web
 * service. A positive msgid makes sendResult save the text locally as a MessageResult, and dbFind
 * then rebuilds the list from the database. The index extra picks which send path onClick runs.
 */
package cn.com.galvovex.moodle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.beans.MessageList;
import cn.com.galvovex.moodle.entities.LoginResult;
import cn.com.galvovex.moodle.entities.MessageResult;
import cn.com.galvovex.moodle.entities.User;
import cn.com.galvovex.moodle.entities.UserResult;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.DateTimeUtils;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.CircleImageView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageActivity extends FragmentActivity implements
		View.OnClickListener {

	private ListView listview;
	private EditText mEditText;
	private TextView name;
	private TextView send;
	private RelativeLayout back;
	private LayoutInflater inflater;
	private Gson gson = new Gson();
	/**
	 * Rows loaded by dbFind, oldest first. It holds whatever findAll returns, even when that is
	 * empty.
	 */
	private List<MessageResult> list;
	/**
	 * Created only when dbFind finds at least one row, so it stays null for an empty thread. Each
	 * later dbFind replaces it with a new adapter over the new list.
	 */
	private MessageAdapter adapter;
	private Intent intent;
	private Bundle bundle;
	private String userName = "";
	/**
	 * Set to -1 when the bundle lacks "userid"; stays 0 when there are no extras at all.
	 */
	private int touserid;
	private String content;
	/**
	 * Chooses the send path in onClick. getInt gives 0 when the extra is missing, and 0 matches
	 * neither case, so nothing is posted.
	 */
	private int index;
	private String fullname;
	private LoginResult userself_head;
	private String textformat;
	private UserResult userself;
	private User userto;
	private DisplayImageOptions options;
	private String courseName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_message);
		intent = getIntent();
		bundle = intent.getExtras();
		if (bundle != null) {
			touserid = bundle.getInt("userid", -1);
			index = bundle.getInt("index");
			userName = bundle.getString("username");
			fullname = bundle.getString("fullname");
			courseName = bundle.getString("courseName");
			
		}
		try {

			// Role "3" users are stored as LoginResult rows and others as UserResult rows. Only
			// the matching field is filled, and getView checks the role again before using either
			// one.
			if (MoodleApplication.ROLE != null
					&& MoodleApplication.ROLE.equals("3")) {
				userself_head = MoodleApplication.db.findFirst(Selector.from(
						LoginResult.class).where("id", "==",
						MoodleApplication.userId));
			} else {
				userself = MoodleApplication.db.findFirst(Selector.from(
						UserResult.class).where("id", "==",
						MoodleApplication.userId));
			}
			userto = MoodleApplication.db.findFirst(Selector.from(User.class)
					.where("user_id", "==", touserid));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Options and views must exist before dbFind, because setting the adapter can call
		// getView, which uses inflater, options and the avatar records.
		initImageLoaderOption();
		initView();
		dbFind();
		setAllListener();
		setName();
	}



	private void initImageLoaderOption() {
		// Turns off memory and disk caching and uses RGB_565 to cut pixel memory. The person
		// drawable is shown when an avatar URL is empty or fails to load.
		options = new DisplayImageOptions.Builder().cacheInMemory(false)
				.cacheOnDisk(false).bitmapConfig(Bitmap.Config.RGB_565)
				.showImageForEmptyUri(R.drawable.person)
				.showImageOnFail(R.drawable.person).build();
	}

	public void initView() {
		inflater = LayoutInflater.from(this);
		listview = (ListView) findViewById(R.id.chatMessage);
		mEditText = (EditText) findViewById(R.id.messageContent);
		name = (TextView) findViewById(R.id.sendName);
		send = (TextView) findViewById(R.id.sendMessage);
		back = (RelativeLayout) findViewById(R.id.messageBack);

	}

	public void dbFind() {
		try {
			// The sender id is moodleUserId for role "3" and userId otherwise. getView uses the
			// same choice to pick the bubble side, and sendResult uses it for the saved sender, so
			// all three must stay in step. orderBy with false sorts timecreated ascending.
			list = MoodleApplication.db.findAll(Selector
					.from(MessageResult.class)
					.where("useridfrom", "=", ("3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId))
					.and("useridto", "=", touserid)
					.or("useridfrom", "=", touserid)
					.orderBy("timecreated", false));
			if (list != null && list.size() > 0) {
				adapter = new MessageAdapter();
				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Scrolls to the last row, which is the newest message because rows are sorted
				// oldest first.
				listview.setSelection(list.size() - 1);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void setName() {
		if (!TextUtils.isEmpty(userName)) {
			name.setText(userName);
		}
	}

	public void setAllListener() {
		back.setOnClickListener(this);
		send.setOnClickListener(this);
		mEditText.addTextChangedListener(textWatcher);
	}
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (TextUtils.isEmpty(mEditText.getText().toString())) {
				send.setEnabled(false);// 使按钮不可用
				send.setTextColor(Color.GRAY);// 并设置按键上字体的颜色
			} else {
				send.setEnabled(true);// 使按钮可用
				send.setTextColor(Color.WHITE);// 并设置按键上字体的颜色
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.messageBack:
			finish();
			break;
		case R.id.sendMessage:
			// Kept in a field because sendResult saves this exact text after the asynchronous
			// reply arrives.
			content = this.mEditText.getText().toString();
			if (!TextUtils.isEmpty(content)) {
				// Stays disabled until a reply arrives. sendResult re-enables it on failure, on a
				// rejected msgid, or on a parse error. On success, clearing the box fires the
				// watcher, which keeps it disabled and gray.
				send.setEnabled(false);// 使按钮不可用
				switch (index) {
				case 1:
					try {
						// Index 1 runs getWeiChat and then, with no break, continues into case 2,
						// so it also posts the site message. Any exception from getWeiChat is
						// swallowed, so that post still happens.
						getWeiChat();
					} catch (Exception e) {
				
					}
				case 2:
					getMessageInfo();
					break;
				}
			} else {
				Toast.makeText(SendMessageActivity.this, "发送消息不能为空",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	RequestCallBack<String> weiChatResult = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException error, String msg) {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

		}

	};

	public void getWeiChat() {
		HttpUtils http = new HttpUtils();
		// fullname and the bracketed prefix plus content are each URL-encoded with the platform
		// default charset. Example: courseName "Math", TOROLE "T", toName "Ann" and content "hi"
		// give "[Math-T-Ann]hi" before encoding.
		String chatUrl = Constant.WEICHAT + URLEncoder.encode(fullname ) + "&content="
				+ URLEncoder.encode( "[" + courseName + "-"
				+ MoodleApplication.TOROLE + "-"
				+ MoodleApplication.toName + "]" + content);
		
		Log.i("text", chatUrl);
		http.send(HttpRequest.HttpMethod.GET, chatUrl, weiChatResult);
	}

	RequestCallBack<String> sendResult = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException error, String msg) {
			send.setEnabled(true);// 使按钮可用
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("ddd", responseInfo.result);
			String result = responseInfo.result;
			try {
				// Only the first object of the reply array is read. optInt returns 0 when msgid is
				// missing, so only a positive id counts as sent; otherwise errormessage is shown.
				JSONObject obj = new JSONArray(result).getJSONObject(0);
				int mesg = obj.optInt("msgid");
				String errmessage = obj.optString("errormessage");
				if (mesg > 0) {
					mEditText.setText("");
					// Builds the local copy with the same sender id that dbFind queries. The time
					// is stored in seconds to match server rows, which getView multiplies by 1000.
					// Own messages are stored as already read.
					MessageResult message = new MessageResult();
					message.setSmallmessage(content);
					message.setUseridfrom(Integer
							.parseInt("3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId));
					message.setUseridto(touserid);
					message.setTimecreated(System.currentTimeMillis() / 1000);
					message.setUserfromfullname("发给" + userName + "的新消息");
					message.setRead(1);
					message.setUsertofullname(userName);
					MoodleApplication.db.save(message);
					InputMethodManager imm = (InputMethodManager) SendMessageActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
					Toast.makeText(SendMessageActivity.this, "发送成功",
							Toast.LENGTH_SHORT).show();
				} else {
					// 未发出：保留输入，提示原因，发送按钮可再用
					Toast.makeText(SendMessageActivity.this, errmessage,
							Toast.LENGTH_SHORT).show();
					send.setEnabled(true);
				}
			} catch (JSONException e) {
				// 错误对象（如token失效）不是数组
				Toast.makeText(SendMessageActivity.this, "发送失败",
						Toast.LENGTH_SHORT).show();
				send.setEnabled(true);
				e.printStackTrace();
			} catch (DbException e) {
				e.printStackTrace();
			}
			// Runs after every parsed or failed reply and reloads the thread from the database, so
			// a saved message appears at the bottom.
			dbFind();
		}
	};


	public void getMessageInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		// The indexed messages[0][...] keys describe a single message in one request.
		params.addBodyParameter("messages[0][touserid]", String.valueOf(touserid));
		params.addBodyParameter("messages[0][text]", content);
		params.addBodyParameter("messages[0][textformat]", "1");
		params.addBodyParameter("wsfunction",WsfunctionUrlHelper.getCORE_MESSAGE_SEND_INSTANT_MESSAGES() );
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				sendResult);
	}

	/**
	 * Reads the activity's list field directly, which is why dbFind pairs each new list with a new
	 * adapter.
	 */
	class MessageAdapter extends BaseAdapter {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi;
			MessageResult mrl = list.get(position);
			if (mrl.getUseridfrom() == Integer
					.parseInt("3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId)) {
				// Own messages use their own row layout. A row is inflated fresh on every call,
				// and convertView is never reused.
				vi = inflater.inflate(R.layout.message_list_item_userid, null);
			} else {
				vi = inflater.inflate(R.layout.message_list_item, null);
			}

			TextView subject = ViewHolder.get(vi, R.id.message_list_title);
			TextView time = ViewHolder.get(vi, R.id.message_list_time);
			CircleImageView cv_user_img = ViewHolder.get(vi, R.id.cv_user_img);
			if (mrl.getUseridfrom() == Integer
					.parseInt("3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId)) {
				// For own rows the avatar comes from the LoginResult image (role "3") or the
				// UserResult small profile URL. For other rows it comes from the recipient record;
				// when that record is null, no image is requested.
				if (MoodleApplication.ROLE.equals("3")
						&& userself_head != null) {
					ImageLoader.getInstance().displayImage(
							userself_head.getImage(), cv_user_img, options);
				} else if (userself != null) {
					ImageLoader.getInstance().displayImage(
							userself.getProfileimageurlsmall(), cv_user_img,
							options);
				}
			} else {
				if (userto != null) {
					ImageLoader.getInstance().displayImage(
							userto.getSmallImageUrl(), cv_user_img, options);
				}
			}
			subject.setText(mrl.getSmallmessage());
			// timecreated is in seconds. The 1000L factor makes the product a long, so
			// 1,700,000,000 s becomes 1,700,000,000,000 ms without int overflow.
			time.setText(DateTimeUtils
					.getDateForSendMessageFormat(mrl.getTimecreated() * 1000L));
			return vi;
		}
	}

	/**
	 * Posts a contacts request; userstateResult parses the reply into MessageList and reports the
	 * outcome only with a toast.
	 */
	public void getUserState() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_MESSAGE_GET_CONTACTS());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				userstateResult);
	}

	RequestCallBack<String> userstateResult = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(SendMessageActivity.this, "获取用户信息失败",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("fff", responseInfo.result);
			MessageList data = gson.fromJson(responseInfo.result, MessageList.class);

			Toast.makeText(SendMessageActivity.this, "获取用户信息成功",
					Toast.LENGTH_SHORT).show();

		}
	};
}
