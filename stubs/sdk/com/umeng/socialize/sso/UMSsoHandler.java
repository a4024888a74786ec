/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.sso;

import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

/** A platform handler; once added to the SDK, its platform can sign in and share. */
public abstract class UMSsoHandler {
	public abstract SHARE_MEDIA getPlatform();

	/** The request code of the platform's SSO activity. */
	public abstract int getRequestCode();

	public void addToSocialSDK() {
		new SocializeConfig().setSsoHandler(this);
	}

	/** The SSO activity's result; the stand-in answers at once, so there is nothing left to do. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
