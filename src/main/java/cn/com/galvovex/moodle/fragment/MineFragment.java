/*
 * Builds the "mine" page. onCreateView inflates the layout, injects the photo and name views,
 * prepares the avatar options, registers this fragment for every entry row and then fills in the
 * current user. The name comes from MoodleApplication's static trueName or userName. The avatar
 * URL is read from the local database: LoginResult for role "3", UserResult for all other roles.
 * onClick opens the activity for each entry, and the exit entry shows a confirmation dialog that
 * clears the saved auto-login preferences and returns to the login screen.
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.galvovex.moodle.LoginActivity;
import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.activity.AboutActivity;
import cn.com.galvovex.moodle.activity.SettingActivity;
import cn.com.galvovex.moodle.activity.UserCalendar;
import cn.com.galvovex.moodle.activity.UserClass;
import cn.com.galvovex.moodle.activity.UserGrade;
import cn.com.galvovex.moodle.activity.UserMessage;
import cn.com.galvovex.moodle.activity.UserRecard;
import cn.com.galvovex.moodle.entities.LoginResult;
import cn.com.galvovex.moodle.entities.UserResult;
import cn.com.galvovex.moodle.utils.ScreenManager;
import cn.com.galvovex.moodle.view.AlertDialog;
import cn.com.galvovex.moodle.view.CircleImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 我的页面：头像、姓名和各功能入口
 */
public class MineFragment extends Fragment implements OnClickListener {

	@ViewInject(R.id.user_photo)
	private CircleImageView user_photo;
	@ViewInject(R.id.userName)
	private TextView userName;

	private DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mine, container, false);
		// Fills user_photo and userName through their @ViewInject ids. showUser would hit null
		// views if it ran before this line.
		ViewUtils.inject(this, view);
		// RGB_565 uses half the memory per pixel of ARGB_8888. The person drawable covers both an
		// empty URL and a failed load, so the empty default in showUser still shows an avatar.
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageForEmptyUri(R.drawable.person)
				.showImageOnFail(R.drawable.person)
				.build();
		setListener(view);
		showUser();
		return view;
	}

	/**
	 * 设置各入口的监听
	 */
	private void setListener(View view) {
		view.findViewById(R.id.personal).setOnClickListener(this);
		view.findViewById(R.id.user_message).setOnClickListener(this);
		view.findViewById(R.id.user_class_name).setOnClickListener(this);
		view.findViewById(R.id.user_text).setOnClickListener(this);
		view.findViewById(R.id.user_calendar).setOnClickListener(this);
		view.findViewById(R.id.user_grades).setOnClickListener(this);
		view.findViewById(R.id.mine_setting).setOnClickListener(this);
		view.findViewById(R.id.setting_about_us).setOnClickListener(this);
		view.findViewById(R.id.user_exit).setOnClickListener(this);
	}

	/**
	 * 显示当前用户的姓名和头像（班主任从 LoginResult 取，其余角色从 UserResult 取）
	 */
	private void showUser() {
		// A non-empty trueName wins; otherwise userName is used. For roles other than "3", if both
		// are empty the stored record's fullname is tried below.
		String name = MoodleApplication.trueName;
		if (TextUtils.isEmpty(name)) {
			name = MoodleApplication.userName;
		}
		userName.setText(name);
		String imageUrl = "";
		try {
			// The literal is compared with ROLE, so a null ROLE takes the UserResult branch
			// without throwing.
			if ("3".equals(MoodleApplication.ROLE)) {
				LoginResult loginResult = MoodleApplication.db.findFirst(Selector
						.from(LoginResult.class).where("id", "=", MoodleApplication.userId));
				if (loginResult != null && loginResult.getImage() != null) {
					imageUrl = loginResult.getImage();
				}
			} else {
				UserResult result = MoodleApplication.db.findFirst(Selector
						.from(UserResult.class).where("id", "=", MoodleApplication.userId));
				if (result != null && result.getProfileimageurlsmall() != null) {
					imageUrl = result.getProfileimageurlsmall();
				}
				// 自动登录（启动页取token）不带姓名，用保存的用户记录
				if (result != null && TextUtils.isEmpty(name)) {
					userName.setText(result.fullname);
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		ImageLoader.getInstance().displayImage(imageUrl, user_photo, options);
	}

	@Override
	public void onClick(View v) {
		// Stays null for exit and for any unlisted id, so only the entries that open a page reach
		// startActivity.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.personal:
		case R.id.user_message:// 个人信息（自己的，不显示回复）
			intent = new Intent(getActivity(), UserMessage.class);
			intent.putExtra("id", MoodleApplication.userId);
			intent.putExtra("flag", false);
			break;
		case R.id.user_class_name:// 我的班级
			intent = new Intent(getActivity(), UserClass.class);
			break;
		case R.id.user_text:// 学习记录
			intent = new Intent(getActivity(), UserRecard.class);
			break;
		case R.id.user_calendar:// 我的日历
			intent = new Intent(getActivity(), UserCalendar.class);
			break;
		case R.id.user_grades:// 我的成绩
			intent = new Intent(getActivity(), UserGrade.class);
			break;
		case R.id.mine_setting:// 设置
			intent = new Intent(getActivity(), SettingActivity.class);
			break;
		case R.id.setting_about_us:// 关于我们
			intent = new Intent(getActivity(), AboutActivity.class);
			break;
		case R.id.user_exit:// 退出当前登录账号，与设置页的退出相同
			exit();
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	private void exit() {
		new AlertDialog(getActivity()).builder().setMsg("确定退出当前账号吗？").setCancelable(false)
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// On confirm, other activities are closed, the autologin preferences are
						// wiped and LoginActivity is started; then the host activity finishes
						// itself.
						ScreenManager.getScreenManager().clearOtherActivitys(getActivity());
						SharedPreferences share = getActivity().getSharedPreferences("autologin",
								Context.MODE_PRIVATE);
						Editor edit = share.edit();
						edit.clear();
						// commit writes synchronously, so the cleared values are stored before the
						// login screen starts.
						edit.commit();
						Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
						startActivity(loginIntent);
						getActivity().finish();
					}
				}).setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				}).show();
	}
}
