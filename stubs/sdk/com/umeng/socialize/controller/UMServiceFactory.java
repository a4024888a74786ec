/* Stand-in for the Umeng social SDK (not served): only the members the app calls; behaviour: see controller/UMSocialService. */
package com.umeng.socialize.controller;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UMServiceFactory {
	private static final Map<String, UMSocialService> SERVICES = new ConcurrentHashMap<String, UMSocialService>();

	/** One service per descriptor ("com.umeng.login", "com.umeng.share"). */
	public static UMSocialService getUMSocialService(String descriptor) {
		UMSocialService service = SERVICES.get(descriptor);
		if (service == null) {
			service = new UMSocialService();
			UMSocialService old = SERVICES.putIfAbsent(descriptor, service);
			if (old != null) {
				service = old;
			}
		}
		return service;
	}
}
