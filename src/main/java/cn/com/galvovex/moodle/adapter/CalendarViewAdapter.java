/*
 * Pager adapter that turns a small fixed array of views into a near-endless pager, mapping each
 * position to views[position % views.length]. instantiateItem moves the chosen view into the pager
 * and destroyItem leaves it in place, so the same few views serve whichever pages are nearby.
 */
package cn.com.galvovex.moodle.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 日历ViewPager的适配器：页数很大，几个视图按 position % 视图数 循环使用
 */
public class CalendarViewAdapter<V extends View> extends PagerAdapter {

	private V[] views;

	public CalendarViewAdapter(V[] views) {
		this.views = views;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 views, page 1000 uses views[1]; the array must not be empty.
		V view = views[position % views.length];
		// 视图循环使用，先从原来的父容器中移除
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view, 0);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// 视图会被其他页面复用，这里不移除
	}

	@Override
	public int getCount() {
		// The page count is effectively unbounded, so the modulo alone decides which view a page
		// shows.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public V[] getAllItems() {
		return views;
	}
}
