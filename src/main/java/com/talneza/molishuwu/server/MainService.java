package com.talneza.molishuwu.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talneza.molishuwu.activity.BaseActivity;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.model.MainServiceModel;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.yixiaobu.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MainService {
    /**
     * description:带会话的post请求
     * Form POST to appIp + uri with the session cookie. Values go through String.valueOf (null is
     * sent as "null") and are URL-encoded as UTF-8. Returns the reply as it came; 405 (logged in
     * elsewhere) shows BaseActivity's dialog and throws, 404 (session expired) logs in again by the
     * saved login type as MainFileService does, then sends the request once more with the new session
     * (callers such as UserService parse the whole reply).
     */
    public String post(Context context, String uri, Map<String, Object> requestMap) throws Exception {
        return post(context, uri, requestMap, true);
    }

    private String post(Context context, String path, Map<String, Object> requestMap, boolean again) throws Exception {
        String ip = context.getString(R.string.appIp);
        String uri = ip + path;

        URL url = new URL(uri);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setRequestProperty("User-Agent", "");
        urlConn.setRequestMethod("POST");
        urlConn.setConnectTimeout(30000);
        urlConn.setReadTimeout(30000);
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);
        urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        ApplicationAttrs attrs = ApplicationAttrs.getInstance();
        // Without a session the server answers 404, which leads to the relogin below.
        if (attrs.getSessionId() != null) {
            urlConn.setRequestProperty("cookie", attrs.getSessionId());
        }

        //设置参数
        StringBuilder param = new StringBuilder();
        if (requestMap != null) {
            Iterator it = requestMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> element = (Map.Entry<String, Object>) it.next();
                if (param.length() > 0) {
                    param.append("&");
                }
                param.append(element.getKey());
                param.append("=");
                // A space becomes %20 rather than "+", which some servers keep as a plus.
                param.append(URLEncoder.encode(String.valueOf(element.getValue()), "UTF-8").replace("+", "%20"));
            }
        }
        OutputStream out = urlConn.getOutputStream();
        out.write(param.toString().getBytes("UTF-8"));
        out.flush();
        out.close();

        StringBuilder response = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
        String str = null;
        while ((str = reader.readLine()) != null) {
            response.append(str);
        }
        reader.close();
        String returnStr = response.toString();

        // Only an object carries the envelope; a bare object without "state" (the user info) reads
        // as state 0.
        if (!returnStr.trim().startsWith("{")) {
            return returnStr;
        }
        MainServiceModel checkBase = new JsonToModel().analyze(returnStr, MainServiceModel.class);
        if (checkBase.getState() == 405) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).getBaseHandler().sendEmptyMessage(1);
            }
            throw new BaseException();
        } else if (checkBase.getState() == 404) {
            // 会话失效，按登录方式重新登录
            Map<String, Object> baseServiceMap = new HashMap();

            int loginType = attrs.getLoginType();
            if (loginType == -1) {
                attrs.resetApp();
                context.startActivity(new Intent(context, IndexActivity.class));
                throw new BaseException();
            } else if (loginType == attrs.getLoginNormal()) {
                baseServiceMap.put("accountName", attrs.getUserInfo().getEmail());
                baseServiceMap.put("password", attrs.getUserInfo().getPassword());

                String jsonStr = new MainLoginService().post(context, "/data/loginV_2", baseServiceMap);
                JSONObject jsonObj = new JSONObject(jsonStr);
                if (jsonObj.getInt("state") != 0) {
                    attrs.resetApp();
                    context.startActivity(new Intent(context, IndexActivity.class));
                    throw new BaseException();
                }
            } else if (loginType == attrs.getLoginGuset()) {
                baseServiceMap.put("mac", new MacUtil().getAddress(context));
                baseServiceMap.put("deviceType", "75");

                String jsonStr = new MainLoginService().post(context, "/data/visitorLogin", baseServiceMap);
                JSONObject jsonObj = new JSONObject(jsonStr);
                if (jsonObj.getString("id") == null) {
                    attrs.resetApp();
                    context.startActivity(new Intent(context, IndexActivity.class));
                    throw new BaseException();
                }
            } else {
                SharedPreferences preferences = context.getSharedPreferences("UserInfo", android.content.Context.MODE_PRIVATE);
                String socialID = preferences.getString("socialID", null);
                String socialNickName = preferences.getString("socialNickName", null);
                String socialPortrait = preferences.getString("socialPortrait", null);

                baseServiceMap.put("type", loginType);
                baseServiceMap.put("socialID", socialID);
                baseServiceMap.put("deviceType", "73");
                baseServiceMap.put("nickName", socialNickName);
                baseServiceMap.put("portrait", socialPortrait);

                String jsonStr = new MainLoginService().post(context, "/data/otherLoginForMoli", baseServiceMap);
                JSONObject jsonObj = new JSONObject(jsonStr);
                if ((jsonObj.getInt("state") != 0 && jsonObj.getInt("state") != 1) || jsonObj.getString("msg") == null) {
                    attrs.resetApp();
                    context.startActivity(new Intent(context, IndexActivity.class));
                    throw new BaseException();
                }
            }
            if (again) {
                return post(context, path, requestMap, false);
            }
        }

        return returnStr;
    }
}
