/*
 * Adds no behaviour of its own: each constructor passes its arguments straight to the library
 * class of the same name, so layouts can refer to it through this package.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆角图片，每个角可单独设置半径（setCornerRadiiDP），基于 com.joooonho 的 SelectableRoundedImageView
 */
public class SelectableRoundedImageView extends com.joooonho.SelectableRoundedImageView {

	public SelectableRoundedImageView(Context context) {
		super(context);
	}

	public SelectableRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectableRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
