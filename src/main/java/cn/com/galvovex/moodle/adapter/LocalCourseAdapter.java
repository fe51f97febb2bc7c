/*
 * Lists downloaded Content files with a name, a size in KB or MB and a type icon, and in a
 * selection mode swaps the icon for a checkbox. Checking a row marks its Content selected and for
 * deletion, saves its progress in progresses and adds it to the list getChecks returns; unchecking
 * reverses each step. The checkbox listener is attached once per inflated row and reads its
 * Content from the checkbox tag, which getView resets before calling setChecked, so recycled rows
 * act on the right item. setTag(true) shows icons and setTag(false) shows checkboxes, taking
 * effect on the next bind.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.Content;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalCourseAdapter extends BaseAdapter {
	/**
	 * The rows shown; setList swaps it without notifying the list view.
	 */
	List<Content> list;
	/**
	 * Contents currently checked, in the order they were checked; getChecks hands out this same
	 * list.
	 */
	List<Content> l = new ArrayList<Content>();
	/** 勾选前的下载进度，取消勾选时还原 */
	private Map<Content, Integer> progresses = new HashMap<Content, Integer>();
	Context context;
	/**
	 * When true, rows show the type icon; when false, they show the checkbox. Set through setTag.
	 */
	private boolean flag = true;
	private DisplayImageOptions options;
	public void setList(List<Content> list) {
		this.list = list;
	}

	public LocalCourseAdapter(Context context) {
		this.context = context;
		list = new ArrayList<Content>();
		// Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per
		// pixel instead of 4. The launcher icon shows while loading and on failure.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).showImageOnLoading(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnFail(R.drawable.ic_launcher).build();
	}

	public LocalCourseAdapter(Context context, List<Content> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list != null? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Content offline = (Content) getItem(position);
		final ViewHolder h;
		if (convertView == null) {
			h = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.local_course_sort_item, null);
			h.courseName = (TextView) convertView
					.findViewById(R.id.local_course_name);
			h.contentSize = (TextView) convertView
					.findViewById(R.id.local_course_size);
			h.img = (ImageView) convertView
					.findViewById(R.id.local_course_img);
			
			h.localCheck = (CheckBox) convertView
					.findViewById(R.id.local_check);
			
			h.localCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// The item being toggled comes from the checkbox tag, which is reset to the
					// current row's content on every bind. A bind that restores the item's own
					// state also lands here, and changes nothing.
					Content info = (Content) h.localCheck.getTag();
					if (info.isSelected() == isChecked) {
						return;
					}
					info.setSelected(buttonView.isChecked());
					int progress = info.getProgress();
					// Checking marks the item for deletion and sets its progress to -1, keeping the
					// progress it had. Unchecking writes that back and removes the item from l.
					if (isChecked) {
						info.isDelete = 1;
						progresses.put(info, progress);
						info.setProgress(-1);
						l.add(info);
						System.out.println(l+"000000000000000000000");
					}else {
						info.isDelete = 0;
						info.setProgress(progresses.remove(info));
						l.remove(info);
						System.out.println("888888888888888");
					}
					
				}
			});
			convertView.setTag(h);
			// Tagging the checkbox with this row's Content before setChecked runs below lets the
			// shared listener find the item being toggled.
			h.localCheck.setTag(offline);
		} else {
			h = (ViewHolder) convertView.getTag();
			h.localCheck.setTag(offline);
		}
		// A null or empty file name shows a fixed placeholder text instead.
		if (list.get(position).getFileName() == null||list.get(position).getFileName().equals("")) {
			h.courseName.setText("默认为空!");
		}else {
			h.courseName.setText(list.get(position).getFileName());
		}
		
		// The size is parsed as an int byte count and divided with integer division. 3,500,000
		// bytes is 3417 KB, which is over 1024, so it shows as 3MB. 500,000 bytes shows as 488KB.
		// A non-numeric size throws NumberFormatException.
		if (Integer.parseInt(list.get(position).getFileSize().toString())/1024 > 1024) {
			h.contentSize.setText(Integer.parseInt(list.get(position).getFileSize().toString())/1024/1024+"MB");
		}else {
			h.contentSize.setText(Integer.parseInt(list.get(position).getFileSize().toString())/1024+"KB");
		}
		
		// Without an icon URL a fixed drawable is shown; otherwise ImageLoader loads the URL into
		// the row's image view using options.
		if (list.get(position).getTypeIconUrl() == null||list.get(position).getTypeIconUrl().equals("")) {
			h.img.setImageResource(R.drawable.add);
		} else {
			ImageLoader.getInstance().displayImage(list.get(position).getTypeIconUrl(), h.img,
					options);
		}
		// Restores the stored selection; because isSelected already matches, the listener returns
		// without changing anything.
		h.localCheck.setChecked(offline.isSelected());
		if (flag) {
			h.img.setVisibility(View.VISIBLE);
			h.localCheck.setVisibility(View.INVISIBLE);
		}else {
			h.img.setVisibility(View.INVISIBLE);
			h.localCheck.setVisibility(View.VISIBLE);
		}
		
		
		return convertView;
	}
	/**
	 * Not View.setTag: it only sets the flag getView reads, so visible rows change on their next
	 * bind.
	 */
	public void setTag(boolean flag){
		this.flag = flag;
	}
	public List<Content> getChecks() {
		return l;
	}
	

	class ViewHolder {
		TextView courseName;
		TextView contentSize;
		ImageView img;
		CheckBox localCheck;
	}
}
