/*
 * Shows one user's profile on the user_message layout and, when it is someone else's profile,
 * offers a reply button that opens SendMessageActivity. onCreate binds the views in init and
 * builds the image options. It then fills the labels from one of three database sources: the
 * cached User row matching the "id" extra when the "flag" extra is true, or else the signed-in
 * account's LoginResult or UserResult row, chosen by MoodleApplication.ROLE. Finally it compares
 * MoodleApplication.userId with the "id" extra to decide which sections stay visible. The user
 * field loaded here is also what onClick reads when it builds the reply.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.SendMessageActivity;
import cn.com.galvovex.moodle.entities.LoginResult;
import cn.com.galvovex.moodle.entities.User;
import cn.com.galvovex.moodle.entities.UserResult;
import cn.com.galvovex.moodle.utils.Constant;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class UserMessage_old extends Activity implements View.OnClickListener{
	private User user;
	private String  courseName;
	private TextView username;
	private TextView edu_name;
	private TextView detail_name;
	private TextView national_name;
	private TextView student_status;
	private TextView sex;
	private TextView nation;
	private TextView identity;
	private TextView birth_place;
	private TextView schooling;
	private TextView email;
	private TextView phone;
	private TextView reply;
	private LinearLayout table;
	private LinearLayout minute;
	ImageView menu_user_img;
	private LoginResult mLoginResult; 
	private DisplayImageOptions options;  
	private boolean flag = false;
	/**
	 * init must run after setContentView, because its findViewById calls only find views in the
	 * inflated layout. initImageLoaderOption must run before any displayImage call below, since
	 * those calls read options.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_message);
		init();
		initImageLoaderOption() ;
		Intent intent = getIntent();
		String id = intent.getStringExtra("id");
		courseName = intent.getStringExtra("courseName");
		try {
			// On a DbException, or when no row has that user_id, user stays null. The flag branch
			// then shows only the placeholder image, and the reply button is hidden at the end of
			// this method.
			user = MoodleApplication.db.findFirst(Selector.from(User.class).where("user_id", "=", id));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The extra picks the data source. True shows the cached user named by the "id" extra;
		// false shows the signed-in account keyed by MoodleApplication.userId, whatever the "id"
		// extra holds.
		flag = intent.getBooleanExtra("flag", false);
		if(flag){
			if(user != null){
				username.setText(user.fullname.trim());
				edu_name.setText(Constant.MOODLENAME);
				detail_name.setText(user.interests);
				national_name.setText(user.department);
				student_status.setText(user.idnumber);
				sex.setText(user.icq);
				nation.setText(user.skype);
				identity.setText(user.institution);
				birth_place.setText(user.address);
				schooling.setText(user.yahoo);
				email.setText(user.email);
				phone.setText(user.phone);
				ImageLoader.getInstance().displayImage(user.smallImageUrl, menu_user_img,options);
			}else{
				// An empty URI makes the loader show the person drawable set by
				// showImageForEmptyUri in initImageLoaderOption.
				ImageLoader.getInstance().displayImage("", menu_user_img,options);
			}
		}else{
			try {
					// ROLE is compared as the string "3". A matching role reads its profile from
					// the LoginResult table and any other role from UserResult, both keyed by the
					// signed-in user's id; if that row is missing, no label is set.
					if ("3".equals(MoodleApplication.ROLE)) {
						mLoginResult = MoodleApplication.db.findFirst(Selector.from(LoginResult.class).where("id", "==",MoodleApplication.userId));
						if (mLoginResult != null) {
								username.setText(mLoginResult.getName());
							    edu_name.setText(mLoginResult.getTeacher());
							    detail_name.setText(mLoginResult.getName());
								national_name.setText(mLoginResult.getMajor());
								student_status.setText(mLoginResult.getNativeplace());
								sex.setText(mLoginResult.getSex());
								nation.setText(mLoginResult.getNation());
								identity.setText(mLoginResult.getIdentity());
								birth_place.setText(mLoginResult.getNativeplace());
								schooling.setText(mLoginResult.getEducation());
								email.setText(mLoginResult.getEmail());
								phone.setText(mLoginResult.getPhone());
								if (mLoginResult != null && !mLoginResult.equals("")) {
									ImageLoader.getInstance().displayImage(mLoginResult.getImage(), menu_user_img, options);
								} else {
									ImageLoader.getInstance().displayImage("", menu_user_img, options);
								}
						}
					}else{
						UserResult result = MoodleApplication.db.findFirst(Selector.from(UserResult.class).where("id", "==",MoodleApplication.userId));
						if (result != null) {
								username.setText(result.username);
							    edu_name.setText(Constant.MOODLENAME);
							    detail_name.setText(result.interests);
								national_name.setText(result.department);
								student_status.setText(result.idnumber);
								sex.setText(result.icq);
								nation.setText(result.skype);
								identity.setText(result.institution);
								birth_place.setText(result.address);
								schooling.setText(result.yahoo);
								email.setText(result.email);
								phone.setText(result.phone2);
								if (result != null && !result.equals("")) {
									ImageLoader.getInstance().displayImage(result.getProfileimageurlsmall(), menu_user_img, options);
								} else {
									ImageLoader.getInstance().displayImage("", menu_user_img, options);
								}
						}
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		
		findViewById(R.id.user_message_retuen).setOnClickListener(this);
		reply.setOnClickListener(this);
		// It counts as the user's own profile only when both ids are non-null and equal. With
		// userId "5" and extra "5", the table and minute sections stay and reply is hidden; with
		// extra "7" or no extra, both sections are hidden and reply stays visible unless user is
		// null.
		if(!(MoodleApplication.userId!=null&&id!=null&&MoodleApplication.userId.equals(id))){
			table.setVisibility(View.GONE);
			minute.setVisibility(View.GONE);
		}else{
			reply.setVisibility(View.GONE);
		}
		// 没有找到这位用户（id 缺失或未缓存）时无人可回复
		if (user == null) reply.setVisibility(View.GONE);
	}
	/**
	 * RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, halving bitmap memory
	 * at the cost of alpha. Both an empty URI and a failed load fall back to the person drawable.
	 */
	private void initImageLoaderOption() {
		options = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageForEmptyUri(R.drawable.person)
				.showImageOnFail(R.drawable.person).build();
		
	}
	/**
	 * Caches every view the activity writes to; it is called from onCreate right after
	 * setContentView.
	 */
	private void init() {
		reply=(TextView) findViewById(R.id.user_reply);
		table=(LinearLayout) findViewById(R.id.name);
		minute=(LinearLayout) findViewById(R.id.minute_infation);
		username=(TextView) findViewById(R.id.username);
		menu_user_img=(ImageView) findViewById(R.id.menu_user_img);
		edu_name=(TextView) findViewById(R.id.study_address);
		detail_name=(TextView) findViewById(R.id.institution);
		national_name=(TextView) findViewById(R.id.user_depart);
		student_status=(TextView) findViewById(R.id.state_stu);
		sex=(TextView) findViewById(R.id.textView_sex);
		nation=(TextView) findViewById(R.id.textView_nation);
		identity=(TextView) findViewById(R.id.textView_identent);
		birth_place=(TextView) findViewById(R.id.address);
		schooling=(TextView) findViewById(R.id.textView_education);
		email=(TextView) findViewById(R.id.email);
		phone=(TextView) findViewById(R.id.mobilePhone);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.user_message_retuen:
			finish();
			break;
		case R.id.user_reply:
			Intent intent = new Intent(UserMessage_old.this , SendMessageActivity.class);
			Bundle bundle = new Bundle();
			// user is non-null here: reply is hidden whenever the lookup found no user, so this
			// branch is only reached with a loaded row.
			bundle.putString("username", user.fullname);
			bundle.putString("fullname", user.username);
			bundle.putString("courseName", courseName);
			bundle.putInt("userid", user.userId);
			bundle.putInt("index", 1);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
	}
}
