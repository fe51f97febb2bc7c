/*
 * Shows one course's sections and their assignment-type modules as an expandable list, and
 * refreshes that data from the server. The constructor and getListData read sections and their
 * modules from the local xUtils database into mAllListView. initData then narrows that shared list
 * in place to one module type. getRefreshData posts a course-contents web-service request; its
 * callback saves the answer into the database, reloads and re-filters the list, and notifies the
 * adapter. Clicking a module opens a forum in TalkActivity or the module URL in HtmlActivity. A
 * WebView popup is built once the view exists.
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.CourseActivity;
import cn.com.galvovex.moodle.HtmlActivity;
import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.TalkActivity;
import cn.com.galvovex.moodle.entities.Content;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.CourseItem;
import cn.com.galvovex.moodle.entities.Module;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own child-click listener so that taps on module rows reach startOnClick.
 */
public class CourseResFragment extends Fragment implements ExpandableListView.OnChildClickListener {

	
	protected WebView webView;
	protected PopupWindow mBrowserPopupWindow;
	public static String login="";
	/**
	 * Backs every adapter call; it holds only sections that had at least one module, and after
	 * initData only those with a module of the requested type.
	 */
	protected List<CourseItem> mAllListView = new ArrayList<CourseItem>();
	protected List<CourseItem> mListView = new ArrayList<CourseItem>();

	protected CourseItemListAdapter courseItemListAdapter;

	@ViewInject(R.id.course_item_list)
	public ExpandableListView courseItemListView;

	protected Integer courseId = 0;
	protected CourseActivity activity;

	/**
	 * Loads the rows before courseId is assigned, so the query uses the argument. Only sections
	 * with at least one module are kept. Modules are matched on the section's itemId (the server
	 * id saved by the refresh callback), not on its local row id. A database error leaves the list
	 * partly filled.
	 */
	public CourseResFragment(Integer courseId, CourseActivity activity) {
		if (this.courseId != courseId) {
			try {
				courseItemList = MoodleApplication.db.findAll(Selector.from(
						CourseItem.class).where("course_id", "=", courseId));
				if (courseItemList != null && courseItemList.size() > 0) {
					for (CourseItem item : courseItemList) {
						if (item != null) {
							List<Module> modules = MoodleApplication.db.findAll(Selector.from(
											Module.class).where("course_item_id",
											"=", item.getItemId()));
							if (modules != null && modules.size() > 0) {
								mAllListView.add(item);
								item.setModules(modules);
							}
						}
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		this.courseId = courseId;
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view has to be inflated and injected before initData and the adapter are set up,
		// because courseItemListView is null until ViewUtils.inject runs.
		View view = inflater.inflate(R.layout.course_all_fragment, container,
				false);
		ViewUtils.inject(this, view);
		initData("assign");
		this.courseItemListAdapter = new CourseItemListAdapter(inflater.getContext());
		this.courseItemListView.setAdapter(courseItemListAdapter);
		// Expands every section so its modules show without a tap; this uses the already filtered
		// group count.
		for (int i = 0; i < mAllListView.size(); i++) {
			this.courseItemListView.expandGroup(i);
		}
		this.courseItemListView.setOnChildClickListener(this);
		// Builds the popup browser once per fragment, even if onCreateView runs again.
		if (mBrowserPopupWindow == null) {
			initBrowser();
		}
		return view;
	}

	/**
	 * Reads mAllListView directly rather than keeping a copy, so changes to that list show only
	 * after notifyDataSetChanged.
	 */
	public class CourseItemListAdapter extends BaseExpandableListAdapter {

		private final LayoutInflater mInflater;
		private List<List<Boolean>> isLoadingList = new ArrayList<List<Boolean>>();

		public CourseItemListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return mAllListView.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Guards against an empty list or a null section, which otherwise would throw on get
			// or getModules.
			if (mAllListView == null || mAllListView.size() <= 0
					|| mAllListView.get(groupPosition) == null) {
				return 0;
			}
			return mAllListView.get(groupPosition).getModules().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			// Reuses recycled rows and keeps the injected view holder in the tag, so inflation and
			// injection happen once per row view.
			if (convertView==null) {
				convertView = mInflater
						.inflate(R.layout.course_first_item, null);
				CourseItemHolder holder = new CourseItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}
			CourseItemHolder holder = (CourseItemHolder) convertView.getTag();

			holder.summary
					.setText(mAllListView.get(groupPosition).getSummary());
			holder.name.setText(mAllListView.get(groupPosition).getName());
			// The arrow image follows the expanded state, which the list passes in on each bind.
			if (isExpanded) {
				holder.extend.setImageResource(R.drawable.narrow_up);
			} else {
				holder.extend.setImageResource(R.drawable.narrow_down);
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Module m;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.course_second_item,
						null);
				CourseModuleItemHolder holder = new CourseModuleItemHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			}
			CourseModuleItemHolder holder = (CourseModuleItemHolder) convertView
					.getTag();
			m = mAllListView.get(groupPosition).getModules().get(childPosition);
			// A view time of zero hides the date line; the date text is still set below, so it
			// must not be relied on while hidden.
			if (0 == m.getViewtime()) {
				holder.viewTime.setVisibility(View.GONE);
			} else {
				holder.viewTime.setVisibility(View.VISIBLE);
			}
			holder.name.setText(m.getName());
			// Builds a date in local time followed by the weekday from DateToWeek, for example "…日
			// " plus the name at WEEK[3] for a Wednesday.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 ");
			// view time is stored in seconds
			Date date = new Date(m.getViewtime() * 1000L);
			holder.viewTime.setText(sdf.format(date)
					+ DateToWeek(date));
			// Module types are compared without case. Quiz rows show the grade and forum rows show
			// the reply count. Every branch hides the submit label, and unknown types fall back to
			// the data icon.
			if ("resource".equalsIgnoreCase(m.getModName())) {
				holder.resType.setBackgroundResource(R.drawable.icon_data);
				holder.topicNum.setVisibility(View.GONE);
				holder.submit.setVisibility(View.GONE);
			} else if ("quiz".equalsIgnoreCase(m.getModName())) {
				holder.resType.setBackgroundResource(R.drawable.icon_test);
				holder.topicNum.setVisibility(View.VISIBLE);
				holder.submit.setVisibility(View.GONE);
				holder.topicNum.setText("得分：" + m.getGrade());
			} else if ("forum".equalsIgnoreCase(m.getModName())) {
				holder.resType.setBackgroundResource(R.drawable.icon_discuss);
				holder.topicNum.setVisibility(View.VISIBLE);
				holder.submit.setVisibility(View.GONE);
				holder.topicNum.setText("话题数量：" + m.getNumreplies() + "个");
			}else if ("assign".equalsIgnoreCase(m.getModName())){
				holder.topicNum.setVisibility(View.GONE);
				holder.resType.setBackgroundResource(R.drawable.icon_data);
				holder.submit.setVisibility(View.GONE);
			} else {
				holder.submit.setVisibility(View.GONE);
				holder.topicNum.setVisibility(View.GONE);
				holder.resType.setBackgroundResource(R.drawable.icon_data);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	private class CourseModuleItemHolder {
		@ViewInject(R.id.course_item_name)
		private TextView name;

		@ViewInject(R.id.textView_submit)
		private TextView submit;

		@ViewInject(R.id.textView_topic_number)
		private TextView topicNum;

		@ViewInject(R.id.textView_viewtime)
		private TextView viewTime;

		@ViewInject(R.id.course_item_download)
		private Button download;

		@ViewInject(R.id.course_item_second_img)
		private ImageView resType;
	}

	private class CourseItemHolder {
		@ViewInject(R.id.course_item_name)
		private TextView name;

		@ViewInject(R.id.course_item_summary)
		private TextView summary;

		@ViewInject(R.id.course_item_img)
		private ImageView extend;

		 @ViewInject(R.id.course_item_time)
		 private TextView time;
	}

	/**
	 * Holds the latest raw section query result; mAllListView is rebuilt from it.
	 */
	protected List<CourseItem> courseItemList;

	/**
	 * Replaces each section's module list with only the modules whose type equals str. It then
	 * removes sections left empty, looping backwards so removals don't shift indexes that are
	 * still to be visited. Because the lists are replaced, calling it again with another type
	 * finds nothing; the data must be reloaded first (getListData).
	 */
	protected void initData(String str) {
		if (mAllListView != null && mAllListView.size() > 0) {
			for (CourseItem item : mAllListView) {
				if(item!=null){
					List<Module> temp=new ArrayList<Module>();
					for (Module m : item.getModules()) {
						if(str.equalsIgnoreCase(m.getModName()))
							temp.add(m);
					}
					item.setModules(temp);
				}
			}
			for(int i=mAllListView.size()-1;i>=0;i--){
				if(mAllListView.get(i).getModules()==null||mAllListView.get(i).getModules().size()==0){
					mAllListView.remove(i);
				}
			}
		}
	}

	/**
	 * Hook run after a refresh has reloaded and filtered the list; it is empty here so that
	 * subclasses can re-filter.
	 */
	protected void refreshInitData() {

	}

	public void refreshData(){
		// The adapter exists only after onCreateView, so calls made before then do nothing.
		if(this.courseItemListAdapter!=null){
			this.courseItemListAdapter.notifyDataSetChanged();
		}
	}

	RequestCallBack<String> getAllDataCallBack = new RequestCallBack<String>() {
		@Override
		public void onStart() {
			Toast.makeText(getActivity(), "开始刷新", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			// A body that is not a JSON array, such as an error object, is sent to onFailure with
			// the body as its message, and nothing is parsed.
			if (!responseInfo.result.startsWith("[")) { onFailure(null, responseInfo.result); return; }
			TypeToken<List<CourseItem>> typeToken = new TypeToken<List<CourseItem>>() {};
			List<CourseItem> itemList = gson.fromJson(responseInfo.result,
					typeToken.getType());
			Course course = null;
			try {
				// The local Course row is linked to every saved section; if the lookup fails, the
				// sections are saved with a null course.
				course = MoodleApplication.db.findFirst(Selector.from(Course.class).where(
						"course_id", "=", courseId));
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			// store the fetched sections, modules and contents locally
			try {
				CourseItem cItem, c;
				Module cModule, m;
				Content file;
				Content cFile;
				// Each server id is moved into itemId or moduleId. The id field is then set to the
				// matching local row's id, or null when there is none. This makes saveOrUpdate
				// update existing rows and insert new ones instead of clashing with server ids. An
				// error stops the loop, so later items are not saved.
				for (int i = 0; i < itemList.size(); i++) {
					c = itemList.get(i);
					c.setCourse(course);
					cItem = MoodleApplication.db.findFirst(Selector.from(
							CourseItem.class).where("item_id", "=", c.getId()));
					c.setItemId(c.getId());
					if (cItem == null) {
						c.setId(null);
					} else {
						c.setId(cItem.getId());
					}
					MoodleApplication.db.saveOrUpdate(c);
					for (int j = 0; j < c.getModules().size(); j++) {
						m = c.getModules().get(j);
						m.setModuleId(m.getId());
						m.setCourseItem(c);
						cModule = MoodleApplication.db.findFirst(Selector.from(Module.class)
								.where("module_id", "=", m.getId()));
						if (cModule == null) {
							m.setId(null);
						} else {
							m.setId(cModule.getId());
						}
						MoodleApplication.db.saveOrUpdate(m);
						if (m.getContents() == null) {
							continue;
						}
						for (int k = 0; k < m.getContents().size(); k++) {
							file = m.getContents().get(k);
							file.setModule(m);
							// Resets download state on each refresh: progress -1, not deleted, no
							// local path. The type icon comes from the owning module.
							file.setProgress(-1);
							file.setIsDelete(0);
							file.setFilePath(null);
							file.setTypeIconUrl(m.getIcon());
							// An existing file is matched by its URL within the same module; with
							// no match the id is cleared so saveOrUpdate inserts, with one the
							// row's id is taken so it is updated.
							cFile = MoodleApplication.db.findFirst(Selector.from(Content.class).where("fileurl", "=", file.getFileUrl()).and("module_id","=", m.getModuleId()));
							if(cFile==null){
								file.setId(null);
							}else{
								file.setId(cFile.getId());
							}
							MoodleApplication.db.saveOrUpdate(file);
						}
					}
				}
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			try {
				// Rebuilds the list from the database rather than from the parsed reply. The list
				// is cleared only when rows come back, so an empty result keeps the old data on
				// screen.
				courseItemList = MoodleApplication.db.findAll(Selector.from(CourseItem.class).where("course_id", "=", courseId));
				if (courseItemList != null && courseItemList.size() > 0) {
					mAllListView.clear();
					for (CourseItem item : courseItemList) {
						if(item!=null){
							List<Module> modules = MoodleApplication.db.findAll(Selector.from(
									Module.class).where("course_item_id", "=",
									item.getItemId()));
							if (modules != null && modules.size() > 0) {
								mAllListView.add(item);
								item.setModules(modules);
							}
						}
					}
					// Filtering to assign, the refreshInitData hook and the adapter notify must
					// run in this order, so that the adapter sees the final list.
					initData("assign");
					refreshInitData();
					courseItemListAdapter.notifyDataSetChanged();
					if(activity!=null)
						activity.setFragmentStatus();
					// The page may have been left before the answer came.
					if(getActivity()!=null)
						Toast.makeText(getActivity(), "刷新成功", Toast.LENGTH_SHORT).show();
				}
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			// getActivity is null once the fragment is detached, so the toast is skipped then.
			if(getActivity()!=null)
				Toast.makeText(getActivity(), "刷新失败", Toast.LENGTH_SHORT).show();
		}
	};
	private Gson gson = new Gson();

	/**
	 * Sends an asynchronous POST with the course id, JSON format, the app token and the wsfunction
	 * name; the result arrives in getAllDataCallBack.
	 */
	public void getRefreshData() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("courseid", "" + courseId);
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction",
				WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
		http.send(HttpRequest.HttpMethod.POST,Constant.SITE_INFO_URL, params,
				getAllDataCallBack);
	}
	/**
	 * Same reload as the constructor, but it clears mAllListView first; it does not filter, so
	 * callers follow it with initData.
	 */
	public void getListData(){
		try {
			courseItemList = MoodleApplication.db.findAll(Selector.from(CourseItem.class).where("course_id", "=", courseId));
			if (courseItemList != null && courseItemList.size() > 0) {
				mAllListView.clear();
				for (CourseItem item : courseItemList) {
					if (item != null) {
						List<Module> modules = MoodleApplication.db.findAll(Selector.from(Module.class).where("course_item_id","=", item.getItemId()));
						if (modules != null && modules.size() > 0) {
							mAllListView.add(item);
							item.setModules(modules);
						}
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reloads from the database, filters to assign and redraws, without any network call.
	 */
	public void setreFreshListener() {
		getListData();
		initData("assign");
		refreshData();
	}

	private void startOnClick(int groupPosition, int childPosition) {
		// Positions come from the filtered list, so they match what the adapter shows.
		Module m = mAllListView.get(groupPosition).getModules().get(childPosition);
		String modName = m.getModName();
		// Forums open TalkActivity with the module instance and name, and resources do nothing.
		// Other types need a URL; for example "view.php?id=5" opens as
		// "view.php?id=5&action=grading".
		if ("forum".equalsIgnoreCase(modName)) {
			Intent intent = new Intent(getActivity(), TalkActivity.class);
			intent.putExtra("id", m.getInstance());
			intent.putExtra("title", m.getName());
			startActivity(intent);
		} else if ("resource".equalsIgnoreCase(modName)) {
		} else {
			if(TextUtils.isEmpty(m.getUrl())){
				Toast.makeText(getActivity(), "链接无效",
						Toast.LENGTH_SHORT).show();
			}else{
				startBrowser(m.getUrl() + "&action=grading");
			}
		}
	}

	protected void clearBrowser() {
		// Replaces the page with an empty white document so that no earlier content stays visible.
		String html = "<!DOCTYPE html><html><body bgcolor='white'></body></html>";
		webView.loadData(html, "text/html", "utf-8");
	}

	/**
	 * Builds the popup browser around the WebView from the html layout; the return icon dismisses
	 * the popup, which clears the page through onDismissListener.
	 */
	protected void initBrowser() {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.html, null);
		webView = (WebView) ll.findViewById(R.id.html);
		ll.findViewById(R.id.return_icon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mBrowserPopupWindow.dismiss();
					}
				});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		webView.setWebViewClient(new WebViewClient() {

			// Loads every link inside this WebView instead of handing it to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// When the page that finishes loading is the shared static login URL, it is
				// blanked.
				if (login.equals(url)) {
					clearBrowser();
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient());
		// Created non-focusable; showPopWindow makes it focusable after it is shown.
		mBrowserPopupWindow = new PopupWindow(ll,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT, false);
		mBrowserPopupWindow.setOnDismissListener(onDismissListener);
		webView.loadUrl(login);
	}

	PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			// Blanks the WebView on each dismiss, so the next opening doesn't show the previous
			// page.
			clearBrowser();
			webView.clearView();
		}
	};

	protected void showPopWindow() {
		// The background must be set before showing; focus and outside-touch changes made after
		// showAtLocation take effect through update.
		mBrowserPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mBrowserPopupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
		mBrowserPopupWindow.setOutsideTouchable(true);
		mBrowserPopupWindow.setFocusable(true);
		mBrowserPopupWindow.getContentView().requestFocus();
		mBrowserPopupWindow.update();
	}

	private void startBrowser(String url) {
		Intent intent = new Intent(getActivity(), HtmlActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		startOnClick(groupPosition, childPosition);
		// Returning false leaves the click unconsumed, so the list's default handling still runs.
		return false;
	}
	private static String[] WEEK = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one indexes WEEK,
	 * for example Wednesday gives 4 and WEEK[3]. The range check returns null for any other value.
	 */
	public static String DateToWeek(Date date){
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int dayIndex = calendar.get(Calendar.DAY_OF_WEEK);
		if(dayIndex<1 || dayIndex>7){
			return null;
		}else{			
			return WEEK[dayIndex-1];
		}
	}

}
