/*
 * Shows one course's sections as an expandable list: each section is a group and its modules are
 * the children, read from the local database and narrowed to forum modules. Data reaches
 * mAllListView from the constructor, getListData or the refresh callback. initData then filters
 * it, and the inner adapter draws it from that same shared list. A refresh posts a web-service
 * request and writes the returned sections, modules and file contents back to the database,
 * matched by their remote ids, then reloads and redraws. A tap on a module opens a forum, opens a
 * browser page or does nothing. File rows carry a download button whose state comes from the
 * stored content progress plus in-memory loading flags.
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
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
import cn.com.galvovex.moodle.utils.FileHelper;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements the child-click listener itself, so taps on module rows reach startOnClick through
 * onChildClick.
 */
public class CourseAllFragment extends Fragment implements ExpandableListView.OnChildClickListener {
    protected CourseActivity activity;
    /**
     * Holds the sections that have at least one module, each with its modules attached. The
     * adapter counts and draws straight from this list, so any change to it must be followed by
     * notifyDataSetChanged before the list is redrawn.
     */
    protected List<CourseItem> mAllListView = new ArrayList<CourseItem>();
    /**
     * initListView replaces this with a reference to mAllListView, so both names then point at the
     * same list.
     */
    protected List<CourseItem> mListView = new ArrayList<CourseItem>();
    /**
     * Weekday names indexed from Sunday at 0, which matches Calendar.DAY_OF_WEEK minus one.
     */
    private static String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五",
            "星期六"};
    /**
     * Static, so every instance shares it. The browser loads it first and blanks the page whenever
     * a load finishes on exactly this URL.
     */
    public static String login = "";
    /**
     * Raw section rows last read from the database for courseId, before sections without modules
     * are dropped.
     */
    protected List<CourseItem> courseItemList;

    /**
     * 课程Id
     */
    protected Integer courseId = 0;

    /**
     * Created in onCreateView, so it stays null until the view exists; refreshData checks for
     * that.
     */
    protected CourseItemListAdapter courseItemListAdapter;

    @ViewInject(R.id.course_item_list)
    public ExpandableListView courseItemListView;
    private Gson gson = new Gson();
    /**
     * The WebView and popup are built once in initBrowser and reused across shows, and dismissing
     * the popup blanks the page for the next use.
     */
    protected WebView webView;
    protected PopupWindow mBrowserPopupWindow;

    /**
     * Loads the stored sections for the course at once, before any view exists, so the adapter
     * built later starts with data. A section is kept only when the database has modules whose
     * course_item_id equals its item id. A database error is printed and leaves the list as far as
     * it got.
     */
    public CourseAllFragment(Integer courseId, CourseActivity activity) {
        if (this.courseId != courseId) {
            try {
                courseItemList = MoodleApplication.db.findAll(Selector.from(CourseItem.class).where("course_id", "=", courseId));
                if (courseItemList != null && courseItemList.size() > 0) {
                    for (CourseItem item : courseItemList) {
                        if (item != null) {
                            List<Module> modules = MoodleApplication.db.findAll(Selector.from(Module.class).where("course_item_id", "=", item.getItemId()));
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
        // Injection must run right after inflation so that courseItemListView is set before the
        // adapter is attached below.
        View view = inflater.inflate(R.layout.course_all_fragment, container, false);
        ViewUtils.inject(this, view);
        // Filtering runs before the adapter is built, because the adapter sizes its loading flags
        // from the filtered list.
        initData("forum");
        initListView(view);
        courseItemListAdapter = new CourseItemListAdapter(inflater.getContext());
        courseItemListView.setAdapter(courseItemListAdapter);
        courseItemListView.setOnChildClickListener(this);
        // The popup is built only once per instance, so a view created again later keeps the
        // existing browser.
        if (mBrowserPopupWindow == null) {
            initBrowser();
        }
        return view;
    }

    /**
     * 初始化列表
     */
    protected void initListView(View view) {
        // Assigns the reference, not a copy, so later changes to mAllListView show through
        // mListView as well. Subclasses can override this to set up views from the inflated
        // layout.
        mListView = mAllListView;
    }

    /**
     * 处理数据
     *
     * @param moduleName 筛选的modName标准
     */
    protected void initData(String moduleName) {
        // Keeps only the modules whose modName equals moduleName, ignoring case, then drops the
        // sections left with none. For example, with "forum" a section holding one forum and two
        // resources keeps just the forum, and a section holding only resources is removed. Each
        // section's module list is replaced, so removed modules come back only by reloading from
        // the database.
        if (mAllListView != null && mAllListView.size() > 0) {
            for (CourseItem item : mAllListView) {
                if (item != null) {
                    List<Module> temp = new ArrayList<Module>();
                    // Every section in the list got a non-empty module list when it was added, so
                    // this loop always has a list to read.
                    for (Module m : item.getModules()) {
                        if (moduleName.equalsIgnoreCase(m.getModName())) {
                            temp.add(m);
                        }
                    }
                    item.setModules(temp);
                }
            }
            // Walks backwards so that removing an element does not shift the indexes still to be
            // visited.
            for (int i = mAllListView.size() - 1; i >= 0; i--) {
                if (mAllListView.get(i).getModules() == null || mAllListView.get(i).getModules().size() == 0) {
                    mAllListView.remove(i);
                }
            }


        }
    }

    /**
     * 刷新初始内容（供子类实现）
     */
    protected void refreshInitData() {

    }


    /**
     * 刷新数据
     */
    public void refreshData() {
        // Only redraws the list; the data itself is not reloaded here.
        if (courseItemListAdapter != null) {
            courseItemListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the refresh response. Every reload here runs after the request finishes, so the list
     * changes only once the answer has been stored.
     */
    RequestCallBack<String> getAllDataCallBack = new RequestCallBack<String>() {

        @Override
        public void onStart() {
            Toast.makeText(CourseAllFragment.this.getActivity(), "开始刷新", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // A body that does not start with "[" is not a section array; it goes to onFailure
            // with the body as the message.
            if (!responseInfo.result.startsWith("[")) { onFailure(null, responseInfo.result); return; }
            TypeToken<List<CourseItem>> typeToken = new TypeToken<List<CourseItem>>() {
            };
            // Each parsed section still carries its remote id in id at this point.
            List<CourseItem> itemList = gson.fromJson(responseInfo.result, typeToken.getType());
            Log.i("text", "responseInfo=" + responseInfo.result);
            Course course = null;
            try {
                // The course row is looked up once and linked to every section. If the lookup
                // finds nothing or fails, the sections are saved with a null course.
                course = MoodleApplication.db.findFirst(Selector.from(Course.class).where("course_id", "=", courseId));
            } catch (DbException e1) {
                e1.printStackTrace();
            }
            try {
                CourseItem cItem;
                for (CourseItem c : itemList) {
                    c.setCourse(course);
                    // The lookup uses the remote id, so it must run before id is overwritten. The
                    // remote id then moves to itemId, and id becomes the matching local row's id
                    // or null, so saveOrUpdate either updates that row or inserts a new one. For
                    // example, a section with remote id 7 and a stored row with item_id 7 and
                    // local id 3 is written with id 3 and itemId 7.
                    cItem = MoodleApplication.db.findFirst(Selector.from(CourseItem.class).where("item_id", "=", c.getId()));
                    c.setItemId(c.getId());
                    if (cItem == null) {
                        c.setId(null);
                    } else {
                        c.setId(cItem.getId());
                    }
                    MoodleApplication.db.saveOrUpdate(c);
                    Module cModule;
                    for (Module m : c.getModules()) {
                        // Modules are matched the same way, through module_id: getId is read for
                        // the lookup before setId replaces it with the local row id or null.
                        m.setModuleId(m.getId());
                        m.setCourseItem(c);
                        cModule = MoodleApplication.db.findFirst(Selector.from(Module.class).where("module_id", "=", m.getId()));
                        if (cModule == null) {
                            m.setId(null);
                        } else {
                            m.setId(cModule.getId());
                        }
                        MoodleApplication.db.saveOrUpdate(m);
                        Content cFile;
                        List<Content> files = m.getContents();
                        // Modules without contents are saved with no file rows.
                        if (files != null) {
                            for (Content file : m.getContents()) {
                                file.setModule(m);
                                // Every refreshed content is reset to not downloaded, not deleted
                                // and without a local path. After a refresh each file button
                                // therefore shows as downloadable again, and the next download is
                                // written under a new UUID name.
                                file.setProgress(-1);
                                file.setIsDelete(0);
                                /**
                                 * 这里需要注意，防止更新后文件不一致
                                 */
                                file.setFilePath(null);
                                // The module's icon URL is copied onto each of its content rows.
                                file.setTypeIconUrl(m.getIcon());
                                // Contents are matched by file URL together with the module. When
                                // no row matches, the id is cleared so the content is stored as a
                                // new row; otherwise it takes the row's id and is written over it.
                                cFile = MoodleApplication.db.findFirst(Selector.from(Content.class).where("fileurl", "=", file.getFileUrl()).and("module_id", "=", m.getModuleId()));
                                if (cFile == null) {
                                    file.setId(null);
                                } else {
                                    file.setId(cFile.getId());
                                }
                                MoodleApplication.db.saveOrUpdate(file);
                            }
                        }
                    }
                }
            } catch (DbException e1) {
                // One database error stops the whole save loop. Rows written before it stay
                // written, and the reload below still runs.
                e1.printStackTrace();
            }

            try {
                // Reloads from the database rather than using the parsed list, so the fragment
                // shows exactly what was stored, loaded the same way as in the constructor.
                courseItemList = MoodleApplication.db.findAll(Selector.from(CourseItem.class).where("course_id", "=", courseId));
                if (courseItemList != null && courseItemList.size() > 0) {
                    // The list is cleared only when rows were found. If the course has no stored
                    // sections, the old list stays, and the redraw and the success toast are
                    // skipped.
                    mAllListView.clear();
                    for (CourseItem item : courseItemList) {
                        if (item != null) {
                            List<Module> modules = MoodleApplication.db.findAll(Selector.from(Module.class).where("course_item_id", "=", item.getItemId()));
                            if (modules != null && modules.size() > 0) {
                                mAllListView.add(item);
                                item.setModules(modules);
                            }
                        }
                    }
                    // Same order as at start-up: filter to forums, let a subclass adjust, then
                    // grow the adapter's flags and redraw.
                    initData("forum");
                    refreshInitData();
                    courseItemListAdapter.notifyDataSetChanged();
                    // Called only when an activity was passed to the constructor, and only after
                    // the redraw.
                    if (activity!=null)
                    activity.setFragmentStatus();
                    // The page may have been left before the answer came.
                    if (CourseAllFragment.this.getActivity() != null)
                    Toast.makeText(CourseAllFragment.this.getActivity(), "刷新成功", Toast.LENGTH_SHORT).show();

                }
            } catch (DbException e1) {
                e1.printStackTrace();
            }

        }

        @Override
        public void onFailure(HttpException error, String msg) {
            // Also reached from onSuccess with a null error when the body is not a JSON array.
            if (CourseAllFragment.this.getActivity() != null)
            Toast.makeText(CourseAllFragment.this.getActivity(), "刷新失败", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * 刷新数据
     */
    public void getRefreshData() {
        // Posts the course id, the stored token and the web-service function name.
        // getAllDataCallBack handles the answer asynchronously, so this method returns before any
        // data changes.
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("courseid", "" + courseId);
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("wsfunction", WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
        http.send(HttpRequest.HttpMethod.POST,
                Constant.SITE_INFO_URL,
                params, getAllDataCallBack);

    }

    /**
     * 获取页面列表内容
     */
    public void getListData() {
        // Does the same load as the constructor but clears the old list first, and only when the
        // course has stored sections. The result is unfiltered, so callers run initData
        // afterwards, as setreFreshListener does.
        try {
            courseItemList = MoodleApplication.db.findAll(Selector.from(CourseItem.class).where("course_id", "=", courseId));
            if (courseItemList != null && courseItemList.size() > 0) {
                mAllListView.clear();
                for (CourseItem item : courseItemList) {
                    if (item != null) {
                        List<Module> modules = MoodleApplication.db.findAll(Selector.from(Module.class).where("course_item_id", "=", item.getItemId()));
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
     * 重新加载列表数据并刷新
     */
    public void setreFreshListener() {
        // Order matters: reload, filter, then redraw, so the adapter grows its flags for the
        // filtered list and not the raw one.
        getListData();
        initData("forum");
        refreshData();
    }

    /**
     * 每个模块点击事件
     */
    private void startOnClick(int groupPosition, int childPosition) {
        // The positions index mAllListView directly, so they must match what the adapter drew.
        // Forum modules open the discussion screen with the module's instance id and name.
        // Resources do nothing on a row tap and are handled by the download button. Any other kind
        // opens its URL, or shows a toast when the URL is empty.
        Module m = mAllListView.get(groupPosition).getModules().get(childPosition);
        String modName = m.getModName();
        if ("forum".equalsIgnoreCase(modName)) {
            Intent intent = new Intent(getActivity(), TalkActivity.class);
            intent.putExtra("id", m.getInstance());
            intent.putExtra("title", m.getName());
            startActivity(intent);
        } else if (!"resource".equalsIgnoreCase(modName)) {
            if (TextUtils.isEmpty(m.getUrl())) {
                Toast.makeText(getActivity(), "链接无效", Toast.LENGTH_SHORT).show();
                return;
            }
            // The suffix starts with "&", so it is added as one more query parameter to the
            // module's URL before HtmlActivity opens it.
            startBrowser(m.getUrl() + "&action=grading");

        }
    }

    /**
     * 清空浏览器
     */
    protected void clearBrowser() {
        // Loads a blank white page over the current one. It runs on dismiss and when a load
        // finishes on the login URL.
        String html = "<!DOCTYPE html><html><body bgcolor='white'></body></html>";
        webView.loadData(html, "text/html", "utf-8");
    }

    /**
     * 初始化浏览器
     */
    protected void initBrowser() {
        // Builds the popup browser from the html layout. The return icon dismisses the popup,
        // links stay inside the WebView, and the login URL is loaded only after both clients are
        // set.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.html, null);
        webView = (WebView) ll.findViewById(R.id.html);
        ll.findViewById(R.id.return_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBrowserPopupWindow.dismiss();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL in the same view and returning true keeps navigation inside the
            // popup instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Compares with the static login field, so only a page that finishes on exactly
                // that URL is blanked.
                if (login.equals(url))
                    clearBrowser();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
        });
        // Created non-focusable; showPopWindow makes it focusable each time it is shown.
        mBrowserPopupWindow = new PopupWindow(ll, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, false);
        mBrowserPopupWindow.setOnDismissListener(onDismissListener);
        webView.loadUrl(login);
    }

    /**
     * Runs on every dismissal, whether from the return icon or from an outside touch, and leaves
     * the WebView blank for the next show.
     */
    PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            clearBrowser();
            webView.clearView();
        }
    };

    protected void showPopWindow() {
        // The background drawable is set before showing. The outside-touch and focus settings made
        // after showing take effect through the update() call at the end.
        mBrowserPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mBrowserPopupWindow.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        //设置点击其他地方取消
        mBrowserPopupWindow.setOutsideTouchable(true);
        //如果想让返回键起作用，必须让焦点进去
        mBrowserPopupWindow.setFocusable(true);
        //使其聚集
        mBrowserPopupWindow.getContentView().requestFocus();
        //刷新状态
        mBrowserPopupWindow.update();
    }

    private void startBrowser(String url) {
        // Opens the page in a separate activity, not in the popup browser, and passes the full URL
        // as the "url" extra.
        Intent intent = new Intent(getActivity(), HtmlActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 课程列表项各项组件
     *
     */
    private class CourseItemHolder {
        /**
         * Arrow that shows whether the section is open; getGroupView swaps it on each bind.
         */
        @ViewInject(R.id.course_item_img)
        private ImageView extend;
        @ViewInject(R.id.course_item_name)
        private TextView name;
        @ViewInject(R.id.course_item_summary)
        private TextView summary;
        @ViewInject(R.id.course_item_time)
        private TextView time;
    }

    /**
     * 课程活动项各项组件
     *
     */

    private class CourseModuleItemHolder {
        @ViewInject(R.id.course_item_name)
        private TextView name;
        @ViewInject(R.id.course_item_second_img)
        private ImageView resType;
        /**
         * Shows the quiz grade or the forum reply count, depending on the module type.
         */
        @ViewInject(R.id.textView_topic_number)
        private TextView topicNum;
        @ViewInject(R.id.textView_viewtime)
        private TextView viewTime;
        @ViewInject(R.id.textView_submit)
        private TextView submit;
        /**
         * Shown only for file modules that have a stored content row; its icon and enabled state
         * mirror the download state.
         */
        @ViewInject(R.id.course_item_download)
        private Button download;
    }


    /**
     * 课程列表Adapter
     *
     */
    public class CourseItemListAdapter extends BaseExpandableListAdapter {

        private final LayoutInflater mInflater;
        /**
         * This list has the same shape as mAllListView: one flag per module, true while that row's
         * download runs. It is sized here and grown in notifyDataSetChanged, and lives in memory
         * only. After a restart, a stored progress of 0–99 therefore shows as interrupted.
         */
        private List<List<Boolean>> isLoadingList = new ArrayList<List<Boolean>>();

        /**
         * Builds one false flag per module of the current mAllListView, which must already be
         * filtered, so flag positions match group and child positions.
         */
        public CourseItemListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            if (mAllListView != null && mAllListView.size() > 0) {
                for (int i = 0; i < mAllListView.size(); i++) {
                    List<Boolean> list = new ArrayList<Boolean>();
                    for (int j = 0; j < mAllListView.get(i).getModules().size(); j++) {
                        list.add(false);
                    }
                    isLoadingList.add(list);
                }
            }
        }

        /**
         * A refresh may bring more sections or modules than the adapter was built with, so the flags
         * grow to match before the list is redrawn.
         */
        @Override
        public void notifyDataSetChanged() {
            // Flags only grow. When sections shrink, the extra entries stay, but they are not
            // reached, because positions come from mAllListView.
            for (int i = 0; i < mAllListView.size(); i++) {
                if (i == isLoadingList.size()) {
                    isLoadingList.add(new ArrayList<Boolean>());
                }
                while (isLoadingList.get(i).size() < mAllListView.get(i).getModules().size()) {
                    isLoadingList.get(i).add(false);
                }
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return mAllListView.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 for an empty list or a null section instead of reading modules.
            return mAllListView != null && mAllListView.size() > 0 && mAllListView.get(groupPosition) != null ? mAllListView.get(groupPosition).getModules().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // No group or child objects are handed out; views read mAllListView by position
            // instead.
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
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A holder is inflated and injected only for a new view. Recycled views reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.course_first_item, null);
                CourseItemHolder holder = new CourseItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }
            final CourseItemHolder holder = (CourseItemHolder) convertView.getTag();
            holder.summary.setText(mAllListView.get(groupPosition).getSummary());
            holder.name.setText(mAllListView.get(groupPosition).getName());
            /**
             * 展开和关闭展开菜单
             */
            if (isExpanded) {
                holder.extend.setImageResource(R.drawable.narrow_up);
            } else {
                holder.extend.setImageResource(R.drawable.narrow_down);
            }
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.course_second_item, null);
                CourseModuleItemHolder holder = new CourseModuleItemHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }
            final CourseModuleItemHolder holder = (CourseModuleItemHolder) convertView.getTag();
            final Module m = mAllListView.get(groupPosition).getModules().get(childPosition);
            /**
             * 设置查看时间
             */
            if (0 == m.getViewtime()) {
                holder.viewTime.setVisibility(View.GONE);
            } else {
                holder.viewTime.setVisibility(View.VISIBLE);
            }
            holder.name.setText(m.getName());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 ");
            // Multiplying the view time by 1000 treats it as seconds since the epoch. The
            // displayed text ends with the weekday from DateToWeek.
            Date date = new Date(m.getViewtime() * 1000);
            holder.viewTime.setText(sdf.format(date) + DateToWeek(date));
            /**
             * 根据模块名判断模块类型
             */
            if ("resource".equalsIgnoreCase(m.getModName())) {//资源
                holder.resType.setBackgroundResource(R.drawable.ic_res);
                holder.topicNum.setVisibility(View.GONE);
                holder.submit.setVisibility(View.GONE);
            } else if ("quiz".equalsIgnoreCase(m.getModName())) {//测试，测验等
                holder.resType.setBackgroundResource(R.drawable.ic_test);
                holder.topicNum.setVisibility(View.VISIBLE);
                /**
                 * 现在未设置
                 */
                holder.submit.setVisibility(View.GONE);
                holder.topicNum.setText("得分：" + m.getGrade());
            } else if ("forum".equalsIgnoreCase(m.getModName())) {//话题
                holder.resType.setBackgroundResource(R.drawable.ic_talk);
                holder.topicNum.setVisibility(View.VISIBLE);
                /**
                 * 现在未设置
                 */
                holder.submit.setVisibility(View.GONE);
                holder.topicNum.setText("话题数量：" + m.getNumreplies() + "个");
            } else if ("assign".equalsIgnoreCase(m.getModName())) {//作业
                holder.topicNum.setVisibility(View.GONE);
                holder.resType.setBackgroundResource(R.drawable.ic_hw);
                holder.submit.setVisibility(View.GONE);
            } else {
                holder.submit.setVisibility(View.GONE);
                holder.topicNum.setVisibility(View.GONE);
                holder.resType.setBackgroundResource(R.drawable.icon_data);
            }
            /**
             * 文件下载
             */
            holder.download.setTag(childPosition);

            // setDownload runs on every bind, so a recycled row gets its button state and click
            // listener reset for the module now shown.
            setDownload(m, holder, childPosition, groupPosition);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * 设置下载
         */
        private void setDownload(final Object item, final CourseModuleItemHolder holder, final int childPosition, final int groupPosition) {
            /**
             * 如果该模块是文件，显示下载按钮
             */
            if ("文件".equals(((Module) item).getModplural())) {
                holder.download.setVisibility(View.VISIBLE);
                Content content = null;
                try {
                    // The database is read on every bind of a file row, so the icon always
                    // reflects the latest saved progress.
                    content = MoodleApplication.db.findFirst(Selector.from(Content.class).where("module_id", "=", ((Module) item).getModuleId()));
                } catch (DbException e1) {
                    e1.printStackTrace();
                }
                /**
                 * 没有文件记录（站点未给出文件），不能下载
                 */
                if (content == null) {
                    holder.download.setVisibility(View.GONE);
                    return;
                }
                // The checks run in order. A deleted flag wins, then progress 100 counts as
                // finished, 0 to 99 as loading or interrupted depending on the in-memory flag, and
                // below 0 as not downloaded. For example, isDelete 1 with progress 100 still shows
                // the download icon enabled.
                if (content.isDelete == 1) {
                    holder.download.setEnabled(true);
                    holder.download.setBackgroundResource(R.drawable.load_cursor);
                } else if (100 == content.getProgress()) {
                    /**
                     * 下载完成,显示为已下载,并且不可用
                     */
                    holder.download.setEnabled(false);
                    holder.download.setBackgroundResource(R.drawable.loaded_cursor);
                } else if (content.getProgress() >= 0 && 100 > content.getProgress()) {
                    /**
                     * 下载未完成
                     */
                    if (isLoadingList.get(groupPosition).get(childPosition)) {
                        /**
                         * 下载中,显示loading_cursor,不可用
                         */
                        holder.download.setEnabled(false);
                        holder.download.setBackgroundResource(R.drawable.loading_cursor);
                    } else {
                        /**
                         * 已中断,显示stop_cursor,可用
                         */
                        holder.download.setEnabled(true);
                        holder.download.setBackgroundResource(R.drawable.stop_cursor);
                    }
                } else if (content.getProgress() < 0) {
                    /**
                     * 未下载,显示为可下载,可用
                     */
                    holder.download.setEnabled(true);
                    holder.download.setBackgroundResource(R.drawable.load_cursor);
                }
                // The listener captures this bind's holder and positions, so later callbacks
                // update the button and flag the row had when it was tapped.
                View.OnClickListener downloadListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Content file = null;
                        // The flag is set before the lookup, so a redraw during the download shows
                        // the loading icon.
                        isLoadingList.get(groupPosition).set(childPosition, true);
                        try {
                            // Reads the content again at tap time, so it sees any path or progress
                            // saved since the row was drawn.
                            file = MoodleApplication.db.findFirst(Selector.from(Content.class).where("module_id", "=", ((Module) item).getModuleId()));
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        if (file != null) {
                            try {
                                /**
                                 * 创建文件名及路径
                                 */
                                String filePath = file.getFilePath();//保存到本地的文件路径
                                String fileName;
                                // A new download is named with a random UUID plus the text from
                                // the last dot of the original name, e.g. "notes.pdf" becomes
                                // "<uuid>.pdf", and a name without a dot gets the UUID alone. If a
                                // path is already stored, its last segment is reused as the name.
                                if (filePath == null) {
                                    String extend = file.getFileName().lastIndexOf(".") < 0 ? "" : file.getFileName().substring(file.getFileName().lastIndexOf("."));//文件扩展名
                                    fileName = UUID.randomUUID().toString() + extend;
                                    // New files go into the application's file directory, joined
                                    // with the platform separator.
                                    filePath = MoodleApplication.fileDIR + File.separator + fileName;
                                } else {
                                    fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                                }

                                // The stored token is added to the file URL as a further query
                                // parameter after "&".
                                String url = file.getFileUrl() + "&token=" + MoodleApplication.token;
                                // Progress 0 and the path are saved before the download starts.
                                // The row then reads as unfinished, and the success callback can
                                // find it by this path.
                                file.setProgress(0);
                                file.setIsDelete(0);
                                file.setFilePath(filePath);
                                MoodleApplication.db.saveOrUpdate(file);
                                MoodleApplication.downloadManager.addNewDownload(url, fileName, filePath, true, false, new RequestCallBack<File>() {
                                    @Override
                                    public void onSuccess(ResponseInfo<File> response) {
                                        File file = response.result;
                                        if (file != null) {
                                            // The row is found by the file's absolute path, which
                                            // matches the path saved at tap time. If none matches,
                                            // cFile is null, and the resulting exception is caught
                                            // below, which resets the button to downloadable.
                                            try {
                                                /**
                                                 * 计算文件大小
                                                 */

                                                Content cFile = MoodleApplication.db.findFirst(Selector.from(Content.class).where("filepath", "=", file.getAbsolutePath()));
                                                long size = FileHelper.getFileSize(file.getAbsoluteFile());
                                                cFile.setFileSize(size);
                                                // Progress 100 makes later binds show the finished
                                                // icon with the button disabled.
                                                cFile.setProgress(100);
                                                MoodleApplication.db.saveOrUpdate(cFile);
                                                holder.download.setEnabled(false);
                                                holder.download.setBackgroundResource(R.drawable.loaded_cursor);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                holder.download.setEnabled(true);
                                                holder.download.setBackgroundResource(R.drawable.load_cursor);
                                            }
                                        }
                                        // The loading flag is cleared after success, whether or
                                        // not the result file was present.
                                        isLoadingList.get(groupPosition).set(childPosition, false);

                                    }

                                    @Override
                                    public void onFailure(HttpException error, java.lang.String msg) {
                                        // A failure shows the interrupted icon. The saved progress
                                        // stays at 0, so once this flag is cleared later binds
                                        // also show the row as interrupted.
                                        holder.download.setEnabled(true);
                                        holder.download.setBackgroundResource(R.drawable.stop_cursor);
                                        if (CourseAllFragment.this.getActivity() != null)
                                        Toast.makeText(CourseAllFragment.this.getActivity(), "下载失败", Toast.LENGTH_SHORT).show();
                                        isLoadingList.get(groupPosition).set(childPosition, false);
                                    }

                                    @Override
                                    public void onStart() {
                                        holder.download.setEnabled(false);
                                        holder.download.setBackgroundResource(R.drawable.loading_cursor);
                                    }

                                    @Override
                                    public void onLoading(long total, long current, boolean isUploading) {
                                        // Each progress callback sets the flag again. The stored
                                        // progress is not updated here, so it stays 0 until
                                        // success.
                                        isLoadingList.get(groupPosition).set(childPosition, true);
                                    }
                                });
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                holder.download.setOnClickListener(downloadListener);
            } else {
                /**
                 * 链接
                 */
                holder.download.setVisibility(View.GONE);
            }
        }

    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        startOnClick(groupPosition, childPosition);
        // Returns false so the list still runs its default handling for the tap.
        return false;
    }

    /**
     * 获取日期星期
     */
    public static String DateToWeek(Date date) {
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one
        // indexes WEEK; a Monday gives 2 and so WEEK[1]. Any value outside 1 to 7 returns null.
        Calendar cal = Calendar.getInstance(); //获得一个日历
        cal.setTime(date);  //设置日期
        int dayIndex = cal.get(Calendar.DAY_OF_WEEK);
        if (dayIndex < 1 || dayIndex > 7) {
            return null;
        } else {
            return WEEK[dayIndex - 1];
        }
    }


}
