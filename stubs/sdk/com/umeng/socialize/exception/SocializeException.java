/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
	public SocializeException(String msg) {
		super(msg);
	}
}
