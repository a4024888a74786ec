/*
 * Holds one scene's id, its scene, logo and background image strings, and finishAudio, all as
 * plain strings with getters and setters.
 */
package com.talneza.molishuwu.model;

public class MainPackageScene {
	private String id;
	private String sceneImg;
	private String logoImg;
	private String bgImg;
	private String finishAudio;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSceneImg() {
		return sceneImg;
	}

	public void setSceneImg(String sceneImg) {
		this.sceneImg = sceneImg;
	}

	public String getLogoImg() {
		return logoImg;
	}

	public void setLogoImg(String logoImg) {
		this.logoImg = logoImg;
	}

	public String getBgImg() {
		return bgImg;
	}

	public void setBgImg(String bgImg) {
		this.bgImg = bgImg;
	}

	public String getFinishAudio() {
		return finishAudio;
	}

	public void setFinishAudio(String finishAudio) {
		this.finishAudio = finishAudio;
	}
}
