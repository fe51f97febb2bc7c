/*
 * Draws a pill-shaped horizontal progress bar: a grey rounded track, a blue fill growing from the
 * left, a bitmap riding above the head of the fill, and a white percentage label. onSizeChanged
 * derives padding, end radius and pixels-per-percent from the view size, and onDraw builds both
 * shapes from those values, so drawing depends on a size having been set. setProgress stores a
 * target and restarts the fill. onDraw then advances the fill in 0.5 steps and calls invalidate
 * until it reaches the target, which produces the animation.
 */
package cn.com.galvovex.moodle.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.com.galvovex.moodle.R;

public class AnimProgressBar extends View {

	private float mWidth, mHeight;

	private Paint mBgBorderPaint, mBgFillPaint, mFgProgPaint, mTextPaint;
	private Bitmap mTopImage;

	/**
	 * currentProgress is the animated fill position and progress the target, both in percent of
	 * the track; textCurrentProgress drives the label; minProgress is the smallest fill, in
	 * percent, that still fits both end arcs.
	 */
	private float currentProgress = 0f, textCurrentProgress = 0f, progress = 0f, minProgress;
	private float mRadius;
	private float paddingLeftRight, paddingTopBottom;
	/**
	 * Pixels per percent of usable track width.
	 */
	private float xScale;

	public AnimProgressBar(Context context) {
		this(context, null);
	}

	public AnimProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnimProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		this.mTopImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.progress_boat);
		this.mBgBorderPaint = new Paint();
		this.mBgBorderPaint.setStyle(Paint.Style.STROKE);
		this.mBgBorderPaint.setAntiAlias(true);
		this.mBgBorderPaint.setColor(Color.parseColor("#AAAAAA"));
		this.mBgBorderPaint.setStrokeWidth(this.dp2px(1));

		this.mBgFillPaint = new Paint();
		this.mBgFillPaint.setStyle(Paint.Style.FILL);
		this.mBgFillPaint.setAntiAlias(true);
		this.mBgFillPaint.setColor(Color.parseColor("#EEEEEE"));

		this.mFgProgPaint = new Paint();
		this.mFgProgPaint.setStyle(Paint.Style.FILL);
		this.mFgProgPaint.setAntiAlias(true);
		this.mFgProgPaint.setColor(Color.parseColor("#FF1992F5"));

		this.mTextPaint = new Paint();
		this.mTextPaint.setStyle(Paint.Style.STROKE);
		this.mTextPaint.setAntiAlias(true);
		this.mTextPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.mWidth = w;
		this.mHeight = h;
		// Text size is 30% of the view height in dp, using integer steps: a 100px view at density
		// 2 gives px2dp 50, then 50*30/100 = 15, so 15sp.
		this.mTextPaint.setTextSize(this.sp2px(this.px2dp(mHeight) * 30 / 100));

		this.paddingLeftRight = this.mWidth * 3F / 100;
		this.paddingTopBottom = this.mHeight * 10F / 100;
		// The capsule is two radii tall and sits below a one-radius band at the top, which the
		// bitmap overlaps.
		this.mRadius = (this.mHeight - this.paddingTopBottom * 2) / 3F;
		this.xScale = (this.mWidth - this.paddingLeftRight * 2) / 100;
		// Example: a 400x100 view gives padding 12 and 10, radius (100-20)/3 ≈ 26.67, xScale
		// 376/100 = 3.76, and minProgress 53.33/3.76 ≈ 14.2, so the fill is never shorter than one
		// diameter and its two arcs never cross.
		this.minProgress = (this.mRadius * 2) / xScale;
	}

	/**
	 * Reused on every frame and reset before use, so these are not reallocated in onDraw.
	 */
	Rect mtextBound = new Rect();
	Path bgPath = new Path();
	Path fgPath = new Path();

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Also lifts the fill to minProgress when the target is smaller, so even a tiny progress
		// draws a full round end.
		if (this.currentProgress < this.minProgress) {
			this.currentProgress = this.minProgress;
		}

		// 画背景条
		bgPath.reset();
		bgPath.moveTo(this.paddingLeftRight + this.mRadius, this.paddingTopBottom + this.mRadius);

		RectF bgLeftRectF = new RectF(this.paddingLeftRight, this.paddingTopBottom + this.mRadius, this.paddingLeftRight + this.mRadius * 2, this.mHeight - this.paddingTopBottom);
		// addArc starts a new contour, so the capsule is filled as two pieces meeting along a
		// diagonal: the left arc with the top edge, and the right arc with the bottom edge.
		bgPath.addArc(bgLeftRectF, 90, 180);
		bgPath.lineTo(this.mWidth - this.paddingLeftRight - this.mRadius, this.paddingTopBottom + this.mRadius);

		RectF bgRightRectF = new RectF(this.mWidth - this.paddingLeftRight - this.mRadius * 2, this.paddingTopBottom + this.mRadius, this.mWidth
				- this.paddingLeftRight, this.mHeight - this.paddingTopBottom);
		bgPath.addArc(bgRightRectF, 270, 180);
		bgPath.lineTo(this.paddingLeftRight + this.mRadius, this.mHeight - this.paddingTopBottom);
		canvas.drawPath(bgPath, this.mBgBorderPaint);
		// The fill is drawn after the stroke, so it covers the inner half of the border.
		canvas.drawPath(bgPath, this.mBgFillPaint);

		// 画前景条
		fgPath.reset();
		fgPath.moveTo(this.paddingLeftRight + this.mRadius, this.paddingTopBottom + this.mRadius);

		RectF fgLeftRectF = new RectF(this.paddingLeftRight, this.paddingTopBottom + this.mRadius, this.paddingLeftRight + this.mRadius * 2, this.mHeight
				- this.paddingTopBottom);
		fgPath.addArc(fgLeftRectF, 90, 180);
		fgPath.lineTo((this.paddingLeftRight + xScale * this.currentProgress) - this.mRadius, this.paddingTopBottom + this.mRadius);

		// The head of the fill sits at paddingLeftRight + xScale*currentProgress. At 100 it meets
		// the right end of the background. The top edge above ends one radius before the head,
		// where the right arc starts.
		RectF fgRightRectF = new RectF((this.paddingLeftRight + xScale * this.currentProgress) - 2 * this.mRadius, this.paddingTopBottom + this.mRadius,
				(this.paddingLeftRight + xScale * this.currentProgress), this.mHeight - this.paddingTopBottom);
		fgPath.addArc(fgRightRectF, 270, 180);
		fgPath.lineTo(this.paddingLeftRight + this.mRadius, this.mHeight - this.paddingTopBottom);
		canvas.drawPath(fgPath, this.mFgProgPaint);

		RectF dst = new RectF((this.paddingLeftRight + xScale * this.currentProgress) - 4 * this.mRadius, 0, (this.paddingLeftRight + xScale
				* this.currentProgress), 4 * mRadius / 2);
		// The bitmap is scaled into a box four radii wide and two tall at the top of the view,
		// with its right edge following the head of the fill.
		canvas.drawBitmap(this.mTopImage, null, dst, this.mFgProgPaint);

		// 画文字
		String textProgress = (int) this.textCurrentProgress + "%";

		this.mTextPaint.getTextBounds(textProgress, 0, textProgress.length(), this.mtextBound);
		// The label's right edge sits at 75% of the fill length; its baseline is the bar's
		// vertical centre plus half the text height, which centres the text vertically.
		canvas.drawText(textProgress, (this.paddingLeftRight + xScale * this.currentProgress * 75F / 100) - this.mtextBound.width(), this.paddingTopBottom + 2
				* this.mRadius + this.mtextBound.height() / 2, this.mTextPaint);

		// invalidate schedules the next frame and each frame adds 0.5, so the fill stops at the
		// first step at or above the target; going from 14.2 to 60 takes about 92 frames.
		if (this.currentProgress < this.progress) {
			invalidate();
			this.currentProgress += 0.5;
		}

		if (this.textCurrentProgress < this.progress) {
			invalidate();
			this.textCurrentProgress += 0.5;
		}

	}

	public void setProgress(float progress) {
		this.progress = progress;
		this.currentProgress = this.minProgress;
		// The label is set straight to the target, so it shows the final value while the fill is
		// still growing from minProgress.
		this.textCurrentProgress = this.progress;
		invalidate();
	}

	/**
	 * Does not invalidate; the new bitmap appears on the next draw.
	 */
	public void setTopBitmap(int resid) {
		this.mTopImage = BitmapFactory.decodeResource(this.getResources(), resid);
	}

	public int dp2px(float dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, this.getResources().getDisplayMetrics());
	}

	/**
	 * Adds 0.5 before the int cast to round to the nearest dp, whereas dp2px and sp2px truncate.
	 */
	public int px2dp(float pxValue) {
		final float scale = this.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5F);
	}

	public int sp2px(float spVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal, getResources().getDisplayMetrics());
	}

}
