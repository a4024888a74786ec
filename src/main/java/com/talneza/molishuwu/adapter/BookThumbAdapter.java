/*
 * Shows one thumbnail per book page, loaded from files under dirStr through Universal Image
 * Loader, with a 1-based page number on each. The page at lastPosition gets the main-colour
 * background and every other page a grey one, and setLastPosition moves that highlight and
 * redraws. Layout params passed to the constructor are applied to each newly inflated image view,
 * and they also switch which thumbnail file is loaded.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class BookThumbAdapter extends BaseAdapter {

	public final class ViewHolder {
		public ImageView imageView;
		public TextView pageText;
	}

	private Context context;
	private LayoutInflater inflater;
	private List<BookContent> dataList = new ArrayList<BookContent>();
	private BookUtil bookUtil;
	private String dirStr;
	private ViewHolder viewHolder;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	/**
	 * Inserted in place of the last dot of each page's image path to choose the thumbnail file.
	 */
	private String sizeSuffix = "_thumb.";
	private RelativeLayout.LayoutParams params;
	/**
	 * Defaults to 0, so the first page is highlighted until setLastPosition is called.
	 */
	private int lastPosition;

	public BookThumbAdapter(Context context, List<BookContent> dataList,
			String dirStr, RelativeLayout.LayoutParams params) {
		this.context = context;
		this.dataList = dataList;
		this.dirStr = dirStr;
		this.params = params;
		this.inflater = LayoutInflater.from(context);
		this.bookUtil = new BookUtil(context);
		this.imageOptions = new ImageOptions().createOptions();
		this.imageLoader = ImageLoader.getInstance();
		// The loader is a shared singleton. It is initialised with the default configuration only
		// if it was not initialised already.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		// custom layout params use the larger thumbnail variant
		if (params != null) {
			// The extension's dot becomes this suffix. For example, "p1.jpg" becomes
			// "p1_270x270.jpg" here and "p1_thumb.jpg" otherwise.
			this.sizeSuffix = "_270x270.";
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.activity_book_thumb_adapter, new ListView(context),
					false);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			viewHolder.pageText = (TextView) convertView
					.findViewById(R.id.pageText);
			convertView.setTag(viewHolder);
			// Params are applied only when a row is inflated, because recycled rows already carry
			// them. The same LayoutParams instance is given to every image view.
			if (params != null) {
				viewHolder.imageView.setLayoutParams(params);
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Labels are 1-based: position 0 shows "1".
		viewHolder.pageText.setText((position + 1) + "");

		if (position == lastPosition) {
			viewHolder.imageView.setBackgroundColor(ContextCompat.getColor(
					context, R.color.mainColor));
		} else {
			viewHolder.imageView.setBackgroundColor(ContextCompat.getColor(
					context, R.color.cccccc));
		}

		imageLoader
				.displayImage(
						"file://"
								+ dirStr
								+ bookUtil.getResourceName(dataList
										.get(position).getImagePath()
										.replaceFirst("\\.(?=[^./]*$)", sizeSuffix)),
						viewHolder.imageView, imageOptions);
		return convertView;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	public void add(List<BookContent> moreList) {
		dataList.addAll(moreList);
		notifyDataSetChanged();
	}

	public void replace(List<BookContent> moreList) {
		// Adopts the passed list itself, so later add and clear calls modify the caller's list.
		dataList = moreList;
		notifyDataSetChanged();
	}

	public void clear() {
		dataList.clear();
		notifyDataSetChanged();
	}

	@Override
	public BookContent getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public int getLastPosition() {
		return lastPosition;
	}

	/**
	 * Redraws so the previously highlighted page turns grey and the new one takes the main colour.
	 */
	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
		notifyDataSetChanged();
	}

	public List<BookContent> getDataList() {
		return dataList;
	}
}
