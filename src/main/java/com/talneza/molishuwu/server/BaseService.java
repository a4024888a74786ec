/*
 * Checks the server session over HTTP and, if it has lapsed, logs in again using the login type
 * stored in the shared ApplicationAttrs singleton. Check queries /data/isLogin with the stored
 * session cookie and parses the JSON reply. On a non-zero state it re-logs in through
 * MainLoginService.post with normal, guest or social credentials. A failed re-login, or no
 * recorded login type, calls restartApp. Check does blocking network I/O, which Android forbids on
 * the main thread.
 */
package com.talneza.molishuwu.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.yixiaobu.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseService {

	/**
	 * 判断用户是否登录，未登录时尝试重新登录
	 * @param context
	 * @return 已登录或重新登录成功为true,否则为false
	 */
	public boolean Check(Context context) {
		boolean result = false;
		try {
			ApplicationAttrs applicationAttrs = ApplicationAttrs.getInstance();
			String urlString = context.getString(R.string.appIp) + "/data/isLogin";
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			//如果有sessionId则带上cookie
			if (applicationAttrs.getSessionId() != null) {
				// The stored session id is sent unchanged as the whole cookie header value.
				conn.setRequestProperty("cookie", applicationAttrs.getSessionId());
			}
			// Both timeouts are 30 seconds; a timeout throws into the catch, so Check returns
			// false without restarting.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("GET");
			
			//读取返回结果
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			JSONObject stateJson = new JSONObject(sb.toString());
			// Any state other than 0 counts as not logged in.
			if (stateJson.getInt("state") != 0) {
				//没有登录
				Map<String, Object> params = new HashMap<String, Object>();
				int loginType = applicationAttrs.getLoginType();
				// -1 means no login type was recorded, so there are no credentials to retry with.
				if (loginType == -1) {
					//没有登录信息，重启程序
					restartApp(context);
					result = false;
				} else if (loginType == applicationAttrs.getLoginNormal()) {
					//普通登录，重新登录
					params.put("email", applicationAttrs.getUserInfo().getEmail());
					params.put("password", applicationAttrs.getUserInfo().getPassword());
					String loginReply = new MainLoginService().post(context, "/data/login", params);
					JSONObject jsonObject = new JSONObject(loginReply);
					// Only state 0 counts as a successful normal re-login.
					if (jsonObject.getInt("state") != 0) {
						restartApp(context);
						result = false;
					} else {
						result = true;
					}
				} else if (loginType == applicationAttrs.getLoginGuset()) {
					//游客登录
					params.put("mac", new MacUtil().getAddress(context));
					// The guest login sends deviceType as the integer 65, while the social login
					// sends it as the string "63".
					params.put("deviceType", 65);
					String loginReply = new MainLoginService().post(context, "/data/visitorLogin", params);
					JSONObject jsonObject = new JSONObject(loginReply);
					// If the reply has no "id" key, getString throws and the catch returns false,
					// so restartApp is not called on that path.
					if (jsonObject.getString("id") == null) {
						restartApp(context);
						result = false;
					} else {
						result = true;
					}
				} else {
					//社交账号登录
					SharedPreferences preferences = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
					// Missing social values read as null and are sent as null parameters.
					String socialID = preferences.getString("socialID", null);
					String socialNickName = preferences.getString("socialNickName", null);
					String socialPortrait= preferences.getString("socialPortrait", null);
					params.put("type", loginType);
					params.put("socialID", socialID);
					params.put("deviceType", "63");
					params.put("nickName", socialNickName);
					params.put("portrait", socialPortrait);
					String loginReply = new MainLoginService().post(context, "/data/otherLoginForMoli", params);
					JSONObject json = new JSONObject(loginReply);
					// && binds tighter than ||, so success needs state 0 or 1 plus a msg key; for
					// example, state 2 fails and state 1 with msg succeeds.
					if (json.getInt("state") != 0 && json.getInt("state") != 1
							|| json.getString("msg") == null) {
						//登录失败
						restartApp(context);
						result = false;
					} else {
						result = true;
					}
				}
			} else {
				//已经登录
				result = true;
			}
		} catch (Exception e) {
			// Network, parsing and missing-key errors all end here with false and no restart.
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	//关闭所有界面并重新打开首页
	private void restartApp(Context context) {
		// Every tracked activity is closed before IndexActivity starts, so the index becomes the
		// only open screen.
		ApplicationAttrs.getInstance().closeAllActivity();
		Intent intent = new Intent(context, IndexActivity.class);
		context.startActivity(intent);
	}
}
