/* Stand-in for Tencent MTA (not served): statistics are dropped, nothing is visible. */
package com.tencent.stat;

import android.content.Context;

public class StatService {
	public static void startStatService(Context context, String appKey, String sdkVersion) {
	}

	public static void trackBeginPage(Context context, String page) {
	}

	public static void trackEndPage(Context context, String page) {
	}
}
