/*
 * Holds two int switches with text descriptions; both switches start at 1 while the descriptions
 * start null, so an object never given values still reports both switches as 1.
 */
package com.talneza.molishuwu.model;

/**
 * 开关控制类
 *
 */
public class YxbSwitch {
	private int lucky = 1;				//默认幸运转盘开关开
	private String lucky_description;	//幸运转盘的描述
	private int pet = 1;				//默认宠物中心开关开
	private String pet_description;		//宠物中心的描述

	public int getLucky() {
		return lucky;
	}

	/**
	 * Accepts any int; no range check limits it to 0 or 1.
	 */
	public void setLucky(int lucky) {
		this.lucky = lucky;
	}

	public String getLucky_description() {
		return lucky_description;
	}

	public void setLucky_description(String lucky_description) {
		this.lucky_description = lucky_description;
	}

	public int getPet() {
		return pet;
	}

	public void setPet(int pet) {
		this.pet = pet;
	}

	public String getPet_description() {
		return pet_description;
	}

	public void setPet_description(String pet_description) {
		this.pet_description = pet_description;
	}

}
