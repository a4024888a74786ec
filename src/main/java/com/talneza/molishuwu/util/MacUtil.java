package com.talneza.molishuwu.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device identity a guest account is bound to.
 */
public class MacUtil {
	/** What WifiInfo answers for every device from Android 6 on. */
	private static final String NO_MAC = "02:00:00:00:00:00";

	/**
	 * The Wi-Fi MAC address; where the system hides it, ANDROID_ID, and where that is missing too,
	 * an id made once and kept in the prefs "Device".
	 */
	public String getAddress(Context context) {
		String address = null;
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			address = info.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (address == null || address.equals("") || address.equals(NO_MAC)) {
			address = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		if (address == null || address.equals("")) {
			SharedPreferences preferences = context.getSharedPreferences("Device", Context.MODE_PRIVATE);
			address = preferences.getString("deviceID", null);
			if (address == null) {
				address = UUID.randomUUID().toString();
				preferences.edit().putString("deviceID", address).commit();
			}
		}
		return address;
	}
}
