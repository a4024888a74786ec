package com.talneza.molishuwu.util;

import java.util.regex.Pattern;

public class EmailUtil {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

	/**
	 * 判断是否是邮箱地址. The text is checked as given, so surrounding spaces make it false.
	 */
	public boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}
}
