package com.talneza.molishuwu.model;

/**
 * How a page's vocabulary is practised.
 */
public class BookContentPractise {
	/** 1：选字，2：输入 */
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
