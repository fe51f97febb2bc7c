/*
 * Lets a user post a text message to every student of a chosen class. onCreate must run
 * getClassData, initView and getQueryData in that order: the class list is loaded from the local
 * database, the first class fills classId, and then that class's students are loaded. Students
 * come from local relation and student tables when both return rows, or else from the course-users
 * web endpoint, whose result is cached locally. A dropdown of classes changes classId and reloads
 * the students. Sending builds one indexed message entry per loaded student in a single POST, and
 * a reply with a positive msgid is saved as a local MessageResult.
 */
package cn.com.galvovex.moodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.beans.StudentBean;
import cn.com.galvovex.moodle.entities.ClassStudentRelation;
import cn.com.galvovex.moodle.entities.MessageResult;
import cn.com.galvovex.moodle.entities.MyClassBean;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.HttpHelper;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassActionActivity extends Activity implements View.OnClickListener {
	private EditText et_message;
	private TextView tv_send, tv_cancle, tv_course, tv_type, tv_title;
	private LinearLayout ll_course_choice;
	/**
	 * Unused by the code here; the recipients are taken from mStudentList.
	 */
	private List<Integer> idList = new ArrayList<Integer>();
	/**
	 * Filled by getClassData before initView runs; it stays null only if the database read throws.
	 */
	private List<MyClassBean> classList;
	/**
	 * Selected class; initView sets it from the first class and the popup's item click changes it,
	 * and both the local query and the web request read it.
	 */
	private int classId;
	private String message, className;
	private HttpUtils http;
	private PopupWindow mPopupWindow;
	/**
	 * Recipients of sendMessage. The local query and the web callback both clear it and refill it,
	 * so it only ever holds the students of the most recently queried class.
	 */
	private List<StudentBean> mStudentList = new ArrayList<StudentBean>();
	private Gson gson = new Gson();
	private PopupWindowAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_teach_action);
		getClassData();
		initView();
		getQueryData();
	}

	/**
	 * Wires the views and, when classes exist, preselects the first one. With an empty class list
	 * classId keeps its default of 0 and the course label stays as the layout set it.
	 */
	private void initView() {
		http = HttpHelper.getInstence(this);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_type = (TextView) this.findViewById(R.id.tv_type);
		tv_course = (TextView) this.findViewById(R.id.tv_course);
		et_message = (EditText) this.findViewById(R.id.et_message);
		ll_course_choice = (LinearLayout) this
				.findViewById(R.id.ll_course_choice);
		tv_cancle = (TextView) this.findViewById(R.id.tv_cancle);
		tv_send = (TextView) this.findViewById(R.id.tv_send);
		tv_title.setText("发布班级事务");
		tv_type.setText("班级");
		et_message.setHint("输入班级事务内容");
		tv_send.setOnClickListener(this);
		tv_cancle.setOnClickListener(this);
		ll_course_choice.setOnClickListener(this);
		if (classList != null && classList.size() > 0) {
			tv_course.setText(classList.get(0).getName());
			classId = classList.get(0).getId();
			className = classList.get(0).getName();
		}
	}

	/**
	 * An empty result becomes an empty list so initView's size check is safe. On a DbException the
	 * exception is only printed.
	 */
	private void getClassData() {
		try {
			classList = MoodleApplication.db.findAll(MyClassBean.class);
			if (classList == null) {
				classList = new ArrayList<MyClassBean>();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the student ids related to classId, then loads those students. The network fallback
	 * runs when there are no relation rows, when there are relation rows but no matching students,
	 * or when the database throws. The progress dialog is dismissed here only on the local hit; on
	 * the other paths getStudentListResult dismisses it.
	 */
	private void getQueryData() {
		MyAlertMessage.showProgressBar("正在获取学生信息。。。", this);
		try {

			List<ClassStudentRelation> relationList = MoodleApplication.db
					.findAll(Selector.from(ClassStudentRelation.class).where(
							"classId", "=", classId));
			if (relationList != null && relationList.size() > 0) {
				List<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < relationList.size(); i++) {
					list.add(relationList.get(i).getStudentId());
				}
				List<StudentBean> stuList = MoodleApplication.db
						.findAll(Selector.from(StudentBean.class).where("id",
								"in", list));
				if (stuList != null && stuList.size() > 0) {
					mStudentList.clear();
					mStudentList.addAll(stuList);
					MyAlertMessage.dismissProgress();
				} else {
					getStudentList();
				}
			} else {
				getStudentList();
			}
		} catch (DbException e) {
			e.printStackTrace();
			getStudentList();
		}

	}

	/**
	 * Asynchronous GET; the path is BASEURL + "course/cusers/" + classId + "/" + Constant.ID, so
	 * classId 7 gives ".../course/cusers/7/" followed by ID.
	 */
	private void getStudentList() {
		http.send(
				HttpRequest.HttpMethod.GET,
				Constant.BASEURL + "course/cusers/" + classId + "/" + Constant.ID,
				getStudentListResult);
	}

	/**
	 * Expects a JSON object whose boolean "status" gates the work and whose "message" string holds
	 * a JSON array of students. For each student a relation row (classId, studentId) is saved only
	 * if no row with that pair exists yet, so repeated fetches add no duplicate rows. The students
	 * themselves go through saveOrUpdateAll. A false status leaves mStudentList unchanged.
	 */
	RequestCallBack<String> getStudentListResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> arg0) {
			String result = arg0.result;
			try {
				JSONObject object = new JSONObject(result);
				boolean status = object.optBoolean("status");
				String message = object.optString("message");
				if (status) {
					TypeToken<List<StudentBean>> typeToken = new TypeToken<List<StudentBean>>() {
					};
					List<StudentBean> list = gson.fromJson(message,
							typeToken.getType());
					List<ClassStudentRelation> caList = new ArrayList<ClassStudentRelation>();
					if (list != null && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							ClassStudentRelation csRelation = new ClassStudentRelation();
							csRelation.setStudentId(list.get(i).getId());
							csRelation.setClassId(classId);
							caList.add(csRelation);
							try {
								ClassStudentRelation csr = MoodleApplication.db
										.findFirst(Selector
												.from(ClassStudentRelation.class)
												.where("classId",
														"=",
														classId)
												.and("studentId",
														"=", list.get(i)
																.getId()));
								if (csr == null) {
									MoodleApplication.db
											.save(csRelation);
								}
							} catch (DbException e) {
								// A failed lookup or save for one student is printed and the loop
								// moves on to the next student.
								e.printStackTrace();
							}

						}
						try {
							MoodleApplication.db
									.saveOrUpdateAll(list);
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					mStudentList.clear();
					// A true status with an empty or missing message parses to null: no students.
					if (list != null) {
						mStudentList.addAll(list);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs after both a parsed reply and a JSONException, so the dialog opened by
			// getQueryData is always closed on success.
			MyAlertMessage.dismissProgress();

		}

		@Override
		public void onFailure(com.lidroid.xutils.exception.HttpException arg0,
				String arg1) {
			MyAlertMessage.dismissProgress();
		}
	};

	/**
	 * Builds the popup only once and reuses it, with the adapter reading classList directly. When
	 * it already exists, it is dismissed before being shown again below the course row.
	 */
	public void createPopulWindow() {
		if (mPopupWindow == null) {

			View contentView = LayoutInflater.from(this).inflate(
					R.layout.window_listview, null);
			mPopupWindow = new PopupWindow(contentView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, false);
			mPopupWindow.setOnDismissListener(onDismissListener);
			ListView mListView = (ListView) contentView
					.findViewById(R.id.window_listview);
			adapter = new PopupWindowAdapter();
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// The position indexes classList directly because the adapter maps row n to
					// classList.get(n).
					classId = classList.get(position).getId();
					className = classList.get(position).getName();
					tv_course.setText(className);

					mPopupWindow.dismiss();
					// The popup is dismissed before the reload, and the reload replaces
					// mStudentList for the new class.
					getQueryData();
				}
			});

		} else {
			mPopupWindow.dismiss();
		}

		// The background, focusable and outside-touch settings are applied after showAsDropDown,
		// and update() pushes them to the window that is already showing.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.showAsDropDown(ll_course_choice, 0, 0);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.update();

	}

	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.ll_course_choice:
			createPopulWindow();
			break;
		case R.id.tv_send:
			message = et_message.getText().toString();
			if (!TextUtils.isEmpty(message)) {
				// The send button stays disabled until sendResult re-enables it in either
				// onSuccess or onFailure, which blocks double submission.
				tv_send.setEnabled(false);
				sendMessage();
			} else {
				Toast.makeText(this, "发送消息不能为空", Toast.LENGTH_SHORT).show();
			}
			break;

		}
	}

	private void sendMessage() {
		// Uses a fresh HttpUtils instead of the shared instance from HttpHelper, and posts to
		// SITE_INFO_URL with the web-service token and a function name from WsfunctionUrlHelper.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		// founder_type is attached under messages[0] here and under every messages[i] below.
		params.addBodyParameter("messages[0][founder_type]", "3");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_MESSAGE_SEND_INSTANT_MESSAGES());
		if (mStudentList != null && mStudentList.size() > 0) {
			// Example with two students: messages[0][touserid], messages[0][founder_type],
			// messages[0][text] and messages[0][textformat], then the same four keys under
			// messages[1]. With no students, only messages[0][founder_type] is sent beside the
			// common fields.
			for (int i = 0; i < mStudentList.size(); i++) {
				// touserid comes from getStudentid(), not from getId(), which is used for the
				// relation rows.
				params.addBodyParameter("messages[" + i + "][touserid]",
						mStudentList.get(i).getStudentid() + "");
				params.addBodyParameter("messages[" + i + "][founder_type]", "3");
				params.addBodyParameter("messages[" + i + "][text]", message);
				params.addBodyParameter("messages[" + i + "][textformat]", "1");
			}
		}
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, sendResult);

	}

	/**
	 * The reply is read as a JSON array, and only its first element's msgid and errormessage
	 * decide between success and error.
	 */
	RequestCallBack<String> sendResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("ddd", responseInfo.result);
			String result = responseInfo.result;
			try {
				// A non-array reply, an empty array, a parseInt failure on the user id, or a
				// database error all end in the catch block, which shows the failure toast.
				JSONArray arr = new JSONArray(result);
				JSONObject object = arr.getJSONObject(0);
				int mesg = object.optInt("msgid");
				String errmessage = object.optString("errormessage");
				// The input is cleared only when msgid is positive; otherwise the error is shown.
				if (mesg > 0) {
					et_message.setText("");
					MessageResult sendMessage = new MessageResult();
					sendMessage.setSmallmessage(message);
					sendMessage.setUseridfrom(Integer
							.parseInt(MoodleApplication.moodleUserId));
					// The saved record has no single recipient: useridto is 0 and the class name
					// is stored as the subject.
					sendMessage.setUseridto(0);
					// Stored in seconds, so 12,345 ms becomes 12.
					sendMessage.setTimecreated(System.currentTimeMillis() / 1000);
					sendMessage.setUserfromfullname(MoodleApplication.trueName);
					sendMessage.setRead(1);
					sendMessage.setSubject(className);
					sendMessage.setFounderType(3);
					// The local record takes the server's msgid as its id.
					sendMessage.setId(mesg);
					MoodleApplication.db.save(sendMessage);
					InputMethodManager imm = (InputMethodManager) ClassActionActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// 隐藏软键盘
					imm.hideSoftInputFromWindow(et_message.getWindowToken(), 0);
					Toast.makeText(ClassActionActivity.this, "发送成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(ClassActionActivity.this, errmessage,
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(ClassActionActivity.this, "发送失败",
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			// Re-enables sending whatever the outcome of parsing and saving.
			tv_send.setEnabled(true);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Toast.makeText(ClassActionActivity.this, "发送失败",
					Toast.LENGTH_SHORT).show();
			tv_send.setEnabled(true);
		}

	};

	/**
	 * Lists class names for the popup, with row n showing classList.get(n), and reuses rows
	 * through ViewHolder.get.
	 */
	class PopupWindowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return classList.size();
		}

		@Override
		public Object getItem(int position) {
			return classList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ClassActionActivity.this)
						.inflate(R.layout.pupop_item, null);
			}
			TextView pupopItem = ViewHolder.get(convertView, R.id.pupop_item);
			pupopItem.setText(classList.get(position).getName());

			return convertView;
		}
	}

}
