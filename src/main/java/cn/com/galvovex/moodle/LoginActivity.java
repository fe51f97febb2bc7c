/*
 * Runs the login screen for a set of Moodle sites. It downloads the site list, lets the user pick
 * a site and a teacher role, and sends one of two login requests. The headmaster path (check "3")
 * posts to LOGINURL, saves the returned LoginResult, fetches site info and opens HomeActivity.
 * Other roles get a web-service token, fetch site info, and take the user record from the local db
 * or the server. Then result() either opens InformationActivity when no phone is stored, or saves
 * credentials and caches courses before opening HomeActivity. Chosen site, token and ids live in
 * static fields of Constant and MoodleApplication. Credentials are mirrored into the "moodle" and
 * "autologin" preference files.
 */
package cn.com.galvovex.moodle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.beans.BaseResult;
import cn.com.galvovex.moodle.beans.SetPassword;
import cn.com.galvovex.moodle.beans.SiteInfoResult;
import cn.com.galvovex.moodle.beans.TeacherResult;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.LoginResult;
import cn.com.galvovex.moodle.entities.Moodle;
import cn.com.galvovex.moodle.entities.UserResult;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.DisplayUtils;
import cn.com.galvovex.moodle.utils.GsonUtils;
import cn.com.galvovex.moodle.utils.HttpHelper;
import cn.com.galvovex.moodle.utils.HttpMamager;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.utils.ScreenManager;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.CircleImageView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ContentView(R.layout.login)
public class LoginActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * One shared parser for every JSON response handled below.
	 */
	private static Gson gson = new Gson();
	private String userName;
	private String password;
	/**
	 * Role code: "1" host teacher, "2" assist teacher, "3" headmaster; autoLogin picks the request
	 * from it and commit() stores it under "teacher".
	 */
	private String check = "1";
	/**
	 * Role label stored under "role" and passed to InformationActivity; onCheckedChanged replaces
	 * it together with check.
	 */
	private String toRole = "辅助教师";
	/**
	 * "moodle" preferences, written through edit; share() compares against these saved values.
	 */
	private SharedPreferences mySharedPreferences;
	/**
	 * "autologin" preferences, written through editor; used to prefill credentials, last position,
	 * site id and role when the site list arrives.
	 */
	private SharedPreferences myShare;
	private SharedPreferences.Editor edit;
	private SharedPreferences.Editor editor;
	@ViewInject(R.id.layout_login)
	private RelativeLayout layout;
	@ViewInject(R.id.pull_down)
	private ImageView pulldown;
	@ViewInject(R.id.moodle)
	private TextView moodle;
	@ViewInject(R.id.username)
	private EditText mUserName;
	@ViewInject(R.id.password)
	private EditText mPassword;
	@ViewInject(R.id.login)
	private TextView mLogin;
	@ViewInject(R.id.teacher_radiogroup)
	private RadioGroup mRadioGroup;
	@ViewInject(R.id.tel_login)
	private TextView telLogin;
	@ViewInject(R.id.fouget)
	private TextView fouget;
	@ViewInject(R.id.compere_teacher)
	private RadioButton compereTeacher;
	@ViewInject(R.id.assist_teacher)
	private RadioButton assistTeacher;
	@ViewInject(R.id.class_teacher)
	private RadioButton classTeacher;
	@ViewInject(R.id.login_img)
	private CircleImageView login_img;

	private HttpUtils http;
	private PopupWindowAdapter adapter;
	private PopupWindow mPopupWindow;
	/**
	 * Starts empty in process() so the adapter reports zero rows until the site list response
	 * replaces it.
	 */
	private List<Moodle> list; // moodle信息列表
	private Moodle selectedMoodle;
	/**
	 * Stays -1 until moodleList runs; while -1 the adapter falls back to the "moodleid" stored in
	 * autologin.
	 */
	private int moodleId = -1;
	/**
	 * Popup row last chosen; forwarded to InformationActivity as "position" and stays 0 if the
	 * popup is never used.
	 */
	private int pt;
	private int width;
	private int height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the screen manager tracks this activity
		// only while it lives.
		ScreenManager.getScreenManager().pushActivity(this);
		// Only this field uses HttpHelper; each request method below builds its own HttpUtils.
		http = HttpHelper.getInstence(getApplicationContext());
		LogUtils.customTagPrefix = "moodle";
		LogUtils.allowI = true;
		mySharedPreferences = getSharedPreferences("moodle", android.content.Context.MODE_PRIVATE);
		edit = mySharedPreferences.edit();
		myShare = getSharedPreferences("autologin", android.content.Context.MODE_PRIVATE);
		editor = myShare.edit();
		ViewUtils.inject(this);

		// 获取控件的宽度
		ViewTreeObserver vto = layout.getViewTreeObserver();
		// Returning true lets each frame draw; the listener is not removed, so width is refreshed
		// on every pre-draw pass.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				width = layout.getMeasuredWidth();
				return true;
			}
		});
		// Must run after ViewUtils.inject, since process() touches injected views.
		process();
		mRadioGroup.setOnCheckedChangeListener(this);

	}

	// 初始化
	public void process() {
		// Layout, phone login and forgot-password stay disabled until moodleResult has parsed a
		// site list.
		list = new ArrayList<Moodle>();
		layout.setClickable(false);
		telLogin.setClickable(false);
		fouget.setClickable(false);
		moodle();
	}

	protected void onResume() {
		super.onResume();
		// Re-enables login when the screen returns, since a login attempt disables the button.
		mLogin.setClickable(true);
	};

	/**
	 * 点击moodle的箭头弹出moodle列表
	 */
	@OnClick(R.id.pull_down)
	public void onClick(View v) {
		// On first use this builds the window; on later calls it only dismisses the existing one,
		// which is then shown again here.
		createPopulWindow();
		// A freshly inflated copy of the login layout is passed as the parent argument of
		// showAtLocation.
		View view = LayoutInflater.from(LoginActivity.this).inflate(R.layout.login, null);

		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		// Animation, focus and outside-touch settings are set after showing, and update() applies
		// them to the visible window.
		mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.getContentView().requestFocus();
		mPopupWindow.update();
		// Shows the collapse arrow while open; onDismissListener puts the expand arrow back.
		pulldown.setImageResource(R.drawable.shouqi);
	}

	// PopupWindow关闭时恢复箭头图标
	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			pulldown.setImageResource(R.drawable.xiala);
		}
	};

	/**
	 * 创建PopupWindow
	 */
	public void createPopulWindow() {
		if (mPopupWindow == null) {
			// 获取自定义布局文件window_listview.xml的视图
			View contentView = LayoutInflater.from(this).inflate(R.layout.window_listview, null);

			// Popup height is screen height minus status bar, e.g. 1920 − 75 = 1845 px, so it
			// fills the space below the status bar.
			int hight = DisplayUtils.getScreenHeightPixels(this) - getStatusBarHeight();

			// 创建PopupWindow实例,宽度铺满,高度为屏幕高度减去状态栏高度
			mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, hight, false);

			mPopupWindow.setOnDismissListener(onDismissListener);

			ListView mListView = (ListView) contentView.findViewById(R.id.window_listview);
			adapter = new PopupWindowAdapter();
			mListView.setAdapter(adapter);
			ImageView iv_close = (ImageView) contentView.findViewById(R.id.iv_close);
			iv_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// Selecting a row reconfigures every endpoint through moodleList and stages
					// "position" in both editors. It is written on the next commit of each editor.
					pt = position;
					moodleList(position);
					edit.putInt("position", position);
					editor.putInt("position", position);
					mPopupWindow.dismiss();
				}
			});
		} else {
			// Existing window is closed here and no new one is built; it is reused.
			mPopupWindow.dismiss();
		}
	}

	/**
	 * Lists site names from list and shows a tick beside the currently selected site.
	 */
	class PopupWindowAdapter extends BaseAdapter {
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
			if (convertView == null) {
				// Reuses the recycled row when given; child views are looked up through
				// ViewHolder.get.
				convertView = LayoutInflater.from(LoginActivity.this).inflate(R.layout.pupop_item, null);
			}
			TextView pupopItem = ViewHolder.get(convertView, R.id.pupop_item);
			ImageView pupop_chocie = ViewHolder.get(convertView, R.id.pupop_chocie);
			pupopItem.setText(list.get(position).getMoodlename());
			// Tick rule: once a site is chosen, only the row whose id equals moodleId shows it.
			// Before that, the row matching the stored "moodleid" (default 0) shows it. Example:
			// moodleId 5 ticks only the row with id 5.
			int id = myShare.getInt("moodleid", 0);
			if (moodleId != -1 && moodleId == list.get(position).getId()) {
				pupop_chocie.setVisibility(View.VISIBLE);
			} else if (moodleId == -1) {
				if (id == list.get(position).getId()) {
					pupop_chocie.setVisibility(View.VISIBLE);
				} else {
					pupop_chocie.setVisibility(View.GONE);
				}
			} else {
				pupop_chocie.setVisibility(View.GONE);
			}

			return convertView;
		}
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Platform dimension lookup; result stays 0 when the resource id is not found.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// 获得moodle基本信息
	public void moodle() {
		// Plain GET for the site list; moodleResult handles the answer.
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, Constant.MOODLE_URL, moodleResult);
	}

	RequestCallBack<String> moodleResult = new RequestCallBack<String>() {
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String json = responseInfo.result;
			Log.d("moodle", json);
			// The first character picks the parse: "[" means a site array, "{" an error object
			// read for its message, anything else a generic toast.
			if ("[".equals(json.substring(0, 1))) {
				Moodle[] mMoodle = gson.fromJson(json, Moodle[].class);
				if (mMoodle != null && mMoodle.length > 0) {
					// Last chosen row from autologin, default 0, is re-applied so the same site is
					// preselected on restart.
					int i = myShare.getInt("position", 0);
					userName = myShare.getString("userName", "");
					password = myShare.getString("password", "");
					// Arrays.asList gives a fixed-size view over the parsed array, which the
					// adapter then reads.
					list = Arrays.asList(mMoodle);
					moodleList(i);
					// Stored credentials are prefilled only when both are non-empty; either way
					// phone login and forgot-password become clickable.
					if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
						mUserName.setText(userName);
						mPassword.setText(password);
						telLogin.setClickable(true);
						fouget.setClickable(true);
					} else {
						telLogin.setClickable(true);
						fouget.setClickable(true);
					}
					// Whole layout becomes clickable only once a non-empty site list has been
					// applied.
					layout.setClickable(true);
				}
			} else if ("{".equals(json.substring(0, 1))) {
				Moodle mMoodle = gson.fromJson(json, Moodle.class);
				Toast.makeText(LoginActivity.this, mMoodle.getError(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(LoginActivity.this, "数据请求错误", Toast.LENGTH_SHORT).show();
			}
		}

		public void onFailure(HttpException error, String msg) {
			Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
	};

	/*
	 * 选择一个moodle获得详细信息，并初始化登陆
	 */
	public void moodleList(int i) {
		// Applies a site as the global target: name, numeric API version, id and base URL go into
		// MoodleApplication, WsfunctionUrlHelper and Constant. Every later request URL and
		// web-service function name depends on these.
		selectedMoodle = list.get(i);
		moodleId = selectedMoodle.getId();
		moodle.setText(selectedMoodle.getMoodlename());
		MoodleApplication.verion = Integer.valueOf(selectedMoodle.getVersion());
		WsfunctionUrlHelper.eidtVersion(MoodleApplication.verion);
		Constant.MOODLENAME = selectedMoodle.getMoodlename();
		Constant.ID = String.valueOf(selectedMoodle.getId());
		Constant.DEFAULT_URL = selectedMoodle.getMoodleurl();
		Constant.resetUrl(Constant.DEFAULT_URL, Constant.ID);
		// Staged only; written when editor.commit() runs in commit() or in siteInfoResult2.
		editor.putInt("urlversion", MoodleApplication.verion);
		editor.putInt("moodleid", selectedMoodle.getId());
		int istotal = selectedMoodle.getIstotal();
		// istotal 1 allows only the host-teacher role; istotal 0 disables it and offers assist or
		// headmaster. Other values leave the buttons unchanged.
		if (istotal == 1) {
			compereTeacher.setClickable(true);
			assistTeacher.setClickable(false);
			classTeacher.setClickable(false);

			// Checking the button fires onCheckedChanged, which sets check to "1" and the matching
			// label.
			compereTeacher.setChecked(true);
			compereTeacher.setBackgroundResource(R.color.white);
			compereTeacher.setTextColor(getResources().getColor(R.color.black));
			assistTeacher.setBackgroundColor(Color.TRANSPARENT);
			assistTeacher.setTextColor(getResources().getColor(R.color.white));
			classTeacher.setBackgroundColor(Color.TRANSPARENT);
			classTeacher.setTextColor(getResources().getColor(R.color.white));

		} else if (istotal == 0) {
			compereTeacher.setClickable(false);
			assistTeacher.setClickable(true);
			classTeacher.setClickable(true);

			compereTeacher.setBackgroundColor(Color.TRANSPARENT);
			compereTeacher.setTextColor(getResources().getColor(R.color.white));
			assistTeacher.setBackgroundResource(R.color.white);
			assistTeacher.setTextColor(getResources().getColor(R.color.black));

			// Saved role code, defaulting to the current check; "3" restores headmaster, anything
			// else selects assist teacher.
			String tck = myShare.getString("teacher", check);
			// These click listeners only repaint the two buttons; check itself is changed by
			// onCheckedChanged.
			assistTeacher.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					assistTeacher.setBackgroundResource(R.color.white);
					assistTeacher.setTextColor(getResources().getColor(R.color.black));
					classTeacher.setBackgroundColor(Color.TRANSPARENT);
					classTeacher.setTextColor(getResources().getColor(R.color.white));
				}
			});
			if (tck.equals("3")) {
				classTeacher.setChecked(true);
				classTeacher.setBackgroundResource(R.color.white);
				classTeacher.setTextColor(getResources().getColor(R.color.black));
				assistTeacher.setBackgroundColor(Color.TRANSPARENT);
				assistTeacher.setTextColor(getResources().getColor(R.color.white));
				classTeacher.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						classTeacher.setBackgroundResource(R.color.white);
						classTeacher.setTextColor(getResources().getColor(R.color.black));
						assistTeacher.setBackgroundColor(Color.TRANSPARENT);
						assistTeacher.setTextColor(getResources().getColor(R.color.white));
					}
				});
			} else {
				assistTeacher.setChecked(true);
				classTeacher.setOnClickListener(new View.OnClickListener() {

					public void onClick(View arg0) {
						classTeacher.setBackgroundResource(R.color.white);
						classTeacher.setTextColor(getResources().getColor(R.color.black));
						assistTeacher.setBackgroundColor(Color.TRANSPARENT);
						assistTeacher.setTextColor(getResources().getColor(R.color.white));
					}
				});
			}
		}
	}

	/**
	 * 登录按钮监听：班主任走班主任登录，其余走教师登录
	 */
	@OnClick(R.id.login)
	public void login(View view) {
		// Empty username or password stops with a toast and sends nothing.
		userName = mUserName.getText().toString();
		password = mPassword.getText().toString();
		if (TextUtils.isEmpty(userName)) {
			Toast.makeText(LoginActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(password)) {
			Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
		} else {
			autoLogin();
		}
	}

	/**
	 * Role label is taken from the saved "role" when present, else the current toRole. The button
	 * stays disabled until a failure callback re-enables it, blocking double submission.
	 */
	public void autoLogin() {
		MoodleApplication.TOROLE = myShare.getString("role", toRole);
		MoodleApplication.userName = userName;
		mLogin.setClickable(false);
		if ("3".equals(check)) {
			login(userName, password);
		} else {
			teacherLogin(userName, password);
		}
	}

	/**
	 * 电话登陆监听
	 */
	@OnClick(R.id.tel_login)
	public void telLogin(View view) {
		Intent intent = new Intent(LoginActivity.this, TelLoginActivity.class);
		startActivity(intent);
	}

	/*
	 * 忘记密码
	 */
	@OnClick(R.id.fouget)
	public void fouget(View view) {
		Intent intent = new Intent(LoginActivity.this, AlterPassworkActivity.class);
		startActivity(intent);
	}

	// 班主任登陆
	private void login(String u, String p) {
		// Headmaster login posts credentials with type "headmaster" and the site id from
		// Constant.ID.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("teacher", u);
		params.addBodyParameter("password", p);
		params.addBodyParameter("type", "headmaster");
		params.addBodyParameter("moodleid", Constant.ID);
		http.send(HttpRequest.HttpMethod.POST, Constant.LOGINURL, params, loginResult);
	}

	RequestCallBack<String> loginResult = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar("正在登陆...", LoginActivity.this);
		}

		public void onSuccess(ResponseInfo<String> responseInfo) {
			String json = responseInfo.result;
			// The body is parsed first only to read its status, then parsed again as TeacherResult
			// or BaseResult depending on it.
			SetPassword data = gson.fromJson(json, SetPassword.class);
			MyAlertMessage.dismissProgress();
			String bool = data.getStatus();
			if ("true".equals(bool)) {
				TeacherResult teacherResult = gson.fromJson(json, TeacherResult.class);
				LoginResult loginresult = teacherResult.getMessage();
				MoodleApplication.token = loginresult.getToken();
				MoodleApplication.userId = loginresult.getId();
				MoodleApplication.trueName = loginresult.getName();
				// Both token and user id are required; otherwise the button is re-enabled and
				// nothing else happens.
				if(MoodleApplication.token != null && MoodleApplication.userId != null){
					MoodleApplication.toName = loginresult.getName();
					// share() runs before commit() so it compares against the previously saved
					// site, role and user; after commit() the saved values would always match.
					share();
					commit();
					try {
						// Upsert by server id: copying the existing row's _id makes saveOrUpdate
						// replace that row instead of adding a second one.
						LoginResult lot = MoodleApplication.db.findFirst(Selector.from(LoginResult.class).where("id", "=", loginresult.getId()));
						if(lot == null){
							MoodleApplication.db.save(loginresult);
						}else{
							loginresult.set_id(lot.get_id());
							MoodleApplication.db.saveOrUpdate(loginresult);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
					// Headmaster path skips the phone check in result() and goes from site info
					// straight to HomeActivity.
					getSiteInfo2();
				}else{
					mLogin.setClickable(true);
				}
			} else if ("false".equals(bool)) {
				BaseResult baseResult = gson.fromJson(json, BaseResult.class);
				Toast.makeText(LoginActivity.this, baseResult.getMessage(), Toast.LENGTH_SHORT).show();
				mLogin.setClickable(true);
			}
		}

		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
			mLogin.setClickable(true);
		}
	};

	// 主持教室或辅助教室
	public void teacherLogin(String u, String p) {
		// Teacher login asks LOGIN_URL for a web-service token for the service name from
		// WsfunctionUrlHelper.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("username", u);
		params.addBodyParameter("password", p);
		params.addBodyParameter("service", WsfunctionUrlHelper.getSERVICE());
		http.send(HttpRequest.HttpMethod.POST, Constant.LOGIN_URL, params, teacherlogin);
	}

	RequestCallBack<String> teacherlogin = new RequestCallBack<String>() {

		@Override
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar("正在登陆...", LoginActivity.this);
		}

		public void onSuccess(ResponseInfo<String> responseInfo) {
			LoginResult data = gson.fromJson(responseInfo.result, LoginResult.class);
			MoodleApplication.token = data.getToken();
			MoodleApplication.trueName = data.getName();
			MyAlertMessage.dismissProgress();
			// A null token means the server answered with an error, whose text is shown.
			if (MoodleApplication.token == null) {
				mLogin.setClickable(true);
				Toast.makeText(LoginActivity.this, data.getError(), Toast.LENGTH_SHORT).show();
			} else {
				// share() may clear stored data when the site, role or user changed;
				// HtmlActivity.changeServer then receives the credentials.
				share();
				HtmlActivity.changeServer(userName, password);
				getSiteInfo();
			}
		}

		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
			mLogin.setClickable(true);
		}
	};

	/**
	 * 获取 siteInfo 接口信息
	 */
	private void getSiteInfo() {
		// Site-info call authenticated by the token just obtained; its reply supplies the Moodle
		// user id.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getMOODLE_WEBSERVICE_GET_SITEINFO());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, siteInfoResult);
	}

	RequestCallBack<String> siteInfoResult = new RequestCallBack<String>() {
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar("正在获取网站信息...", LoginActivity.this);
		}

		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("aaa", responseInfo.result);
			SiteInfoResult data = gson.fromJson(responseInfo.result, SiteInfoResult.class);
			// User id from site info is the key for the local UserResult lookup below.
			MoodleApplication.userId = data.getUserid();
			MoodleApplication.trueName = data.getFullname();
			try {
				UserResult urt = MoodleApplication.db.findFirst(Selector.from(UserResult.class).where("id", "=", MoodleApplication.userId));
				// Cache miss fetches the user from the server and keeps the progress dialog up;
				// cache hit closes it and continues with the stored phone2 and name.
				if(urt == null){
					getUserInfo();
				}else{
					MyAlertMessage.dismissProgress();
					result(urt.phone2, urt.fullname);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			mLogin.setClickable(true);
		}
	};

	/**
	 * 获取userInfo信息
	 */
	private void getUserInfo() {
		// Requests one user by id through HttpMamager; only a success listener is attached, and
		// its body goes to processData.
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_USER_GET_USERS_BY_ID());
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("userids[0]", MoodleApplication.userId);

		HttpMamager httpMamager = HttpMamager.getInstance();
		httpMamager.doPost(Constant.SITE_INFO_URL, params);
		httpMamager.setSuccessListener(new HttpMamager.SuccessListener() {
			@Override
			public void onSuccess(String result) {
				Log.d("res", result);
				processData(result);
			}
		});
	}

	/**
	 * 解析json数据
	 * 
	 * @param result
	 */

	private void processData(String result) {

		// An empty body or one containing "errorcode" falls through to the error path at the end.
		if (!TextUtils.isEmpty(result)) {
			if (!(result.contains("errorcode"))) {
				// Each returned user is upserted by id, reusing the stored _id as in the
				// headmaster path.
				UserResult[] userResultList = GsonUtils.jsonTobean(result, UserResult[].class);
				try {
					for (UserResult uResult : userResultList) {
						UserResult ut = MoodleApplication.db.findFirst(Selector.from(UserResult.class).where("id", "=", uResult.id));
						if (ut == null) {
							MoodleApplication.db.save(uResult);
						} else {
							uResult._id = ut._id;
							MoodleApplication.db.saveOrUpdate(uResult);
						}
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				MyAlertMessage.dismissProgress();
				// Only one id was requested, so the first entry supplies phone2 and full name.
				result(userResultList[0].phone2, userResultList[0].fullname);
				return;
			}
		}
		// 出错的回复：关掉进度框，可以再登录
		MyAlertMessage.dismissProgress();
		mLogin.setClickable(true);
	}

	/**
	 * Clears local app data when the saved site URL, role code or non-empty username differs from
	 * the current one. Defaults are the current values, so a first run with nothing saved never
	 * clears. Example: saved "teacher" = "1" and check now "3" → clean().
	 */
	public void share() {
		String moodleurl = mySharedPreferences.getString("moodleurl", Constant.DEFAULT_URL); // 获取
        String str = mySharedPreferences.getString("userName", userName);
        String cc = mySharedPreferences.getString("teacher", check);
        if (!moodleurl.equals(Constant.DEFAULT_URL)) {
            clean();
        } else if (!cc.equals(check)) {
            clean();
        } else if (!"".equals(userName)) {
            if (!userName.equals(str)) {
                clean();
            }
        }
	}

	public void commit() {
		// The same six keys go to both files, so prefill (autologin) and change detection (moodle)
		// see the same login.
		edit.putString("moodleurl", Constant.DEFAULT_URL); // 存储
        edit.putString("userName", userName);
        edit.putString("password", password);
        edit.putString("teacher", check);
        edit.putString("role", toRole);
        edit.putString("userId", MoodleApplication.userId);
        edit.commit();
        
        editor.putString("moodleurl", Constant.DEFAULT_URL); // 存储
        editor.putString("userName", userName);
        editor.putString("password", password);
        editor.putString("teacher", check);
        editor.putString("role", toRole);
        editor.putString("userId", MoodleApplication.userId);
        editor.commit();
        // Keeps the global role code in step with what was just saved.
        MoodleApplication.ROLE = check;
	}

	public boolean netWorkInfo() {
		// True only when an active network exists and reports connected.
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		return false;
	}

	public void net() {
		// Finishes this screen with a toast when offline.
		if (!netWorkInfo()) {
			Toast.makeText(LoginActivity.this, "网络异常,程序退出", Toast.LENGTH_SHORT).show();
			LoginActivity.this.finish();
		}
	}

	private void clean() {
		// Delegates to MoodleApplication.clean(); exceptions are only logged, so login continues.
		try {
			((MoodleApplication) getApplication()).clean();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 若手机号未填，则转到资料输入界面，否则直接登录
	 * 
	 * @param s
	 */
	public void result(String s, String name) {
		// An empty phone sends the user to InformationActivity with credentials, role code, popup
		// position and role label, and finishes this screen. Otherwise credentials are saved and
		// the course list is fetched; that callback finishes this screen.
		MoodleApplication.toName = name;
		Intent intent = new Intent();
		if (TextUtils.isEmpty(s)) {
			intent.setClass(LoginActivity.this, InformationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putString("password", password);
			bundle.putString("check", check);
			bundle.putInt("position", pt);
			bundle.putString("torole", toRole);
			intent.putExtras(bundle);
		} else {
			commit();
			getCourseList();
			return;
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 设置监听
	 */

	public void onCheckedChanged(RadioGroup parent, int id) {
      // Maps the checked button to role code and label. Only headmaster hides phone login, and
      // both globals change immediately, before any login.
      switch (id) {
      case R.id.compere_teacher:
          check = "1";
          toRole = "主持教师";
          telLogin.setVisibility(View.VISIBLE);
          break;
      case R.id.assist_teacher:
          check = "2";
          toRole = "辅助教师";
          telLogin.setVisibility(View.VISIBLE);
          break;
      case R.id.class_teacher:
          check = "3";
          toRole = "班主任";
          telLogin.setVisibility(View.GONE);
          break;
      default:
          break;
      }
      MoodleApplication.ROLE = check;
      MoodleApplication.TOROLE = toRole;
	}

	private void getCourseList() {
		// Asks the server for the courses the logged-in user is enrolled in, using the stored user
		// id and token.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userid", MoodleApplication.userId);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getMOODLE_ENROL_GET_USERS_COURSES());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, courseListResult);
	}

	RequestCallBack<String> courseListResult = new RequestCallBack<String>() {
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar("正在获取课程列表...", LoginActivity.this);
		}

		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("bbb", responseInfo.result);
			try {
				// A course is stored only when no row has the same course_id. Its server id moves
				// to courseId and id is nulled so the db assigns its own key. Example: server
				// course 12 is saved with course_id 12.
				Course[] data = gson.fromJson(responseInfo.result, Course[].class);
				for (Course c : data) {
					List<Course> list = MoodleApplication.db.findAll(Selector.from(Course.class).where("course_id", "=", c.getId()));
					if(list == null || list.size() < 1){
						c.setCourseId(c.getId());
						c.setId(null);
						MoodleApplication.db.save(c);
					}
				}
				// HomeActivity opens even when every course was already cached; a DbException
				// keeps the user here with login re-enabled.
				Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
				startActivity(intent);
				finish();
			} catch (DbException e) {
				mLogin.setClickable(true);
				e.printStackTrace();
			}
			// Runs after both the success and the DbException outcome.
			MyAlertMessage.dismissProgress();
		}

		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			mLogin.setClickable(true);
		}
	};

	/**
	 * Same site-info request as getSiteInfo, but its reply goes to siteInfoResult2 for the
	 * headmaster path.
	 */
	private void getSiteInfo2() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getMOODLE_WEBSERVICE_GET_SITEINFO());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, siteInfoResult2);
	}

	RequestCallBack<String> siteInfoResult2 = new RequestCallBack<String>() {
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar("正在获取网站信息...", LoginActivity.this);
		}

		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("aaa", responseInfo.result);
			SiteInfoResult data = gson.fromJson(responseInfo.result, SiteInfoResult.class);
			// This commit also writes anything still staged in editor, such as "position",
			// "urlversion" and "moodleid".
			MoodleApplication.moodleUserId = data.getUserid();
			editor.putString("moodleUserId", MoodleApplication.moodleUserId);
			editor.commit();
			Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
			startActivity(intent);
			LoginActivity.this.finish();
		}

		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
			mLogin.setClickable(true);
		}
	};

	/**
	 * Pairs with pushActivity in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getScreenManager().popActivity(this);
	}
}
