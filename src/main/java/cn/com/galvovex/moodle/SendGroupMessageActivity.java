/*
 * Shows the students passed in through the Intent as a checkable list, sends the typed text to
 * each checked student through the Moodle instant-message web service, and then sends the same
 * text to the endpoint at Constant.WEICHAT. Selection lives in the adapter as three parallel lists
 * (ids, usernames, full names) plus one checked flag per row; onClick keeps them in step and
 * builds the recipient string. The click handler builds toUserName and content, then calls
 * sendGroupMessage. Its callback, messageBack, calls sendWeiXin, saves one local MessageResult row
 * per recipient, and closes the screen.
 */
package cn.com.galvovex.moodle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.com.galvovex.moodle.beans.StudentBean;
import cn.com.galvovex.moodle.entities.LoginResult;
import cn.com.galvovex.moodle.entities.MessageResult;
import cn.com.galvovex.moodle.utils.BitmapHelp;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.HttpHelper;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.CircleImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送消息页面
 */
@ContentView(R.layout.activity_group_sendmessage)
public class SendGroupMessageActivity extends Activity implements View.OnClickListener {
	@ViewInject(R.id.editText_message)
	private EditText inPut;// 输入框

	@ViewInject(R.id.listView_send_message)
	private ListView sendMessageListView;

	@ViewInject(R.id.button_select_all)
	public Button selectAll;// 全选按钮

	@ViewInject(R.id.button_send_message)
	private TextView sendMessage; // 发送按钮

	@ViewInject(R.id.imageView_back)
	private RelativeLayout backUp; // 返回键

	/**
	 * Replaced in initViews by the Intent's "studentList" extra; the adapter is built on that same
	 * list object, so row positions and indexes here match.
	 */
	private List<StudentBean> studentList = new ArrayList<StudentBean>(); // 传递过来的学生list

	private SendMessageAdapter adapter; // Adapter

	private HttpUtils http;

	private String className; // 班级名称

	/**
	 * Built in onClick just before sending and read later by sendWeiXin, so it must be set before
	 * the web-service call returns.
	 */
	private StringBuffer toUserName; // 收信人

	private String teacherName; // 班主任名字

	/**
	 * Holds the text captured at send time; the success callback stores it as each saved message's
	 * body.
	 */
	private String content = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must run before initViews, because the annotated view fields stay null until
		// it fills them.
		ViewUtils.inject(this);
		initViews();
		setListener();
	}

	/**
	 * 初始化数据
	 */
	private void initViews() {
		// 1.获取StudentList
		if (getIntent() != null) {
			studentList = (List<StudentBean>) getIntent().getSerializableExtra("studentList");
			className = getIntent().getStringExtra("className");
		}
		try {
			// 2.获取班主任
			LoginResult loginResult = MoodleApplication.db.findFirst(Selector.from(LoginResult.class).where("id", "=",
					MoodleApplication.userId));
			if (loginResult != null) {
				teacherName = loginResult.getName();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Keeps the HttpHelper instance; the send methods below make their own HttpUtils.
		http = HttpHelper.getInstence(this);
		// 3.设置集合与Adapter
		adapter = new SendMessageAdapter(SendGroupMessageActivity.this, studentList);
		sendMessageListView.setAdapter(adapter);

		inPut.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Keeps the send button enabled and white only while the box has text, so an empty
				// message cannot be tapped through.
				if (!TextUtils.isEmpty(inPut.getText().toString())) {
					sendMessage.setEnabled(true);
					sendMessage.setTextColor(Color.WHITE);
				} else {
					sendMessage.setEnabled(false);
					sendMessage.setTextColor(Color.GRAY);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		backUp.setOnClickListener(this);
		selectAll.setOnClickListener(this);
		sendMessage.setOnClickListener(this);
	}

	/**
	 * 群发消息
	 */
	private void sendGroupMessage() {

		HttpUtils http = new HttpUtils();

		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_MESSAGE_SEND_INSTANT_MESSAGES());
		// Each selected id becomes one indexed message entry. For example, idList [12, 40] gives
		// messages[0][touserid]=12 and messages[1][touserid]=40, both with the same text and
		// textformat 1.
		if (adapter.idList != null && adapter.idList.size() > 0) {
			for (int i = 0; i < adapter.idList.size(); i++) {
				params.addBodyParameter("messages[" + i + "][touserid]", adapter.idList.get(i) + "");
				params.addBodyParameter("messages[" + i + "][text]", inPut.getText().toString());
				params.addBodyParameter("messages[" + i + "][textformat]", "1");
			}
		}
		// The POST is asynchronous; its result arrives in messageBack.
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, messageBack);
	}

	RequestCallBack<String> messageBack = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String result = responseInfo.result;
			// The service answers with a JSON array of per-message results. Any other body, such
			// as an error object, is treated as a failure.
			if (result.startsWith("[")) {
				try {
					JSONArray jsonArray = new JSONArray(result);
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					// Only the first element is checked. optInt yields 0 when msgid is absent,
					// which passes the >= 0 test, while a negative id shows the failure toast.
					int msgId = jsonObject.optInt("msgid");
					if (msgId >= 0) {
						sendWeiXin();
						if (adapter.idList != null && adapter.idList.size() > 0) {
							try {
								for (int i = 0; i < adapter.idList.size(); i++) {
									MessageResult entity = new MessageResult();
									entity.setSmallmessage(content);
									// A role of "3" takes the sender id from moodleUserId, and any
									// other role takes it from userId. parseInt needs that text to
									// be numeric.
									entity.setUseridfrom(Integer.parseInt("3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId));
									entity.setUseridto(adapter.idList.get(i));
									// The local record stores seconds, not milliseconds:
									// 1700000000123 ms becomes 1700000000.
									entity.setTimecreated(System.currentTimeMillis() / 1000);
									// Uses the full name at the same index as the id, which relies
									// on the parallel lists staying aligned.
									entity.setUserfromfullname("发给" + adapter.fullNameList.get(i) + "的新消息");
									MoodleApplication.db.save(entity);
								}
							} catch (DbException e) {
								e.printStackTrace();
							}

						}
						Toast.makeText(SendGroupMessageActivity.this, "消息发送成功", Toast.LENGTH_SHORT).show();
						SendGroupMessageActivity.this.finish();

					} else {
						Toast.makeText(SendGroupMessageActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(SendGroupMessageActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
			}

			// Re-enabled after every response so the user can retry; on success the activity is
			// already finishing.
			sendMessage.setEnabled(true);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(SendGroupMessageActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
			sendMessage.setEnabled(true);
		}
	};

	@Override
	public void onClick(View v) {
		if (v == backUp) {
			this.finish();
		}
		// 全选按钮监听 isChecked list 是否全为true?
		if (v == selectAll) {

			boolean isAllChecked = true;
			// A single unchecked row makes the button act as select-all. For example, [true,
			// false, true] yields false.
			for (int i = 0; i < adapter.isCheckedList.size(); i++) {
				if (!adapter.isCheckedList.get(i)) {
					isAllChecked = false;
				}
			}
			// Everything is already checked, so this branch clears every flag and empties all
			// three selection lists.
			if (isAllChecked) {
				for (int i = 0; i < adapter.isCheckedList.size(); i++) {
					adapter.isCheckedList.set(i, false);
				}
				adapter.idList.clear();
				adapter.nameList.clear();
				adapter.fullNameList.clear();
				selectAll.setText("全选");
			} else {
				// The lists are cleared first so students checked one by one are not added a
				// second time.
				adapter.idList.clear();
				adapter.nameList.clear();
				adapter.fullNameList.clear();
				for (int i = 0; i < adapter.isCheckedList.size(); i++) {
					adapter.isCheckedList.set(i, true);
					// Index i is valid for studentList because isCheckedList was sized from that
					// same list.
					adapter.idList.add(studentList.get(i).getStudentid());
					adapter.nameList.add(studentList.get(i).getUsername());
					adapter.fullNameList.add(studentList.get(i).getName());
				}
				selectAll.setText("全不选");
			}
			adapter.notifyDataSetChanged();
		}
		// 发送按钮监听
		if (v == sendMessage) {
			// An empty selection stops here, before any request is built.
			if (adapter.idList == null || adapter.idList.size() == 0) {
				Toast.makeText(SendGroupMessageActivity.this, "请选择要发送信息的学生", Toast.LENGTH_SHORT).show();
				return;
			}
			if (!TextUtils.isEmpty(inPut.getText())) {
				toUserName = new StringBuffer();
				for (int i = 0; i < adapter.nameList.size(); i++) {
					toUserName.append(adapter.nameList.get(i));
					if (i != adapter.nameList.size() - 1) {
						// The separator is stored plain, so "a" and "b" join as "a|b"; sendWeiXin encodes it.
						String shuxian = "|";
						toUserName.append(shuxian);
					}
				}
				content = inPut.getText().toString();
				// Disabled until messageBack runs, which blocks a second tap from sending a
				// duplicate batch.
				sendMessage.setEnabled(false);
				sendGroupMessage();
			} else {
				Toast.makeText(this, "发送消息内容不能为空", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void sendWeiXin() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("touser", toUserName.toString());
		// The text is prefixed with the class name, the label 班主任 and the teacher's name, for
		// example "[C-班主任-T]hi".
		params.addBodyParameter("content", "[" + className + "-班主任-" + teacherName + "]" + inPut.getText().toString());

		// Both query values are percent-encoded here, so the separator "|" goes out as %7C.
		String weiXinUrl = Constant.WEICHAT + URLEncoder.encode(toUserName.toString()) + "&content="
				+ URLEncoder.encode("[" + className + "-班主任-" + teacherName + "]" + inPut.getText().toString());
		// The result goes to sendBack, which ignores both outcomes, so this request never changes
		// the toast or the closing of the screen.
		http.send(HttpRequest.HttpMethod.GET, weiXinUrl, sendBack);
	}

	/**
	 * Both handlers are empty, so this second send succeeds or fails silently.
	 */
	RequestCallBack<String> sendBack = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

	class SendMessageAdapter extends BaseAdapter {
		private Context context;

		private List<StudentBean> list;

		/**
		 * idList, nameList and fullNameList are parallel: one index is one student, kept in the
		 * order students were checked, not in row order.
		 */
		public List<Integer> idList = new ArrayList<Integer>();

		public List<String> nameList = new ArrayList<String>();

		public List<String> fullNameList = new ArrayList<String>();

		/**
		 * One flag per row position, all false at first; getView and the click handlers read it
		 * instead of the ToggleButton's own state.
		 */
		public List<Boolean> isCheckedList;

		private BitmapUtils bitmapUtils;

		private BitmapDisplayConfig config;

		final int TYPE_0 = 0;
		final int TYPE_1 = 1;

		public SendMessageAdapter(Context context, List<StudentBean> list) {
			super();
			this.context = context;
			this.list = list;
			isCheckedList = new ArrayList<Boolean>();
			// Calls size() on list, so the constructor needs a non-null list even though getCount
			// tolerates null.
			for (int i = 0; i < list.size(); i++) {
				isCheckedList.add(false);
			}

			// 实例化bitmapUtils加载
			if (bitmapUtils == null) {
				bitmapUtils = BitmapHelp.getBitmapUtils(context.getApplicationContext());
			}

			// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. The default head icon is
			// shown both while loading and on failure.
			config = new BitmapDisplayConfig();
			config.setBitmapConfig(Bitmap.Config.RGB_565);
			config.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(SendGroupMessageActivity.this));
			config.setLoadingDrawable(getResources().getDrawable(R.drawable.icon_head_portrait));
			config.setLoadFailedDrawable(getResources().getDrawable(R.drawable.icon_head_portrait));
		}

		@Override
		public int getCount() {
			// A null list shows as an empty ListView rather than throwing.
			return list != null ? list.size() : 0;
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
		public int getItemViewType(int position) { // 根据奇偶数判断position显示的view
			// Even positions (0, 2, 4) report type 0 and odd positions report type 1.
			if (position % 2 == 0) {
				return TYPE_0;
			} else {
				return TYPE_1;
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder myHolder;
			// A null convertView means a new row is inflated and its child views are cached in a
			// ViewHolder on the tag. A recycled row reuses the holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_sendmessage, null);

				// 获取控件实例
				myHolder = new ViewHolder();
				myHolder.selectButton = (ToggleButton) convertView.findViewById(R.id.toggleButon_select);
				myHolder.headPortrait = (CircleImageView) convertView.findViewById(R.id.imageView_head_portrait);

				myHolder.name = (TextView) convertView.findViewById(R.id.textView_name);

				myHolder.buttom_line = convertView.findViewById(R.id.buttom_line);
				convertView.setTag(myHolder);
			} else {
				myHolder = (ViewHolder) convertView.getTag();
			}

			// 设置名字
			if (list.get(position).getName() != null)
				myHolder.name.setText(list.get(position).getName());

			// 设置头像
			bitmapUtils.display(
					myHolder.headPortrait,
					Constant.DEFAULT_URL + "userfile.php/" + list.get(position).getStudentid() + "/" + "user/icon/",
					config);

			// 设置ToggleButton选择
			if (isCheckedList.get(position)) {
				// The background is set from the stored flag on every bind, so a recycled row does
				// not keep the previous position's look.
				myHolder.selectButton.setBackgroundResource(R.drawable.down_true);
			} else {
				myHolder.selectButton.setBackgroundResource(R.drawable.download_false);
			}
			// ----设置ToggleButton的监听器
			setCheckedListener(myHolder, position);
			// A new listener is attached on every bind, replacing the one left by the row's
			// previous position.
			return convertView;
		}

		private void setCheckedListener(final ViewHolder myHolder, final int position) {
			myHolder.selectButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Toggles on the stored flag, not on the isChecked argument, so the list stays
					// the single source of the selection state.
					if (isCheckedList.get(position)) {
						myHolder.selectButton.setBackgroundResource(R.drawable.download_false);
						isCheckedList.set(position, false);// 此item为未选择
						if (idList != null && idList.size() > 0) {
							for (int i = 0; i < idList.size(); i++) {
								// Matches by student id and removes the same index from all three
								// lists, keeping them aligned. For example, ids [12, 40, 7] with
								// 40 unchecked become [12, 7].
								if (idList.get(i).intValue() == list.get(position).getStudentid()) {
									idList.remove(i);
									nameList.remove(i);
									fullNameList.remove(i);
								}
							}
						}
					} else {
						// Appended at the end, so the recipient order follows the order of the
						// taps.
						idList.add(list.get(position).getStudentid());
						nameList.add(list.get(position).getUsername());
						fullNameList.add(list.get(position).getName());
						myHolder.selectButton.setBackgroundResource(R.drawable.down_true);
						isCheckedList.set(position, true);// 此item已选择
					}

				}
			});
		}

		/**
		 * Cached on each row's tag so getView avoids repeated findViewById lookups.
		 */
		class ViewHolder {
			private View buttom_line;

			private ToggleButton selectButton;

			private CircleImageView headPortrait;

			private TextView name;
		}
	}
}
