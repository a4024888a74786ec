package com.talneza.molishuwu.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Image loader listeners shared by several screens.
 */
public class ImageLoadingListenerMy {

	private BitmapUtil bitmapUtil = new BitmapUtil();

	/**
	 * Shows the loaded image in grey (prizes not yet won, parts not yet bought).
	 */
	public ImageLoadingListener grayListener() {
		return new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				((ImageView) view).setImageBitmap(bitmapUtil.toGrayBitmap(loadedImage));
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {}
		};
	}

}
