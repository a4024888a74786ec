/*
 * Gives a TextView an outline. After setTwoTextColor, onDraw first draws the text layout with a
 * stroke paint in strokeColor, then restores the paint and lets TextView draw the filled text on
 * top, so only the outline's outer part stays visible around each glyph. Until setTwoTextColor is
 * called, the view draws like a plain TextView.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Text drawn in two colours: an outline of borderWidth px in strokeColor under the text colour.
 */
public class ShowTextView extends TextView {

	private int strokeColor;
	/**
	 * Used as the stroke width in pixels, centred on the glyph edges, so about half of it shows
	 * outside the fill.
	 */
	private int borderWidth = 6;
	private boolean hasStroke = false;

	public ShowTextView(Context context) {
		super(context);
	}

	public ShowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setTwoTextColor(int textColor, int strokeColor) {
		this.strokeColor = strokeColor;
		hasStroke = true;
		setTextColor(textColor);
		invalidate();
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Layout layout = getLayout();
		if (hasStroke && layout != null) {
			// The outline pass draws the same layout where TextView will draw the text.
			TextPaint paint = getPaint();
			int textColor = paint.getColor();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth);
			paint.setColor(strokeColor);
			int top = getExtendedPaddingTop();
			int box = getHeight() - top - getExtendedPaddingBottom();
			int vertical = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			// Repeats TextView's vertical gravity offset. For example, with a 100 px box and a 40
			// px layout, centred text moves down 30 and bottom text moves down 60. When the layout
			// is taller than the box it stays at the top padding.
			if (vertical != Gravity.TOP && layout.getHeight() < box) {
				top += vertical == Gravity.BOTTOM ? box - layout.getHeight() : (box - layout.getHeight()) / 2;
			}
			canvas.save();
			canvas.translate(getCompoundPaddingLeft(), top);
			layout.draw(canvas);
			canvas.restore();
			// The paint is shared with TextView, so its fill style and saved colour must be back
			// before super.onDraw draws the text.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
		}
		super.onDraw(canvas);
	}

}
