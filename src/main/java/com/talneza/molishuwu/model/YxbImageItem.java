package com.talneza.molishuwu.model;

/**
 * One image of a skin pack; pathAndroid is relative to external storage + appDirectory.
 */
public class YxbImageItem {
	private String code;
	private String pathAndroid;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPathAndroid() {
		return pathAndroid;
	}

	public void setPathAndroid(String pathAndroid) {
		this.pathAndroid = pathAndroid;
	}
}

