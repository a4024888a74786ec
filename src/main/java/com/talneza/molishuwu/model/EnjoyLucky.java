/*
 * Bean for one lucky-draw screen: counters for luck progress, coins and draw cost, the index of
 * the drawn result, two sound strings and a list of MainPackageItem entries. All values are plain
 * fields with no logic, so any arithmetic, such as taking the draw price off coinNum or keeping
 * resultIndex inside the list, falls to the code that fills this object.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class EnjoyLucky {
	private int luckyNum;		//幸运值
	private int luckyNumMax;	//幸运值的进度
	private int coinNum;		//小米米数量
	private int luckDrawPrice;	//抽奖，扣小米米数量
	private int resultIndex;	//抽奖结果的索引
	
	private String backgroundSound;	//背景音乐
	private String drawnSound;	//抽奖音效
	
	/**
	 * Starts empty rather than null; the setter swaps in the caller's list by reference, not by
	 * copy.
	 */
	private List<MainPackageItem> randomStoreItemList = new ArrayList<>();	//随机的商品列表

	public int getLuckyNum() {
		return luckyNum;
	}

	public void setLuckyNum(int luckyNum) {
		this.luckyNum = luckyNum;
	}

	public int getLuckyNumMax() {
		return luckyNumMax;
	}

	public void setLuckyNumMax(int luckyNumMax) {
		this.luckyNumMax = luckyNumMax;
	}

	public int getCoinNum() {
		return coinNum;
	}

	public void setCoinNum(int coinNum) {
		this.coinNum = coinNum;
	}

	public int getLuckDrawPrice() {
		return luckDrawPrice;
	}

	public void setLuckDrawPrice(int luckDrawPrice) {
		this.luckDrawPrice = luckDrawPrice;
	}

	public int getResultIndex() {
		return resultIndex;
	}

	public void setResultIndex(int resultIndex) {
		this.resultIndex = resultIndex;
	}

	public String getBackgroundSound() {
		return backgroundSound;
	}

	public void setBackgroundSound(String backgroundSound) {
		this.backgroundSound = backgroundSound;
	}

	public String getDrawnSound() {
		return drawnSound;
	}

	public void setDrawnSound(String drawnSound) {
		this.drawnSound = drawnSound;
	}

	public List<MainPackageItem> getRandomStoreItemList() {
		return randomStoreItemList;
	}

	public void setRandomStoreItemList(List<MainPackageItem> randomStoreItemList) {
		this.randomStoreItemList = randomStoreItemList;
	}
}
