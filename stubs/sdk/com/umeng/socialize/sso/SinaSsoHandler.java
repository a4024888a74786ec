/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {
	public SHARE_MEDIA getPlatform() {
		return SHARE_MEDIA.SINA;
	}

	public int getRequestCode() {
		return 5650;
	}
}
