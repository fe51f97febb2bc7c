/*
 * Builds the home screen's bottom tab bar from the role in MoodleApplication.ROLE and swaps
 * fragments as tabs are picked. onCreate injects views, registers with ScreenManager and calls
 * initTabs. initTabs adds the tabs for the role, then the message and mine tabs. Each addTab
 * appends its two icon ids to parallel lists in tab order, so refreshTabs can look up icons by tab
 * index whenever the selection changes.
 */
package cn.com.galvovex.moodle;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import cn.com.galvovex.moodle.fragment.ClassListFragment;
import cn.com.galvovex.moodle.fragment.CourseListFragment;
import cn.com.galvovex.moodle.fragment.MasterTeacherFragment;
import cn.com.galvovex.moodle.fragment.MessageFragment;
import cn.com.galvovex.moodle.fragment.MineFragment;
import cn.com.galvovex.moodle.fragment.SupportTeacherFragment;
import cn.com.galvovex.moodle.utils.ScreenManager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：底部标签按角色显示
 * 主持教师(1)：课程、教学支持；辅助教师(2)：课程；班主任(3)：班级；所有角色：消息、我的
 */
@ContentView(R.layout.main)
public class HomeActivity extends FragmentActivity implements OnTabChangeListener {

	@ViewInject(R.id.tabhost)
	private FragmentTabHost mTabHost;

	private LayoutInflater layoutInflater;
	// 各标签未选中、选中时的图标
	private List<Integer> normalIcons = new ArrayList<Integer>();
	private List<Integer> selectedIcons = new ArrayList<Integer>();

	private int selectedColor;
	private int unSelectedColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		// 退出登录时由 ScreenManager 关闭首页
		ScreenManager.getScreenManager().pushActivity(this);
		// Both colors are read once here and reused by refreshTabs on every tab change.
		selectedColor = getResources().getColor(R.color.tv_pre);
		unSelectedColor = getResources().getColor(R.color.tv_normal);
		initTabs();
	}

	/**
	 * 初始化底部标签
	 */
	private void initTabs() {
		layoutInflater = LayoutInflater.from(this);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		// ROLE "3" gives only the class tab and "2" gives only the SupportTeacherFragment course
		// tab. Any other value, including null, gives the course and support pair. So roles "3"
		// and "2" end with 3 tabs and every other role ends with 4.
		if ("3".equals(MoodleApplication.ROLE)) {
			// 班主任
			addTab("class", "班级", R.drawable.icon_class1, R.drawable.icon_class2,
					ClassListFragment.class);
		} else if ("2".equals(MoodleApplication.ROLE)) {
			// 辅助教师
			addTab("course", "课程", R.drawable.icon_course1, R.drawable.icon_course2,
					SupportTeacherFragment.class);
		} else {
			// 主持教师
			addTab("course", "课程", R.drawable.icon_course1, R.drawable.icon_course2,
					CourseListFragment.class);
			addTab("support", "教学支持", R.drawable.icon_living1, R.drawable.icon_living2,
					MasterTeacherFragment.class);
		}
		addTab("message", getString(R.string.message), R.drawable.icon_message1,
				R.drawable.icon_message2, MessageFragment.class);
		addTab("mine", "我的", R.drawable.icon_mine1, R.drawable.icon_mine2,
				MineFragment.class);
		// Removes the separators between tab indicators.
		mTabHost.getTabWidget().setDividerDrawable(null);
		mTabHost.setOnTabChangedListener(this);
		// The listener is attached only after the tabs exist, so it never saw the first selection;
		// this call paints the starting highlight.
		refreshTabs();
	}

	/**
	 * 添加一个标签，标签样式为 tab_bottom_nav
	 */
	private void addTab(String tag, String text, int normalIcon, int selectedIcon,
			Class<?> fragmentClass) {
		// Each tab gets its own indicator view, starting with the normal icon; refreshTabs later
		// swaps in the selected one.
		View indicator = layoutInflater.inflate(R.layout.tab_bottom_nav, null);
		ImageView iv_icon = (ImageView) indicator.findViewById(R.id.iv_icon);
		TextView tv_icon = (TextView) indicator.findViewById(R.id.tv_icon);
		iv_icon.setImageResource(normalIcon);
		tv_icon.setText(text);
		// Icons are appended in the same order as the mTabHost.addTab call below, so index i in
		// both lists matches tab i. A tab added any other way would shift that pairing in
		// refreshTabs.
		normalIcons.add(normalIcon);
		selectedIcons.add(selectedIcon);
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator),
				fragmentClass, null);
	}

	@Override
	public void onTabChanged(String tabId) {
		refreshTabs();
	}

	/**
	 * 当前标签显示选中的图标和颜色，其余显示未选中
	 */
	private void refreshTabs() {
		// Example: with four tabs and current 1, tab 1 gets its selected icon and the tv_pre
		// color, while tabs 0, 2 and 3 get their normal icons and tv_normal.
		int current = mTabHost.getCurrentTab();
		for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
			View indicator = mTabHost.getTabWidget().getChildTabViewAt(i);
			ImageView iv_icon = (ImageView) indicator.findViewById(R.id.iv_icon);
			TextView tv_icon = (TextView) indicator.findViewById(R.id.tv_icon);
			if (i == current) {
				iv_icon.setImageResource(selectedIcons.get(i));
				tv_icon.setTextColor(selectedColor);
			} else {
				iv_icon.setImageResource(normalIcons.get(i));
				tv_icon.setTextColor(unSelectedColor);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the pushActivity call in onCreate.
		ScreenManager.getScreenManager().popActivity(this);
	}
}
