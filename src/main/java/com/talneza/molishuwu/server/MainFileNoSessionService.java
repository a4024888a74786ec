/*
 * Builds a multipart/form-data POST to the appIp resource plus uri and returns the whole reply
 * read as UTF-8 text. An existing file at filePath is written first as a part named "file". Each
 * map entry then follows as one text part, and a closing boundary ends the body. Every header is
 * set before the output stream is opened.
 */
package com.talneza.molishuwu.server;

import android.content.Context;

import com.talneza.yixiaobu.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class MainFileNoSessionService {
    /**
     * description:不带会话的post请求 (注册)
     * The same multipart upload as MainFileService, for calls made before there is a session: no
     * cookie is sent and the reply is returned without the 404/405 checks. Parameter values are
     * written as UTF-8, so a Chinese nickname arrives intact.
     */
    public String post(Context context, String uri, String filePath, Map<String, Object> requestMap) throws Exception {
        // Each part opens with "--" plus the boundary and CRLF; the body closes with "--", the
        // boundary and "--".
        String PREFIX = "--", LINE_END = "\r\n";
        String BOUNDARY = "******"; // 数据分隔线

        String ip = context.getString(R.string.appIp);
        uri = ip + uri;

        URL url = new URL(uri);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setDoInput(true);//允许输入
        urlConn.setDoOutput(true);
        urlConn.setUseCaches(false);
        urlConn.setRequestProperty("User-Agent", "");
        urlConn.setRequestMethod("POST");
        urlConn.setConnectTimeout(30000);
        urlConn.setReadTimeout(30000);
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        urlConn.setRequestProperty("Charset", "UTF-8");//设定文件格式
        urlConn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + BOUNDARY);

        // Opening the output stream starts the request, so no header can be added after this line.
        DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());

        // A null or missing file is skipped without error, and the request goes out with only the
        // text parts.
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                dos.writeBytes(PREFIX + BOUNDARY + LINE_END);
                // The filename is whatever follows the last "/", so "/sdcard/a/head.png" sends
                // "head.png". writeBytes keeps only the low byte of each char, so this header is
                // encoded as UTF-8 instead.
                dos.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + filePath.substring(filePath.lastIndexOf("/") + 1) + "\"" + LINE_END).getBytes("UTF-8"));
                dos.writeBytes(LINE_END);
                FileInputStream fis = new FileInputStream(filePath);
                try {
                    byte[] buffer = new byte[8192]; // 8k
                    int count = 0;
                    // The last read may fill less than the buffer, so only count bytes are
                    // written.
                    while ((count = fis.read(buffer)) != -1) {
                        dos.write(buffer, 0, count);
                    }
                } finally {
                    fis.close();
                }
                dos.writeBytes(LINE_END);
            }
        }

        if (requestMap != null) {
            StringBuilder paramStr = new StringBuilder(); // 表单参数数据
            Iterator it = requestMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> element = (Map.Entry<String, Object>) it.next();

                paramStr.append(PREFIX + BOUNDARY + LINE_END);
                paramStr.append("Content-Disposition: form-data; name=\"" + element.getKey() + "\"" + LINE_END);
                paramStr.append(LINE_END);
                // Concatenation turns a null value into "null". Parts follow the map's iteration
                // order.
                paramStr.append(element.getValue() + LINE_END);
            }

            dos.write(paramStr.toString().getBytes("UTF-8"));// 表单参数
        }

        dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);//写完最后一个参数后，需要使用"--"结束
        dos.flush();
        dos.close();

        StringBuilder response = new StringBuilder();
        // For an error status, HttpURLConnection throws from getInputStream, so the caller gets an
        // IOException rather than the reply body.
        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
        String str = null;
        // readLine drops line breaks, so a reply spanning several lines comes back joined into
        // one.
        while ((str = reader.readLine()) != null) {
            response.append(str);
        }
        reader.close();

        return response.toString();
    }
}
