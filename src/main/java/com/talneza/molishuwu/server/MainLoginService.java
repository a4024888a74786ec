/*
 * Sends a form-encoded POST to the app server without needing a session, keeps the session cookie
 * the reply sets, and returns the reply body. The cookie's name=value goes into ApplicationAttrs,
 * where MainFileService.post sends it on later requests. MainFileService.checkSession calls this
 * method to log in again after a 404.
 */
package com.talneza.molishuwu.server;

import android.content.Context;

import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.yixiaobu.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MainLoginService {
    /**
     * description:根据url地址取得service返回数据
     */
    public String post(Context context, String uri, Map<String, Object> requestMap) throws Exception {
        String ip = context.getString(R.string.appIp);
        uri = ip + uri;

        HttpURLConnection urlConn = null;
        String content = "";

        // The path is appended to the base from the appIp string resource, the same base
        // MainFileService uses.
        URL url = new URL(uri);

        //创建连接
        urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setRequestProperty("User-Agent", "");
        urlConn.setRequestMethod("POST");
        urlConn.setConnectTimeout(30000);
        urlConn.setReadTimeout(30000);
        urlConn.setDoOutput(true);
        urlConn.setDoInput(true);

        //设置参数
        if (requestMap != null) {
            // Each entry becomes key=value followed by "&". Values are URL-encoded as UTF-8 with
            // "+" turned into "%20"; keys are written unencoded. For example, a=1 and b="x y" give
            // "a=1&b=x%20y&".
            StringBuffer param = new StringBuffer();
            Iterator it = requestMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> element = (Map.Entry<String, Object>) it.next();
                param.append(element.getKey());
                param.append("=");
                param.append(URLEncoder.encode(String.valueOf(element.getValue()), "UTF-8").replace("+", "%20"));
                param.append("&");
            }

            // Dropping the trailing "&" leaves "a=1&b=x%20y". An empty map writes an empty body.
            if (param.length() > 0) {
                param = param.deleteCharAt(param.length() - 1);
            }

            // After encoding the body is plain ASCII, so the writer's default charset does not
            // change the bytes.
            PrintWriter out = new PrintWriter(urlConn.getOutputStream());
            out.write(param.toString());
            // flush输出流的缓冲
            out.flush();
            out.close();
        }

        StringBuilder cookieText = new StringBuilder();
        // Reading the header fields sends the request and waits for the response status and
        // headers.
        Map<String, List<String>> headers = urlConn.getHeaderFields();
        List<String> cookies = null;
        // The header name is matched case-insensitively. If more than one key matches, the last
        // one wins.
        for (String key : headers.keySet()) if ("Set-Cookie".equalsIgnoreCase(key)) cookies = headers.get(key);
        if (cookies != null) {
            if (cookies.size() != 0 && cookies != null) {
                String sessionId = "";
                for (Object s : cookies) {
                    // All Set-Cookie values are joined in order, and only the text before the
                    // first ";" is kept. For example, "sid=abc; Path=/" gives "sid=abc".
                    sessionId = cookieText.append(s).toString();
                }
                sessionId = sessionId.substring(0, sessionId.indexOf(";"));

                ApplicationAttrs.getInstance().setSessionId(sessionId);
            } else {
                // An empty Set-Cookie list returns null without reading the body. When there is no
                // Set-Cookie header at all, the old session id stays and the body is still read.
                return null;
            }
        }


        StringBuilder response = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

        String str = null;
        while ((str = reader.readLine()) != null) {
            response.append(str);
        }
        content = response.toString();
        // The connection is dropped only after the whole body has been read into content.
        urlConn.disconnect();

        return content;
    }
}
