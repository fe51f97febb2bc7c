/*
 * Draws one month as a 7-column grid: row 0 holds the weekday names and rows 1 to 6 hold the days,
 * placed from the weekday of the 1st with Sunday in column 0. The shown month and the selected
 * date live in static fields shared by every instance, so sliding on one instance moves them for
 * all. An instance copies them into mYear and mMonth only when it calls showCurrent. Days on which
 * a CalendarResult starts get a dot, read from the database on every draw. A tap that stays within
 * the touch slop selects a day and calls clickDate.
 */
package cn.com.galvovex.moodle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.entities.CalendarResult;

import com.lidroid.xutils.exception.DbException;

import java.util.Calendar;
import java.util.List;

/**
 * 月历：一行星期，六行日期，有事项（本地日历表）的日期下方画一个圆点。
 * 点击本月的日期回调 clickDate，翻月后回调 changeDate。
 * 几个实例（ViewPager 的页面）共用当前显示的月份。
 */
public class CustomCalendar extends View {

	private static final int TOTAL_COL = 7;
	/** 一行星期 + 六行日期 */
	private static final int TOTAL_ROW = 7;

	/** 当前显示的月份（各页面共用） */
	private static int sShowYear;
	private static int sShowMonth;
	/** 选中的日期 */
	private static CustomDate sSelected;

	private OnCellClickListener mCellClickListener;
	private int mYear;
	private int mMonth;

	private Paint mTextPaint;
	private Paint mWeekPaint;
	private Paint mCirclePaint;
	private int mTextColor;
	private float mCellWidth;
	private float mCellHeight;
	private float mDownX;
	private float mDownY;
	private int mTouchSlop;
	private String[] mWeekNames;

	public CustomCalendar(Context context, OnCellClickListener listener) {
		super(context);
		mCellClickListener = listener;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mWeekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWeekPaint.setTextAlign(Paint.Align.CENTER);
		mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextColor = context.getResources().getColor(R.color.canlendar_text_color);
		mWeekNames = new String[] { context.getString(R.string.sunday), context.getString(R.string.monday),
				context.getString(R.string.tuesday), context.getString(R.string.wednesday),
				context.getString(R.string.thursday), context.getString(R.string.friday),
				context.getString(R.string.saturday) };
		// Creating any instance, such as a new page, moves the shared month and selection back to
		// today.
		CustomDate today = new CustomDate();
		sShowYear = today.year;
		sShowMonth = today.month;
		sSelected = today;
		showCurrent();
	}

	/**
	 * 显示下一个月
	 */
	public void rightSlide() {
		// December wraps to January of the next year.
		if (sShowMonth == 12) {
			sShowMonth = 1;
			sShowYear++;
		} else {
			sShowMonth++;
		}
		showCurrent();
	}

	/**
	 * 显示上一个月
	 */
	public void leftSlide() {
		// January wraps to December of the previous year.
		if (sShowMonth == 1) {
			sShowMonth = 12;
			sShowYear--;
		} else {
			sShowMonth--;
		}
		showCurrent();
	}

	/**
	 * Copies the shared month into this instance only, so other instances keep drawing their old
	 * month until their own showCurrent runs; the listener receives the 1st of the new month.
	 */
	private void showCurrent() {
		mYear = sShowYear;
		mMonth = sShowMonth;
		invalidate();
		if (mCellClickListener != null) {
			mCellClickListener.changeDate(new CustomDate(mYear, mMonth, 1));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Seven equal rows split the height, so the weekday row is as tall as a day row; for
		// example, 700×630 pixels gives 100×90 cells and a text size of 90/2.5 = 36.
		mCellWidth = w / (float) TOTAL_COL;
		mCellHeight = h / (float) TOTAL_ROW;
		float textSize = Math.min(mCellWidth, mCellHeight) / 2.5f;
		mTextPaint.setTextSize(textSize);
		// 星期名称缩小到格子宽度以内
		mWeekPaint.setTextSize(textSize);
		float weekWidth = 0;
		for (String name : mWeekNames) {
			weekWidth = Math.max(weekWidth, mWeekPaint.measureText(name));
		}
		// If the widest weekday name exceeds 90% of a cell, the size is scaled down in proportion;
		// for example, a name 120 wide in a 100-wide cell gives 36 × 90/120 = 27.
		if (weekWidth > mCellWidth * 0.9f) {
			mWeekPaint.setTextSize(textSize * mCellWidth * 0.9f / weekWidth);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCellWidth <= 0 || mCellHeight <= 0) {
			return;
		}
		CustomDate today = new CustomDate();
		// Ascent is negative, so half of descent plus ascent is the offset from the baseline to
		// the text's vertical center; subtracting it centers the text on cy.
		float textOffset = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
		float radius = Math.min(mCellWidth, mCellHeight) * 0.4f;
		// 星期
		mWeekPaint.setColor(mTextColor);
		float weekOffset = (mWeekPaint.descent() + mWeekPaint.ascent()) / 2;
		for (int col = 0; col < TOTAL_COL; col++) {
			canvas.drawText(mWeekNames[col], mCellWidth * (col + 0.5f), mCellHeight * 0.5f - weekOffset, mWeekPaint);
		}
		// 日期
		int firstDayWeek = getFirstDayWeek();
		int monthDays = getMonthDays(mYear, mMonth);
		// Queried on every draw, so each redraw reads the whole calendar table.
		boolean[] eventDays = getEventDays(monthDays);
		for (int day = 1; day <= monthDays; day++) {
			// For example, if the 1st is a Wednesday, firstDayWeek is 3, so day 10 has index 12,
			// row 12/7 + 1 = 2 and column 12 % 7 = 5.
			int index = firstDayWeek + day - 1;
			int row = index / TOTAL_COL + 1;
			int col = index % TOTAL_COL;
			float cx = mCellWidth * (col + 0.5f);
			float cy = mCellHeight * (row + 0.5f);
			boolean isSelected = sSelected != null && sSelected.year == mYear && sSelected.month == mMonth
					&& sSelected.day == day;
			boolean isToday = today.year == mYear && today.month == mMonth && today.day == day;
			// Selection takes precedence over today: the selected day gets a filled circle with
			// white text, and today otherwise gets an outline.
			if (isSelected) {
				mCirclePaint.setStyle(Paint.Style.FILL);
				mCirclePaint.setColor(Color.parseColor("#3F9FE0"));
				canvas.drawCircle(cx, cy, radius, mCirclePaint);
				mTextPaint.setColor(Color.WHITE);
			} else if (isToday) {
				mCirclePaint.setStyle(Paint.Style.STROKE);
				mCirclePaint.setStrokeWidth(2);
				mCirclePaint.setColor(Color.parseColor("#3F9FE0"));
				canvas.drawCircle(cx, cy, radius, mCirclePaint);
				mTextPaint.setColor(mTextColor);
			} else {
				mTextPaint.setColor(mTextColor);
			}
			canvas.drawText(String.valueOf(day), cx, cy - textOffset, mTextPaint);
			// The event dot sits below the number and turns white on the selected day's fill.
			if (eventDays[day]) {
				mCirclePaint.setStyle(Paint.Style.FILL);
				mCirclePaint.setColor(isSelected ? Color.WHITE : Color.parseColor("#FF8A00"));
				canvas.drawCircle(cx, cy + radius * 0.7f, radius * 0.12f, mCirclePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			// Returning true on the down event is what lets the view receive the matching up
			// event.
			return true;
		case MotionEvent.ACTION_UP:
			// Only a tap counts: both axes must move less than the touch slop, and the cell is
			// taken from the down position.
			if (Math.abs(event.getX() - mDownX) < mTouchSlop && Math.abs(event.getY() - mDownY) < mTouchSlop
					&& mCellWidth > 0 && mCellHeight > 0) {
				int col = (int) (mDownX / mCellWidth);
				int row = (int) (mDownY / mCellHeight);
				clickCell(col, row);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 点击本月的日期时选中它并回调
	 */
	private void clickCell(int col, int row) {
		if (row < 1 || col < 0 || col >= TOTAL_COL) {
			return;
		}
		// Inverts the placement in onDraw; for example, with firstDayWeek 3, row 2 and column 5
		// give 7 + 5 − 3 + 1 = 10. Blank cells before the 1st or after the last day fall outside 1
		// to monthDays and are ignored.
		int day = (row - 1) * TOTAL_COL + col - getFirstDayWeek() + 1;
		if (day < 1 || day > getMonthDays(mYear, mMonth)) {
			return;
		}
		// The selection is shared, so other instances show it once they redraw.
		sSelected = new CustomDate(mYear, mMonth, day);
		invalidate();
		if (mCellClickListener != null) {
			mCellClickListener.clickDate(sSelected);
		}
	}

	/**
	 * 本月各日是否有事项，下标为日期
	 */
	private boolean[] getEventDays(int monthDays) {
		// One extra slot lets the array be indexed directly by day of month; index 0 stays unused.
		boolean[] days = new boolean[monthDays + 1];
		try {
			List<CalendarResult> events = MoodleApplication.db.findAll(CalendarResult.class);
			Calendar c = Calendar.getInstance();
			for (int i = 0; events != null && i < events.size(); i++) {
				// getTimestart is treated as seconds, hence the × 1000; only the start day gets a
				// dot, judged in the device's time zone.
				c.setTimeInMillis(events.get(i).getTimestart() * 1000L);
				// Calendar.MONTH is zero-based, while mMonth starts at 1.
				if (c.get(Calendar.YEAR) == mYear && c.get(Calendar.MONTH) + 1 == mMonth) {
					days[c.get(Calendar.DAY_OF_MONTH)] = true;
				}
			}
		} catch (DbException e) {
			// On a database error the month is still drawn, just without dots.
			e.printStackTrace();
		}
		return days;
	}

	/**
	 * 本月1号是星期几（星期日为0）
	 */
	private int getFirstDayWeek() {
		Calendar c = Calendar.getInstance();
		// clear() drops the current time fields so only the date set next counts.
		c.clear();
		c.set(mYear, mMonth - 1, 1);
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives 0 for Sunday through 6 for Saturday.
		return c.get(Calendar.DAY_OF_WEEK) - 1;
	}

	private static int getMonthDays(int year, int month) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		// getActualMaximum accounts for leap years, giving 28 or 29 for February.
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 日期点击和月份变化的回调
	 */
	public interface OnCellClickListener {
		void clickDate(CustomDate date);

		void changeDate(CustomDate date);
	}
}
