/*
 * Derives folder and file names from resource paths and keeps small per-book records. A book's
 * version is read from a JSON text file saved beside its pack. Reading-record versions are kept in
 * the "UserRecordInfo" preferences, and last read positions in "BookPositionInfo", keyed by book
 * id.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentUserRecord;

import java.io.File;

/**
 * 书籍相关的路径、版本和阅读位置方法
 */
public class BookUtil {
	private Context context;
	
	public BookUtil(Context context){
		this.context = context;
	}
	
	public String getDir(String path){
		// Cuts at the last dot, so "/a/b/book.zip" gives "/a/b/book". A path without a dot makes
		// substring throw.
		return path.substring(0,path.lastIndexOf("."));
	}
	
	//文件名，含后缀
	public String getResourceName(String path){
		// "/a/b/p1.png" gives "p1.png". With no "/" the whole path is returned.
		return path.substring(path.lastIndexOf("/")+1);
	}
	
	//文件名，不含后缀
	public String getResourceNameNoFormat(String path){
		// "/a/b/p1.png" gives "p1". This also needs a dot after the last "/".
		return path.substring(path.lastIndexOf("/")+1,path.lastIndexOf("."));
	}
	
	//获取某书籍的版本
	public int getHistoryVersion(Book book) {
		// -1 means unknown. It is returned when the saved file is missing or cannot be parsed, or
		// when the pack path has no dot.
		int version = -1;
		
		try {
			// For pack "/x/b.zip" and id "7", the file read is "/x/b/7.txt".
			Book historyBook = new JsonToModel().analyze(
				new TxtUtil().readSdCardFile(context,getDir(book.getPack()) + File.separator + book.getId()+ ".txt"), Book.class);
			version=historyBook.getVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return version;	
	}
	
	//获取某个课文阅读记录的版本
	public int getHistoryVersion(BookContentUserRecord bookContentUserRecord){
		SharedPreferences prefs = context.getSharedPreferences("UserRecordInfo", android.content.Context.MODE_PRIVATE);
       
        // -1 means no version has been saved for this record id.
        return prefs.getInt(bookContentUserRecord.getId(), -1);
	}
	
	//设置最后的阅读记录的最终版本
	public void setHistoryVersion(BookContentUserRecord bookContentUserRecord){
		SharedPreferences prefs = context.getSharedPreferences("UserRecordInfo", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(bookContentUserRecord.getId(), bookContentUserRecord.getVersion()); 
        // commit writes synchronously and blocks until the preference file is saved.
        editor.commit();
	}
	
	public int getLastPosition(String bookID) {
		SharedPreferences prefs = context.getSharedPreferences("BookPositionInfo", android.content.Context.MODE_PRIVATE);
       
        // 0 means no position has been saved for this book.
        return prefs.getInt(bookID, 0);
	}
	
	public void setLastPosition(String bookID, int position) {
		SharedPreferences prefs = context.getSharedPreferences("BookPositionInfo", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        
		editor.putInt(bookID, position);
		
        editor.commit();
	}
}
