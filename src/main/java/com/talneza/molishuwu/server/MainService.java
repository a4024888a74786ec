package com.talneza.molishuwu.server;

import android.content.Context;

import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.yixiaobu.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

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
        if (MainFileService.checkSession(context, returnStr) && again) {
            return post(context, path, requestMap, false);
        }
        return returnStr;
    }
}
