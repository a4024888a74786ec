/*
 * Plain bean for one user level: its name, the lowest score that reaches it and its image path,
 * each stored as given with no checks.
 */
package com.talneza.molishuwu.model;

/**
 * 等级: one entry of /data/matchWord/getUserLevelList; img is relative to appIpUpload.
 */
public class UserLevel {
	private String name;
	private int minScore;
	private String img;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMinScore() {
		return minScore;
	}

	public void setMinScore(int minScore) {
		this.minScore = minScore;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}
}

