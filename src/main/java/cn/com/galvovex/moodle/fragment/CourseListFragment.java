/*
 * Shows the user's enrolled courses in a pull-to-refresh list, first from the local database and,
 * after a refresh, from the Moodle web service, whose results are merged into the database and
 * reloaded. Tapping a row opens CourseActivity at once when sections for that course are already
 * stored; otherwise it first requests the course contents, stores sections, modules and files, and
 * then opens it. Rows without a stored image URL ask a separate endpoint for one and save it on
 * the course row. courseList is shared by the adapter, the click handler and both callbacks, and
 * the static pos carries the tapped index from the click to the contents callback.
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.CourseActivity;
import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.Content;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.CourseItem;
import cn.com.galvovex.moodle.entities.Module;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.MyAlertMessage;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.XCustomListView;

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
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseListFragment extends Fragment {

	private static Gson gson = new Gson();
    /**
     * Index into courseList of the last tapped course, written by onCourseItemClick before the
     * contents request and read when its response arrives; being static, it is shared by every
     * instance of this fragment.
     */
    private static int pos = 0;
    static Map<Integer,Integer> icons = new HashMap<Integer, Integer>();
	
    //课程适配器
	private CourseListAdapter courseListAdapter;
	//所有课程数据
	private List<Course> courseList;
	//课程列表视图控件
	@ViewInject(R.id.course_list)
	private XCustomListView courseListView;
	
	//图片下载加载参数
	private DisplayImageOptions options;
	
	static {
		icons.put(10, R.drawable.cbkj);
		icons.put(18, R.drawable.gggxx);
		icons.put(16, R.drawable.jrsc);
		icons.put(15, R.drawable.jckj);
		icons.put(11, R.drawable.shdc);
	}
	
	/**
	 * Images are cached in memory and on disk, and RGB_565 stores two bytes per pixel instead of
	 * four, with no alpha channel.
	 */
	private void initImageLoaderOption(){
		//图片下载加载器参数
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(
				R.layout.course_list_fragment, container, false);
		// Injection must run before courseListView is touched below.
		ViewUtils.inject(this, view);
		// The options must exist before the adapter's first getView passes them to ImageLoader.
		initImageLoaderOption();
		try {
			// A null result is replaced by an empty list so getCount can call size().
			courseList = MoodleApplication.db.findAll(Course.class);
			if(courseList==null)
				courseList = new ArrayList<Course>();
		} catch (DbException e) {
			e.printStackTrace();
		}
		courseListAdapter = new CourseListAdapter(inflater.getContext());
		courseListView.setAdapter(courseListAdapter);
		
		courseListView.setPullRefreshEnable(true);
		// Only pull-to-refresh is enabled, so onLoadMore below is never reached through the list.
		courseListView.setPullLoadEnable(false);
		courseListView.setXListViewListener(new XCustomListView.IXListViewListener(){

			@Override
			public void onRefresh() {
				Toast.makeText(getActivity(), "正在刷新数据", Toast.LENGTH_SHORT).show();
				// getCourseList only sends the request; stop() runs straight after, so the refresh
				// indicator ends before the response, and the list changes later in
				// courseListResult.
				getCourseList();
				courseListView.stop();
			}

			@Override
			public void onLoadMore() {
			}
			
		});
		return view;
	}
	
	private View.OnClickListener MyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	@OnItemClick(R.id.course_list)
	public void onCourseItemClick(AdapterView<?> parent, View view, final int position, long id){
		// List positions are one ahead of courseList, so a click at position 1 selects
		// courseList.get(0).
		pos = position - 1;
		Integer courseId = courseList.get(position - 1).getCourseId();
		// If counting fails, count stays 0 and the course contents are requested from the server.
		long count = 0;
		try {
			count = MoodleApplication.db.count(Selector.from(CourseItem.class).where("course_id", "=", courseId));
		} catch (DbException e) {
			e.printStackTrace();
		}
		//判断数据库中的课程下面是否有数据信息，没有则向服务器发送请求获取课程信息
		if(count<1){
			// A null type sends no modname filter, so every module of the course is requested.
			getCourseContents(courseId.toString(), null);
		}else{
			startCourseInfo(position - 1);
		}
		
	}
	//课程数据获取回调接口
	RequestCallBack<String> courseListResult = new RequestCallBack<String>() {
		
		// On success the response is parsed as an array of courses, each is merged into the
		// database by its Moodle course id, and the whole table is then reloaded into the list.
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {

			Log.d("bbb", responseInfo.result);
			Course[] data;
			try {
				data = gson.fromJson(responseInfo.result, Course[].class);
			} catch (Exception e) {
				e.printStackTrace();
				return;  //JSON返回的不是Array格式时不是返回课程信息
			}
			try {
			// The server's id is the Moodle course id: it moves to courseId, and id becomes the
			// local row id, null for an unseen course so it is inserted; e.g. course 7 already in
			// local row 3 ends with id 3 and courseId 7 and updates that row.
			for(Course c:data){
					Course cc = MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", c.getId()));
					if(cc == null){
						c.setCourseId(c.getId());
						c.setId(null);
						MoodleApplication.db.save(c);
					}else{
						c.setCourseId(c.getId());
						c.setId(cc.getId());
						MoodleApplication.db.saveOrUpdate(c);
					}
			}
			// The list is rebuilt from the table, so courses no longer returned by the server
			// remain, as nothing here deletes them.
			List<Course> coursedata = MoodleApplication.db.findAll(Selector.from(Course.class));
			if(coursedata!=null)
				courseList = coursedata;
			courseListAdapter.notifyDataSetChanged();
			
			} catch (DbException e) {
				e.printStackTrace();
			}
			
		}
		
		@Override
		public void onFailure(HttpException error, String msg) {
		}
	};
	/*************************************
	 * 课程适配器
	 *
	 */
	private class CourseListAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		
		public CourseListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return courseList.size();
		}

		@Override
		public Object getItem(int position) {
			return courseList.get(position);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the item id.
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			CourseItemHolder holder;
			
			// Rows are recycled: a new row is inflated and its holder injected once, and later
			// calls reuse the holder stored in the tag.
			if(view==null){
				view = mInflater.inflate(R.layout.course_item, null);
				holder = new CourseItemHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);
			}else{
				holder = (CourseItemHolder) view.getTag();
			}
			Log.i("course", "" + ((Course) getItem(position)).getCourseId());
			
			holder.summary.setText(((Course) getItem(position)).getSummary());
			holder.teacher.setText(((Course) getItem(position)).getTeachers());
			holder.member.setText(((Course) getItem(position)).getNum());
			holder.name.setText(((Course) getItem(position)).getShortName());
			holder.grade.setOnClickListener(MyClickListener);
			holder.grade.setTag(getItem(position));
			holder.memberIcon.setOnClickListener(MyClickListener);
			holder.memberIcon.setTag(getItem(position));
			String imageUrl = ((Course) getItem(position)).getImageurl();
			Integer courseId = courseList.get(position).getCourseId();
			// The lookup below shows its image only while the row still shows this course.
			holder.courseIcon.setTag(courseId.toString());
			
			//图片下载加载
			if (!TextUtils.isEmpty(imageUrl)) {
				ImageLoader.getInstance().displayImage(imageUrl, holder.courseIcon, options);
			} else {
				getCourseImageUrl(courseId.toString(), holder.courseIcon);
			}
			
			return view;
		}

	}
	//用来查找课程图片地址
	private void getCourseImageUrl(String id, ImageView imageView){
		// GETs BASEURL plus "course/image/" plus the course id and expects a JSON object keyed by
		// that id.
		HttpUtils http = new HttpUtils();
		String baseUrl = Constant.BASEURL+"course/image/" + id;
		http.send(HttpRequest.HttpMethod.GET, baseUrl, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					// getString throws JSONException when the key is absent, which the outer catch
					// logs.
					final String url = jsonObject.getString(id);
					Log.i("url", String.valueOf(url.startsWith("http")));
					try {
						// Only values starting with "http" are saved to the course row, and shown
						// while the row still shows this course.
						if(url.startsWith("http")){
							if(id.equals(imageView.getTag()))
								ImageLoader.getInstance().displayImage(url, imageView, options);
							// Saving the URL on the course row lets later getView calls skip this
							// request.
							Course course = MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", id));
							course.setImageurl(url);
							MoodleApplication.db.update(course);
						}
					} catch (DbException e) {
						e.printStackTrace();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("imageurl-error", error.toString()+"---"+msg);
			}
			
		});
	}
	//获取该用户所选择的课程
	private  void getCourseList(){
		// Posts the user id, token and enrolled-courses web-service function; courseListResult
		// handles the reply.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("userid",MoodleApplication.userId);
		params.addBodyParameter("moodlewsrestformat","json");
		params.addBodyParameter("wstoken",MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter","true");
		params.addBodyParameter("wsfunction",WsfunctionUrlHelper.getMOODLE_ENROL_GET_USERS_COURSES());
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params, courseListResult);
	}
	/*****************
	 * 课程条目的控件绑定
	 *
	 */
	private class CourseItemHolder {
		@ViewInject(R.id.course_img)
		private ImageView courseIcon;
		@ViewInject(R.id.course_name)
		private TextView name;
		@ViewInject(R.id.course_grade)
		private TextView grade;
		@ViewInject(R.id.course_member)
		private TextView member;
		@ViewInject(R.id.course_member_img)
		private ImageView memberIcon;
		@ViewInject(R.id.course_teacher)
		private TextView teacher;
		@ViewInject(R.id.course_summary)
		private TextView summary;
	}
	
	/**
	 * The progress dialog opened in onStart is dismissed on every exit: parse failure, normal
	 * completion (also after a caught database error) and request failure.
	 */
	RequestCallBack<String> courseContentsResult = new RequestCallBack<String>() {
		
		@Override
		public void onStart() {
			super.onStart();
			MyAlertMessage.showProgressBar("正在获取课程详细信息...", getActivity());
		}
		
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("aaa", responseInfo.result);
			// pos is read when the response arrives, so it names whichever course was tapped last.
			Course course = courseList.get(pos);
			CourseItem[] data;
			try {
				data = gson.fromJson(responseInfo.result, CourseItem[].class);
			} catch (Exception e) {
				e.printStackTrace();
				MyAlertMessage.dismissProgress();
				return;
			}
			try {
			// Each section is linked to the course and merged by its server id, stored as itemId,
			// the same way courses are merged by course id.
			for(CourseItem c:data){
				c.setCourse(course);
				//查找数据库是否存在已经存在的数据，如果已存在则更新，否则新增
				CourseItem cItem = MoodleApplication.db.findFirst(Selector.from(CourseItem.class).where("item_id","=", c.getId()));
				c.setItemId(c.getId());
				if(cItem==null)
					c.setId(null);
				else
					c.setId(cItem.getId());
				MoodleApplication.db.saveOrUpdate(c);
				
				for(Module m:c.getModules()){
					m.setModuleId(m.getId());
					m.setCourseItem(c);
					// The lookup uses m.getId() while it still holds the server id; it must come
					// before setId replaces it with the local row id.
					Module cModule = MoodleApplication.db.findFirst(Selector.from(Module.class).where("module_id", "=", m.getId()));
					if(cModule==null)
						m.setId(null);
					else
						m.setId(cModule.getId());
					MoodleApplication.db.saveOrUpdate(m);
					if(m.getContents()!=null){
						for(Content file:m.getContents()){
				file.setModule(m);
				file.setCourse(course);
				// Every stored file is reset to progress -1, not deleted and no path, so a row
				// updated here also loses any path and progress it held.
				file.setProgress(-1);
				file.setIsDelete(0);
				file.setFilePath(null);
				file.setTypeIconUrl(m.getIcon());
				// A file is identified by its URL together with its module. When no row matches
				// the id is cleared to force an insert; otherwise the row's id is taken to update it.
				Content cFile = MoodleApplication.db.findFirst(Selector.from(Content.class).where("fileurl", "=", file.getFileUrl()).and("module_id", "=", m.getModuleId()));
				if(cFile==null)
					file.setId(null);
				else
					file.setId(cFile.getId());
				MoodleApplication.db.saveOrUpdate(file);
			  }
			 }
			}
			}
			} catch (DbException e) {
				e.printStackTrace();
			}
			// The course opens even if a database error stopped the storing partway.
			startCourseInfo(pos);
			//将进度对话框去除
			MyAlertMessage.dismissProgress();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			MyAlertMessage.dismissProgress();
		}
	};
	//开始显示课程信息
	protected void startCourseInfo(int position) {
		// Passes both the local row id and the Moodle course id, plus the display fields, as
		// extras.
		Intent intent =  new Intent(getActivity(),CourseActivity.class);
		intent.putExtra("id",courseList.get(position).getId());
		intent.putExtra("courseId",courseList.get(position).getCourseId());
		intent.putExtra("courseName",courseList.get(position).getFullName());
		intent.putExtra("imageUrl",courseList.get(position).getImageurl());
		intent.putExtra("number",courseList.get(position).getNum());
		intent.putExtra("teacher",courseList.get(position).getTeachers());
		
		getActivity().startActivity(intent);
	}
	//获取课程下所有的条目信息
	private void getCourseContents(String id, String type) {
		// A non-null type adds a modname option to filter modules; the one call here passes null.
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("wsfunction",WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
		params.addBodyParameter("courseid", id);
		if(type!=null){
		params.addBodyParameter("options[0][name]", "modname");
		params.addBodyParameter("options[0][value]", type);
		}
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter","true");
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL,params, courseContentsResult);
	}
}
