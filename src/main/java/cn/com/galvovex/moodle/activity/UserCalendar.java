/*
 * Shows a month calendar in a ViewPager and, below it, the events of the tapped day. Events are
 * kept in the local database: process fetches them over HTTP only when the table is empty, and
 * calendarResult saves or updates each event by its server id. clickDate always rereads every
 * stored event and keeps those whose start falls on the chosen date, then rebinds CalendarAdapter,
 * which reads the shared list. The pager reuses three CustomCalendar views, and a page change
 * slides one of them left or right.
 */
package cn.com.galvovex.moodle.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.galvovex.moodle.MoodleApplication;
import cn.com.galvovex.moodle.R;
import cn.com.galvovex.moodle.adapter.CalendarViewAdapter;
import cn.com.galvovex.moodle.adapter.viewholder.ViewHolder;
import cn.com.galvovex.moodle.beans.Calendar;
import cn.com.galvovex.moodle.entities.CalendarResult;
import cn.com.galvovex.moodle.entities.Course;
import cn.com.galvovex.moodle.utils.Constant;
import cn.com.galvovex.moodle.utils.WsfunctionUrlHelper;
import cn.com.galvovex.moodle.view.CustomCalendar;
import cn.com.galvovex.moodle.view.CustomDate;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// 个人日程表
public class UserCalendar extends FragmentActivity implements View.OnClickListener,
		CustomCalendar.OnCellClickListener {
	private RelativeLayout back;
	private ImageView preImgBtn, nextImgBtn;
	private ListView cListView;
	private CustomCalendar[] mShowViews;
	private ViewPager mViewPager;
	private TextView monthText;
	private String monthStr;
	private String dates;
	private Gson gson = new Gson();
	/**
	 * Shared by the day filter and the list rows, so events are matched and shown by calendar day
	 * only.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Range sent as the events request's timestart and timeend; the end is the current time in
	 * milliseconds.
	 */
	private long startTime = 0;
	private long endTiem = System.currentTimeMillis();
	/**
	 * Events for the chosen day; clickDate clears and refills it, and CalendarAdapter reads it
	 * directly.
	 */
	private List<CalendarResult> list;
	private CalendarViewAdapter<CustomCalendar> vadapter;
	private CalendarAdapter adapter;
	/**
	 * Must equal the first page set in setViewPager, so the first swipe is compared against the
	 * start page.
	 */
	private int mCurrentIndex = 498;
	private SildeDirection mDirection = SildeDirection.NO_SILDE;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.user_calendar);
		back = (RelativeLayout) findViewById(R.id.user_calendar_return);
		cListView = (ListView) findViewById(R.id.calendar_id);
		mViewPager = (ViewPager) findViewById(R.id.vp_calendar);
		preImgBtn = (ImageView) findViewById(R.id.btnPreMonth);
		nextImgBtn = (ImageView) findViewById(R.id.btnNextMonth);
		monthText = (TextView) findViewById(R.id.tvCurrentMonth);
		// process must run before clickDate, because clickDate clears list and process is what
		// creates it.
		setViewPager();
		process();
		preImgBtn.setOnClickListener(this);
		nextImgBtn.setOnClickListener(this);
		back.setOnClickListener(this);
		CustomDate date = new CustomDate();
		// Lists today's events at start-up.
		clickDate(date);
	}

	/**
	 * Uses stored events when there are any; the network is asked only when the table is empty.
	 */
	public void process() {
		list = new ArrayList<CalendarResult>();
		try {
			List<CalendarResult> data = MoodleApplication.db
					.findAll(Selector.from(CalendarResult.class));
			if (data == null || data.size() == 0) {
				getCalendarInfo();
			} else {
				list = data;
			}

		} catch (DbException e1) {
			e1.printStackTrace();
		}

	}
	private void setViewPager() {
		// Three views are reused for every page; the pager adapter picks one per position.
		CustomCalendar[] views = new CustomCalendar[3];
		for (int i = 0; i < 3; i++) {
			views[i] = new CustomCalendar(this, this);
		}
		vadapter = new CalendarViewAdapter<CustomCalendar>(views);
		mViewPager.setAdapter(vadapter);
		mViewPager.setCurrentItem(498);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				measureDirection(arg0);
				updateCalendarView(arg0);
			}
		});
	}

	private void measureDirection(int arg0) {
		// A higher page index means a swipe to the right, a lower one to the left; an equal index
		// keeps the previous direction.
		if (arg0 > mCurrentIndex) {
			mDirection = SildeDirection.RIGHT;
		} else if (arg0 < mCurrentIndex) {
			mDirection = SildeDirection.LEFT;
		}
		mCurrentIndex = arg0;
	}

	private void updateCalendarView(int arg0) {
		mShowViews = vadapter.getAllItems();
		if (mDirection == SildeDirection.RIGHT) {
			// The page index modulo three picks the reused view; page 499 uses view 1 and page 497
			// uses view 2.
			mShowViews[arg0 % mShowViews.length].rightSlide();
		} else if (mDirection == SildeDirection.LEFT) {
			mShowViews[arg0 % mShowViews.length].leftSlide();
		}
		// Reset so that a later page event with no direction change does not slide again.
		mDirection = SildeDirection.NO_SILDE;
	}

	enum SildeDirection {
		RIGHT, LEFT, NO_SILDE;
	}

	// 获取网络数据
	public void getCalendarInfo() {
		HttpUtils http = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("moodlewsrestformat", "json");
		params.addBodyParameter("wstoken", MoodleApplication.token);
		params.addBodyParameter("moodlewssettingfilter", "true");
		params.addBodyParameter("wsfunction", WsfunctionUrlHelper
				.getCORE_CALENDAR_GET_CALENDAR_EVENTS());
		params.addBodyParameter("options[userevents]", "1"); // 用户事件
		params.addBodyParameter("options[siteevents]", "1");// 网站事件
		params.addBodyParameter("options[timestart]", String.valueOf(startTime));// 开始时间
		params.addBodyParameter("options[timeend]", String.valueOf(endTiem));// 结束时间
		try {
			List<Course> courses = MoodleApplication.db.findAll(Course.class);
			// Adds one indexed course id per stored Course row; with no rows, no course ids are
			// sent.
			for (int i = 0; courses != null && i < courses.size(); i++) {
				params.addBodyParameter("events[courseids][" + i + "]", String.valueOf(courses.get(i).getCourseId()));
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		http.send(HttpRequest.HttpMethod.POST, Constant.SITE_INFO_URL, params,
				calendarResult);
	}

	RequestCallBack<String> calendarResult = new RequestCallBack<String>() {
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			Log.d("cla", responseInfo.result);
			Calendar calendar = gson.fromJson(responseInfo.result,
					Calendar.class);
			if (calendar != null) {
				// 列表只由 clickDate 换内容：取到的事项先存库
				List<CalendarResult> events = calendar.getEvents();
				try {
					for (CalendarResult cr : events) {
						try {
							// Events are matched by server id; copying the local _id onto the new
							// object makes saveOrUpdate overwrite the stored row rather than add
							// another.
							CalendarResult c = MoodleApplication.db
									.findFirst(Selector.from(
											CalendarResult.class).where("id",
											"=", cr.getId()));
							if (c == null) {
								MoodleApplication.db.save(cr);
							} else {
								cr.set_id(c.get_id());
								MoodleApplication.db.saveOrUpdate(cr);
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					// 数据到达后重新列出今天的事项，并刷新日历上的事项标记
					clickDate(new CustomDate());
					for (CustomCalendar v : vadapter.getAllItems()) v.invalidate();
				} catch (Exception e) {
					// 回复里没有事项（如令牌过期的错误对象）：当作请求失败，列表不动
					Toast.makeText(UserCalendar.this, "请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			Toast.makeText(UserCalendar.this, "请求失败", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_calendar_return:
			this.finish();
			break;
		case R.id.btnPreMonth:
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
			break;
		case R.id.btnNextMonth:
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			break;
		}
	}

	@Override
	public void clickDate(CustomDate date) {
		List<CalendarResult> data = null;
		try {
			data = MoodleApplication.db
					.findAll(CalendarResult.class);
			if(data==null) data=new ArrayList<CalendarResult>();
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Months up to 9 are zero-padded, so month 3 becomes "03" to match the yyyy-MM-dd pattern.
		if (date.month <= 9) {
			monthStr = "0" + date.month;
		} else {
			monthStr = String.valueOf(date.month);
		}
		// 日期补零，与 yyyy-MM-dd 格式一致
		String dayStr = date.day <= 9 ? "0" + date.day : String.valueOf(date.day);
		dates = date.year + "-" + monthStr + "-" + dayStr;
		// The list is refilled in place, so a null result from the database above would stop the
		// loop.
		list.clear();
		for(CalendarResult ca:data){
			// Start times are in seconds; multiplying by 1000 gives the milliseconds that format
			// expects, and the event is kept only when its formatted day equals the chosen date.
			if(sdf.format(ca.getTimestart()*1000L).equals(dates))
			{
				list.add(ca);
			}
		}
		if(list.size()<1) Toast.makeText(UserCalendar.this, dates+":无事项",
				 Toast.LENGTH_LONG).show();
		// A new adapter is attached on each call; it reads the shared list, so it shows the events
		// just filtered.
		adapter = new CalendarAdapter();
		cListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void changeDate(CustomDate date) {
		// Called by the calendar view when its shown month changes; updates the header text.
		monthText.setText(date.year + "年" + date.month + "月");
	}

	/**
	 * Inner adapter that reads the activity's list field, so every refill of list changes what it
	 * shows.
	 */
	class CalendarAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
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
			CalendarResult mcr;
			if (convertView == null) {
				convertView = LayoutInflater.from(UserCalendar.this).inflate(
						R.layout.calendar_item, null);
			}
			TextView startTime = ViewHolder.get(convertView,
					R.id.calendar_starttime);
			TextView endTime = ViewHolder.get(convertView,
					R.id.calendar_endtime);
			mcr = list.get(position);
			// The end is start plus duration, both in seconds; a start of 100 with a duration of
			// 3600 gives 3,700,000 ms.
			Date dateStart = new Date(mcr.getTimestart() * 1000L);
			Date dateEnd = new Date(mcr.getTimestart() * 1000L
					+ mcr.getTimeduration() * 1000L);
			startTime.setText(sdf.format(dateStart));
			// The row shows the event name and its end day in brackets.
			endTime.setText(mcr.getName() + "(截止时间:"+sdf.format(dateEnd)+")");
			return convertView;
		}
	}
}
