/*
 * Holds one book's data as plain fields set one by one. The three reward lists and enrollMatch
 * start as empty, non-null objects, so a Book whose reply never sets them still gives safe values
 * from its getters. Each setter stores whatever it is given, null included, and that replaces the
 * default.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One picture book: its list card data, its pack and version, the audio for continuous play and the
 * entry match it belongs to. enrollMatch starts as an empty instance, as it is read without a check.
 */
public class Book {
	/** 书籍ID */
	private String id;
	/** 1：横屏，2：竖屏，3：全屏 */
	private int type;
	/** 资源包路径，如 /book/1/a.zip */
	private String pack;
	/** 资源包版本 */
	private int version;
	/** 整本连续播放的音频 */
	private String audioPath;
	/** 每页在整本音频中的起始毫秒，逗号分隔，从第二页起 */
	private String audioSeparate;
	/** 书籍级别 */
	private int matchLevel;
	/** 报名的比赛 */
	private EnrollMatch enrollMatch = new EnrollMatch();
	/** 1：已录制过 */
	private int isRecordExsit;
	/** 练习奖励 */
	private List<MainPackageItem> readingGame001List = new ArrayList<>();
	/** 参赛上传奖励 */
	private List<MainPackageItem> readingGame002List = new ArrayList<>();
	/** 分享奖励 */
	private List<MainPackageItem> readingGame003List = new ArrayList<>();
	/** 书名 */
	private String name;
	/** 作者昵称 */
	private String nickname;
	/** 作者头像 */
	private String portraitUser;
	/** 封面 */
	private String coverPath;
	/** 封面（无coverPath时） */
	private String cover;
	/** 1：已提交 */
	private int isSubmit;
	/** 阅读数 */
	private int readNum;
	/** 喜欢数 */
	private int like;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The stored int is not checked against 1, 2 or 3, so any other value is kept as it is.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	/**
	 * Returned as the raw comma-separated text. For a three-page book, "3000,7500" means page 2
	 * starts at 3000 ms and page 3 at 7500 ms, and the caller must split and parse it.
	 */
	public String getAudioSeparate() {
		return audioSeparate;
	}

	public void setAudioSeparate(String audioSeparate) {
		this.audioSeparate = audioSeparate;
	}

	public int getMatchLevel() {
		return matchLevel;
	}

	public void setMatchLevel(int matchLevel) {
		this.matchLevel = matchLevel;
	}

	/**
	 * Returns the held instance itself, so changes made through it change this Book.
	 */
	public EnrollMatch getEnrollMatch() {
		return enrollMatch;
	}

	/**
	 * Passing null here removes the empty default that lets callers read the match without a
	 * check.
	 */
	public void setEnrollMatch(EnrollMatch enrollMatch) {
		this.enrollMatch = enrollMatch;
	}

	public int getIsRecordExsit() {
		return isRecordExsit;
	}

	public void setIsRecordExsit(int isRecordExsit) {
		this.isRecordExsit = isRecordExsit;
	}

	/**
	 * Returns the list itself, not a copy, so adding to it changes this Book. The same holds for
	 * the other two reward lists.
	 */
	public List<MainPackageItem> getReadingGame001List() {
		return readingGame001List;
	}

	/**
	 * Like setEnrollMatch, a null here replaces the empty default list.
	 */
	public void setReadingGame001List(List<MainPackageItem> readingGame001List) {
		this.readingGame001List = readingGame001List;
	}

	public List<MainPackageItem> getReadingGame002List() {
		return readingGame002List;
	}

	public void setReadingGame002List(List<MainPackageItem> readingGame002List) {
		this.readingGame002List = readingGame002List;
	}

	public List<MainPackageItem> getReadingGame003List() {
		return readingGame003List;
	}

	public void setReadingGame003List(List<MainPackageItem> readingGame003List) {
		this.readingGame003List = readingGame003List;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public String getCoverPath() {
		return coverPath;
	}

	public void setCoverPath(String coverPath) {
		this.coverPath = coverPath;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public int getIsSubmit() {
		return isSubmit;
	}

	public void setIsSubmit(int isSubmit) {
		this.isSubmit = isSubmit;
	}

	public int getReadNum() {
		return readNum;
	}

	public void setReadNum(int readNum) {
		this.readNum = readNum;
	}

	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	/**
	 * The entry match the user is enrolled in: its level and the book to record for it.
	 */
	public static class EnrollMatch {
		/** 比赛级别 */
		private int difficulty;
		/** 比赛的书籍ID */
		private String moliID;

		/**
		 * On the default instance this is 0 and getMoliID is null, which is what a book with no
		 * enrolled match reports.
		 */
		public int getDifficulty() {
			return difficulty;
		}

		public void setDifficulty(int difficulty) {
			this.difficulty = difficulty;
		}

		public String getMoliID() {
			return moliID;
		}

		public void setMoliID(String moliID) {
			this.moliID = moliID;
		}
	}
}
