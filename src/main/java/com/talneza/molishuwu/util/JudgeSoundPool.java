/*
 * Loads four short raw sounds into one SoundPool that plays at most two streams at once, built
 * with SoundPool.Builder on API 21 and later and with the older constructor before that; each play
 * method starts one sound at full volume, once, at normal rate.
 */
package com.talneza.molishuwu.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import com.talneza.yixiaobu.R;

public class JudgeSoundPool {

	@SuppressWarnings("deprecation")
	private SoundPool soundPool;
	/**
	 * Keys 1 to 4 hold the sound IDs returned by load, in the order ready, yes, no, finish.
	 */
	private SparseIntArray soundPoolMap =  new SparseIntArray();
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public JudgeSoundPool(Context context) {
		if (Build.VERSION.SDK_INT >= 21) {
			AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
			soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
		} else {
			/**
			 * 第一个参数：一次最多播放音频文件个数
			 * 第二个参数：Stream_MUSIC表明使用媒体音量流进行播放
			 * 第三个参数：声音品质，默认是0
			 */
			soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		}
		soundPoolMap.put(1, soundPool.load(context, R.raw.ready, 1));
		soundPoolMap.put(2, soundPool.load(context, R.raw.yes, 1));
		soundPoolMap.put(3, soundPool.load(context, R.raw.no, 1));
		soundPoolMap.put(4, soundPool.load(context, R.raw.finish, 1));
	}

	public void PlayReady() {
		// load is asynchronous, so playing before loading finishes may give no sound.
		soundPool.play(1,1,1,0,0,1);
	}

	public void PlayYes() {
		soundPool.play(2,1,1,0,0,1);
	}

	public void PlayNo() {
		soundPool.play(3,1,1,0,0,1);
	}

	public void PlayFinsh() {
		soundPool.play(4,1,1,0,0,1);
	}
	
	
}
