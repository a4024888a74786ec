/*
 * Bean carrying an id, code and name, separate Android and iOS pack strings and int versions, an
 * isDebug int and a list of YxbImageItem entries. Fields are independent, so nothing checks that
 * the Android and iOS values match or are set together.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class YxbImage {
	private String id;
	private String code;
	private String name;

	private String packAndroid;
	private String packIos;

	/**
	 * Versions are ints, so comparing them is numeric: 10 is greater than 9, unlike a string
	 * comparison where "10" sorts before "9".
	 */
	private int verAndroid;
	private int verIos;
	private int isDebug;
	/**
	 * Starts empty; setItemList stores the given reference.
	 */
	private List<YxbImageItem> itemList = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackAndroid() {
		return packAndroid;
	}

	public void setPackAndroid(String packAndroid) {
		this.packAndroid = packAndroid;
	}

	public String getPackIos() {
		return packIos;
	}

	public void setPackIos(String packIos) {
		this.packIos = packIos;
	}

	public int getVerAndroid() {
		return verAndroid;
	}

	public void setVerAndroid(int verAndroid) {
		this.verAndroid = verAndroid;
	}

	public int getVerIos() {
		return verIos;
	}

	public void setVerIos(int verIos) {
		this.verIos = verIos;
	}

	public int getIsDebug() {
		return isDebug;
	}

	public void setIsDebug(int isDebug) {
		this.isDebug = isDebug;
	}

	public List<YxbImageItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<YxbImageItem> itemList) {
		this.itemList = itemList;
	}

}
