/*
 * Fills a ListView with one row per UserInfo, showing the nickname (or the user ID when the
 * nickname is null), a round avatar and a check mark. The avatar is loaded through the shared
 * Universal Image Loader from the appIpUpload string plus the user's portrait path. The check mark
 * shows only when the row's user ID is in userIDList. Nothing in this class adds to that list, so
 * callers fill it through getUserIDList() and must call notifyDataSetChanged themselves. add,
 * replace and clear change dataList and redraw the rows.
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

public class BookHotUserAdapter extends BaseAdapter {

	private Context context;
	private List<UserInfo> dataList = new ArrayList<UserInfo>();
	/**
	 * IDs whose rows show checkImg; contains() compares with equals, so a duplicate ID has no
	 * extra effect.
	 */
	private List<String> userIDList = new ArrayList<String>();
	private LayoutInflater inflater;
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;
	private ViewHolder viewHolder;

	/**
	 * The caller's list is kept by reference, so add and clear also change the caller's list.
	 */
	public BookHotUserAdapter(Context context, List<UserInfo> dataList) {
		this.context = context;
		this.dataList = dataList;

		// 得到一个LayoutInflater实例
		this.inflater = LayoutInflater.from(context);
		// 得到一个ImageOptions实例
		this.imageOptions = new ImageOptions().createRoundAvatarOptions();
		this.imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, and it is set up only if no earlier caller has
		// configured it, so an existing configuration stays in effect.
		if (!this.imageLoader.isInited()) {
			this.imageLoader.init(ImageLoaderConfiguration
					.createDefault(context));
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// 优化adapter
		if (convertView == null) {
			// The holder field only refers to the row being bound now and is overwritten on every
			// call.
			this.viewHolder = new ViewHolder();
			// 获得页面视图
			convertView = inflater.inflate(
					R.layout.activity_book_hot_user_adapter, new ListView(
							this.context), false);
			this.viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.nameText);
			this.viewHolder.portraitImg = (ImageView) convertView
					.findViewById(R.id.portraitImg);
			this.viewHolder.checkImg = (ImageView) convertView
					.findViewById(R.id.checkImg);
			// 设置视图信息
			convertView.setTag(this.viewHolder);
		} else {
			this.viewHolder = (ViewHolder) convertView.getTag();
		}

		// Both branches set visibility because a recycled row may still carry the previous row's
		// check state.
		if (this.userIDList.contains(this.dataList.get(position).getUserID())) {
			this.viewHolder.checkImg.setVisibility(View.VISIBLE);
		} else {
			this.viewHolder.checkImg.setVisibility(View.INVISIBLE);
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
		public ImageView checkImg;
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
		// Swaps the reference, so later add and clear act on this new list.
		this.dataList = dataList;
		this.notifyDataSetChanged();
	}

	public void clear() {
		this.dataList.clear();
		this.notifyDataSetChanged();
	}

	public void clearUserIDList() {
		// Does not redraw; rows keep their old check marks until the next notifyDataSetChanged.
		this.userIDList.clear();
	}

	public List<UserInfo> getDataList() {
		return this.dataList;
	}

	public List<String> getUserIDList() {
		return this.userIDList;
	}

}
