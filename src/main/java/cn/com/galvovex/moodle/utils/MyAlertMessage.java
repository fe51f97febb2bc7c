/*
 * Keeps at most one loading dialog in a static field. Showing a new dialog first dismisses the
 * current one. dismissProgress can be called from anywhere, including network failure handlers,
 * without knowing which screen opened the dialog.
 */
package cn.com.galvovex.moodle.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;

/**
 * 全局唯一的加载进度框
 */
public class MyAlertMessage {

	private static Dialog progressDialog;

	/**
	 * 显示进度框，已有进度框时先关闭旧的
	 * 
	 * @param msg
	 *            提示文字
	 * @param context
	 *            所在的Activity
	 */
	public static void showProgressBar(String msg, Context context) {
		dismissProgress();
		// A null or finishing Activity gets no dialog, because showing one on a closing window can
		// throw; the old dialog has already been closed at this point.
		if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
			return;
		}
		View view = LayoutInflater.from(context).inflate(R.layout.progressdialog, null);
		TextView message = (TextView) view.findViewById(R.id.alert_message);
		message.setText(msg);
		Dialog dialog = new Dialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(view);
		// 返回键可以取消，点击外部不取消
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		try {
			dialog.show();
			// The field is stored only after show succeeds, so a failed show leaves it null.
			progressDialog = dialog;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 关闭进度框，没有进度框时什么也不做
	 */
	public static void dismissProgress() {
		if (progressDialog != null) {
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			// The field is cleared even if dismiss threw, so a later call does not try the same
			// dialog again.
			progressDialog = null;
		}
	}
}
