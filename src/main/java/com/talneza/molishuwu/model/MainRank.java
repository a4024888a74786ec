/*
 * One ranking row: a user's id, nickname, portrait, age, matchWordTotalScore and coinNum. It has
 * no order or rank field of its own, so a row's place comes only from its position in the list
 * that holds it.
 */
package com.talneza.molishuwu.model;

public class MainRank {
	private String id;
	private String nickname;
	private String portraitUser;
	private int age;
	private int matchWordTotalScore;
	private int coinNum;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPortraitUser() {
		return portraitUser;
	}

	public void setPortraitUser(String portraitUser) {
		this.portraitUser = portraitUser;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getMatchWordTotalScore() {
		return matchWordTotalScore;
	}

	public void setMatchWordTotalScore(int matchWordTotalScore) {
		this.matchWordTotalScore = matchWordTotalScore;
	}

	public int getCoinNum() {
		return coinNum;
	}

	public void setCoinNum(int coinNum) {
		this.coinNum = coinNum;
	}
}
