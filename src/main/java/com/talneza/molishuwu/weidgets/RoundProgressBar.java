/*
 * Draws a ring progress indicator: a full circle in roundColor, then an arc that starts at twelve
 * o'clock and sweeps progress/max of 360 degrees. In STROKE style the arc is a stroke with the
 * percentage written in the centre; in FILL style it is a filled pie slice with no text. The
 * constructor reads colours, widths, text size, max and style from XML attributes. The setters
 * clamp their value and call postInvalidate, and onDraw copies both values under the same lock, so
 * a background thread can feed the bar while the UI thread draws it.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talneza.yixiaobu.R;

/**
 * 圆环进度条：max 和 progress 为 long，可在任意线程设置
 */
public class RoundProgressBar extends View {
	/**
	 * Values of the stroke_style attribute; onDraw treats any value other than STROKE as a filled
	 * sector.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	private Paint paint = new Paint();
	private RectF oval = new RectF();
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private boolean textIsDisplayable;
	private int style;
	private long max;
	private long progress;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_stroke_style, STROKE);
		a.recycle();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long max, progress;
		// Copying both fields under the object's lock keeps a frame from mixing a new max with an
		// old progress while another thread calls the setters.
		synchronized (this) {
			max = this.max;
			progress = this.progress;
		}
		int centre = getWidth() / 2;
		// Pulls the circle in by half the stroke width so the stroke's outer edge meets the view's
		// edge. For example, width 100 and roundWidth 5 give centre 50 and radius 47, since 47.5
		// is truncated. Only the width is read, so the drawing assumes a square view.
		int radius = (int) (centre - roundWidth / 2);
		// 外圆
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		canvas.drawCircle(centre, centre, radius, paint);
		// 百分比
		int percent = max > 0 ? (int) (progress * 100 / max) : 0;
		// With max 0 the percent is 0. Otherwise the integer division truncates: progress 30 of
		// max 120 gives 3000 / 120 = 25, so "25%" is drawn.
		if (textIsDisplayable && style == STROKE && percent >= 0) {
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			String text = percent + "%";
			// The baseline sits half the text size below the centre, which roughly centres the
			// digits vertically.
			canvas.drawText(text, centre - paint.measureText(text) / 2, centre + textSize / 2, paint);
		}
		// 进度
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundProgressColor);
		oval.set(centre - radius, centre - radius, centre + radius, centre + radius);
		// Float division keeps the sweep smooth. For example, 30 of 120 gives 90 degrees, drawn
		// clockwise from -90, which is the top.
		float sweep = max > 0 ? 360f * progress / max : 0;
		if (style == STROKE) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(oval, -90, sweep, false, paint);
		} else if (progress != 0) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			canvas.drawArc(oval, -90, sweep, true, paint);
		}
	}

	public synchronized long getMax() {
		return max;
	}

	/**
	 * A negative max is taken as 0.
	 */
	public synchronized void setMax(long max) {
		this.max = max < 0 ? 0 : max;
		postInvalidate();
	}

	public synchronized long getProgress() {
		return progress;
	}

	/**
	 * Kept within 0..max when max is known (> 0).
	 */
	public synchronized void setProgress(long progress) {
		if (progress < 0) {
			progress = 0;
		}
		// While max is 0, any non-negative progress is stored unchanged, and onDraw then shows 0%
		// and no arc.
		if (max > 0 && progress > max) {
			progress = max;
		}
		this.progress = progress;
		postInvalidate();
	}
}
