package com.talneza.molishuwu.util;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 录音：AudioRecord 录 8kHz 单声道 16 位 PCM 到 .raw 文件，停止后用 jump3r 转成 mp3
 */
public class AudioRecorder2Mp3Util {
	private static final int SAMPLE_RATE = 8000;

	private String rawPath;
	private String mp3Path;
	private AudioRecord recorder;
	private int bufferSize;
	private volatile boolean isRecording;
	private Thread recordThread;

	/**
	 * activity is not used; the files are named by the caller.
	 */
	public AudioRecorder2Mp3Util(Activity activity, String rawPath, String mp3Path) {
		this.rawPath = rawPath;
		this.mp3Path = mp3Path;
	}

	/**
	 * Starts writing the .raw file anew. A call while recording does nothing.
	 */
	public boolean startRecording() {
		if (isRecording) {
			return true;
		}
		try {
			if (recorder == null) {
				// At least a tenth of a second per read.
				bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
			}
			recorder.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			public void run() {
				writeRaw();
			}
		});
		recordThread.start();
		return true;
	}

	private void writeRaw() {
		byte[] buffer = new byte[bufferSize];
		long start = System.currentTimeMillis();
		long written = 0;
		try {
			FileOutputStream fos = new FileOutputStream(rawPath);
			while (isRecording) {
				int read = recorder.read(buffer, 0, bufferSize);
				if (read > 0) {
					fos.write(buffer, 0, read);
					written += read;
				}
				// read() may return at once without waiting for the microphone; the file never
				// runs ahead of the time recorded.
				long ahead = written * 1000 / (SAMPLE_RATE * 2) - (System.currentTimeMillis() - start);
				if (ahead > 0) {
					Thread.sleep(ahead);
				}
			}
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops, waits for the .raw file to be complete and converts it to the mp3 file. Call it off the
	 * UI thread.
	 */
	public boolean stopRecordingAndConvertFile() {
		isRecording = false;
		try {
			if (recordThread != null) {
				recordThread.join();
				recordThread = null;
			}
			if (recorder != null) {
				recorder.stop();
			}
			LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
					32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
			FileInputStream fis = new FileInputStream(rawPath);
			FileOutputStream fos = new FileOutputStream(mp3Path);
			byte[] pcm = new byte[encoder.getPCMBufferSize()];
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			int len;
			while ((len = fis.read(pcm)) > 0) {
				fos.write(mp3, 0, encoder.encodeBuffer(pcm, 0, len, mp3));
			}
			fos.write(mp3, 0, encoder.encodeFinish(mp3));
			encoder.close();
			fis.close();
			fos.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 1: deletes the .raw file, 2: deletes the mp3 file.
	 */
	public void cleanFile(int flag) {
		File file = new File(flag == 1 ? rawPath : mp3Path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Releases the AudioRecord.
	 */
	public void close() {
		isRecording = false;
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
