package com.talneza.molishuwu.server;

/**
 * Thrown by the services when a reply must not reach the caller: no session, logged in elsewhere
 * (405), or a failed relogin after an expired session (404).
 */
public class BaseException extends Exception {
	private static final long serialVersionUID = 1L;
}
