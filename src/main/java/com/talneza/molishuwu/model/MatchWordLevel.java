/*
 * Bean for one level of the match-word game: id, number, name, pass coin amount and waterTime, a
 * MatchWordLevelMax and a MatchWordLevelScore, and three lists of MainPackageItem rewards. The
 * nested models and lists are created at construction, so a new instance returns non-null values
 * from their getters unless a setter was given null. Getters return the stored objects themselves,
 * so callers can fill rewards or scores by changing them in place.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class MatchWordLevel {
	private String id;
	private int level;
	private String levelName;
	private int passCoin;
	/**
	 * Built up front so callers can set fields on getMaxModel() directly; setMaxModel replaces the
	 * whole object.
	 */
	private MatchWordLevelMax maxModel = new MatchWordLevelMax();
	private MatchWordLevelScore scoreModel = new MatchWordLevelScore();
	private int waterTime;
	
	/**
	 * The three reward lists are independent; an item placed in one is not copied into the others.
	 */
	private List<MainPackageItem> prizeItemList = new ArrayList<>();	//通关奖励
	private List<MainPackageItem> prizeItem10List = new ArrayList<>();	//10连对奖励
	private List<MainPackageItem> prizeItem25List = new ArrayList<>();	//25连对奖励


	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPassCoin() {
		return passCoin;
	}

	public void setPassCoin(int passCoin) {
		this.passCoin = passCoin;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public MatchWordLevelMax getMaxModel() {
		return maxModel;
	}

	public void setMaxModel(MatchWordLevelMax maxModel) {
		this.maxModel = maxModel;
	}

	public MatchWordLevelScore getScoreModel() {
		return scoreModel;
	}

	public void setScoreModel(MatchWordLevelScore scoreModel) {
		this.scoreModel = scoreModel;
	}

	public int getWaterTime() {
		return waterTime;
	}

	public void setWaterTime(int waterTime) {
		this.waterTime = waterTime;
	}

	public List<MainPackageItem> getPrizeItemList() {
		return prizeItemList;
	}

	public void setPrizeItemList(List<MainPackageItem> prizeItemList) {
		this.prizeItemList = prizeItemList;
	}

	public List<MainPackageItem> getPrizeItem10List() {
		return prizeItem10List;
	}

	public void setPrizeItem10List(List<MainPackageItem> prizeItem10List) {
		this.prizeItem10List = prizeItem10List;
	}

	public List<MainPackageItem> getPrizeItem25List() {
		return prizeItem25List;
	}

	public void setPrizeItem25List(List<MainPackageItem> prizeItem25List) {
		this.prizeItem25List = prizeItem25List;
	}

}
