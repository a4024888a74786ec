/*
 * A plain profile bean whose fields are set one by one. id and userID are two separate strings, so
 * callers must pick the one the request expects. matchWordTotalScore and coinNum use the same
 * names as in MainRank, and each has its own rank field next to it.
 */
package com.talneza.molishuwu.model;

/**
 * 用户信息: the whole reply of /data/rank/getPersonInfoForMoli, or one entry of a user list.
 * password is not sent by the server; UserService.getMyself copies it from the prefs.
 */
public class UserInfo {
	private String id;
	private String userID;
	private String email;
	/**
	 * Holds the password in memory in plain text alongside the other fields.
	 */
	private String password;
	private String nickname;
	private String sex;
	/**
	 * age is an int, so a missing value reads as 0 rather than null.
	 */
	private int age;
	private String address;
	private String description;
	private String portraitUser;
	private int matchWordTotalScore;
	/**
	 * The user's place in the match-word ranking, kept next to the score it ranks.
	 */
	private int matchWordTotalScoreRank;
	private int coinNum;
	/**
	 * The user's place in the coin ranking, which pairs with coinNum.
	 */
	private int coinNumRank;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPortraitUser() {
		return portraitUser;
	}

	public void setPortraitUser(String portraitUser) {
		this.portraitUser = portraitUser;
	}

	public int getMatchWordTotalScore() {
		return matchWordTotalScore;
	}

	public void setMatchWordTotalScore(int matchWordTotalScore) {
		this.matchWordTotalScore = matchWordTotalScore;
	}

	public int getMatchWordTotalScoreRank() {
		return matchWordTotalScoreRank;
	}

	public void setMatchWordTotalScoreRank(int matchWordTotalScoreRank) {
		this.matchWordTotalScoreRank = matchWordTotalScoreRank;
	}

	public int getCoinNum() {
		return coinNum;
	}

	public void setCoinNum(int coinNum) {
		this.coinNum = coinNum;
	}

	public int getCoinNumRank() {
		return coinNumRank;
	}

	public void setCoinNumRank(int coinNumRank) {
		this.coinNumRank = coinNumRank;
	}
}

