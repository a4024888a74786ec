/*
 * Plays audio through one shared MediaPlayer from a path or URL, a raw resource, or a server file
 * first cached by DownloadUtil. playMusic and raw playback lock the instance, so only one of them
 * resets and prepares the player at a time; the background variants start a new thread per call.
 * isInitialized records that a source was started and gates isPlaying and pausePlay, and stopPlay
 * clears it and releases the player.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class MusicPlayer {
	
	private MediaPlayer mediaPlayer = new MediaPlayer();
	
	/**
	 * Set after a successful start and cleared by stopPlay; while false, isPlaying answers false
	 * without querying the player.
	 */
	private boolean isInitialized=false;

	private DownloadUtil downloadUtil = new DownloadUtil();

	private String path;

	/**
	 * reset returns the player to idle so a new source can be set, and prepare blocks until the
	 * source is ready. path and isInitialized change only after start succeeds.
	 */
	private synchronized void playMusic(String path) {
		try {
				if (isPlaying()) {
					pausePlay();
				}
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
				mediaPlayer.start();
				isInitialized = true;
				this.path = path;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	//播放系统raw音频
	public void playRawAudio(final Context context, final int audio) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// One play at a time drives the shared player, as in playMusic.
					synchronized (MusicPlayer.this) {
						try {
							AssetFileDescriptor afd = context.getResources().openRawResourceFd(audio);
							if (afd != null) {
								mediaPlayer.reset();
								try {
									mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
								} finally {
									// MediaPlayer no longer needs the descriptor once setDataSource
									// returns or fails.
									afd.close();
								}
								mediaPlayer.prepare();
								mediaPlayer.start();
								isInitialized = true;
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
	}

	//子线程播放音频
	public void playAudio(final String audio) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (audio != null && !audio.equals("")) {
					playMusic(audio);
				}
			}
		}).start();
	}

	//主线程播放音频
	public void playAudioMainThread(final String audio) {
		if (audio != null && !audio.equals("")) {
			playMusic(audio);
		}
	}

	//子线程在线播放音频,可缓存
	public void playWebAudio(final Context context, final String audio) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (audio != null && !audio.equals("")) {
					String filePath = downloadUtil.DownloadFileWithCache(context, audio);
					playMusic(filePath);
				}
			}
		}).start();
	}

	//主线程在线播放音频
	public void playWebAudioMainThread(final Context context, final String audio) {
		if (audio != null && !audio.equals("")) {
			String filePath = downloadUtil.DownloadFileWithCache(context, audio);
			playMusic(filePath);
		}
	}
	
	public boolean isPlaying() {
		if (isInitialized) {
			return  mediaPlayer.isPlaying();
		}
		return false;
	}
	
	public void startPlay() {
			if (mediaPlayer!=null) {
				mediaPlayer.start();
			}
	}

	public void pausePlay() {
			if (isInitialized && mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
			}
	}
	
	/**
	 * Clears isInitialized before stopping so isPlaying and pausePlay stop querying the player;
	 * release then runs even when nothing was started.
	 */
	public void stopPlay() {
		if (mediaPlayer!=null) {
			try {
				if (isInitialized) {
					isInitialized = false;
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prepares path without starting it to read its length in milliseconds, replacing whatever was
	 * loaded; path and isInitialized stay unchanged. Returns 0 on failure.
	 */
	public int getDuration(String path) {
		int duration=0;
		try {
			if (isPlaying()) {
				pausePlay();
			}
			mediaPlayer.reset();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			duration= mediaPlayer.getDuration();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return duration;
	}

	/**
	 * Length in milliseconds of the currently loaded source, or 0 if the query throws.
	 */
	public int getDurationNow() {
		int duration=0;
		try {
			duration = mediaPlayer.getDuration();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return duration;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public String getPath() {
		return path;
	}

	public boolean isInitialized() {
		return isInitialized;
	}
}
