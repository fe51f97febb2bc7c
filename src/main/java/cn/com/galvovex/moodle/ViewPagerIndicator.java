/*
 * Horizontal strip of course-name tabs bound to a ViewPager, with an underline that follows swipes
 * and a strip that scrolls when there are more tabs than fit. setTabItemTitles builds one
 * fixed-width TextView per course. setViewPager hooks page events: scrolling drives scroll, and
 * selecting a page recolors the titles. scroll stores the underline offset and the strip position,
 * and dispatchDraw paints the underline after the children. Titles should be set before
 * setViewPager, or its first highlight finds no titles to color.
 */
package cn.com.galvovex.moodle;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.galvovex.moodle.entities.Course;

import java.util.List;

/**
 * ViewPager 的标签指示器：每门课程一个标签，一屏显示 visible_tab_count 个，
 * 当前标签下方画一条指示线，随页面滑动。
 */
public class ViewPagerIndicator extends LinearLayout {

	private static final int DEFAULT_TAB_VISIBLE_COUNT = 4;

	private int mTabVisibleCount;
	private int mTabWidth;
	private float mTranslationX;
	private Paint mPaint;
	private int mIndicatorHeight;
	private int mColorNormal;
	private int mColorSelected;
	private ViewPager mViewPager;

	public ViewPagerIndicator(Context context) {
		this(context, null);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator);
		mTabVisibleCount = a.getInt(R.styleable.ViewPagerIndicator_visible_tab_count, DEFAULT_TAB_VISIBLE_COUNT);
		a.recycle();
		// A zero or negative count from XML falls back to 4, which also keeps the width divisions
		// from dividing by zero.
		if (mTabVisibleCount <= 0) {
			mTabVisibleCount = DEFAULT_TAB_VISIBLE_COUNT;
		}
		mColorNormal = getResources().getColor(R.color.color_text_normal);
		mColorSelected = getResources().getColor(R.color.color_text_selected);
		mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources()
				.getDisplayMetrics());
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(mColorSelected);
		mPaint.setStyle(Paint.Style.FILL);
		// The starting width is the screen width over the visible count, e.g. 1080 px / 4 = 270
		// px. It is used for tabs created before the first layout, and onSizeChanged replaces it
		// with the view's real width.
		mTabWidth = getResources().getDisplayMetrics().widthPixels / mTabVisibleCount;
		setWillNotDraw(false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The width is recomputed only when it changes. For example, with w = 1000 and 4 visible
		// tabs, mTabWidth becomes 250 and every existing child's layout width is reset to 250.
		if (w > 0 && w / mTabVisibleCount != mTabWidth) {
			mTabWidth = w / mTabVisibleCount;
			for (int i = 0; i < getChildCount(); i++) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getChildAt(i).getLayoutParams();
				lp.width = mTabWidth;
				getChildAt(i).setLayoutParams(lp);
			}
			if (mViewPager != null) {
				// Recomputes the underline offset and strip scroll for the current page using the
				// new width.
				scroll(mViewPager.getCurrentItem(), 0);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() > 0) {
			// The underline covers the middle two thirds of a tab. With mTabWidth 270 and no
			// translation it runs from x 45 to 225, along the bottom 3 dp of the view.
			float left = mTranslationX + mTabWidth / 6f;
			canvas.drawRect(left, getHeight() - mIndicatorHeight, left + mTabWidth * 2 / 3f, getHeight(), mPaint);
		}
	}

	/**
	 * 按课程名生成标签
	 */
	public void setTabItemTitles(List<Course> datas) {
		// Old tabs are always cleared first, so a null list leaves the strip empty.
		removeAllViews();
		if (datas == null) {
			return;
		}
		for (int i = 0; i < datas.size(); i++) {
			// Tab i stands for page i; both the click handler and the highlight depend on that
			// index.
			addView(generateTextView(datas.get(i).getFullName()));
		}
		setItemClickEvent();
	}

	private TextView generateTextView(String text) {
		TextView tv = new TextView(getContext());
		// Every tab takes exactly one slot width; long names are cut to a single line with an
		// ellipsis.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mTabWidth, LayoutParams.MATCH_PARENT);
		tv.setText(text);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(mColorNormal);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setLayoutParams(lp);
		return tv;
	}

	private void setItemClickEvent() {
		for (int i = 0; i < getChildCount(); i++) {
			// A final copy of the loop index, so each listener selects its own page.
			final int j = i;
			getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mViewPager != null) {
						// Does nothing until setViewPager has run; after that, the page change
						// events it triggers move the underline and the highlight.
						mViewPager.setCurrentItem(j);
					}
				}
			});
		}
	}

	/**
	 * 关联ViewPager并选中 pos 页
	 */
	public void setViewPager(ViewPager viewPager, int pos) {
		mViewPager = viewPager;
		// This setter replaces any page change listener the ViewPager already had.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				highLightTextView(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				scroll(position, positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The explicit highlight and scroll also cover the case where pos is already the current
		// item and no selection event may arrive.
		viewPager.setCurrentItem(pos);
		highLightTextView(pos);
		scroll(pos, 0);
	}

	/**
	 * 指示线跟随页面移动，标签超出一屏时整体滚动
	 */
	private void scroll(int position, float offset) {
		// Underline offset in pixels: position 2 with offset 0.5 and mTabWidth 270 gives 270 * 2.5
		// = 675.
		mTranslationX = mTabWidth * (position + offset);
		// 选中倒数第二个可见标签之后开始滚动
		int start = Math.max(mTabVisibleCount - 2, 0);
		if (getChildCount() > mTabVisibleCount && position >= start) {
			int maxScroll = (getChildCount() - mTabVisibleCount) * mTabWidth;
			// Example: with 6 tabs, 4 visible, width 270, position 3 and offset 0.5, x = 270 + 135
			// = 405. The cap is (6 - 4) * 270 = 540, which keeps the last tab flush with the right
			// edge.
			int x = (int) ((position - start) * mTabWidth + mTabWidth * offset);
			scrollTo(Math.min(Math.max(x, 0), maxScroll), 0);
		} else {
			// With too few tabs, or a page before start, the strip returns to its left edge.
			scrollTo(0, 0);
		}
		// Requests a redraw so dispatchDraw paints the underline at the new offset.
		invalidate();
	}

	private void highLightTextView(int pos) {
		for (int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			// Only TextView children are recolored: the selected index gets color_text_selected
			// and every other tab gets color_text_normal.
			if (view instanceof TextView) {
				((TextView) view).setTextColor(i == pos ? mColorSelected : mColorNormal);
			}
		}
	}
}
