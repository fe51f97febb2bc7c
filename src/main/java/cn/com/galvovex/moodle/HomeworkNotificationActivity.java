/*
 * Lets the user pick one of the locally stored courses, lists that course's assignment modules,
 * and opens member selection for a tapped assignment. Courses are read from the local database at
 * start, and the first one is selected by default. Picking another course in the dropdown popup
 * updates courseId, courseName and targetPosition, then reloads. Modules are read from the
 * database through the course's items. When the course has no stored items, or on pull-to-refresh,
 * the course contents are fetched from the web service, saved as course items, modules and
 * contents, and shown. moduleList is the one list shared by the loading code and ModuleAdapter, so
 * each load clears it and then notifies the adapter.
 */
package cn.com.galvovex.moodle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.entities.Content;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.entities.CourseItem;
import cn.com.galvovex.moodle.entities.Module;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.XCustomListView;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * @ClassName: HomeworkNotificationActivity
 * @Description: 选择布置作业的课程和课程项目
 */
public class HomeworkNotificationActivity extends Activity implements
        View.OnClickListener {
    private TextView tv_course;
    private LinearLayout ll_course_choice;
    private PopupWindow mPopupWindow;
    private PopupWindowAdapter adapter;
    private List<Course> courseList;
    /**
     * Server id of the selected course. It stays 0 when no course is stored, and it is used both
     * as the courseid request parameter and as the course_id filter in the local query.
     */
    private int courseId;
    private XCustomListView xl_list;
    /**
     * Backing list of ModuleAdapter. Every reload clears and refills this same instance, so the
     * adapter is never rebuilt.
     */
    private List<Module> moduleList = new ArrayList<Module>();
    private TextView tv_cancle;
    private ModuleAdapter moduleAdapter;
    private String message;
    private Gson gson = new Gson();
    /**
     * Index in courseList of the course picked in the popup, starting at 0 for the default first
     * course. The server callback uses it to link saved course items to their Course.
     */
    private int targetPosition;
    private String courseName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_notifiction);
        // Courses must load before initView, which selects the first one. getHomeWorkData must run
        // after initView because it needs courseId and moduleAdapter.
        getCourseData();
        initView();
        getHomeWorkData();
    }

    /**
     * @fuction:初始化页面控件
     */
    private void initView() {
        tv_course = (TextView) findViewById(R.id.tv_course);
        ll_course_choice = (LinearLayout) findViewById(R.id.ll_course_choice);
        tv_cancle = (TextView) findViewById(R.id.tv_cancle);
        xl_list = (XCustomListView) findViewById(R.id.xl_list);
        tv_cancle.setOnClickListener(this);
        ll_course_choice.setOnClickListener(this);
        // With no stored courses, the header keeps its layout text and courseId stays 0.
        if (courseList != null && courseList.size() > 0) {
            tv_course.setText(courseList.get(0).getFullName());
            courseId = courseList.get(0).getCourseId();
            courseName = courseList.get(0).getFullName();
        }
        moduleAdapter = new ModuleAdapter();
        xl_list.setAdapter(moduleAdapter);
        xl_list.setPullRefreshEnable(true);
        // Only pull-to-refresh is used; load-more is off, so onLoadMore below does nothing.
        xl_list.setPullLoadEnable(false);
        xl_list.setXListViewListener(new XCustomListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                // A pull re-fetches from the server even when modules are stored locally. The
                // callback stops the refresh indicator on both success and failure.
                getDataFromSer();

            }

            @Override
            public void onLoadMore() {

            }
        });
        xl_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 列表带有下拉刷新头部，位置需减一
                Intent intent = new Intent(HomeworkNotificationActivity.this,
                        NotificationMemberChoiceActivity.class);
                intent.putExtra("courseId", courseId);
                intent.putExtra("courseName", courseName);
                // For example, tapping the first module row gives position 1 and reads moduleList
                // index 0.
                intent.putExtra("moduleName", moduleList.get(position - 1).getName());
                startActivity(intent);
            }
        });

    }

    /**
     * @fuction:从数据库中获取课程数据
     */
    private void getCourseData() {
        try {
            // If the query throws, courseList stays null, and the null check in initView leaves no
            // course selected.
            courseList = MoodleApplication.db.findAll(Course.class);
            if (courseList == null) {
                courseList = new ArrayList<Course>();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * @function:创建弹出窗口
     */
    public void createPopulWindow() {
        // The popup and its list adapter are built only once. Later calls dismiss the popup if it
        // is shown and then show it again below the course row.
        if (mPopupWindow == null) {
            // 加载布局文件
            View contentView = LayoutInflater.from(this).inflate(
                    R.layout.window_listview, null);
            TextView title = (TextView) contentView.findViewById(R.id.title);
            title.setText("选择课程");
            ImageView iv_close = (ImageView) contentView
                    .findViewById(R.id.iv_close);
            // The close icon is hidden; the popup is dismissed by picking a course or by touching
            // outside it.
            iv_close.setVisibility(View.GONE);
            // 创建一个PopuWidow对象,指定宽度和高度
            mPopupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            mPopupWindow.setOnDismissListener(onDismissListener);
            ListView mListView = (ListView) contentView
                    .findViewById(R.id.window_listview);
            adapter = new PopupWindowAdapter();
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Selection state is updated before getHomeWorkData so that the reload, and
                    // any server fallback, use the new course.
                    targetPosition = position;
                    courseId = courseList.get(position).getCourseId();
                    courseName = courseList.get(position).getFullName();
                    tv_course.setText(courseName);
                    mPopupWindow.dismiss();
                    getHomeWorkData();
                }
            });

        } else {
            // 如果已经添加了，那么关闭
            mPopupWindow.dismiss();
        }
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 获取主窗口的属性 设置透明度 0.0f-1.0f
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 当popuWindow显示的时候 颜色为半透明
        params.alpha = 0.7f;
        params.dimAmount = 0.7f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Replaces the listener set when the popup was created, so every dismissal restores the
        // window to full opacity.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // 当窗体消失的时候，程序自动调用
                WindowManager.LayoutParams params = getWindow().getAttributes();
                // android设置透明度的属性
                params.alpha = 1.0f;
                // popuWindow 消失的时候 恢复原状
                getWindow().setAttributes(params);
            }
        });
        mPopupWindow.showAsDropDown(ll_course_choice, 0, 0);
        // 使其聚集 获取焦点
        mPopupWindow.setFocusable(true);
        // 设置允许在外点击消失
        mPopupWindow.setOutsideTouchable(true);
        // 刷新
        mPopupWindow.getContentView().requestFocus();
        // Focusable and outside-touch are set after the popup is shown, so update() is needed to
        // apply them to the visible popup.
        mPopupWindow.update();
    }

    /**
     * Does nothing; createPopulWindow replaces it with the opacity-restoring listener before each
     * show.
     */
    PopupWindow.OnDismissListener onDismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {

        }
    };

    /**
     * Lists every course in courseList by full name. Row positions equal courseList indices, which
     * the popup's click handler relies on.
     */
    class PopupWindowAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return courseList.size() > 0 ? courseList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return courseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view is inflated only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        HomeworkNotificationActivity.this).inflate(
                        R.layout.pupop_item, null);
            }
            TextView pupopItem = ViewHolder.get(convertView, R.id.pupop_item);
            pupopItem.setText(courseList.get(position).getFullName());
            ImageView pupopChocie = ViewHolder.get(convertView,
                    R.id.pupop_chocie);
            // The check mark is hidden on every row, so the current choice is shown only in the
            // header text.
            pupopChocie.setVisibility(View.GONE);
            return convertView;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancle:
                Intent intent = new Intent();
                // Hands RESULT_CANCELED with an empty intent back to the caller before closing.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;

            case R.id.ll_course_choice:
                createPopulWindow();
                break;
        }
    }

    /**
     * @fuction:从数据库取得作业数据
     */
    private void getHomeWorkData() {
        // Because the list is cleared first, a failed query leaves it empty or partly filled, and
        // that state is still pushed to the adapter below.
        moduleList.clear();
        try {
            List<CourseItem> courseItemList = MoodleApplication.db
                    .findAll(Selector.from(CourseItem.class).where("course_id", "=", courseId));
            if (courseItemList != null && courseItemList.size() > 0) {
                for (CourseItem item : courseItemList) {
                    if (item != null) {
                        List<Module> modules = MoodleApplication.db
                                .findAll(Selector.from(Module.class).where(
                                        "course_item_id", "=", item.getItemId()).and("modname","=","assign"));
                        if (modules != null && modules.size() > 0) {
                            for (Module module : modules) {
                                moduleList.add(module);
                            }
                        }
                    }
                }
            } else {
                // Nothing is stored for this course yet, so the server is asked. The request is
                // asynchronous, so the empty list is shown first and then refilled by
                // messageInfoResult.
                getDataFromSer();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        moduleAdapter.notifyDataSetChanged();

    }

    /**
     * @fuction:从服务器获取数据
     */
    public void getDataFromSer() {

        // Posts to the web-service endpoint with the session token, the selected courseid and an
        // option asking only for modname assign. The reply is handled by messageInfoResult.
        HttpUtils http = new HttpUtils();
        RequestParams params = new RequestParams();
        params.addBodyParameter("moodlewsrestformat", "json");
        params.addBodyParameter("wstoken", MoodleApplication.token);
        params.addBodyParameter("moodlewssettingfilter", "true");
        params.addBodyParameter("courseid", courseId + "");
        params.addBodyParameter("options[0][name]", "modname");
        params.addBodyParameter("options[0][value]", "assign");
        params.addBodyParameter("wsfunction",
                WsfunctionUrlHelper.getCORE_COURSE_GET_CONTENTS());
        http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
                messageInfoResult);
    }

    /**
     * Turns the server's course contents into stored rows and into the shown list. Stored rows are
     * matched by server id, so a re-fetch updates existing rows rather than adding copies.
     */
    RequestCallBack<String> messageInfoResult = new RequestCallBack<String>() {
        @Override
        public void onFailure(HttpException error, String msg) {
            xl_list.stop();
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            xl_list.stop();
            moduleList.clear();
            // 本地没有课程时（courseId为0）没有可对应的课程
            Course course = courseList.size() > targetPosition ? courseList.get(targetPosition) : null;
            CourseItem[] data;
            try {
                data = gson.fromJson(responseInfo.result,
                        CourseItem[].class);
            } catch (Exception e) {
                // 错误对象（如token失效）不是数组：列表已清空，通知适配器
                moduleAdapter.notifyDataSetChanged();
                e.printStackTrace();
                return;
            }
            try {
                for (CourseItem c : data) {
                    c.setCourse(course);
                    // This lookup must come before the id is overwritten: c.getId() still holds
                    // the server's item id here, which is then copied into itemId.
                    CourseItem cItem = MoodleApplication.db.findFirst(Selector
                            .from(CourseItem.class).where("item_id", "=",
                                    c.getId()));
                    c.setItemId(c.getId());
                    if (cItem == null) {
                        // The id becomes the stored row's key, or null when no row matches, so
                        // saveOrUpdate targets the matching row or a new one.
                        c.setId(null);
                    } else {
                        c.setId(cItem.getId());
                    }
                    MoodleApplication.db.saveOrUpdate(c);
                    for (Module m : c.getModules()) {
                        // moduleId keeps the server id. The lookup below still reads m.getId() as
                        // the server id, because the local key is only assigned after it.
                        m.setModuleId(m.getId());
                        m.setCourseItem(c);
                        Module cModule = MoodleApplication.db.findFirst(Selector
                                .from(Module.class).where("module_id", "=",
                                        m.getId()));
                        if (cModule == null) {
                            m.setId(null);
                        } else {
                            m.setId(cModule.getId());
                        }
                        MoodleApplication.db.saveOrUpdate(m);
                        if (m.getContents() != null) {
                            for (Content file : m.getContents()) {
                                // Each file is matched by URL plus the module's server id, read
                                // through getModuleId because m.getId() now holds the local key.
                                file.setModule(m);
                                // Every sync overwrites progress, delete flag and file path on the
                                // saved row, so any values stored earlier for a matching file are
                                // replaced.
                                file.setProgress(-1);
                                file.setIsDelete(0);
                                file.setFilePath(null);
                                file.setTypeIconUrl(m.getIcon());
                                Content cFile = MoodleApplication.db.findFirst(Selector
                                        .from(Content.class).where("fileurl",
                                                "=", file.getFileUrl()).and("module_id","=",m.getModuleId()));
                                if (cFile == null) {
                                    file.setId(null);
                                } else {
                                    file.setId(cFile.getId());
                                }
                                MoodleApplication.db.saveOrUpdate(file);
                            }
                        }
                    }
                    // All modules of the item are shown. The request asked only for modname
                    // assign, and no local filter is applied here.
                    moduleList.addAll(c.getModules());
                }
                moduleAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                // A failure partway keeps the rows saved so far; the list may hold part of the
                // reply, and the adapter is not notified here.
                e.printStackTrace();
                xl_list.stop();
            }
        }
    };

    /**
     * Shows each module in moduleList by name. List view positions are offset by one from these
     * indices because of the refresh header.
     */
    class ModuleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return moduleList.size() > 0 ? moduleList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return moduleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        HomeworkNotificationActivity.this).inflate(
                        R.layout.module_item, null);
            }
            TextView tv_module = ViewHolder.get(convertView, R.id.tv_module);
            tv_module.setText(moduleList.get(position).getName());

            return convertView;
        }
    }

}
