/*
 * Adapter for class member rows that also handles row clicks. getView fills each recycled row with
 * the name, department, a relative last-access time, and an avatar loaded in the background with
 * shared display options. onItemClick opens UserMessage for the clicked member. It reads from this
 * adapter's own list, so positions line up only when it is registered on the list this adapter
 * fills.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.activity.UserMessage;
import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.entities.User;
import cn.com.galvovex.moodle.utils.DateTimeUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 我的班级：成员列表（头像、姓名、院系、最后访问时间），点击查看成员信息
 */
public class UserClassAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private Context context;
	private List<User> list;
	private DisplayImageOptions options;

	public UserClassAdapter(Context context, List<User> list) {
		this.context = context;
		this.list = list;
		// The loading, empty-URI and failure states all show the person placeholder. Images are
		// cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per pixel
		// instead of 4.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.person)
				.showImageForEmptyUri(R.drawable.person).showImageOnFail(R.drawable.person)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.user_class_sort_list, parent, false);
		}
		ImageView image = ViewHolder.get(convertView, R.id.user_class_item_image);
		TextView name = ViewHolder.get(convertView, R.id.user_class_item_name);
		TextView des = ViewHolder.get(convertView, R.id.user_class_item_des);
		TextView time = ViewHolder.get(convertView, R.id.user_class_item_time);
		User user = list.get(position);
		name.setText(user.fullname);
		des.setText(user.department == null ? "" : user.department);
		// Converts lastaccess from seconds to milliseconds with a long multiply, e.g.
		// 1,500,000,000 s becomes 1,500,000,000,000 ms without int overflow.
		time.setText(DateTimeUtils.getDateDurationFormat(user.lastaccess * 1000L));
		// Loads the avatar in the background with the options above; a null or empty URL shows the
		// placeholder.
		ImageLoader.getInstance().displayImage(user.smallImageUrl, image, options);
		return convertView;
	}

	/**
	 * 打开该成员的个人信息
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions outside the list are ignored instead of throwing in list.get.
		if (position < 0 || position >= getCount()) {
			return;
		}
		Intent intent = new Intent(context, UserMessage.class);
		// userId is sent as a String extra named id, together with a boolean extra flag set to
		// true.
		intent.putExtra("id", String.valueOf(list.get(position).userId));
		intent.putExtra("flag", true);
		// context must be able to start an activity; a non-activity context needs
		// FLAG_ACTIVITY_NEW_TASK for this call.
		context.startActivity(intent);
	}
}
