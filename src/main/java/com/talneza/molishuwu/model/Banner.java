/*
 * Holds one banner's int type and its title, content and img strings in plain fields with getters
 * and setters; nothing here reads or checks the values.
 */
package com.talneza.molishuwu.model;

public class Banner {
	private int type;
	private String title;
	private String content;
	private String img;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}
