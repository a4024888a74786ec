/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.bean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.umeng.socialize.sso.UMSsoHandler;

/** The handlers added to the SDK, one per platform, shared by every UMSocialService (as the SDK's global config). */
public class SocializeConfig {
	private static final Map<SHARE_MEDIA, UMSsoHandler> HANDLERS = new ConcurrentHashMap<SHARE_MEDIA, UMSsoHandler>();

	public void setSsoHandler(UMSsoHandler handler) {
		HANDLERS.put(handler.getPlatform(), handler);
	}

	/** The handler whose SSO activity answers with this request code, or null. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : HANDLERS.values()) {
			if (handler.getRequestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}

	public static boolean isAdded(SHARE_MEDIA platform) {
		return HANDLERS.containsKey(platform);
	}
}
