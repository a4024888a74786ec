/*
 * Backs a list of the user's own recordings, where each row shows a time, a book name, the
 * sentence text or its id, a 270x270 thumbnail, and a button that either plays the recording or,
 * in delete mode, asks to delete it. lastPosition marks the row whose audio is playing. A click
 * sets it, and pausePlay or the player's completion listener reset it to -1, each followed by
 * notifyDataSetChanged so the play animation moves to the matching row. A confirmed delete posts
 * to the server on a background thread, and MyHandler, running on the constructing thread's
 * looper, then removes the record or shows a toast. setDelete switches the mode for all rows at
 * once.
 */
package com.talneza.molishuwu.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.model.MainRecordMyself;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainRecordAdapter extends BaseAdapter {

	/**
	 * Holder of the row bound by the most recent getView call.
	 */
	private ViewHolder viewHolder;
	private Context context;
	private LayoutInflater inflater;
	private List<MainRecordMyself> dataList = new ArrayList<MainRecordMyself>();
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	/**
	 * Delivers the results of the delete request back on the constructing thread, so dataList and
	 * the views are only changed there.
	 */
	private MyHandler handler;
	/**
	 * When true, every row's button deletes instead of playing.
	 */
	private boolean isDelete;
	/**
	 * The animation of the row currently playing; it is replaced each time that row is bound.
	 */
	private AnimationDrawable animationDrawable;
	/**
	 * A single player shared by every row.
	 */
	private MusicPlayer player = new MusicPlayer();
	/**
	 * A value of -1 means no row is playing.
	 */
	private int lastPosition = -1;
	/**
	 * Shared by all thumbnails; the width is a quarter of the first value from GetDisplayWindow,
	 * so 1080 gives 270.
	 */
	private RelativeLayout.LayoutParams params;
	private DisplayUtil displayUtil = new DisplayUtil();

	public MainRecordAdapter(Context context, List<MainRecordMyself> dataList) {
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		// Looper.myLooper() is null on a thread without a looper, which makes the Handler
		// constructor throw, so the adapter must be built on a looper thread such as the UI
		// thread.
		this.handler = new MyHandler(Looper.myLooper());
		this.animationDrawable = new AnimationDrawable();
		// When playback finishes, no row is marked as playing any longer, and the redraw turns its
		// animation back into the static icon.
		player.getMediaPlayer().setOnCompletionListener(
				new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						lastPosition = -1;
						notifyDataSetChanged();
					}
				});
		this.imageOptions = new ImageOptions().createOptions();
		this.imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		// This cast requires the context to be an Activity.
		params = new RelativeLayout.LayoutParams(
				(displayUtil.GetDisplayWindow((Activity) context) [0]) / 4,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(
					R.layout.activity_main_record_adapter, new ListView(
							context), false);
			viewHolder.timeText = (TextView) convertView
					.findViewById(R.id.timeText);
			viewHolder.bookText = (TextView) convertView
					.findViewById(R.id.bookText);
			viewHolder.sentenceText = (TextView) convertView
					.findViewById(R.id.sentenceText);
			viewHolder.sentenceImg = (ImageView) convertView
					.findViewById(R.id.sentenceImg);
			viewHolder.playImg = (ImageView) convertView
					.findViewById(R.id.playImg);
			viewHolder.sentenceImg.setLayoutParams(params);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.timeText.setText(dataList.get(position).getCreateTime());// 显示时间
		viewHolder.bookText.setText(dataList.get(position).getBookName());// 显示书名
		viewHolder
				.sentenceText
				.setText(dataList.get(position).getSentenceOriginal() == null ? dataList
						.get(position).getSentenceID()
						: dataList.get(position).getSentenceOriginal());// 显示句子
		// The extension's "." becomes "_270x270.", so "a/b.jpg" becomes "a/b_270x270.jpg". A
		// null path throws.
		imageLoader
				.displayImage(
						context.getString(R.string.appIpUpload)
								+ dataList.get(position).getImagePath()
										.replaceFirst("\\.(?=[^./]*$)", "_270x270."),
						viewHolder.sentenceImg, imageOptions);// 读取句子对应的小图

		// The previous animation is stopped before the playing row's drawable is started, so only
		// one animation runs. animation_play must inflate to an AnimationDrawable, or the cast
		// fails.
		if (lastPosition == position) {
			animationDrawable.stop();
			viewHolder.playImg.setImageResource(R.drawable.animation_play);
			animationDrawable = (AnimationDrawable) viewHolder.playImg
					.getDrawable();
			animationDrawable.start();
		} else
			viewHolder.playImg.setImageResource(R.drawable.icon_play3);

		// In delete mode, the delete icon replaces whatever play image was set above.
		if (isDelete) {
			viewHolder.playImg.setImageResource(R.drawable.book_record_delete);
			viewHolder.playImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							context).create();
					alertDialog.setCanceledOnTouchOutside(true);
					// show() comes first because the dialog installs its own layout when it is
					// shown; setting the window content afterwards replaces that layout with
					// alert_dialog.
					alertDialog.show();
					Window window = alertDialog.getWindow();
					window.setContentView(R.layout.alert_dialog);
					TextView titleText = (TextView) window
							.findViewById(R.id.titleText);
					titleText.setText(R.string.bookRecorDeleteTitle);
					Button okBtn = (Button) window.findViewById(R.id.okBtn);
					okBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The request runs off the UI thread. State 0 removes the record in obj,
							// taken when the delete was confirmed. Any other state, or 9999 on an
							// exception, shows the failure toast.
							final MainRecordMyself record = dataList.get(position);
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("recordID", record.getId());
										MainService service = new MainService();
										String result = service.post(context,
												"/data/moli/deleteUserRecord",
												map);
										Message msg = new Message();
										msg.what = new JSONObject(result)
												.getInt("state");
										// The record object is sent rather than the position,
										// because the list may change before the reply arrives.
										msg.obj = record;
										handler.sendMessage(msg);
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(9999);
									}
								}
							}).start();
							// The dialog closes at once, and the outcome arrives later through the
							// handler.
							alertDialog.dismiss();
						}
					});
					Button noBtn = (Button) window.findViewById(R.id.noBtn);
					noBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
				}
			});
		} else {
			viewHolder.playImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marking this row as playing and redrawing moves the animation onto it.
					lastPosition = position;
					player.playWebAudio(context, dataList.get(position)
							.getAudio());
					notifyDataSetChanged();
				}
			});
		}

		return convertView;
	}

	public void pausePlay() {
		this.lastPosition = -1;
		player.pausePlay();
		notifyDataSetChanged();
	}

	/**
	 * Unlike pausePlay, this call leaves lastPosition unchanged and does not redraw.
	 */
	public void stopPlay() {
		player.stopPlay();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	/** 向集合中追加数据 */
	public void add(List<MainRecordMyself> dataList) {
		this.dataList.addAll(dataList);
		notifyDataSetChanged();
	}

	/** 重置ListView */
	public void replace(List<MainRecordMyself> dataList) {
		this.dataList = dataList;
		notifyDataSetChanged();
	}

	/** 清空ListView */
	public void clear() {
		dataList.clear();
		notifyDataSetChanged();
	}

	/** 取得集合列表 */
	public List<MainRecordMyself> getDataList() {
		return dataList;
	}

	private class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// remove(Object) drops the first equal element; if the record is already gone,
				// nothing is removed, but the list still redraws.
				dataList.remove(msg.obj);
				notifyDataSetChanged();
				break;
			default:
				// Every state other than 0, including 9999 from a failed request, shows the
				// failure toast.
				Toast.makeText(context, R.string.bookRecorDeleteFailed,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	public final class ViewHolder {
		public TextView timeText, bookText, sentenceText;
		public ImageView sentenceImg, playImg;
	}

	@Override
	public MainRecordMyself getItem(int position) {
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

	public boolean isDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
		notifyDataSetChanged();
	}

	public int getLastPosition() {
		return lastPosition;
	}

	/**
	 * Marks a row as playing without starting any audio.
	 */
	public void setLastPosition(int lastPosition) {
		this.lastPosition = lastPosition;
		notifyDataSetChanged();
	}

}
