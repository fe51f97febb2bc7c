/*
 * Hosts the message screen. onCreateView inflates the layout, shows a MessageListFragment in
 * message_layout through the child fragment manager, and wires the add icon and the type radio
 * group to this class. Checking a radio button swaps the child fragment between the message list
 * and NotificationListFragment, and hides or shows the add icon. Tapping the add icon builds a
 * popup anchored under it. Its two rows open different activities depending on whether
 * MoodleApplication.ROLE equals "3". While the popup is open the activity window is dimmed, and
 * its dismiss listener raises the window alpha back to 1.
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import cn.com.galvovex.moodle.HomeworkMasterNotificationActivity;
import cn.com.galvovex.moodle.HomeworkNotificationActivity;
import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.TeachActionActivity;
import cn.com.galvovex.moodle.utils.AndroidUtils;

import java.util.HashMap;

/**
 * 消息页面
 */
public class MessageFragment extends Fragment implements OnClickListener,
		OnCheckedChangeListener {
	/**
	 * Child fragment manager, so the swapped fragments live inside this fragment's message_layout
	 * rather than in the activity's own fragment list.
	 */
	private FragmentManager manager;
	/**
	 * Holds the most recent transaction. A new one is begun before every replace, because a
	 * committed transaction cannot be committed again.
	 */
	private FragmentTransaction transaction;
	private RadioGroup rg_type_choice;
	private ImageView iv_add;
	private LinearLayout ll_teach_act, ll_hw_noti;
	private ImageView iv_teach_act;
	private TextView tv_teach_act;
	private PopupWindow popupWindow;
	private boolean flag = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_fragment, null);
		manager = this.getChildFragmentManager();
		transaction = manager.beginTransaction();
		iv_add = (ImageView) view.findViewById(R.id.iv_add);
		rg_type_choice = (RadioGroup) view.findViewById(R.id.rg_type_choice);
		// Listeners are attached before the first child fragment is committed, so the icon and
		// radio group already respond once the view is returned.
		setAllListener();
		transaction.replace(R.id.message_layout, new MessageListFragment())
				.commit();
		return view;
	}

	/**
	 * 调动所有设置监听方法
	 */
	public void setAllListener() {
		iv_add.setOnClickListener(this);
		rg_type_choice.setOnCheckedChangeListener(this);

	}

	@Override
	public void onClick(View v) {
		showPopView();
	}

	/**
	 * 弹出popupWindow
	 */
	private void showPopView() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);

		// The popup views are inflated again and the ll_, iv_ and tv_ fields reassigned on every
		// tap, so those fields always refer to the popup currently being built.
		View popView = LayoutInflater.from(getActivity()).inflate(
				R.layout.pop_notific, null, true);
		ll_teach_act = (LinearLayout) popView.findViewById(R.id.ll_teach_act);
		ll_hw_noti = (LinearLayout) popView.findViewById(R.id.ll_hw_noti);
		iv_teach_act = (ImageView) popView.findViewById(R.id.iv_teach_act);
		tv_teach_act = (TextView) popView.findViewById(R.id.tv_teach_act);
		// For ROLE "3" the first row is relabelled "班级事务" with the gray class icon. Both rows then
		// open HomeworkMasterNotificationActivity, with a "type" extra of "class" or "homework".
		// Other roles, or a null ROLE, go to TeachActionActivity or HomeworkNotificationActivity.
		if (MoodleApplication.ROLE != null
				&& MoodleApplication.ROLE.equals("3")) {
			iv_teach_act.setImageResource(R.drawable.ic_class_gray);
			tv_teach_act.setText("班级事务");
		}
		ll_teach_act.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissing also triggers the dismiss listener set below, which restores the
				// window alpha before the next activity is opened.
				popupWindow.dismiss();
				if (MoodleApplication.ROLE != null
						&& MoodleApplication.ROLE.equals("3")) {
					Intent intent = new Intent(getActivity(),
							HomeworkMasterNotificationActivity.class);
					intent.putExtra("type", "class");
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							TeachActionActivity.class);
					startActivity(intent);
				}

			}
		});
		ll_hw_noti.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (MoodleApplication.ROLE != null
						&& MoodleApplication.ROLE.equals("3")) {
					Intent intent = new Intent(getActivity(),
							HomeworkMasterNotificationActivity.class);
					intent.putExtra("type", "homework");
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(),
							HomeworkNotificationActivity.class);
					startActivity(intent);
				}

			}
		});

		HashMap<String, Integer> map = AndroidUtils.getAndroidScreenInfos(
				getActivity(), wm);
		int width = map.get("width");
		int height = map.get("height");
		int temp;
		// Popup width is half the shorter screen side. A 1080x1920 screen gives temp 1080 and a
		// popup 540 pixels wide.
		if (width < height) {
			temp = width;
		} else {
			temp = height;
		}
		popupWindow = new PopupWindow(popView, temp / 2,
				LayoutParams.WRAP_CONTENT);
		popupWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);

		// 设置允许在外点击消失
		popupWindow.setBackgroundDrawable(new BitmapDrawable());// 设置空的背景

		WindowManager.LayoutParams params = getActivity().getWindow()
				.getAttributes();
		// Alpha 0.7 makes the whole activity window partly transparent, and FLAG_DIM_BEHIND makes
		// dimAmount darken what lies behind it while the popup shows.
		params.alpha = 0.7f;
		params.dimAmount = 0.7f;
		getActivity().getWindow().setAttributes(params);
		getActivity()
				.getWindow()
				.addFlags(
						android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// 监听pop关闭，设置背景透明度
		popupWindow.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				// Only alpha is reset to 1 here. dimAmount and FLAG_DIM_BEHIND stay as they were
				// set on the window.
				WindowManager.LayoutParams params = getActivity().getWindow()
						.getAttributes();
				params.alpha = 1f;
				getActivity().getWindow().setAttributes(params);
			}
		});
		// The offset uses the full screen width, not the popup width. With width 1080 and an icon
		// 100 pixels wide, xoffInPixels is 440, and the popup is drawn 440 pixels left of the
		// icon's left edge.
		int xoffInPixels = width / 2 - iv_add.getWidth();

		popupWindow.showAsDropDown(iv_add, -xoffInPixels, 0);

		popupWindow.update();

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each check change begins a fresh transaction. rb_news hides the add icon and shows a new
		// MessageListFragment. rb_notification shows the icon and a new NotificationListFragment.
		// Any other id begins a transaction but commits nothing.
		transaction = manager.beginTransaction();
		switch (checkedId) {
		case R.id.rb_news:
			iv_add.setVisibility(View.GONE);
			transaction.replace(R.id.message_layout, new MessageListFragment());
			transaction.commit();
			break;
		case R.id.rb_notification:
			iv_add.setVisibility(View.VISIBLE);
			transaction.replace(R.id.message_layout,
					new NotificationListFragment());
			transaction.commit();
			break;

		default:
			break;
		}
	}

}
