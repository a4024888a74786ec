/*
 * Stand-in for the Umeng social SDK (not served), with only the members the app calls. Callbacks come
 * at once on the calling thread.
 * Sign-in (doOauthVerify, then getPlatformInfo) answers with the identity in the system properties
 *   QQ / QZone:     umeng.qq.uid, umeng.qq.screen_name, umeng.qq.profile_image_url
 *   WeChat:         umeng.weixin.unionid, umeng.weixin.nickname, umeng.weixin.headimgurl
 *   Sina:           umeng.sina.uid, umeng.sina.screen_name, umeng.sina.profile_image_url
 * and errs (onError with a SocializeException) when the platform's id property is not set.
 * postShare reports 200 for a platform whose handler was added to the SDK, 40000 otherwise.
 */
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();
	private String shareContent;
	private UMImage shareMedia;

	public SocializeConfig getConfig() {
		return config;
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		String id = System.getProperty(key(platform) + "." + fields(platform)[0]);
		if (id == null || id.isEmpty()) {
			listener.onError(new SocializeException("no " + key(platform) + " identity set"), platform);
			return;
		}
		Bundle value = new Bundle();
		value.putString("uid", id);
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
		listener.onStart();
		String[] fields = fields(platform);
		if (System.getProperty(key(platform) + "." + fields[0], "").isEmpty()) {
			listener.onComplete(40000, null);
			return;
		}
		Map<String, Object> info = new HashMap<String, Object>();
		for (String field : fields) {
			info.put(field, System.getProperty(key(platform) + "." + field, ""));
		}
		listener.onComplete(200, info);
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setShareMedia(UMImage shareMedia) {
		this.shareMedia = shareMedia;
	}

	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		listener.onComplete(platform, SocializeConfig.isAdded(platform) ? 200 : 40000, new SocializeEntity());
	}

	/** The system property prefix of a platform's identity. */
	private static String key(SHARE_MEDIA platform) {
		switch (platform) {
		case QQ:
		case QZONE:
			return "umeng.qq";
		case WEIXIN:
		case WEIXIN_CIRCLE:
			return "umeng.weixin";
		default:
			return "umeng.sina";
		}
	}

	/** The profile fields the platform reports, its id first. */
	private static String[] fields(SHARE_MEDIA platform) {
		return key(platform).equals("umeng.weixin") ? new String[] {"unionid", "nickname", "headimgurl"}
				: new String[] {"uid", "screen_name", "profile_image_url"};
	}
}
