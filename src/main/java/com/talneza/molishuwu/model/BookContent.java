/*
 * Mutable bean describing one content entry: identifying strings, an int rank, image details, a
 * user ID and a time string, plus nested separate, more, important, practise and tools parts. Each
 * list and nested object starts as an empty instance, so a fresh object returns non-null values
 * from those getters until a setter is given null. Getters hand back the stored references
 * themselves, so editing a returned list changes this object.
 */
package com.talneza.molishuwu.model;

import java.util.ArrayList;
import java.util.List;

public class BookContent {
	private String id;
	private String moliID;
	private int rank;
	private String imageID;
	private String imagePath;
	private String imageName;
	private String userID;
	/**
	 * Kept as a String, so no date format is checked or parsed here.
	 */
	private String time;
	/**
	 * Stored on its own; nothing here derives it from, or keeps it in step with, the size of the
	 * separate list.
	 */
	private int separateNum;
	private List<BookContentSeparate> separate = new ArrayList<>();
	private List<BookContentMore> listMore = new ArrayList<>();
	private List<BookContentImportant> listImportant= new ArrayList<>();
	private BookContentPractise mapPractise = new BookContentPractise();
	private BookContentTools tools = new BookContentTools();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMoliID() {
		return moliID;
	}

	public void setMoliID(String moliID) {
		this.moliID = moliID;
	}

	public String getImageID() {
		return imageID;
	}

	public void setImageID(String imageID) {
		this.imageID = imageID;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getSeparateNum() {
		return separateNum;
	}

	public void setSeparateNum(int separateNum) {
		this.separateNum = separateNum;
	}

	public List<BookContentSeparate> getSeparate() {
		return separate;
	}

	/**
	 * Replaces the list reference outright rather than copying entries, so later changes to the
	 * caller's list show through getSeparate.
	 */
	public void setSeparate(List<BookContentSeparate> separate) {
		this.separate = separate;
	}

	public List<BookContentMore> getListMore() {
		return listMore;
	}

	public void setListMore(List<BookContentMore> listMore) {
		this.listMore = listMore;
	}

	public List<BookContentImportant> getListImportant() {
		return listImportant;
	}

	public void setListImportant(List<BookContentImportant> listImportant) {
		this.listImportant = listImportant;
	}

	public BookContentPractise getMapPractise() {
		return mapPractise;
	}

	public void setMapPractise(BookContentPractise mapPractise) {
		this.mapPractise = mapPractise;
	}

	public BookContentTools getTools() {
		return tools;
	}

	public void setTools(BookContentTools tools) {
		this.tools = tools;
	}

}
