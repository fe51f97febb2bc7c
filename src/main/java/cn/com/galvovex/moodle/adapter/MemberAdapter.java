/*
 * Shows the members of a course (User items kept in mItemLists by FBaseAdapter) with avatar, full
 * name and time since last access, and opens other screens for a member. Tapping a row starts
 * UserMessage with the member's id and the course name. Tapping a row's grade view starts
 * GradeActivity for this course and that member. Avatars load through the shared ImageLoader with
 * options built once in the constructor.
 */
package cn.com.galvovex.moodle.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvovex.moodle.GradeActivity;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.activity.UserMessage;
import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.entities.User;
import cn.com.galvovex.moodle.utils.DateTimeUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MemberAdapter extends FBaseAdapter<User> implements
		AdapterView.OnItemClickListener {

	private Context context;
	private Integer courseId;
	private String courseName;
	private DisplayImageOptions options;

	public MemberAdapter(Context context, int courseId, String coursename) {
		super(context);
		this.context = context;
		this.courseId = courseId;
		this.courseName = coursename;
		// Built once for every row: memory and disk caching, with RGB_565 bitmaps that take two
		// bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent intent = new Intent(context, UserMessage.class);
		// The item is read at position - 1, so the click position is taken to be one past the
		// item's index in mItemLists; the id is sent as a string.
		intent.putExtra("id", String.valueOf(mItemLists.get(position - 1).userId));
		intent.putExtra("courseName", courseName);
		intent.putExtra("flag", true);
		context.startActivity(intent);

	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		// A row is inflated only when nothing can be recycled; the ViewHolder.get calls then find
		// each child on whichever view is in use.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_member_item, parent, false);
		ImageView memberImage = ViewHolder.get(convertView,
				R.id.member_item_image);
		TextView memberName = ViewHolder.get(convertView, R.id.member_item_name);
		TextView memberTime = ViewHolder.get(convertView, R.id.member_item_time);
		TextView grade = ViewHolder.get(convertView, R.id.grade);
		// The position is stored on the grade view, so the click handler reads the index from the
		// view that was clicked.
		grade.setTag(position);
		grade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, GradeActivity.class);
				intent.putExtra("courseId", courseId);
				int pos = (Integer) view.getTag();
				intent.putExtra("userid", mItemLists.get(pos).userId);
				((Activity) context).startActivity(intent);

			}
		});

		memberName.setText(mItemLists.get(position).getFullname());
		ImageLoader.getInstance().displayImage(
				mItemLists.get(position).smallImageUrl, memberImage,
				options);
		// lastaccess is treated as seconds and turned into milliseconds; the 1000L literal makes
		// the product a long, e.g. 1,500,000,000 becomes 1,500,000,000,000 without int overflow.
		long lastaccess = mItemLists.get(position).lastaccess * 1000L;
		String time = DateTimeUtils.getDateDurationFormat(lastaccess);
		memberTime.setText(time);
		return convertView;
	}

}
