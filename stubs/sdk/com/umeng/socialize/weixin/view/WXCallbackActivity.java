/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.weixin.view;

import android.app.Activity;

/** The activity WeChat calls back (the app's wxapi.WXEntryActivity); the stand-in never gets a call. */
public class WXCallbackActivity extends Activity {
}
