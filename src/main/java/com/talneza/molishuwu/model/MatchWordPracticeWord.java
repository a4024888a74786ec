package com.talneza.molishuwu.model;

/**
 * A word of a match-word level: read from /data/matchWord/getWordListByLevelID and stored in the
 * local t_match_word table. rightTime is local only (times this user answered it right).
 */
public class MatchWordPracticeWord {
	private String id;
	private String levelID;
	private String word;
	private String audioPath;
	private int rightTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLevelID() {
		return levelID;
	}

	public void setLevelID(String levelID) {
		this.levelID = levelID;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public int getRightTime() {
		return rightTime;
	}

	public void setRightTime(int rightTime) {
		this.rightTime = rightTime;
	}

}
