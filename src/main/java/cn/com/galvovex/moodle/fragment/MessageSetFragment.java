/*
 * Lets the user switch six message categories on and off (push, remind, grade, system, textbook,
 * teacher), stored as booleans in the private "message" SharedPreferences. changeState reads each
 * key, defaulting to true, and picks the row icon: true shows bujieshou and false shows jieshou.
 * Each row's click flips its flag, swaps the icon by the same rule and writes the new value, with
 * one commit per click. The image views must be found before changeState runs, which onCreateView
 * ensures.
 */
package cn.com.galvovex.moodle.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.galvovex.moodle.R;

/**
 * 消息设置页面
 */
public class MessageSetFragment extends Fragment implements OnClickListener {
	private RelativeLayout push, remind, grade, system, textbook, teacher;
	private ImageView imagepush, imageremind, imagegrade, imagesystem,
			imagetextbook, imageteacher;

	/**
	 * All six flags are overwritten from preferences in changeState, so their initial values here
	 * have no effect once the view is created.
	 */
	private boolean flag_p, flag_r, flag_g, flag_s, flag_t, flag_th = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.message_set, null);
		push = (RelativeLayout) view.findViewById(R.id.message_push);
		remind = (RelativeLayout) view.findViewById(R.id.message_remind);
		grade = (RelativeLayout) view.findViewById(R.id.message_grade);
		system = (RelativeLayout) view.findViewById(R.id.message_system);
		textbook = (RelativeLayout) view.findViewById(R.id.message_textbook);
		teacher = (RelativeLayout) view.findViewById(R.id.message_teacher);
		imagepush = (ImageView) view.findViewById(R.id.message_push_image);
		imageremind = (ImageView) view.findViewById(R.id.message_remind_image);
		imagegrade = (ImageView) view.findViewById(R.id.message_grade_image);
		imagesystem = (ImageView) view.findViewById(R.id.message_system_image);
		imagetextbook = (ImageView) view
				.findViewById(R.id.message_textbook_image);
		imageteacher = (ImageView) view.findViewById(R.id.message_teacher_image);
		changeState();
		setAllListener();
		return view;
	}

	/**
	 * Because every key defaults to true, a fresh install shows all six rows with the bujieshou
	 * icon.
	 */
	public void changeState() {
		SharedPreferences share = getActivity().getSharedPreferences("message",
				Context.MODE_PRIVATE);
		flag_p = share.getBoolean("push", true);
		flag_r = share.getBoolean("remind", true);
		flag_g = share.getBoolean("grade", true);
		flag_s = share.getBoolean("system", true);
		flag_t = share.getBoolean("textbook", true);
		flag_th = share.getBoolean("teacher", true);
		if (flag_p) {
			imagepush.setImageResource(R.drawable.bujieshou);
		} else {
			imagepush.setImageResource(R.drawable.jieshou);
		}

		if (flag_g) {
			imagegrade.setImageResource(R.drawable.bujieshou);
		} else {
			imagegrade.setImageResource(R.drawable.jieshou);
		}

		if (flag_r) {
			imageremind.setImageResource(R.drawable.bujieshou);
		} else {
			imageremind.setImageResource(R.drawable.jieshou);
		}

		if (flag_s) {
			imagesystem.setImageResource(R.drawable.bujieshou);
		} else {
			imagesystem.setImageResource(R.drawable.jieshou);
		}

		if (flag_t) {
			imagetextbook.setImageResource(R.drawable.bujieshou);
		} else {
			imagetextbook.setImageResource(R.drawable.jieshou);
		}

		if (flag_th) {
			imageteacher.setImageResource(R.drawable.bujieshou);
		} else {
			imageteacher.setImageResource(R.drawable.jieshou);
		}
	}

	public void setAllListener() {
		push.setOnClickListener(this);
		remind.setOnClickListener(this);
		grade.setOnClickListener(this);
		system.setOnClickListener(this);
		textbook.setOnClickListener(this);
		teacher.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		SharedPreferences share = getActivity().getSharedPreferences("message",
				Context.MODE_PRIVATE);
		Editor editor = share.edit();
		// Example: push stored as true. A click shows jieshou, sets flag_p to false and writes
		// push=false; the next click restores bujieshou and writes push=true.
		switch (v.getId()) {
		case R.id.message_push:
			if (flag_p) {
				imagepush.setImageResource(R.drawable.jieshou);
				flag_p = false;
			} else {
				imagepush.setImageResource(R.drawable.bujieshou);
				flag_p = true;
			}
			editor.putBoolean("push", flag_p);

			break;
		case R.id.message_remind:
			if (flag_r) {
				imageremind.setImageResource(R.drawable.jieshou);
				flag_r = false;
			} else {
				imageremind.setImageResource(R.drawable.bujieshou);
				flag_r = true;
			}
			editor.putBoolean("remind", flag_r);

			break;
		case R.id.message_grade:
			if (flag_g) {
				imagegrade.setImageResource(R.drawable.jieshou);
				flag_g = false;
			} else {
				imagegrade.setImageResource(R.drawable.bujieshou);
				flag_g = true;
			}
			editor.putBoolean("grade", flag_g);

			break;
		case R.id.message_system:
			if (flag_s) {
				imagesystem.setImageResource(R.drawable.jieshou);
				flag_s = false;
			} else {
				imagesystem.setImageResource(R.drawable.bujieshou);
				flag_s = true;
			}
			editor.putBoolean("system", flag_s);

			break;
		case R.id.message_textbook:
			if (flag_t) {
				imagetextbook.setImageResource(R.drawable.jieshou);
				flag_t = false;
			} else {
				imagetextbook.setImageResource(R.drawable.bujieshou);
				flag_t = true;
			}
			editor.putBoolean("textbook", flag_t);

			break;
		case R.id.message_teacher:
			if (flag_th) {
				imageteacher.setImageResource(R.drawable.jieshou);
				flag_th = false;
			} else {
				imageteacher.setImageResource(R.drawable.bujieshou);
				flag_th = true;
			}
			editor.putBoolean("teacher", flag_th);
			break;
		}
		// A single synchronous commit covers whichever key changed. A click from an unlisted id
		// commits an empty edit.
		editor.commit();
	}
}
