/*
 * Binds sentence rows, each with a play button and the sentence's original text, and plays one
 * row's audio at a time through a shared MusicPlayer. lastPositionPlay holds the index of the
 * playing row. A click, pausePlay, stopPlay or the player's completion callback changes it, then
 * calls notifyDataSetChanged so getView redraws every row. getView animates only the playing row
 * and keeps that animation in animationDrawable so later resets can stop it.
 */
package com.talneza.molishuwu.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.model.BookContentMore;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.yixiaobu.R;

import java.util.ArrayList;
import java.util.List;

public class BookRecordSentenceAdapter extends BaseAdapter {

	public final class ViewHolder {
		public ImageView playImg;
		public TextView sentenceText;
	}

	private Context context;
	private LayoutInflater inflater;
	private List<BookContentMore> dataList = new ArrayList<BookContentMore>();
	private ViewHolder viewHolder;
	/**
	 * -1 means no row is playing. Otherwise it equals a position that getView compares against to
	 * pick the animated icon.
	 */
	private int lastPositionPlay = -1;
	private MusicPlayer musicPlayer;
	private MediaPlayer player;
	private AnimationDrawable animationDrawable;
	private boolean isWDJing;

	public BookRecordSentenceAdapter(Context context,
			List<BookContentMore> dataList) {
		this.context = context;
		this.dataList = dataList;
		this.inflater = LayoutInflater.from(context);
		this.musicPlayer = new MusicPlayer();
		this.player = musicPlayer.getMediaPlayer();
		// An empty drawable gives the stop() calls in getView, pausePlay, stopPlay and the
		// completion listener a target before any row has animated.
		this.animationDrawable = new AnimationDrawable();
		// When a clip ends, the playing index is cleared and the list redrawn, so the row returns
		// to the static icon without a click.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				lastPositionPlay = -1;
				animationDrawable.stop();
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The throwaway ListView only supplies layout params for the inflated row; with
			// attachToRoot false the row is not added to it.
			convertView = inflater.inflate(
					R.layout.activity_main_record_sentence_adapter,
					new ListView(context), false);
			viewHolder.playImg = (ImageView) convertView
					.findViewById(R.id.playImg);
			viewHolder.sentenceText = (TextView) convertView
					.findViewById(R.id.sentenceText);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Each bind of the playing row stops the previous animation, then reads the new
		// background's AnimationDrawable into the field and starts it.
		if (lastPositionPlay == position) {
			animationDrawable.stop();
			viewHolder.playImg
					.setBackgroundResource(R.drawable.animation_play);
			animationDrawable = (AnimationDrawable) viewHolder.playImg
					.getBackground();
			animationDrawable.start();
		} else {
			viewHolder.playImg.setBackgroundResource(R.drawable.icon_play3);
		}

		// When true, every row hides its play button and drops its click listener.
		if (isWDJing) {
			viewHolder.playImg.setVisibility(View.GONE);
			viewHolder.playImg.setOnClickListener(null);
		} else {
			viewHolder.playImg.setVisibility(View.VISIBLE);
			viewHolder.playImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clicking the row that is already playing pauses it, and clicking any other
					// row switches playback to it. The cast requires the adapter's context to be a
					// BookActivity.
					if (lastPositionPlay == position) {
						pausePlay();
					} else {
						lastPositionPlay = position;
						((BookActivity) context).showElf(position);
						musicPlayer.playWebAudio(context,
								dataList.get(position).getAudio());
						notifyDataSetChanged();
					}
				}
			});
		}
		viewHolder.sentenceText.setText(dataList.get(position).getOriginal());
		// Rows alternate backgrounds: positions 0, 1, 2 get eeeeeeHalf, whiteHalf, eeeeeeHalf.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.color.eeeeeeHalf);
		} else {
			convertView.setBackgroundResource(R.color.whiteHalf);
		}
		return convertView;
	}

	/**
	 * pausePlay and stopPlay reset the same state and differ only in which MusicPlayer method they
	 * call.
	 */
	public void pausePlay() {
		musicPlayer.pausePlay();
		lastPositionPlay = -1;
		animationDrawable.stop();
		notifyDataSetChanged();
	}

	public void stopPlay() {
		musicPlayer.stopPlay();
		lastPositionPlay = -1;
		animationDrawable.stop();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	public void add(List<BookContentMore> moreList) {
		dataList.addAll(moreList);
		notifyDataSetChanged();
	}

	public void replace(List<BookContentMore> moreList) {
		// The given list becomes the backing list itself, so later add and clear calls change the
		// caller's list.
		dataList = moreList;
		notifyDataSetChanged();
	}

	public void clear() {
		dataList.clear();
		notifyDataSetChanged();
	}

	@Override
	public BookContentMore getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows report disabled, so the list does not treat them as clickable; only the play button
		// reacts to clicks.
		return false;
	}

	public List<BookContentMore> getDataList() {
		return dataList;
	}

	public void setWDJing(boolean isWDJing) {
		this.isWDJing = isWDJing;
		notifyDataSetChanged();
	}
}
