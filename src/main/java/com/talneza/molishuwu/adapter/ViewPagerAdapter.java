/*
 * Uses a fixed list of views as ViewPager pages: each position's view is put into the container
 * when needed, and that same view is the key object, so isViewFromObject compares by identity.
 */
package com.talneza.molishuwu.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager pages made of a fixed list of views.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<View> viewList;

	public ViewPagerAdapter(List<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the view itself.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent, so the ViewPager must remove a page in destroyItem
		// before it adds that page again.
		container.addView(viewList.get(position));
		return viewList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
