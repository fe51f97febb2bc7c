/*
 * Hosts two tabs of sent notifications and swaps child fragments into vp_content through the child
 * fragment manager. The first tab depends on role: role "3" shows the class-affairs label and
 * NotificationClassActionFragment, while every other role shows NotificationItemOneFragment. The
 * second tab always shows NotificationHomeworkNoticFragment. showTab also recolors both labels and
 * sets the checked state of the homework tab.
 */
package cn.com.galvovex.moodle.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;

/**
 * 通知页：已发送的通知，分两个标签
 * 第一个标签：主持/辅助教师为教学活动，班主任为班级事务；第二个标签：作业通知
 */
public class NotificationListFragment extends Fragment implements OnClickListener {
	private FragmentManager manager;
	private TextView tv_teach_action;
	private CheckedTextView ctv_homework_notifa;
	private int selectedColor;
	private int unSelectedColor;
	// 当前标签，0 教学活动/班级事务，1 作业通知
	private int current = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notification_list_fragment, container, false);
		// 本页嵌在 MessageFragment 中，子页面用 getChildFragmentManager
		manager = getChildFragmentManager();
		selectedColor = getResources().getColor(R.color.top_blues);
		unSelectedColor = getResources().getColor(R.color.text_gray);
		tv_teach_action = (TextView) view.findViewById(R.id.tv_teach_action);
		ctv_homework_notifa = (CheckedTextView) view.findViewById(R.id.ctv_homework_notifa);
		if ("3".equals(MoodleApplication.ROLE)) {
			tv_teach_action.setText("班级事务");
		}
		tv_teach_action.setOnClickListener(this);
		ctv_homework_notifa.setOnClickListener(this);
		showTab(0);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_teach_action:
			showTab(0);
			break;
		case R.id.ctv_homework_notifa:
			showTab(1);
			break;
		default:
			break;
		}
	}

	/**
	 * 切换标签，替换 vp_content 中的子页面
	 */
	private void showTab(int index) {
		// current starts at -1, so the first showTab(0) from onCreateView gets past this check.
		// Tapping the tab already shown returns here without rebuilding its fragment.
		if (index == current) {
			return;
		}
		current = index;
		Fragment fragment;
		if (index == 0) {
			if ("3".equals(MoodleApplication.ROLE)) {
				fragment = new NotificationClassActionFragment();
			} else {
				fragment = new NotificationItemOneFragment();
			}
		} else {
			fragment = new NotificationHomeworkNoticFragment();
		}
		tv_teach_action.setTextColor(index == 0 ? selectedColor : unSelectedColor);
		ctv_homework_notifa.setTextColor(index == 1 ? selectedColor : unSelectedColor);
		ctv_homework_notifa.setChecked(index == 1);
		// replace removes the previous child, so every tab switch builds a new fragment instance.
		manager.beginTransaction().replace(R.id.vp_content, fragment).commit();
	}
}
