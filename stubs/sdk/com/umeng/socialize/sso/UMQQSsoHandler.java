/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {
	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}

	/** The page a QQ share links to; the stand-in shares nowhere. */
	public void setTargetUrl(String targetUrl) {
	}

	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.QQ;
	}

	public int getRequestCode() {
		return 5658;
	}
}
