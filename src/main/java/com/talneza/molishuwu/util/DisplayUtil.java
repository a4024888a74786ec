package com.talneza.molishuwu.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;

public class DisplayUtil {
	/**
	 * dp 转 px, rounded: 10 dp at density 3 give 30 px.
	 */
	public int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 屏幕宽高: {width, height} of the activity's display in pixels, in the current orientation.
	 */
	public int[] GetDisplayWindow(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}

	/**
	 * 控件宽高: {width, height} the view wants with no limits, measured now, so it works before
	 * the view is laid out.
	 */
	public int[] GetDisplayView(View view) {
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	/**
	 * 是否竖屏
	 */
	public boolean isScreenOriatationPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
