package com.talneza.molishuwu.model;

/**
 * One vocabulary word of a page for the practice screen.
 */
public class BookContentImportant {
	/** 生词ID */
	private String id;
	/** 生词 */
	private String word;
	/** 释义 */
	private String translation;
	/** 读音，资源包内的路径 */
	private String audio;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}
