/*
 * Turns a list of Material entries into list rows, each showing the entry's resource name beside
 * the same fixed image. getCount and getView both read one list, so the rows always match that
 * list. With the one-argument constructor the list stays empty and no rows are shown.
 */
package cn.com.galvovex.moodle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.Material;

import java.util.ArrayList;
import java.util.List;

public class MaterialAdapter extends BaseAdapter {

	private Context mContext ;        
	/**
	 * Starts empty so getCount can return zero when only a context is supplied.
	 */
	private List<Material> list = new ArrayList<Material>();
	
	public MaterialAdapter( Context context ){
		this.mContext = context;
	}
	public MaterialAdapter( Context context , List<Material> list ){
		this.mContext = context;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h ;
		if (convertView == null) {
			h = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sort_list,null);
			h.text = (TextView) convertView.findViewById(R.id.sort_text);
			h.img = (ImageView) convertView.findViewById(R.id.sort_image);
			// The image is set only when a row is first inflated, because every row shows the same
			// drawable and recycled rows keep it.
			h.img.setImageResource(R.drawable.jrsc);
			convertView.setTag(h);
		}else{
			// Recycled rows give back the holder kept in their tag, so the findViewById lookups
			// are skipped.
			h = (ViewHolder) convertView.getTag();
		}
		h.text.setText(this.list.get(position).getResourceName());
		return convertView;
	}
	
	class ViewHolder{
		TextView text;
		ImageView img;
	}

}
