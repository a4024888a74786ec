/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

/** WeChat friends, or WeChat Moments after setToCircle(true). */
public class UMWXHandler extends UMSsoHandler {
	private boolean circle;

	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void setToCircle(boolean circle) {
		this.circle = circle;
	}

	public SHARE_MEDIA getPlatform() {
		return circle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN;
	}

	/** WeChat answers through WXEntryActivity, not an activity result. */
	public int getRequestCode() {
		return -1;
	}
}
