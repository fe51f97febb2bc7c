/*
 * Draws its image as a circle by filling a circle with a BitmapShader instead of letting ImageView
 * draw the drawable. Each image setter converts the current drawable to a Bitmap and rebuilds the
 * shader. Size changes recompute the shader matrix, which scales the bitmap to cover the circle
 * and centers it. An optional ring of border_width and border_color is stroked just inside the
 * circle's edge.
 */
package cn.com.galvovex.moodle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.com.galvovex.moodle.R;

/**
 * 圆形头像：图片按中心裁剪成圆形，可带一圈边框（border_width、border_color）
 */
public class CircleImageView extends ImageView {

	private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	/**
	 * Side length of the bitmap made for a ColorDrawable, which has no size of its own; the CLAMP
	 * shader spreads its color across the whole circle.
	 */
	private static final int COLORDRAWABLE_DIMENSION = 2;

	private int mBorderWidth = 0;
	private int mBorderColor = Color.BLACK;

	private final Paint mBitmapPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final Matrix mShaderMatrix = new Matrix();

	private Bitmap mBitmap;
	private BitmapShader mBitmapShader;

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Border attributes are read after super, and init() runs last, so an image set during super
	 * construction is converted once the paints exist.
	 */
	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();
		init();
	}

	private void init() {
		mBitmapPaint.setAntiAlias(true);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		updateBitmap();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		updateBitmap();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateBitmap();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateBitmap();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		updateBitmap();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateShaderMatrix();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no bitmap nothing is drawn at all, not even the border.
		if (mBitmap == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = Math.min(width, height) / 2f;
		// The image circle is shrunk by the full border width so it sits inside the ring.
		canvas.drawCircle(cx, cy, radius - mBorderWidth, mBitmapPaint);
		if (mBorderWidth > 0) {
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// A stroke is centered on its path, so a path at radius − border/2 places the ring
			// between radius − border and radius; for example, radius 50 and border 4 put the path
			// at 48, covering 46 to 50.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

	private void updateBitmap() {
		// 父类构造时（如 android:src）字段还未初始化，构造完成后由 init() 处理
		if (mBitmapPaint == null) {
			return;
		}
		mBitmap = getBitmapFromDrawable(getDrawable());
		if (mBitmap == null) {
			mBitmapShader = null;
			mBitmapPaint.setShader(null);
		} else {
			// CLAMP repeats the edge pixels, so any part of the circle outside the scaled bitmap
			// takes the edge color.
			mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			mBitmapPaint.setShader(mBitmapShader);
			// The matrix needs both the bitmap and the view size; before layout this returns
			// early, and onSizeChanged applies the matrix later.
			updateShaderMatrix();
		}
		invalidate();
	}

	/**
	 * 按中心裁剪把图片缩放到圆内
	 */
	private void updateShaderMatrix() {
		if (mBitmap == null || mBitmapShader == null) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) {
			return;
		}
		// The shorter bitmap side is scaled to the circle's diameter and the bitmap is centered.
		// For example, a 100×100 content area with border 5 gives diameter 90. A 200×300 bitmap
		// then scales by 90/200 = 0.45 to 90×135, with dx = (100 − 90)/2 = 5 and dy = (100 −
		// 135)/2 = −17.5, plus padding.
		float diameter = Math.min(width, height) - 2 * mBorderWidth;
		int bw = mBitmap.getWidth();
		int bh = mBitmap.getHeight();
		float scale = diameter / Math.min(bw, bh);
		float dx = getPaddingLeft() + (width - bw * scale) / 2f;
		float dy = getPaddingTop() + (height - bh * scale) / 2f;
		mShaderMatrix.reset();
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate(dx, dy);
		mBitmapShader.setLocalMatrix(mShaderMatrix);
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable's own bitmap is used directly rather than being redrawn.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		try {
			Bitmap bitmap;
			if (drawable instanceof ColorDrawable) {
				bitmap = Bitmap.createBitmap(COLORDRAWABLE_DIMENSION, COLORDRAWABLE_DIMENSION, BITMAP_CONFIG);
			} else {
				int w = drawable.getIntrinsicWidth();
				int h = drawable.getIntrinsicHeight();
				// A drawable with no intrinsic size cannot be rasterized here, so the view draws
				// nothing.
				if (w <= 0 || h <= 0) {
					return null;
				}
				bitmap = Bitmap.createBitmap(w, h, BITMAP_CONFIG);
			}
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
