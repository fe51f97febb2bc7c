/*
 * Shows one course's detail screen. It reads the course id, name, image URL and member count from
 * the launching intent, fills the header, and hosts two fragments in a ViewPager under two tab
 * labels with a sliding cursor image. Tab clicks and page swipes both go through changeBackground
 * to recolor the labels. A page change also slides the cursor and records currentPage, which the
 * refresh button and setFragmentStatus read to pick the fragment to act on. The member-count label
 * opens MemberActivity for the same course.
 */
package cn.com.galvovex.moodle;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.galvovex.moodle.fragment.CourseAllFragment;
import cn.com.galvovex.moodle.fragment.CourseResFragment;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 
* @description
*  课程详情
 */
@ContentView(R.layout.course_activity)
public class CourseActivity extends FragmentActivity implements View.OnClickListener{
	
	@ViewInject(R.id.course_all)
	private TextView courseAll;
	@ViewInject(R.id.textView_people_number)
	private TextView peopleNumber;

	@ViewInject(R.id.textView_title)
	private TextView textViewTitle;
	@ViewInject(R.id.course_info_name)
	private TextView courseTitle;
	@ViewInject(R.id.course_refresh)
	private ImageView refresh;
	@ViewInject(R.id.course_res)
	private TextView courseRes;
	@ViewInject(R.id.cursor)
	private ImageView imageView;
	@ViewInject(R.id.relative_top_title)
	private RelativeLayout relative_top_title;
	@ViewInject(R.id.imageView_title)
	private ImageView imageViewTitle;
	/**
	 * Both colors are loaded at the start of initView, before InitTextView and changeBackground
	 * use them.
	 */
	private int selectedColor;
	private int unSelectedColor;
	private int offset = 0;			// 动画图片偏移量
	/**
	 * currIndex is where the cursor animation last stopped and is the start of the next one, while
	 * currentPage is read by the refresh button and setFragmentStatus; onPageSelected sets both to
	 * the same page.
	 */
	private int currIndex = 0;		// 当前页卡编号
	private int bmpW;				// 动画图片宽度
	private int currentPage = 0;	// 标记当前viewpager，Fragment的index
	
	/**  Fragment */
	private CourseAllFragment allFragment;
	private CourseResFragment resFragment;
	private List<Fragment> fragments;
	@ViewInject(R.id.id_viewpager)
	private ViewPager viewPager;
	private static final int pageSize = 2;

	private Integer id;
	private Integer courseId;
	protected String  courseName;
	private String  imageUrl;
	private String number;             //课程人数
	
	private String teacherName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ViewUtils.inject applies @ContentView and fills every @ViewInject field, so it must run
		// before initView touches any view.
		ViewUtils.inject(this);
		Intent intent = getIntent();
		// Missing int extras fall back to 0 and missing string extras are null, which the
		// TextUtils.isEmpty checks in initView skip.
		id = intent.getIntExtra("id", 0);
		courseId = intent.getIntExtra("courseId", 0);
		courseName = intent.getStringExtra("courseName");
		imageUrl = intent.getStringExtra("imageUrl");
		number= intent.getStringExtra("number");
		teacherName = intent.getStringExtra("teacher");
		initView();
		setClickListener();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("aaa", "ccccccccccccccc");
	}
	/**
	 * InitImageView must run before InitViewPager, because MyOnPageChangeListener reads offset and
	 * bmpW once, when it is constructed there.
	 */
	private void initView() {
		selectedColor = getResources().getColor(R.color.tv_pre);
		unSelectedColor = getResources().getColor(R.color.tv_normal);
		if (!TextUtils.isEmpty(courseName)) {
			textViewTitle.setText(courseName);
		}
		if (!TextUtils.isEmpty(number))
		{
			// The count is shown with the 人 suffix, e.g. "25" becomes "25人".
			peopleNumber.setText(number+"人");
		}
		if (!TextUtils.isEmpty(imageUrl)) {
			ImageLoader.getInstance().displayImage(imageUrl, imageViewTitle);
		}
		Log.i("text", "imageUrl="+imageUrl);
		InitImageView();
		InitTextView();
		InitViewPager();
	}

	private void setClickListener() {
		peopleNumber.setOnClickListener(this);
		refresh.setOnClickListener(this);
	}


	/**
	 * 
	 * 初始化Viewpager
	 */
	private void InitViewPager() {
		// List order fixes the page indices: 0 is the discussion fragment and 1 is the assignment
		// fragment, matching the tab listeners, changeBackground and the refresh branch.
		fragments = new ArrayList<Fragment>();
		allFragment = new CourseAllFragment(courseId, this);
		resFragment = new CourseResFragment(courseId, this);
		fragments.add(allFragment);
		fragments.add(resFragment);
		viewPager.setAdapter(new myPagerAdapter(getSupportFragmentManager(), fragments));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		
	}
	/**
	 * 
	 * 更新Fragment的状态
	 */
	public void setFragmentStatus() {
		// Calls setreFreshListener only on the fragment that is not on screen: with currentPage 0
		// only resFragment is touched, and with 1 only allFragment.
		if (allFragment != null) {
			if (currentPage != 0) {
				allFragment.setreFreshListener();
			}
		}
		if (resFragment != null) {
			if (currentPage != 1) {
				resFragment.setreFreshListener();
			}
		}
	}
	
	/**
	 * 
	 * 初始化 TextView
	 */
	private void InitTextView() {
		// Tab 0 starts highlighted to match setCurrentItem(0) in InitViewPager.
		courseAll.setTextColor(selectedColor);
		courseRes.setTextColor(unSelectedColor);
		courseAll.setText("讨论");
		courseRes.setText("作业");
		courseAll.setOnClickListener(new MyOnClickListener(0));
		courseRes.setOnClickListener(new MyOnClickListener(1));
	}
	/**
	 * 
	 * 初始化 ImageView
	 */
	private void InitImageView() {
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.tab_selected_bg).getWidth();// 获取图片宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 获取分辨率宽度
		// Centers the cursor in the left half of the screen, e.g. a 1080 px screen and a 200 px
		// image give (540 - 200) / 2 = 170.
		offset = (screenW / 2 - bmpW) / 2;//计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		imageView.setImageMatrix(matrix);// 设置动画初始位置
	}
	
	/**
	 * 
	 * 根据当前的Position设置背景
	 * @param index
	 */
	private void changeBackground(int index) {
		// Index 2 or 3 leaves both labels unselected; any other index leaves the colors as they
		// were.
		switch (index) {
		case 0:
			courseAll.setTextColor(selectedColor);
			courseRes.setTextColor(unSelectedColor);
            break;
		case 1:
			courseRes.setTextColor(selectedColor);
			courseAll.setTextColor(unSelectedColor);
			break;
		case 2:
			courseAll.setTextColor(unSelectedColor);
			courseRes.setTextColor(unSelectedColor);
			break;
		case 3:
			
			courseRes.setTextColor(unSelectedColor);
			courseAll.setTextColor(unSelectedColor);
			break;

		}
	}

	/**
	 * 
	* @description
	* 自定义的OnClickListener类
	 */
	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		/**
		 * Recolors at once, and setCurrentItem then fires onPageSelected when the page actually
		 * changes, which slides the cursor and updates currentPage.
		 */
		public void onClick(View v) {
			changeBackground(index);
			viewPager.setCurrentItem(index);
		}

	}
	/**
	 * 
	* ViewPager的OnPageChangeListener监听器类
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Distance between the two tab cursor positions; with the numbers above, 170 * 2 + 200 =
		 * 540, i.e. half the screen.
		 */
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Offsets are measured from the cursor's matrix start, so moving from page 0 to 1
			// animates from 0 to 540, and setFillAfter keeps the image there because the animation
			// does not move the view itself.
			Animation animation = new TranslateAnimation(one * currIndex, one * position, 0, 0);
			// Updated only after the animation is built, since the old value is its start point.
			currIndex = position;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			imageView.startAnimation(animation);
			changeBackground(position);
			currentPage = position;
		}
	}
	/**
	 * 
	* @description FragmentPagerAdapter
	 */
	private class myPagerAdapter extends FragmentPagerAdapter {  
        private List<Fragment> fragmentList;  
  
        public myPagerAdapter(FragmentManager fm, List<Fragment> fragmentList) {  
            super(fm);  
            this.fragmentList = fragmentList;  
        }

		@Override  
        public Fragment getItem(int position) {  
            // An empty or null list gives null rather than an index error.
            return fragmentList == null || fragmentList.size() == 0 ? null : fragmentList.get(position);  
        }  
		@Override  
		public CharSequence getPageTitle(int position) {  
		    return null;  
		}

		@Override  
        public int getCount() {  
            return fragmentList == null ? 0 : fragmentList.size();  
        }  
    }
	/**
	 * 
	 * 返回
	 * @param view
	 */
	@OnClick(R.id.btn_exit)
	public void goBack(View view) {
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView_people_number:
			Log.d("aaa", "kkkkkkkkkkkkkkkkk");
			Intent intent = new Intent(this, MemberActivity.class);
			intent.putExtra("courseId", courseId);
			intent.putExtra("courseName", courseName);
			// Without a number (opened by an intent that lacks it) the count is 0, MemberActivity's
			// own default for an unknown count.
			intent.putExtra("members", TextUtils.isEmpty(number) ? 0 : Integer.valueOf(number));
			startActivity(intent);
			break;
		case R.id.course_refresh:
			// Spins the refresh icon once around its center over one second, then asks the
			// fragment of currentPage to reload its data.
			AnimationSet animationSet = new AnimationSet(true);
			RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(1000);
			animationSet.addAnimation(rotateAnimation);
			refresh.startAnimation(animationSet);
			if(currentPage == 0 && allFragment != null){
				allFragment.getRefreshData();
			}else if(currentPage == 1 && resFragment != null){
				resFragment.getRefreshData();
			}
			break;

		default:
			break;
		}
		
	}

}
