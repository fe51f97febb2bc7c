/*
 * Centers the text and its left drawable together as one block. The view lays content out from the
 * left on a single line. onDraw then measures the block and shifts the canvas right by half the
 * leftover width.
 */
package cn.com.galvovex.moodle.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 左侧图标和文字一起水平居中的TextView（单行）
 */
public class DrawableCenterTextView_pd extends TextView {

	public DrawableCenterTextView_pd(Context context) {
		super(context);
		init();
	}

	public DrawableCenterTextView_pd(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DrawableCenterTextView_pd(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// 内容从左侧开始绘制，再在 onDraw 中整体平移到中间
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setSingleLine(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float bodyWidth = getPaint().measureText(getText().toString());
		Drawable drawableLeft = getCompoundDrawables()[0];
		if (drawableLeft != null) {
			// Only the left drawable is counted, and its gap to the text is included so the block
			// width matches what is drawn.
			bodyWidth += drawableLeft.getIntrinsicWidth() + getCompoundDrawablePadding();
		}
		float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// For example, an inner width of 300 with 100 of text and a 24-pixel icon with 8 padding
		// gives (300 − 132)/2 = 84. When the block is as wide as the view or wider, it is drawn
		// unshifted from the left.
		float offset = (innerWidth - bodyWidth) / 2;
		if (offset > 0) {
			canvas.save();
			canvas.translate(offset, 0);
			super.onDraw(canvas);
			canvas.restore();
		} else {
			super.onDraw(canvas);
		}
	}
}
