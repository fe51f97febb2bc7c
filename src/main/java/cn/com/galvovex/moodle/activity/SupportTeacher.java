/*
 * Shows the teachers of one course and lets the user send them a group message. onCreate reads the
 * course id from the intent and lists matching TeacherInfo rows from the local database; when
 * there are none, getCourseNumberList fetches them over HTTP, and courseNumberResult stores them
 * and rebuilds the list. Pull-to-refresh runs the same fetch again. The sendMessage tap puts the
 * adapter into selection mode and shows the bottom bar, where chosen ids gather in adapter.idList.
 * sendGroupMessage posts one message entry per id, and messageBack reports the result.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.SuppTeacherAdapter;
import cn.com.galvovex.moodle.beans.Message;
import cn.com.galvovex.moodle.beans.TeacherInfo;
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

import java.util.List;

//支持老师
public class SupportTeacher extends Activity implements View.OnClickListener {

	private RelativeLayout teacher_back;
	private XCustomListView support_teacher_lv;
	private SuppTeacherAdapter adapter;
	private TextView sendMessage;
	/**
	 * Rows for the current course, filled from the database. The send and select-all handlers work
	 * on this list, so it stays null until a query finds rows.
	 */
	private List<TeacherInfo> teachers;
	private static Gson gson = new Gson();
	private View view;
	private TextWatcher textWatcher;
	/**
	 * Copied from TeacherInfo rows or from the server reply, then written back onto each saved
	 * row.
	 */
	private int sc;
	private int tc;
	/**
	 * Starts as the "CourseId" intent extra; courseNumberResult overwrites it with the id parsed
	 * from the reply.
	 */
	private int courseId;
	private LinearLayout linearLayout_buttoms;
	private EditText editText_messages;
	private TextView button_send_messages;
	private Button button_select_alls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.supp_teacher);
		support_teacher_lv = (XCustomListView) findViewById(R.id.supp_teacher_lv);
		teacher_back = (RelativeLayout) findViewById(R.id.tea_back);
		sendMessage = (TextView) findViewById(R.id.sendMessage);
		linearLayout_buttoms = (LinearLayout) findViewById(R.id.linearLayout_buttoms);
		editText_messages = (EditText) findViewById(R.id.editText_messages);
		button_send_messages = (TextView) findViewById(R.id.button_send_messages);
		button_select_alls = (Button) findViewById(R.id.button_select_alls);
		support_teacher_lv.setPullRefreshEnable(true);
		support_teacher_lv.setPullLoadEnable(false);
		support_teacher_lv.setXListViewListener(new XCustomListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// A refresh refetches from the network only while flag is set.
				if (flag) {
					dbRefresh();
					Toast.makeText(SupportTeacher.this, "正在刷新数据", Toast.LENGTH_SHORT)
							.show();
				}
				// Stops the pull-to-refresh indicator at once, without waiting for the request to
				// finish.
				support_teacher_lv.stop();
			}

			@Override
			public void onLoadMore() {

			}
		});
		// 获取传递过来的数据
		courseId = this.getIntent().getExtras().getInt("CourseId");
		// 如果数据库有值就不再走网络
		try {
			// Query by courseId; if the database holds no rows for the course, the network fetch
			// below runs instead.
			teachers = MoodleApplication.db.findAll(Selector.from(
					TeacherInfo.class).where("courseId", "==", courseId));
			if (teachers != null && teachers.size() >= 1) {
				// Every row is visited, so sc and tc end up with the values from the last row.
				for (TeacherInfo t : teachers) {
					sc = t.getSc();
					tc = t.getTc();
				}
				adapter = new SuppTeacherAdapter(this, teachers);
				support_teacher_lv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				// The callback loads the list asynchronously, so teachers stays null until the
				// reply arrives.
				getCourseNumberList();
			}
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		teacher_back.setOnClickListener(this);
		sendMessage.setOnClickListener(this);
		button_send_messages.setOnClickListener(this);
		// 输入框监听器
		editText_messages.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The send button is enabled and drawn white only while the box holds text,
				// otherwise disabled and grey.
				String message = editText_messages.getText().toString();
				if (!TextUtils.isEmpty(message)) {
					button_send_messages.setEnabled(true);
					button_send_messages.setTextColor(Color.WHITE);
				} else {
					button_send_messages.setEnabled(false);
					button_send_messages.setTextColor(Color.GRAY);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	// 点击事件
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.sendMessage:
			Log.i("ooo", teachers + "");
			// The selection bar opens only after teachers have loaded; with no teachers the send
			// button is simply hidden.
			if (teachers != null && teachers.size() >= 1) {
				// 隐藏发送按钮
				if (flag) {
					// Passes flag to the adapter and invalidates the list so every row is redrawn
					// with the new tag.
					adapter.setTag(flag);
					adapter.notifyDataSetInvalidated();
					sendMessage.setVisibility(View.INVISIBLE);
				}
				linearLayout_buttoms.setVisibility(View.VISIBLE);
			} else {
				sendMessage.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.tea_back:
			this.finish();
			break;
		// 发送群消息
		case R.id.button_send_messages:
			// 传递过来的名单是否为空
			if (adapter.idList == null || adapter.idList.size() == 0) {
				// A message needs at least one selected id in the adapter's idList.
				Toast.makeText(this, "请选择要发送信息的学生", Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (TextUtils.isEmpty(editText_messages.getText())) {
					Toast.makeText(this, "发送消息内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				} else {
					// Disabled to block a second send; both messageBack branches turn it back on.
					button_send_messages.setEnabled(false);
					sendGroupMessage();
				}
			}
			break;
		default:
			break;
		}
		// The select-all listener is attached inside onClick, so it only works after one of the
		// views above has been tapped.
		button_select_alls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// true全选
				if (no) {
					// Marks every position as selected in the adapter's shared map, then adds each
					// teacher id to idList, skipping ids already in it.
					for (int i = 0; i < teachers.size(); i++) {
						SuppTeacherAdapter.getIsSelected().put(i, true);
					}
					adapter.notifyDataSetChanged();
					for (TeacherInfo t : teachers) {
						if (!adapter.idList.contains(t.getMteacherid())) adapter.idList.add(t.getMteacherid());
					}
					button_select_alls.setText("全不选");
					sendMessage.setEnabled(true);
					no = false;
				} else {
					// Clears only the positions that are currently set, then removes each teacher
					// id from idList.
					for (int i = 0; i < teachers.size(); i++) {
						if (SuppTeacherAdapter.getIsSelected().get(i)) {
							SuppTeacherAdapter.getIsSelected().put(i, false);
						}
					}
					adapter.notifyDataSetChanged();
					for (TeacherInfo t : teachers) {
						adapter.idList.remove(t.getMteacherid());
					}
					button_select_alls.setText("全选");
					sendMessage.setEnabled(true);
					no = true;
				}
			}
		});
	}

	/**
	 * True means the next select-all tap selects everything; each tap flips it.
	 */
	boolean no = true;
	/**
	 * Gates both the refresh fetch and switching the adapter into selection mode.
	 */
	boolean flag = true;

	private void getCourseNumberList() {
		HttpUtils http = new HttpUtils();
		// The path is course id and Constant.ID joined under "course/courseus"; a course id of 5
		// gives ".../course/courseus/5/" followed by Constant.ID.
		String str = Constant.BASEURL + "course/courseus" + "/" + courseId
				+ "/" + Constant.ID;
		http.send(HttpRequest.HttpMethod.GET, str, courseNumberResult);
	}

	// 成员解析
	RequestCallBack<String> courseNumberResult = new RequestCallBack<String>() {
		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.i("a", responseInfo.result);
			// The reply is parsed as a Number bean whose message list holds the teachers, counts
			// and course id.
			cn.com.galvovex.moodle.beans.Number num = gson.fromJson(responseInfo.result,
					cn.com.galvovex.moodle.beans.Number.class);
			List<Message> message = num.getMessage();
			for (Message m : message) {
				List<TeacherInfo> tea_info = m.getTeacher();
				sc = m.getStudentCount();
				tc = m.getTeacherCount();
				// Each message replaces courseId, so the reload below uses the id from the last
				// message in the reply.
				courseId = Integer.parseInt(m.getCourseid());
				if (tea_info != null && tea_info.size() >= 1) {
					try {
						for (TeacherInfo t : tea_info) {
							// Tags every teacher with the course and counts so the onCreate query
							// can find the rows later.
							t.setCourseId(courseId + "");
							t.setSc(sc);
							t.setTc(tc);
							try {
								// An existing row matching both course and teacher name is updated
								// in place; otherwise the new row is inserted, which keeps
								// repeated refreshes from duplicating teachers.
								TeacherInfo in = MoodleApplication.db
										.findFirst(Selector
												.from(TeacherInfo.class)
												.where("courseId", "==",
														courseId)
												.and("teachername", "==",
														t.getTeachername()));

								if (in != null) {
									in.setTeachername(t.getTeachername());
									in.setMoodlename(t.getMoodlename());
									MoodleApplication.db.saveOrUpdate(in);
								} else {
									MoodleApplication.db.save(t);
								}
							} catch (DbException e) {
								e.printStackTrace();
							}

						}
					} catch (Exception e) {
						Toast.makeText(SupportTeacher.this, "返回教师数据为空!",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			try {
				// The list is rebuilt from the database, not from the reply, so stored rows from
				// earlier fetches show as well.
				teachers = MoodleApplication.db.findAll(Selector.from(
						TeacherInfo.class).where("courseId", "==", courseId));
				if (teachers == null || teachers.size() < 1) {
					Toast.makeText(SupportTeacher.this, "教师信息为null",
							Toast.LENGTH_SHORT).show();
					sendMessage.setVisibility(View.INVISIBLE);
				} else {
					adapter = new SuppTeacherAdapter(SupportTeacher.this,
							teachers);
					support_teacher_lv.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {

		}

	};

	// 发送群消息
	private void sendGroupMessage() {
		// Builds a form POST to the site web-service endpoint: format, token and function name,
		// then the messages array.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_MESSAGE_SEND_INSTANT_MESSAGES());
		if (adapter.idList != null && adapter.idList.size() > 0) {

			// Each selected id gets its own indexed entry with the same text; two ids produce
			// messages[0] and messages[1], each with touserid, text and textformat "1".
			for (int i = 0; i < (adapter.idList).size(); i++) {
				params.addBodyParameter("messages[" + i + "][touserid]", ""
						+ adapter.idList.get(i));
				params.addBodyParameter("messages[" + i + "][text]",
						editText_messages.getText().toString());
				params.addBodyParameter("messages[" + i + "][textformat]", "1");
			}
		}
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				messageBack);
	}

	// 群消息返回结果
	RequestCallBack<String> messageBack = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> arg0) {
			String result = arg0.result;
			// 只有结果数组算发出：错误对象（如令牌过期）或空内容按发送失败提示
			if (!result.startsWith("[")) {
				onFailure(null, result);
				return;
			}
			// Only a reply that starts with "[" reaches this line; the screen then closes.
			Toast.makeText(SupportTeacher.this, "消息已发送", Toast.LENGTH_SHORT)
					.show();
			finish();
			button_send_messages.setEnabled(true);
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			Toast.makeText(SupportTeacher.this, "消息发送失败", Toast.LENGTH_SHORT)
					.show();
			button_send_messages.setEnabled(true);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Public entry point for the refresh listener; it reuses the network fetch.
	 */
	public void dbRefresh() {
		getCourseNumberList();
	}
}
