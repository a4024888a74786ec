/*
 * One part of a scene, with its id, name, image, an int price, an int isBuy flag and int x and y
 * positions. Nothing here checks that isBuy is 0 or 1 or that the positions fit the scene, so the
 * code that uses these values must do so.
 */
package com.talneza.molishuwu.model;

public class MainPackageScenePart {
	private String id;
	private String name;
	private String imagePath;
	private int price;
	private int isBuy;
	private int xPosition;
	private int yPosition;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getIsBuy() {
		return isBuy;
	}

	public void setIsBuy(int isBuy) {
		this.isBuy = isBuy;
	}

	public int getXPosition() {
		return xPosition;
	}

	public void setXPosition(int xPosition) {
		this.xPosition = xPosition;
	}

	public int getYPosition() {
		return yPosition;
	}

	public void setYPosition(int yPosition) {
		this.yPosition = yPosition;
	}
}
