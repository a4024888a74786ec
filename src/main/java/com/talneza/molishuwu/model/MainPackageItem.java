/*
 * One reward or package item. Book keeps lists of these for practice, upload and share rewards.
 * num is an int count, while coinNum is a double, so coin values may carry fractions. No field is
 * checked.
 */
package com.talneza.molishuwu.model;

public class MainPackageItem {
	private String id;
	private String itemStoreId;
	private String itemName;
	private String imagePath;
	private int num;
	private double coinNum;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getItemStoreId() {
		return itemStoreId;
	}

	public void setItemStoreId(String itemStoreId) {
		this.itemStoreId = itemStoreId;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public double getCoinNum() {
		return coinNum;
	}

	public void setCoinNum(double coinNum) {
		this.coinNum = coinNum;
	}
}
