/*
 * Verifies a phone number with a code from the server, then updates the current user's phone
 * number and saves the login details before opening the home screen. Pressing getcode checks the
 * number's format and requests a code, and codeResult keeps the reply in mCode. Pressing setcode
 * compares the typed code with mCode and sets flag. Pressing sure calls changePhone only once flag
 * is true. On a "true" result phoneResult updates the cached user, writes the login fields from
 * the starting intent to two preference files and starts HomeActivity.
 */
package cn.com.galvovex.moodle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.beans.Code;
import cn.com.galvovex.moodle.beans.ReplySuccess;
import cn.com.galvovex.moodle.entities.UserResult;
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

public class TelCheckActivity extends FragmentActivity implements
		View.OnClickListener {
	/**
	 * sure confirms the change, getcode requests a code and setcode checks the typed code.
	 */
	private TextView sure, getcode, setcode;
	private EditText tel, code;
	private SharedPreferences mySharedPreferences;
	private SharedPreferences.Editor edit;
	private SharedPreferences myShare;
	private SharedPreferences.Editor editor;
	private Gson gson = new Gson();
	/**
	 * Set only on the getcode click, so the number used by changePhone is the one a code was
	 * requested for, not later edits to the field.
	 */
	private String phoneNum;
	private Code mCode;
	/**
	 * Becomes true only when the typed code matches mCode and is not reset in this class.
	 */
	private boolean flag = false;
	private String userName;
	private String password;
	private String check;
	private int pt;
	private String toRole;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tel_check);
		initView();
		setAllListener();

	}

	public void initView() {
		sure = (TextView) findViewById(R.id.tel_code_sure);
		getcode = (TextView) findViewById(R.id.tel_getcode);
		setcode = (TextView) findViewById(R.id.tel_setcode);
		tel = (EditText) findViewById(R.id.tel_haoma);
		code = (EditText) findViewById(R.id.tel_code);
		mySharedPreferences = getSharedPreferences("moodle",
				MODE_PRIVATE);
		edit = mySharedPreferences.edit();

		myShare = getSharedPreferences("autologin", MODE_PRIVATE);
		editor = myShare.edit();

		// The starting intent must carry extras with userName, password, check, position and
		// torole; they are written to preferences after a successful change.
		Bundle bundle = getIntent().getExtras();
		userName = bundle.getString("userName");
		password = bundle.getString("password");
		check = bundle.getString("check");
		pt = bundle.getInt("position");
		toRole = bundle.getString("torole");

	}

	public void setAllListener() {
		sure.setOnClickListener(this);
		getcode.setOnClickListener(this);
		setcode.setOnClickListener(this);
	}

	// 获取验证码信息
	public void getCodeInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("phone", phoneNum);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getGET_VERIFICATION_CODE());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, codeResult);

	}

	/**
	 * Either outcome makes getcode clickable again. A non-null code in the reply means a code was
	 * sent; otherwise the server's message is shown.
	 */
	RequestCallBack<String> codeResult = new RequestCallBack<String>() {

		@Override
		public void onFailure(HttpException error, String msg) {
			getcode.setClickable(true);
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("code", responseInfo.result);
			getcode.setClickable(true);
			mCode = gson.fromJson(responseInfo.result, Code.class);
			if (mCode.getCode() != null) {
				Toast.makeText(TelCheckActivity.this, "验证码已发送", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(TelCheckActivity.this, mCode.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	// 验证码验证成功后修改手机号
	public void changePhone() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("users[0][id]", MoodleApplication.userId);
		params.addBodyParameter("users[0][phone2]", phoneNum);
		// The typed code is sent along with the new phone2 value.
		params.addBodyParameter("code", code.getText().toString());
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_USER_UPDATE_USERS());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				phoneResult);
	}

	/**
	 * A failed request shows nothing, and sure stays usable for a retry.
	 */
	RequestCallBack<String> phoneResult = new RequestCallBack<String>() {
		@Override
		public void onFailure(HttpException error, String msg) {
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("phoneChange", responseInfo.result);
			ReplySuccess message = gson.fromJson(responseInfo.result,
					ReplySuccess.class);
			// Compared as the string "true", so a null result takes the else branch.
			if ("true".equals(message.getResult())) {

				try {
					// Updates the cached user row so screens reading the database see the new
					// number; if no row exists, that step is skipped.
					UserResult bean = MoodleApplication.db
							.findFirst(Selector.from(UserResult.class)
									.where("id", "=", MoodleApplication.userId));
					if (bean != null) {
						bean.phone2 = phoneNum;
						MoodleApplication.db.saveOrUpdate(bean);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}

				Toast.makeText(TelCheckActivity.this, "修改成功", Toast.LENGTH_SHORT)
						.show();

				// 提交信息
				edit.putString("moodleurl", Constant.DEFAULT_URL);
				edit.putString("userName", userName);
				edit.putString("password", password);
				edit.putString("teacher", check);
				edit.putInt("position", pt);
				edit.putString("role", toRole);
				edit.commit();

				// 同样的信息保存到 autologin 配置
				editor.putString("moodleurl", Constant.DEFAULT_URL);
				editor.putString("userName", userName);
				editor.putString("password", password);
				editor.putString("teacher", check);
				editor.putInt("position", pt);
				editor.putString("role", toRole);
				editor.putString("userId", MoodleApplication.userId);
				editor.putInt("urlversion", MoodleApplication.verion);
				editor.putInt("moodleid", Integer.valueOf(Constant.ID));
				editor.commit();
				// The role is taken from the "check" extra, the value also stored under "teacher".
				MoodleApplication.ROLE = check;
				Intent intent = new Intent(TelCheckActivity.this,
						HomeActivity.class);
				startActivity(intent);
				finish();
			} else
				Toast.makeText(TelCheckActivity.this, message.getMessage(),
						Toast.LENGTH_SHORT).show();

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tel_code_sure:
			if (flag) {
				changePhone();
			} else {
				Toast.makeText(this, "请先提交正确验证码", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tel_getcode:
			phoneNum = tel.getText().toString();
			if (TextUtils.isEmpty(phoneNum)) {
				Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
			} else {
				// Eleven digits, starting with 1 and then 3, 5 or 8. For example 13812345678
				// matches, 17012345678 fails on its second digit and the ten-digit 1381234567
				// fails on length.
				if (phoneNum.matches("[1][358]\\d{9}")) {
					// Stays unclickable until codeResult handles the reply, so only one request is
					// pending.
					getcode.setClickable(false);
					getCodeInfo();
				} else {
					Toast.makeText(this, "手机号格式错误", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.tel_setcode:
			String stringcode = code.getText().toString();
			// mCode is null until a code reply arrives, and its code is null when the server
			// reported an error.
			if (mCode != null && mCode.getCode() != null) {
				if (!TextUtils.isEmpty(stringcode)) {
					if (stringcode.equals(mCode.getCode())) {
						flag = true;
						Toast.makeText(this, "验证成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "请填写验证码", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请先获取验证码", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

}
