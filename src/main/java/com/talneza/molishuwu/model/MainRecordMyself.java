/*
 * Holds one of the user's uploaded takes as plain strings. createTime is kept exactly as sent,
 * with no parsing. sentenceID and sentenceOriginal let a row show the sentence it was recorded
 * for, next to bookName, the image and the audio path.
 */
package com.talneza.molishuwu.model;

/**
 * One of the user's uploaded takes in the history list.
 */
public class MainRecordMyself {
	/** 记录ID */
	private String id;
	/** 时间 */
	private String createTime;
	/** 书名 */
	private String bookName;
	/** 句子ID */
	private String sentenceID;
	/** 句子原文 */
	private String sentenceOriginal;
	/** 图片路径 */
	private String imagePath;
	/** 音频路径 */
	private String audio;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getSentenceID() {
		return sentenceID;
	}

	public void setSentenceID(String sentenceID) {
		this.sentenceID = sentenceID;
	}

	public String getSentenceOriginal() {
		return sentenceOriginal;
	}

	public void setSentenceOriginal(String sentenceOriginal) {
		this.sentenceOriginal = sentenceOriginal;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}
