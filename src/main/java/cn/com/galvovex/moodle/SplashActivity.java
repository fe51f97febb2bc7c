/*
 * Plays a one-second fade-in on the logo and uses its callbacks to order start-up. When the
 * animation starts, saved login fields are read from the "autologin" and "moodle" preferences into
 * MoodleApplication's static fields, and the server address is reset. When it ends, the network is
 * checked. Then either LoginActivity opens because saved credentials are incomplete, or a login
 * request runs, and its callback opens HomeActivity or LoginActivity and finishes this screen.
 * Role "3" logs in through login_headteacher; other roles request a token through getToken.
 */
package cn.com.galvovex.moodle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import cn.com.galvovex.moodle.beans.SetPassword;
import cn.com.galvovex.moodle.beans.TeacherResult;
import cn.com.galvovex.moodle.entities.LoginResult;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.HttpHelper;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.AlertDialog;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class SplashActivity extends Activity {
	private RelativeLayout rCollegeIcon;
	private SharedPreferences myShare;
	private SharedPreferences.Editor editor;
	private String userName, password, check, toRole, userId, defaultUrl,
			moodleUserId;
	private static Gson gson = new Gson();
	private HttpUtils http;
	private int urlVersion;
	private String Id;
	private SharedPreferences mySharedPreferences;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Shared client used by getToken; login_headteacher builds its own HttpUtils instead.
		http = HttpHelper.getInstence(getApplicationContext());
		this.rCollegeIcon = (RelativeLayout) findViewById(R.id.college_icon);
		this.myShare = getSharedPreferences("autologin", Activity.MODE_PRIVATE);
		mySharedPreferences = getSharedPreferences("moodle",
				Activity.MODE_PRIVATE);
		editor = myShare.edit();

		AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);
		aa.setDuration(1000);
		aa.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				// Read at animation start so the statics and server URL are set before
				// onAnimationEnd uses them. Missing keys give "" for strings and 0 for ints.
				userName = myShare.getString("userName", "");
				password = myShare.getString("password", "");
				userId = myShare.getString("userId", "");
				urlVersion = myShare.getInt("urlversion", 0);
				// moodleid is stored as an int and turned into a string here, so it becomes "0"
				// when absent.
				Id = myShare.getInt("moodleid", 0) + "";
				moodleUserId = myShare.getString("moodleUserId", "");
				defaultUrl = mySharedPreferences.getString("moodleurl", "");
				check = myShare.getString("teacher", "");
				toRole = myShare.getString("role", "");
				MoodleApplication.ROLE = check;
				MoodleApplication.TOROLE = toRole;
				MoodleApplication.verion = urlVersion;
				MoodleApplication.userId = userId;
				MoodleApplication.moodleUserId = moodleUserId;
				// Called here, before onAnimationEnd sends requests built from Constant's URLs and
				// ID.
				Constant.resetUrl(defaultUrl, Id);
				HtmlActivity.changeServer(userName, password);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Without a network, a dialog is shown and start-up stops here. The dialog's
				// buttons are what finish the activity.
				boolean netResult = SplashActivity.this.net();
				if (!netResult) {
					return;
				}
				
				// Any missing saved field, or urlversion 0, sends the user to manual login.
				// Example: a saved userName and password with userId "" opens LoginActivity.
				if (TextUtils.isEmpty(userName)
						|| TextUtils.isEmpty(password) 
						|| "".equals(userId)
						|| urlVersion==0) {
					Intent intent = new Intent(
							SplashActivity.this,
							LoginActivity.class);
					SplashActivity.this
							.startActivity(intent);
					SplashActivity.this.finish();
					return;
				}
				// ROLE was set above from the "teacher" preference, whose default is "", so other
				// roles, and an empty value, take the token path.
				if (MoodleApplication.ROLE.equals("3")) {
					SplashActivity.this.login_headteacher(userName, password);
				} else {
					SplashActivity.this.getToken(userName, password);
				}
			}

		});

		this.rCollegeIcon.setAnimation(aa);// 设置动画效果

	}

	private void login_headteacher(String userName, String password) {

		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();

		params.addBodyParameter("teacher", userName);
		params.addBodyParameter("password", password);
		params.addBodyParameter("type", "headmaster");
		params.addBodyParameter("moodleid", Constant.ID);
		http.send(HttpRequest.HttpMethod.POST, Constant.LOGINURL, params,
				loginResult);
	}

	RequestCallBack<String> loginResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
			// The progress dialog opens when the request starts, and both onFailure and onSuccess
			// dismiss it.
			MyAlertMessage.showProgressBar("正在登陆...", SplashActivity.this);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
			SplashActivity.this.startActivity(intent);
			SplashActivity.this.finish();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

			String json = responseInfo.result;
			// Parsed first as SetPassword to read status. The same JSON is parsed again as
			// TeacherResult only when status is "true". Any status other than "true" or "false"
			// leaves this screen open with the dialog dismissed.
			SetPassword data = gson.fromJson(json, SetPassword.class);
			MyAlertMessage.dismissProgress();
			String bool = data.getStatus();
			if ("true".equals(bool)) {
				TeacherResult result = gson.fromJson(json, TeacherResult.class);
				LoginResult loginReult = result.getMessage();

				MoodleApplication.token = loginReult.getToken();
				MoodleApplication.userId = loginReult.getId();
				MoodleApplication.trueName = loginReult.getName();
				// HomeActivity opens only when both the token and the id came back; otherwise the
				// user goes to manual login.
				if (MoodleApplication.token != null
						&& MoodleApplication.userId != null) {
					Intent intent = new Intent(SplashActivity.this,
							HomeActivity.class);
					SplashActivity.this.startActivity(intent);
					SplashActivity.this.finish();
				} else {
					Intent intent = new Intent(SplashActivity.this,
							LoginActivity.class);
					SplashActivity.this.startActivity(intent);
					SplashActivity.this.finish();
				}
			} else if ("false".equals(bool)) {
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				SplashActivity.this.startActivity(intent);
				SplashActivity.this.finish();
			}
		}
	};

	private void getToken(final String userName, final String password) {

		RequestParams params = new RequestParams();
		params.addBodyParameter("username", userName);
		params.addBodyParameter("password", password);
		params.addBodyParameter("service", WsfunctionUrlHelper.getSERVICE());
		http.send(HttpRequest.HttpMethod.POST, Constant.LOGIN_URL, params,
				getTokenResult);

	}

	RequestCallBack<String> getTokenResult = new RequestCallBack<String>() {

		public void onSuccess(ResponseInfo<String> responseInfo) {
			// A reply without a token field leaves token null, which sends the user back to
			// LoginActivity.
			LoginResult result = gson.fromJson(responseInfo.result, LoginResult.class);
			MoodleApplication.token = result.getToken();
			if (MoodleApplication.token == null) {
				Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
				SplashActivity.this.startActivity(intent);
				SplashActivity.this.finish();
			} else {
				Intent intent = new Intent(SplashActivity.this, HomeActivity.class);
				SplashActivity.this.startActivity(intent);
				SplashActivity.this.finish();
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
			SplashActivity.this.startActivity(intent);
			SplashActivity.this.finish();
		}
	};

	/**
	 * 判断网络条件
	 */
	public boolean net() {
		// Returns false after showing the dialog so the caller stops; returns true when a
		// connection exists.
		boolean isNet = true;
		if (!this.netWorkInfo()) {
			AlertDialog dialog = new AlertDialog(SplashActivity.this).builder()
					.setMsg("没有网络，是否设置网络？").setCancelable(false)
					.setPositiveButton("设置", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 设置无线网络
							Intent intent;
							// API levels above 10 open the general settings screen, and older ones
							// open wireless settings. Either way this activity finishes.
							if (Build.VERSION.SDK_INT > 10) {
								intent = new Intent(
										android.provider.Settings.ACTION_SETTINGS);
							} else {
								intent = new Intent(
										android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							}
							SplashActivity.this.startActivity(intent);
							SplashActivity.this.finish();
						}
					}).setNegativeButton("退出", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							SplashActivity.this.finish();
						}
					});
			dialog.show();
			isNet = false;
		}
		return isNet;
	}

	/**
	 * 判断网络链接是否可用
	 */
	public boolean netWorkInfo() {
		ConnectivityManager connectivityManager = (ConnectivityManager) SplashActivity.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active, so the result is true only for
		// an active network that reports it is connected.
		return activeNetInfo != null && activeNetInfo.isConnected();
	}
}
