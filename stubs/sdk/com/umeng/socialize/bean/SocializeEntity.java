/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.bean;

/** What a share was about; the stand-in carries nothing. */
public class SocializeEntity {
}
