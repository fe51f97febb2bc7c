/*
 * Adds a pull-down refresh header and a load-more footer to a ListView. The header is a
 * LinearLayout that wraps an inflated container. The container's layout-param height starts at 0
 * and is changed by touch moves, then animated back by a Scroller through computeScroll. Releasing
 * past the measured header height calls onRefresh. Load-more starts in three ways: pulling up far
 * enough at the bottom, scrolling to the end, or tapping the footer. Both operations stay flagged
 * as in progress until the caller invokes stop(), and any new start is suppressed while its flag
 * is set.
 */
package cn.com.galvovex.moodle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import cn.com.galvovex.moodle.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 列表顶部固定有一个刷新头（占第0个位置），所以数据的位置 = 列表位置 - 1。
 */
public class XCustomListView extends ListView implements AbsListView.OnScrollListener {

	/** 下拉距离的阻尼系数 */
	private static final float OFFSET_RADIO = 1.8f;
	/** 回弹动画时长 */
	private static final int SCROLL_DURATION = 400;
	/** 刷新头默认高度（dp），测量不到时使用 */
	private static final int HEADER_HEIGHT_DP = 60;
	/** 在列表底部上拉超过这个距离（dp）触发加载更多 */
	private static final int PULL_LOAD_DP = 50;

	/**
	 * Header states: NORMAL while pulled less than full height, READY once past it (releasing will
	 * refresh), REFRESHING while waiting for stop().
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;

	/**
	 * -1 means no gesture is being tracked; any action other than down or move resets it.
	 */
	private float mLastY = -1;
	/**
	 * Upward drag accumulated at the bottom of the list, in pixels; cleared on down, on release
	 * and when loading starts.
	 */
	private float mPullUpDistance = 0;
	private Scroller mScroller;
	private IXListViewListener mListViewListener;
	/**
	 * Kept from onScrollStateChanged so that onScroll only triggers loading during a touch scroll
	 * or fling, not on a layout pass while idle.
	 */
	private int mScrollState = SCROLL_STATE_IDLE;

	// 刷新头
	private LinearLayout mHeaderView;
	/**
	 * The height in this container's layout params is the visible header height that drags and the
	 * Scroller change.
	 */
	private View mHeaderContainer;
	private View mHeaderViewContent;
	private TextView mHintTextView;
	private TextView mHeaderTimeView;
	private ImageView mArrowImageView;
	private ProgressBar mHeaderProgressBar;
	private Animation mRotateUpAnim;
	private Animation mRotateDownAnim;
	/**
	 * The threshold for READY and the height a refresh settles at; it starts as 60 dp rounded (120
	 * px at density 2) and is replaced by the measured content height after layout.
	 */
	private int mHeaderViewHeight;
	private int mHeaderState = STATE_NORMAL;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from startRefresh until stopRefresh; while true, drags no longer switch the header
	 * state.
	 */
	private boolean mPullRefreshing = false;

	// 加载更多的底部
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHintView;
	/**
	 * Off by default, and the footer content stays GONE until setPullLoadEnable(true).
	 */
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private boolean mIsFooterReady = false;

	/**
	 * Format for the last refresh time shown in the header, month-day hour:minute.
	 */
	private SimpleDateFormat mTimeFormat = new SimpleDateFormat("MM-dd HH:mm");

	public XCustomListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XCustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XCustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mScroller = new Scroller(context, new DecelerateInterpolator());
		// The list registers itself as its own scroll listener so that onScroll can detect
		// reaching the end.
		super.setOnScrollListener(this);
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel.
		mHeaderViewHeight = (int) (HEADER_HEIGHT_DP * density + 0.5f);

		LayoutInflater inflater = LayoutInflater.from(context);
		// 外层随内容高度变化，内层高度从0开始，下拉时增加
		mHeaderView = new LinearLayout(context);
		mHeaderContainer = inflater.inflate(R.layout.xlistview_customer_header, null);
		// Height 0 hides the header at first; only the container's layout-param height is changed
		// later.
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderViewContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mHintTextView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
		mArrowImageView = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderTimeView.setText(mTimeFormat.format(new Date()));

		// Flips the arrow when the header becomes READY; fillAfter keeps the rotated pose after
		// the 180 ms animation ends.
		mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateUpAnim.setDuration(180);
		mRotateUpAnim.setFillAfter(true);
		mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mRotateDownAnim.setDuration(180);
		mRotateDownAnim.setFillAfter(true);

		// Added as a non-selectable header, so it takes position 0 and data positions are shifted
		// by one.
		addHeaderView(mHeaderView, null, false);

		// 刷新头的实际高度在布局后取得
		mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						// Waits for a layout in which the content has a positive height, then
						// removes the listener so later layouts don't change the threshold.
						if (mHeaderViewContent.getHeight() > 0) {
							mHeaderViewHeight = mHeaderViewContent.getHeight();
							getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});

		mFooterView = inflater.inflate(R.layout.xlistview_customer_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHintView = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setVisibility(View.GONE);
		// A footer tap goes through the same guards as the other load triggers.
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只添加一次，且在设置适配器之前
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 是否允许下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		// Hiding only the content keeps the header in place; with the flag off, onTouchEvent no
		// longer grows it.
		if (!enable) {
			mHeaderViewContent.setVisibility(View.INVISIBLE);
		} else {
			mHeaderViewContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 是否允许加载更多
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			// Clearing the flag means a later re-enable starts from idle, not from a load that
			// never got stop().
			mPullLoading = false;
			mFooterContent.setVisibility(View.GONE);
		} else {
			mFooterContent.setVisibility(View.VISIBLE);
			setFooterNormal();
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 结束刷新和加载更多（没有进行中的操作时什么也不做）
	 */
	public void stop() {
		stopRefresh();
		stopLoadMore();
	}

	private void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			// The header shows when the last refresh ended.
			mHeaderTimeView.setText(mTimeFormat.format(new Date()));
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	private void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterNormal();
		}
	}

	private void setFooterNormal() {
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterHintView.setVisibility(View.VISIBLE);
		mFooterHintView.setText(R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// onScroll can fire many times at the end of the list; this guard makes onLoadMore run
		// once per load.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mPullUpDistance = 0;
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterHintView.setVisibility(View.GONE);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void startRefresh() {
		// The flag must be set before resetHeaderHeight, which then settles at the header height
		// instead of collapsing to 0.
		mPullRefreshing = true;
		setHeaderState(STATE_REFRESHING);
		resetHeaderHeight();
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private int getVisibleHeaderHeight() {
		// This reads the layout-param value rather than the measured height, so it reflects the
		// last set value even before a layout pass.
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setVisibleHeaderHeight(int height) {
		// Negative heights from an upward drag are clamped to 0.
		if (height < 0) {
			height = 0;
		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// Re-entering the same state is ignored so the arrow animation does not restart on every
		// move event.
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_REFRESHING) {
			mArrowImageView.clearAnimation();
			mArrowImageView.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHintTextView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mArrowImageView.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			if (state == STATE_READY) {
				mArrowImageView.clearAnimation();
				mArrowImageView.startAnimation(mRotateUpAnim);
				mHintTextView.setText(R.string.xlistview_header_hint_ready);
			} else {
				// The arrow only animates back down when it had been flipped up by READY;
				// otherwise any leftover rotation is cleared.
				if (mHeaderState == STATE_READY) {
					mArrowImageView.startAnimation(mRotateDownAnim);
				} else {
					mArrowImageView.clearAnimation();
				}
				mHintTextView.setText(R.string.xlistview_header_hint_normal);
			}
		}
		mHeaderState = state;
	}

	private void updateHeaderHeight(float delta) {
		// The delta arrives already damped: a 36 px finger move becomes 36 / 1.8 = 20 px of header
		// growth.
		setVisibleHeaderHeight((int) delta + getVisibleHeaderHeight());
		if (mEnablePullRefresh && !mPullRefreshing) {
			if (getVisibleHeaderHeight() > mHeaderViewHeight) {
				setHeaderState(STATE_READY);
			} else {
				setHeaderState(STATE_NORMAL);
			}
		}
		// Keeping the selection at 0 holds the list at the top so the growing header stays
		// visible.
		setSelection(0);
	}

	/**
	 * 刷新头回弹：刷新中停在刷新头高度，否则收起
	 */
	private void resetHeaderHeight() {
		// Target height: 0 when not refreshing; when refreshing, the header height if the current
		// height is larger (e.g. 200 with threshold 120 gives 120), otherwise the current height.
		int height = getVisibleHeaderHeight();
		int finalHeight = 0;
		if (mPullRefreshing && height > mHeaderViewHeight) {
			finalHeight = mHeaderViewHeight;
		} else if (mPullRefreshing) {
			finalHeight = height;
		}
		// Any running animation is stopped first, so it cannot keep writing heights after a new
		// target is chosen or the header already matches it.
		mScroller.forceFinished(true);
		if (finalHeight == height) {
			return;
		}
		// The Scroller's y coordinate carries the header height, and computeScroll applies it
		// frame by frame over 400 ms.
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a move that arrives without a preceding down: tracking starts there, so the first
		// delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPullUpDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// At the top, an already visible header also shrinks on an upward drag, not only grows
			// on a downward one.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getVisibleHeaderHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉，拉出刷新头
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& deltaY < 0) {
				// 在底部上拉
				mPullUpDistance -= deltaY;
				// Raw y falls when the finger moves up, so subtracting deltaY adds a positive
				// distance; at density 2 loading starts past 100 px.
				float density = getResources().getDisplayMetrics().density;
				if (mPullUpDistance > PULL_LOAD_DP * density) {
					startLoadMore();
				}
			}
			break;
		// Up, cancel and every other action end the gesture.
		default:
			mLastY = -1;
			mPullUpDistance = 0;
			if (getFirstVisiblePosition() == 0 && getVisibleHeaderHeight() > 0) {
				// Releasing past full height starts a refresh; any shorter pull, or a release
				// during a refresh, only springs the header back.
				if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeaderHeight() > mHeaderViewHeight) {
					startRefresh();
				} else {
					resetHeaderHeight();
				}
			}
			break;
		}
		// Events always reach ListView too, so normal scrolling keeps working during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset stays true while animating; postInvalidate brings another draw,
		// which calls computeScroll again.
		if (mScroller.computeScrollOffset()) {
			setVisibleHeaderHeight(mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 用户滑动到列表末尾时加载更多
		if (mScrollState != SCROLL_STATE_IDLE && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
	}

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		/**
		 * Called once per release past full height; the header stays in the refreshing state until
		 * stop().
		 */
		void onRefresh();

		/**
		 * Called from any of the three load triggers; no further calls come until stop() clears
		 * the loading flag.
		 */
		void onLoadMore();
	}
}
