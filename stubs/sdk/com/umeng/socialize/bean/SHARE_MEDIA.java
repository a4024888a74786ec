/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA
}
