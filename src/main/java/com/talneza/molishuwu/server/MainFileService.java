/*
 * Uploads an optional file and a set of form fields to the app server as one multipart/form-data
 * POST and returns the reply body as a single string. The request carries the session id stored in
 * the ApplicationAttrs singleton as its cookie. Before post returns, it hands the reply to
 * checkSession, which reads the reply's state code. Depending on that state, checkSession may
 * throw, or may log in again through MainLoginService using the login type and user details kept
 * in ApplicationAttrs. A successful re-login stores a new session id there, and later uploads use
 * it.
 */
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
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MainFileService {
    /**
     * description:post请求
     * post file
     */
    public String post(Context context, String uri, String filePath, Map<String, Object> requestMap) throws Exception {
        // Each part opens with "--", the boundary and CRLF, and the whole body closes with "--",
        // the boundary and "--". With this boundary a part starts with "--******\r\n" and the body
        // ends with "--******--\r\n".
        String PREFIX = "--", LINE_END = "\r\n";
        String BOUNDARY = "******"; // 数据分隔线

        // uri is only a path. It is appended to the server base taken from the appIp string
        // resource.
        String ip = context.getString(R.string.appIp);
        uri = ip + uri;

        URL url = new URL(uri);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setDoInput(true);//允许输入
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false); // Don't use a cached version of URL connection.
        urlConn.setRequestProperty("User-Agent", "");
        urlConn.setRequestMethod("POST");
        // Connecting and reading may each wait up to 30000 ms (30 s) before the call fails with a
        // timeout.
        urlConn.setConnectTimeout(30000);
        urlConn.setReadTimeout(30000);
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        urlConn.setRequestProperty("Charset", "UTF-8");//设定文件格式
        urlConn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + BOUNDARY);

        ApplicationAttrs attrs = ApplicationAttrs.getInstance();
        // A stored session id is required. Without one the method throws BaseException before any
        // body is written, so nothing is sent.
        if (attrs.getSessionId() != null) {
            urlConn.setRequestProperty("cookie", attrs.getSessionId());
        } else {
            throw new BaseException();
        }

        // The body is written in a fixed order: the file part first, then every form field, then
        // the closing delimiter.
        DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());

        // If the path is null, or no file exists there, the file part is skipped silently and the
        // form fields are still sent.
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                dos.writeBytes(PREFIX + BOUNDARY + LINE_END);/* 每行数据结束时，要加上换行符(\r\n)！！！*/
                // Only the text after the last "/" is sent as the filename, so "/sdcard/x/rec.mp3"
                // goes out as "rec.mp3". This header is written as UTF-8 bytes. The plain
                // writeBytes calls keep only the low byte of each char.
                dos.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + filePath.substring(filePath.lastIndexOf("/") + 1) + "\"" + LINE_END).getBytes("UTF-8")); /*模拟表单中的文件*/
                dos.writeBytes(LINE_END);//参数头设置完以后需要两个换行，然后才是参数内容
                FileInputStream fis = new FileInputStream(filePath);
                try {
                    // The file is copied in 8 KB chunks. Only count bytes of each read are
                    // written, so a short last chunk is not padded.
                    byte[] buffer = new byte[8192]; // 8k
                    int count = 0;
                    while ((count = fis.read(buffer)) != -1) {
                        dos.write(buffer, 0, count);     //这里往服务器写入数据
                    }
                } finally {
                    // Closing in finally releases the file even when writing to the server fails.
                    fis.close();
                }
                // This CRLF ends the file content before the next boundary line.
                dos.writeBytes(LINE_END);//每行数据结束时，要加上换行符(\r\n)！！
            }
        }

        if (requestMap != null) {
            StringBuilder paramStr = new StringBuilder(); // 表单参数数据
            // Each map entry becomes its own part, named after its key, in the map's iteration
            // order. Values are joined as strings, so a null value is sent as the text "null".
            Iterator it = requestMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> element = (Map.Entry<String, Object>) it.next();

                paramStr.append(PREFIX + BOUNDARY + LINE_END);/* 每行数据结束时，要加上换行符(\r\n)！！！*/
                paramStr.append("Content-Disposition: form-data; name=\"" + element.getKey() + "\"" + LINE_END);
                paramStr.append(LINE_END);//参数头设置完以后需要两个换行，然后才是参数内容
                paramStr.append(element.getValue() + LINE_END);
            }

            // All field parts are built in memory first and then written in one call as UTF-8.
            dos.write(paramStr.toString().getBytes("UTF-8"));// 表单参数
        }

        // The closing delimiter is written even when there is no file and no fields; the body is
        // then only "--******--\r\n".
        dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);//写完最后一个参数后，需要使用"--"结束
        dos.flush();
        // The body must be complete and the stream closed before getInputStream below. That call
        // sends the request and waits for the reply.
        dos.close();

        StringBuilder response = new StringBuilder();
        // No charset is given, so the reply is decoded with the platform default charset. For HTTP
        // error statuses, getInputStream throws an IOException instead of returning the body.
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));

        String returnStr = "";
        String str = null;
        // readLine drops line breaks, so a reply spread over several lines is joined into one
        // string.
        while ((str = reader.readLine()) != null) {
            response.append(str);
        }
        returnStr = response.toString();
        // checkSession's boolean result is not used here. Whatever checkSession does, the string
        // returned is the reply just read.
        checkSession(context, returnStr);

        return returnStr;
    }

    /**
     * 405 (logged in elsewhere) shows BaseActivity's dialog and throws; 404 (session expired) logs in
     * again by the saved login type, and true tells that it did. MainService checks its replies here too.
     */
    static boolean checkSession(Context context, String returnStr) throws Exception {
        ApplicationAttrs attrs = ApplicationAttrs.getInstance();
        // The server reply is parsed into MainServiceModel, and only its state code decides which
        // branch below runs.
        MainServiceModel reply = new JsonToModel().analyze(returnStr, MainServiceModel.class);
        if (reply.getState() == 405) {
            // Message 1 goes to the activity's handler only when the context is a BaseActivity.
            // The exception below is thrown in every 405 case.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).getBaseHandler().sendEmptyMessage(1);
            }
            throw new BaseException();
        } else if (reply.getState() == 404) {
            // 会话失效，按登录方式重新登录
            Map<String, Object> baseServiceMap = new HashMap();

            int loginType = attrs.getLoginType();
            // -1 is the "not logged in" value set at start and by resetApp. With no way to log in
            // again, the app is reset, IndexActivity is opened, and the call fails.
            if (loginType == -1) {
                attrs.resetApp();
                context.startActivity(new Intent(context, IndexActivity.class));
                throw new BaseException();
            } else if (loginType == attrs.getLoginNormal()) {
                // Normal login resends the email and password held in ApplicationAttrs' user info,
                // so that user info must be set at this point.
                baseServiceMap.put("accountName", attrs.getUserInfo().getEmail());
                baseServiceMap.put("password", attrs.getUserInfo().getPassword());

                String jsonStr = new MainLoginService().post(context, "/data/loginV_2", baseServiceMap);
                JSONObject jsonObj = new JSONObject(jsonStr);
                // Any state other than 0 counts as a failed re-login: the app is reset and
                // restarted at IndexActivity.
                if (jsonObj.getInt("state") != 0) {
                    attrs.resetApp();
                    context.startActivity(new Intent(context, IndexActivity.class));
                    throw new BaseException();
                }
            } else if (loginType == attrs.getLoginGuset()) {
                // Guest login identifies the device by its MAC address together with the fixed
                // deviceType "75".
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
                // Every other login type reads the saved social id, nickname and portrait from the
                // "UserInfo" preferences. A missing key gives null, which MainLoginService sends
                // as the text "null" through String.valueOf.
                SharedPreferences preferences = context.getSharedPreferences("UserInfo", android.content.Context.MODE_PRIVATE);
                String socialID = preferences.getString("socialID", null);
                String socialNickName = preferences.getString("socialNickName", null);
                String socialPortrait = preferences.getString("socialPortrait", null);

                // type is the saved login type itself, for example 0, 1 or 4 under the values
                // defined in ApplicationAttrs.
                baseServiceMap.put("type", loginType);
                baseServiceMap.put("socialID", socialID);
                baseServiceMap.put("deviceType", "73");
                baseServiceMap.put("nickName", socialNickName);
                baseServiceMap.put("portrait", socialPortrait);

                String jsonStr = new MainLoginService().post(context, "/data/otherLoginForMoli", baseServiceMap);
                JSONObject jsonObj = new JSONObject(jsonStr);
                // Here both state 0 and state 1 count as success, as long as msg is present.
                // Anything else resets the app.
                if ((jsonObj.getInt("state") != 0 && jsonObj.getInt("state") != 1) || jsonObj.getString("msg") == null) {
                    attrs.resetApp();
                    context.startActivity(new Intent(context, IndexActivity.class));
                    throw new BaseException();
                }
            }
        }

        // Returns true only when a 404 led to a re-login that finished without throwing. A 405
        // never reaches this line, and every other state returns false.
        return reply.getState() == 404;
    }
}
