package com.talneza.molishuwu.model;

/**
 * One recording of a user: for a sentence, or a free take named by its time.
 */
public class BookRecord {
	/** 记录ID */
	private String id;
	/** 句子ID，或自由录音的时间文件名 */
	private String sentenceID;
	/** 音频路径 */
	private String audio;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSentenceID() {
		return sentenceID;
	}

	public void setSentenceID(String sentenceID) {
		this.sentenceID = sentenceID;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}
