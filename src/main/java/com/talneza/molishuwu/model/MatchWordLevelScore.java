/*
 * Holds result figures for a level: score, level total, and a correct count, correct rate and time
 * used that each have their own int rank, plus a pass time string. Ranks are stored values and are
 * not computed from the other fields here.
 */
package com.talneza.molishuwu.model;

public class MatchWordLevelScore {
	private int score;
	private int levelTotal;
	private int rightNum;
	private int rightNumRank;
	private int rightRate;
	private int rightRateRank;
	/**
	 * A long here, unlike the int useTime in MatchWordLevelMax; assigning this to that field needs
	 * a narrowing cast that truncates values above Integer.MAX_VALUE.
	 */
	private long useTime;
	private int useTimemRank;
	private String passTime;

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getLevelTotal() {
		return levelTotal;
	}

	public void setLevelTotal(int levelTotal) {
		this.levelTotal = levelTotal;
	}

	public int getRightNum() {
		return rightNum;
	}

	public void setRightNum(int rightNum) {
		this.rightNum = rightNum;
	}

	public int getRightNumRank() {
		return rightNumRank;
	}

	public void setRightNumRank(int rightNumRank) {
		this.rightNumRank = rightNumRank;
	}

	public int getRightRate() {
		return rightRate;
	}

	public void setRightRate(int rightRate) {
		this.rightRate = rightRate;
	}

	public int getRightRateRank() {
		return rightRateRank;
	}

	public void setRightRateRank(int rightRateRank) {
		this.rightRateRank = rightRateRank;
	}

	public long getUseTime() {
		return useTime;
	}

	public void setUseTime(long useTime) {
		this.useTime = useTime;
	}

	public int getUseTimemRank() {
		return useTimemRank;
	}

	public void setUseTimemRank(int useTimemRank) {
		this.useTimemRank = useTimemRank;
	}

	public String getPassTime() {
		return passTime;
	}

	public void setPassTime(String passTime) {
		this.passTime = passTime;
	}

}
