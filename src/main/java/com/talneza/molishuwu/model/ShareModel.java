/*
 * Carries five independent strings for one share. contentWxCircle is separate from content, and
 * nothing here falls back from one to the other, so whoever fills the model must set both.
 */
package com.talneza.molishuwu.model;

/**
 * What a share shows: image URL, title, text, text for WeChat moments and target URL.
 */
public class ShareModel {
	private String img;
	private String title;
	private String content;
	private String contentWxCircle;
	private String url;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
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

	public String getContentWxCircle() {
		return contentWxCircle;
	}

	public void setContentWxCircle(String contentWxCircle) {
		this.contentWxCircle = contentWxCircle;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
