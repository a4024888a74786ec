/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.media;

import android.content.Context;

/** An image to share, given by its URL; the stand-in shares nowhere, so it keeps nothing. */
public class UMImage {
	public UMImage(Context context, String url) {
	}
}
