/*
 * Shows one student's profile, read first from the local StudentInfo table and, when no row
 * matches or the query throws, from a web-service user-by-id lookup whose first result is shown
 * and saved if still absent. onCreate reads the intent extras before building views, because
 * initView and getDataFromDB both use studnetId as the avatar path, message target and database
 * key. The loaded StudentInfo and the display name are kept in fields that the message paths read
 * later. The send view opens SendMessageActivity. A dialog path posts an instant message and, when
 * the reply carries a non-negative msgid, sends a second GET request through sendWeiXin.
 */
package cn.com.galvovex.moodle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.entities.LoginResult;
import cn.com.galvovex.moodle.entities.StudentInfo;
import cn.com.galvovex.moodle.utils.BitmapHelp;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.CircleImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学生的详细信息界面
 */
public class StudentDetailActivity extends Activity implements
		View.OnClickListener, DialogInterface.OnDismissListener {

	// views
	private RelativeLayout back;
	private TextView studyPlace;
	private TextView specialty;
	private TextView studentName;
	private TextView name;
	private TextView sex;
	private TextView nation;
	private TextView education;
	private TextView email;
	private TextView telephone;
	private CircleImageView headPortrait;
	private TextView sendMessage;
	private TextView cancle;
	private StudentInfo student;
	private BitmapDisplayConfig config;
	private BitmapUtils bitmapUtils;
	private String headUrl = Constant.DEFAULT_URL + "userfile.php/5/user/icon/";
	private String className;
	private String userName;
	/**
	 * Student id from the "studentid" extra, 0 when the extra is missing; used as the database
	 * key, avatar path segment, lookup id and message recipient.
	 */
	private int studnetId;
	private String toName;
	/**
	 * Created by sendFrameMessage; sendResult dismisses it after a successful send, and onDismiss
	 * re-enables the send view only once it exists.
	 */
	private AlertDialog sendMessageDialog;
	private TextView sendTo;
	private TextView sendButton;
	private EditText messageEditText;
	/**
	 * Copied from studnetId in initView, so a message can only be addressed correctly after
	 * getIntentData has run.
	 */
	private int touserid;
	/**
	 * Name of the logged-in user, found by MoodleApplication.userId in initView; stays null when
	 * no row exists or the query throws, and is embedded in the text that sendWeiXin sends.
	 */
	private String teacherName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_message);
		// Must run before initView and getDataFromDB, which both read studnetId.
		getIntentData();
		initView();
		setListener();
		getDataFromDB(studnetId);
	}

	/**
	 * 实例化控件并设置图片
	 */
	private void initView() {
		back = (RelativeLayout) findViewById(R.id.iamgeView_back);
		headPortrait = (CircleImageView) findViewById(R.id.imageView_head_portrait);
		studentName = (TextView) findViewById(R.id.textView_name);
		studyPlace = (TextView) findViewById(R.id.textView_place_name);
		name = (TextView) findViewById(R.id.textView_student_name);
		specialty = (TextView) findViewById(R.id.textView_specialty_name);
		sex = (TextView) findViewById(R.id.textView_sex);
		nation = (TextView) findViewById(R.id.textView_nation);
		education = (TextView) findViewById(R.id.textView_education);
		email = (TextView) findViewById(R.id.textView_email);
		telephone = (TextView) findViewById(R.id.textView_telephone);
		sendMessage = (TextView) findViewById(R.id.textView_sendMessage);

		bitmapUtils = BitmapHelp.getBitmapUtils(this);
		config = new BitmapDisplayConfig();
		// RGB_565 stores two bytes per pixel instead of four, halving avatar memory, and decoding
		// is capped at the screen size.
		config.setBitmapConfig(Bitmap.Config.RGB_565);
		config.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(this));
		// The same default head icon is shown while the avatar loads and when loading fails.
		config.setLoadingDrawable(getResources().getDrawable(
				R.drawable.icon_head_portrait));
		config.setLoadFailedDrawable(getResources().getDrawable(
				R.drawable.icon_head_portrait));

		touserid = studnetId;
		// The avatar URL is the site root plus userfile.php/<id>/user/icon/; for id 42 that gives
		// userfile.php/42/user/icon/.
		bitmapUtils.display(
				headPortrait,
				Constant.DEFAULT_URL + "userfile.php/" + studnetId
						+ "/user/icon/", config);

		try {
			// A database error is only printed, which leaves teacherName null.
			LoginResult loginResult = MoodleApplication.db
					.findFirst(Selector.from(LoginResult.class).where("id",
							"=", MoodleApplication.userId));
			if (loginResult != null) {
				teacherName = loginResult.getName();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	private void setListener() {
		back.setOnClickListener(this);
		sendMessage.setOnClickListener(this);

	}

	private void getIntentData() {
		if (getIntent() != null) {
			// Missing extras leave the id at 0 and the class and user names null.
			studnetId = getIntent().getIntExtra("studentid", 0);
			className = getIntent().getStringExtra("className");
			userName = getIntent().getStringExtra("userName");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		}

		if (v == sendMessage) {
			Intent intent = new Intent(this, SendMessageActivity.class);
			Bundle bundle = new Bundle();
			try {
				// If no student has been loaded yet, getFullname throws, the catch below handles
				// it, and an empty username is passed instead.
				bundle.putString("username", student.getFullname());
			} catch (Exception e) {
				bundle.putString("username", "");
			}
			bundle.putString("fullname", userName);
			bundle.putString("courseName", className);
			bundle.putInt("userid", studnetId);
			bundle.putInt("index", 1);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Shows a progress indicator, then fills the views from the cached row whose studentid
	 * matches. A miss or a DbException hands over to getDetailInfo, and that request's callback
	 * dismisses the progress. The cached path sets only the name, place, email and phone views,
	 * while the network path also fills specialty, sex, nation and education.
	 */
	private void getDataFromDB(int id) {
		MyAlertMessage.showProgressBar("正在获取学生信息。。。", this);
		try {
			StudentInfo student = MoodleApplication.db
					.findFirst(Selector.from(StudentInfo.class).where(
							"studentid", "=", id));
			if (student != null) {
				this.student = student;
				studentName.setText("" + student.getFullname().trim());
				name.setText(student.getName().trim());
				studyPlace.setText(Constant.MOODLENAME);
				email.setText(student.getEmail().trim());
				telephone.setText("" + student.getPhone2().trim());
				toName = student.getFullname().trim();
				MyAlertMessage.dismissProgress();
			} else {
				// 网络获取
				getDetailInfo();
			}
		} catch (DbException e) {
			e.printStackTrace();
			getDetailInfo();
		}
	}

	/**
	 * 网络获取学生详细信息
	 */
	RequestCallBack<String> detailInfoResult = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			Toast.makeText(StudentDetailActivity.this, "获取学生信息失败",
					Toast.LENGTH_SHORT).show();
			MyAlertMessage.dismissProgress();
		}

		@Override
		public void onSuccess(ResponseInfo<String> arg0) {
			String jsonData = arg0.result;
			// Empty bodies and bodies containing "errorcode" are treated as no data; only the
			// progress indicator is dismissed.
			if (!TextUtils.isEmpty(jsonData)
					&& !jsonData.contains("errorcode")) {
				// Gson needs a TypeToken to build a generic List<StudentInfo>, because the element
				// type is erased at runtime.
				TypeToken<List<StudentInfo>> token = new TypeToken<List<StudentInfo>>() {
				};
				Gson gson = new Gson();
				List<StudentInfo> users = gson.fromJson(jsonData,
						token.getType());
				if (users != null && users.size() > 0) {
					student = users.get(0);
					studentName
							.setText("" + users.get(0).getFullname().trim());
					name.setText("" + users.get(0).getFullname().trim());
					studyPlace.setText(Constant.MOODLENAME);
					specialty.setText("" + users.get(0).getInstitution().trim());
					// The returned user's icq, skype and yahoo values fill the sex, nation and
					// education views.
					sex.setText("" + users.get(0).getIcq());
					nation.setText("" + users.get(0).getSkype());
					education.setText("" + users.get(0).getYahoo());
					email.setText("" + users.get(0).getEmail().trim());
					telephone
							.setText("" + users.get(0).getPhone2());
					toName = users.get(0).getFullname().trim();

					// The result is saved only when no row with this studentid exists yet. It is
					// tagged with studnetId, and its name is set to its fullname so that
					// getDataFromDB finds and shows it next time. Existing rows are never updated
					// here.
					try {
						StudentInfo students = MoodleApplication.db
								.findFirst(Selector.from(StudentInfo.class)
										.where("studentid", "=", studnetId));
						if (students == null) {
							StudentInfo student = users.get(0);
							student.setStudentid(studnetId);
							student.setName(student.getFullname());
							MoodleApplication.db.save(student);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
					MyAlertMessage.dismissProgress();
				} else {
					MyAlertMessage.dismissProgress();
				}
			} else {
				MyAlertMessage.dismissProgress();
			}
		}
	};

	/**
	 * 发送消息接口回调
	 */
	RequestCallBack<String> sendResult = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> arg0) {
			String result = arg0.result;
			// Only a JSON array reply is parsed, and its first element decides the outcome. optInt
			// returns 0 when msgid is missing, and that counts as success because the test is
			// msgid >= 0.
			if (result.startsWith("[")) {

				JSONArray array;
				try {
					array = new JSONArray(result);
					JSONObject obj = array.getJSONObject(0);
					int msgID = obj.optInt("msgid");
					obj.optString("errormessage");

					if (msgID >= 0) {
						if (sendButton != null) {
							sendButton.setEnabled(true);
						}
						Toast.makeText(StudentDetailActivity.this, "消息发送成功",
								Toast.LENGTH_SHORT).show();
						if (sendMessageDialog != null) {
							sendMessageDialog.dismiss();
						}
						// Runs after the dialog is dismissed; it still reads the typed text
						// through the retained messageEditText field.
						sendWeiXin();
					} else {
						sendButton.setEnabled(true);
						Toast.makeText(StudentDetailActivity.this, "消息发送失败",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(StudentDetailActivity.this, "消息发送失败",
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			// Re-enabling the button lets the user retry after a network failure.
			Toast.makeText(StudentDetailActivity.this, "消息发送失败",
					Toast.LENGTH_SHORT).show();
			if (sendButton != null) {
				sendButton.setEnabled(true);
			}
		}
	};

	/**
	 * 从网络获取信息
	 */
	private void getDetailInfo() {
		// Posts a single-user lookup (userids[0] = studnetId) in JSON format with the stored
		// token; detailInfoResult handles the reply.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		params.addBodyParameter("userids[0]", studnetId + "");
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				detailInfoResult);
	}

	/**
	 * 网络请求发送给某人消息
	 */
	private void sendMessage() {
		// Posts one instant message with textformat 0 to touserid. The text is read from the
		// dialog's EditText, so sendFrameMessage must have created the dialog first.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("messages[0][touserid]", touserid + "");
		params.addBodyParameter("messages[0][text]", messageEditText.getText()
				.toString());
		params.addBodyParameter("messages[0][textformat]", "0");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_MESSAGE_SEND_INSTANT_MESSAGES());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				sendResult);
	}

	/**
	 * 弹出发送消息对话框
	 */
	private void sendFrameMessage() {
		// The send view stays disabled while the dialog is open; onDismiss turns it back on.
		sendMessage.setEnabled(false);
		sendMessageDialog = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window content is replaced, so the findViewById calls
		// below find the inflated dialog views.
		sendMessageDialog.show();
		sendMessageDialog.setOnDismissListener(this);
		// AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its own content has no text field; clearing
		// it lets the EditText in the custom layout bring up the soft keyboard.
		sendMessageDialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		sendMessageDialog.getWindow().setContentView(
				R.layout.dialog_sendmessage);
		sendTo = (TextView) sendMessageDialog.getWindow().findViewById(
				R.id.textView_sendto);
		sendTo.setText("发给" + toName + ":");
		sendMessageDialog.getWindow().findViewById(R.id.textView_cancle)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						sendMessageDialog.dismiss();
					}
				});
		messageEditText = (EditText) sendMessageDialog.getWindow()
				.findViewById(R.id.editText_message);
		sendButton = (TextView) sendMessageDialog.getWindow().findViewById(
				R.id.textView_send);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (TextUtils.isEmpty(messageEditText.getText())) {
					Toast.makeText(StudentDetailActivity.this, "发送内容不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					// Disabling the button blocks duplicate sends until sendResult re-enables it.
					sendButton.setEnabled(false);
					sendMessage();
				}
			}
		});
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (sendMessageDialog != null) {
			sendMessage.setEnabled(true);
		}
	}

	/**
	 * Builds the text as "[" + className + "-班主任-" + teacherName + "]" followed by the typed
	 * message; for class A, teacher B and text hi it sends [A-班主任-B]hi. The encoded userName is
	 * appended directly to Constant.WEICHAT and followed by &content=, so the request depends on
	 * that prefix's format.
	 */
	private void sendWeiXin() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("touser", userName);
		params.addBodyParameter("content", "[" + className + "-班主任-"
				+ teacherName + "]" + messageEditText.getText().toString());
		// Both query values are percent-encoded, as in SendGroupMessageActivity.
		http.send(HttpRequest.HttpMethod.GET, Constant.WEICHAT + URLEncoder.encode(userName)
				+ "&content=" + URLEncoder.encode("[" + className + "-班主任-" + teacherName + "]"
				+ messageEditText.getText().toString()), sendBack);
	}

	/**
	 * Both outcomes of the sendWeiXin request are ignored.
	 */
	RequestCallBack<String> sendBack = new RequestCallBack<String>() {

		@Override
		public void onSuccess(ResponseInfo<String> arg0) {

		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {

		}
	};
}
