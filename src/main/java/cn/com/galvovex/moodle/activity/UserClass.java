/*
 * Shows a list of cohort members, either from ids cached under "str_id" in the "id" preferences
 * or, when that entry is empty, by posting a web-service request whose JSON reply allclassResult
 * handles. The reply handler saves each member not yet in the User table, refreshes the ListView
 * after each cohort, and finally writes the comma-joined member ids back to "str_id", so later
 * openings read only the local database. UserInformation reads and writes the same preference key,
 * so a fetch in either activity fills the cache for both. A UserClassAdapter serves as both the
 * list's adapter and its item-click listener.
 */
package cn.com.galvovex.moodle.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.UserClassAdapter;
import cn.com.galvovex.moodle.entities.AllNumbers;
import cn.com.galvovex.moodle.entities.MerNumber;
import cn.com.galvovex.moodle.entities.User;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class UserClass extends Activity implements View.OnClickListener{
	
	private DisplayImageOptions options;// DisplayImageOptions是用于设置图片显示的类
	private RelativeLayout user_class_return_icon;
	private ListView lv;
	private UserClassAdapter mAdapter;
	private ImageView infoUserImage;
	private List list = new ArrayList();
	private static Gson gson = new Gson();
	/**
	 * Preferences file "id"; its "str_id" entry is the comma-separated id cache that onCreate
	 * reads and allclassResult writes.
	 */
	SharedPreferences sp;
	/**
	 * User rows matched by the cached ids.
	 */
	List l;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_class);
		sp = getSharedPreferences("id", MODE_PRIVATE);
		lv = (ListView) findViewById(R.id.user_class_listview);
		user_class_return_icon = ((RelativeLayout) findViewById(R.id.user_class_return_icon));
		user_class_return_icon.setOnClickListener(this);
		
		// A missing or empty entry means no fetch has stored ids yet, so the list is requested
		// from the server; otherwise only the database is read. Cached ids that match no User rows
		// leave the list empty and trigger no fetch.
		String strs_id=sp.getString("str_id", "");
		if("".equals(strs_id)){
			getUserClassList();
		}else{
			// Example: "5,9" splits to {"5","9"}, used as the values of an IN condition on
			// user_id.
			String[] ss=strs_id.split(",");
			try {
				l = MoodleApplication.db.findAll(Selector.from(User.class).where("user_id","in", ss));
				if(l!=null&&l.size()>=1){
					UserClassAdapter adapter = new UserClassAdapter(UserClass.this, l);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(adapter);
					adapter.notifyDataSetChanged();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
			
		initImageLoaderOption();
	}

	private void initImageLoaderOption() {
		// DisplayImageOptions是用于设置图片显示的类
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
	     .bitmapConfig(Bitmap.Config.RGB_565)
		// 设置图片以如何的编码方式显示
		.build();// 构建完成
	}

	

	/**
	 * Posts a cohort-members request for the user's Moodle id. The reply is handled by
	 * allclassResult.
	 */
	private void getUserClassList() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		// Role "3" sends MoodleApplication.moodleUserId and any other role sends
		// MoodleApplication.userId; UserGrade and UserInformation choose the id the same way.
		params.addBodyParameter("userids[0]", "3".equals(MoodleApplication.ROLE) ? MoodleApplication.moodleUserId : MoodleApplication.userId);
		params.addBodyParameter("wsfunction",WsfunctionUrlHelper.getCORE_COHORT_GET_COHORT_MEMBERS());
		params.addBodyParameter("wstoken",  MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true"); 
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				allclassResult);
	}

	/**
	 * Handles the reply to getUserClassList; ed is the editor that saves the id cache at the end.
	 */
	RequestCallBack<String> allclassResult = new RequestCallBack<String>() {
		private SharedPreferences.Editor ed;

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// 错误对象（如令牌过期）或空内容：不列出，也不记下，下次打开再取
			if (!responseInfo.result.trim().startsWith("[")) return;
			// Gson maps the array into AllNumbers cohorts, each giving its MerNumber members
			// through getList.
			AllNumbers[] allnumbers = gson.fromJson(responseInfo.result,AllNumbers[].class);
			// Collects each member id followed by a comma, across all cohorts, in reply order.
			StringBuffer str=new StringBuffer();
			for (AllNumbers cohort : allnumbers) {
				for (MerNumber mem : cohort.getList()) {
					try {
						// An existing row is kept as it is, so the names and image URLs of stored
						// users are not refreshed from the reply.
						List<AllNumbers> list = MoodleApplication.db.findAll(Selector.from(User.class).where("user_id","=", mem.getId()));
						// The id is appended whether or not the row exists, and an id found in two
						// cohorts is appended twice; the IN query below still matches each stored
						// row once.
						str.append(mem.getId()).append(",");
						if (list!=null&&list.size()>=1) {
							
						} else {
							User user=new User();
							user.userId=mem.getId();
							user.username=mem.getName();
							user.fullname=mem.getName();
							user.imageUrl=mem.getProfileimageurl();
							user.smallImageUrl=mem.getProfileimageurlsmall();
							user.lastaccess=mem.getLastaccess();
							MoodleApplication.db.save(user);							
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
				// This runs once per cohort and shows the members listed so far, rebuilding the
				// adapter each time.
				try {
					// split drops trailing empty strings, so "5,9," becomes {"5","9"}; a member
					// whose save failed has no row and does not appear.
					List<User> user_list=MoodleApplication.db.findAll(Selector.from(User.class).where("user_id","in", str.toString().split(",")));
					UserClassAdapter adapter = new UserClassAdapter(UserClass.this, user_list);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener(adapter);
					adapter.notifyDataSetChanged();
				} catch (DbException e) {
					e.printStackTrace();
				}
				
			}
			// Removes the trailing comma: "5,9," becomes "5,9". With no members str stays empty
			// and "" is stored, so the next opening fetches again.
			if(str.length()>=2){
				str=str.delete(str.length()-1,str.length());
			}
			// Once the ids are committed, later openings take the cached branch of onCreate.
			ed=sp.edit();
			ed.putString("str_id", str.toString());
			ed.commit();
		}

		// A failed request shows nothing and stores nothing, so the cache stays empty and the next
		// opening retries.
		@Override
		public void onFailure(HttpException error, String msg) {

		}
	};

	@Override
	public void onClick(View v) {
		// The return icon is the only view given this listener; it closes the activity.
		switch (v.getId()) {
		case R.id.user_class_return_icon:
			finish();
			break;
		default:
			break;
		}
	}

}
