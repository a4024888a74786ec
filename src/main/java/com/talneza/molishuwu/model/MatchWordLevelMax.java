/*
 * Holds a nickname together with a correct-answer count, a correct rate and a time used, all as
 * plain fields with no checks or derived values.
 */
package com.talneza.molishuwu.model;

public class MatchWordLevelMax {
	private String nickname;
	private int rightNum;
	private int rightRate;
	private int useTime;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getRightNum() {
		return rightNum;
	}

	public void setRightNum(int rightNum) {
		this.rightNum = rightNum;
	}

	public int getRightRate() {
		return rightRate;
	}

	public void setRightRate(int rightRate) {
		this.rightRate = rightRate;
	}

	public int getUseTime() {
		return useTime;
	}

	public void setUseTime(int useTime) {
		this.useTime = useTime;
	}

}
