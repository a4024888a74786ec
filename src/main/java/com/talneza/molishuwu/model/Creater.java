/*
 * Holds one user's profile for display: the id, nickname, description and portrait as strings, and
 * the book count and coded attributes as ints. Each field has a plain getter and setter, with no
 * validation, defaults or derived values.
 */
package com.talneza.molishuwu.model;

public class Creater {
	
	/** 用户ID */
	private String id;

	/** 用户昵称 */
	private String nickname;

	/** 描述 */
	private String description;

	/** 用户头像 */
	private String portraitUser;
	
	/** 书籍总数 */
	private int bookSum;
	
	/** 性别 */
	private int sex;
	
	/** 用户关系 */
	private int friendType;
	
	/** 是否是当前用户 */
	private int isUser;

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
	
	/**
	 * The int fields start at 0 until set, so a newly created object reports zero books and 0 for
	 * sex, relationship and the current-user flag.
	 */
	public int getBookSum() {
		return bookSum;
	}

	public void setBookSum(int bookSum) {
		this.bookSum = bookSum;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getFriendType() {
		return friendType;
	}

	public void setFriendType(int friendType) {
		this.friendType = friendType;
	}
	
	public int getIsUser() {
		return isUser;
	}

	public void setIsUser(int isUser) {
		this.isUser = isUser;
	}
}
