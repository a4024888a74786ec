package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One touch spot of a page: the grid cells it covers and the clip they play.
 */
public class BookContentSeparate {
	/** 覆盖的格子编号，行*格数+列 */
	private List<Integer> arr = new ArrayList<>();
	/** 词语 */
	private String word;
	/** 音频，资源包内的路径 */
	private String audio;

	public List<Integer> getArr() {
		return arr;
	}

	public void setArr(List<Integer> arr) {
		this.arr = arr;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}
}
