/*
 * Holds a coin count and a list of MainPackageItem entries; the list starts empty, and the setter
 * stores the caller's list reference as it is.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class MainPackage {
	private int coinNum;
	private List<MainPackageItem> storeItemList = new ArrayList<>();

	public int getCoinNum() {
		return coinNum;
	}

	public void setCoinNum(int coinNum) {
		this.coinNum = coinNum;
	}

	public List<MainPackageItem> getStoreItemList() {
		return storeItemList;
	}

	public void setStoreItemList(List<MainPackageItem> storeItemList) {
		this.storeItemList = storeItemList;
	}
}
