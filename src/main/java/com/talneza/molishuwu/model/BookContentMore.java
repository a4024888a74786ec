package com.talneza.molishuwu.model;

/**
 * One sentence of a page: its text and the clip that reads it.
 */
public class BookContentMore {
	/** 句子ID */
	private String id;
	/** 句子音频，资源包内的路径 */
	private String audio;
	/** 句子原文 */
	private String original;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}
}
