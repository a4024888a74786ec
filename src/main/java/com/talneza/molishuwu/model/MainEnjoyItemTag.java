/*
 * Pairs an int position with an ImageView in two plain fields. The view is held by reference, so
 * it stays reachable for as long as this holder does.
 */
package com.talneza.molishuwu.model;

import android.widget.ImageView;

public class MainEnjoyItemTag {
	private int position;
	private ImageView imageView;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
}
