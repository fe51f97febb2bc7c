/*
 * Draws a circular progress indicator in three layers: a full background ring, then a progress arc
 * or filled wedge that starts at the top, then centred text. The text is the grade string when one
 * is set, and an integer percentage otherwise. Colours, sizes, max, the style and whether text
 * shows are read once from XML attributes in the constructor. Progress and grade are volatile
 * fields that the setters may write from any thread, and each write is followed by postInvalidate
 * so that the next onDraw on the UI thread reads the new value.
 */
package cn.com.galvovex.moodle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.com.galvovex.moodle.R;

/**
 * 圆环进度条：底色圆环、进度圆弧（或扇形），中间显示成绩。
 * setProgress 可以在任意线程调用。
 */
public class RoundProgressBar extends View {

	/** style 属性的取值：空心圆弧 */
	public static final int STROKE = 0;
	/** style 属性的取值：实心扇形 */
	public static final int FILL = 1;

	/**
	 * One Paint serves the ring, the arc and the text, so each drawing step sets its own style,
	 * colour and stroke before it draws.
	 */
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private int max;
	private boolean textIsDisplayable;
	private int style;

	private volatile int progress;
	private volatile String grade;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Density turns the dp defaults into pixels; for example, at density 2 the ring is 10 px
		// wide and the text is 30 px.
		float density = context.getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar, defStyle, 0);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.parseColor("#DDDDDD"));
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.parseColor("#3F9FE0"));
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5 * density);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.parseColor("#3F9FE0"));
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15 * density);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centre = getWidth() / 2f;
		float centreY = getHeight() / 2f;
		// Half the stroke is taken off so the ring stays inside the view; a 100x80 view with a 10
		// px ring gives min(50, 40) - 5 = 35. A view too small to hold the ring draws nothing.
		float radius = Math.min(centre, centreY) - roundWidth / 2;
		if (radius <= 0) {
			return;
		}

		// 底色圆环
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		canvas.drawCircle(centre, centreY, radius, paint);

		// 进度
		int p = progress;
		// progress is read once above, so the arc and the text use the same value; m falls back to
		// 100 when max is not positive, which keeps the divisions below from dividing by zero.
		int m = max > 0 ? max : 100;
		// With p = 25 and m = 100 the sweep is 90 degrees; progress above m is capped at a full
		// circle.
		float sweep = 360f * Math.min(p, m) / m;
		paint.setColor(roundProgressColor);
		oval.set(centre - radius, centreY - radius, centre + radius, centreY + radius);
		if (style == FILL) {
			paint.setStyle(Paint.Style.FILL);
			if (p != 0) {
				// Angles count clockwise from three o'clock, so -90 starts at twelve o'clock;
				// useCenter true joins the arc to the centre and draws a wedge. In this style
				// nothing is drawn while progress is zero.
				canvas.drawArc(oval, -90, sweep, true, paint);
			}
		} else {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(oval, -90, sweep, false, paint);
		}

		// 中间的文字：成绩，没有成绩时显示百分比
		if (textIsDisplayable) {
			// Integer arithmetic rounds down: p = 37 and m = 200 give 3700 / 200 = 18, shown as
			// "18%".
			String text = grade != null ? grade : (100 * p / m) + "%";
			// The ring steps left the stroke at roundWidth, so it is reset before the text is
			// filled.
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// ascent is negative; with ascent -14 and descent 4 the baseline is centreY + 5, which
			// centres the glyphs vertically.
			float baseline = centreY - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(text, centre, baseline, paint);
		}
	}

	/**
	 * 设置中间显示的成绩
	 */
	public void setGrade(String grade) {
		// Setting null goes back to the percentage text.
		this.grade = grade;
		postInvalidate();
	}

	/**
	 * 设置进度（0到max），可在非UI线程调用
	 */
	public void setProgress(int progress) {
		// The value is clamped into the range 0..max before it is stored, so onDraw only sees that
		// range.
		if (progress < 0) {
			progress = 0;
		}
		if (progress > max) {
			progress = max;
		}
		this.progress = progress;
		postInvalidate();
	}
}
