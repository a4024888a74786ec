package com.talneza.molishuwu.model;

/**
 * The reply envelope every service checks: state (404 session expired, 405 logged in elsewhere) and msg.
 */
public class MainServiceModel {
	private int state;
	private String msg;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}

