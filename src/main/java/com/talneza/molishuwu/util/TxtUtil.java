/*
 * Reads a whole file into a String. readSdCardFile builds a path from the external storage root,
 * the appDirectory string resource and the file name, then passes it to readFile. readFile copies
 * the stream in 4 KB chunks into an in-memory buffer and decodes it with the platform default
 * charset, returning null on any exception.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.os.Environment;

import com.talneza.yixiaobu.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class TxtUtil {
    /**
     * read文件file内容，SD卡的文件
     * @param context
     * @param fileName
     * @return
     */
    public String readSdCardFile(Context context,String fileName){
        // The three parts are joined with no separators added, so the resource string must carry
        // the slashes.
        return readFile(Environment.getExternalStorageDirectory()+context.getString(R.string.appDirectory)+fileName);
    }
    /**
     * read文件FILE内容
     * @param fileName
     * @return 文件内容，读取失败时为 null
     */
    public String readFile(String fileName){
        InputStream fis =null;
        ByteArrayOutputStream baos = null;
        try {
            fis = new FileInputStream(new File(fileName));
            baos = new ByteArrayOutputStream();
            byte[] buf=new byte[1024*4];
            int len;
            while((len=fis.read(buf))!=-1){
                // Only the first len bytes of buf are fresh on each pass, and the last read is
                // usually short.
                baos.write(buf, 0, len);
            }
            return new String(baos.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            // Both streams are closed whether reading succeeded or threw, and errors from closing
            // are ignored.
            try{
                if(fis!=null)fis.close();
                if(baos!=null)baos.close();
            }catch(Exception e){

            }
        }
        // Reached only after an exception was caught.
        return null;
    }

}
