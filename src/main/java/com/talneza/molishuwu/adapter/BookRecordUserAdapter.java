/*
 * Lists users as rows with the nickname (or the user ID when the nickname is null) and a round
 * avatar loaded through the shared Universal Image Loader. The row at lastPosition gets a solid
 * highlight colour, and every other row gets the bg_whitetoeee drawable. lastPosition starts at 0,
 * so the first row is highlighted until setLastPosition picks another and redraws. add, replace
 * and clear change the list and refresh the view.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class BookRecordUserAdapter extends BaseAdapter {

	private Context context;
	private List<UserInfo> dataList = new ArrayList<UserInfo>();
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	private ViewHolder viewHolder;
	/**
	 * Highlighted row; defaults to 0, and a value outside the list highlights nothing.
	 */
	private int lastPosition;

	public BookRecordUserAdapter(Context context, List<UserInfo> dataList) {
		this.context = context;
		// Kept by reference, so add and clear also change the caller's list.
		this.dataList = dataList;

		// 得到一个LayoutInflater实例
		this.inflater = LayoutInflater.from(context);
		// 得到一个ImageOptions实例
		this.imageOptions = new ImageOptions().createRoundAvatarOptions();
		this.imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton and is set up only when no one has configured it
		// yet, so an existing configuration is kept.
		if (!this.imageLoader.isInited()) {
			this.imageLoader.init(ImageLoaderConfiguration
					.createDefault(context));
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// 优化adapter
		if (convertView == null) {
			// The holder field only refers to the row being bound now and is overwritten on each
			// call.
			this.viewHolder = new ViewHolder();
			// 获得页面视图
			convertView = inflater.inflate(
					R.layout.activity_book_record_user_adapter, new ListView(
							this.context), false);
			this.viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.nameText);
			this.viewHolder.portraitImg = (ImageView) convertView
					.findViewById(R.id.portraitImg);
			// 设置视图信息
			convertView.setTag(this.viewHolder);
		} else {
			this.viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Both branches set a background because recycled rows may still hold the previous row's
		// highlight.
		if (this.lastPosition == position) {
			convertView.setBackgroundResource(R.color.eeeeee);
		}
		else {
			convertView.setBackgroundResource(R.drawable.bg_whitetoeee);
		}

		// Only a null nickname falls back to the user ID; an empty nickname is shown as it is.
		this.viewHolder.nameText.setText(this.dataList.get(position)
				.getNickname() != null ? this.dataList.get(position)
				.getNickname() : this.dataList.get(position).getUserID());
		this.imageLoader
				.displayImage(this.context.getString(R.string.appIpUpload)
						+ this.dataList.get(position).getPortraitUser(),
						this.viewHolder.portraitImg, this.imageOptions);
		return convertView;
	}

	public final class ViewHolder {
		public TextView nameText;
		public ImageView portraitImg;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;// 每个位置都可以点击
	}

	@Override
	public long getItemId(int id) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public UserInfo getItem(int position) {
		return this.dataList.get(position);
	}

	@Override
	public int getCount() {
		return this.dataList.size();
	}

	public void add(List<UserInfo> dataList) {
		this.dataList.addAll(dataList);
		this.notifyDataSetChanged();
	}

	// 替换为新数据
	public void replace(List<UserInfo> dataList) {
		// Swaps the reference, so later add and clear act on the new list; lastPosition is left
		// unchanged.
		this.dataList = dataList;
		this.notifyDataSetChanged();
	}

	public void clear() {
		this.dataList.clear();
		this.notifyDataSetChanged();
	}

	public List<UserInfo> getDataList() {
		return this.dataList;
	}

	public int getLastPosition() {
		return this.lastPosition;
	}

	/**
	 * Redraws the rows so the highlight moves to the new position.
	 */
	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
		this.notifyDataSetChanged();
	}
	
}
