/*
 * Opens the app's SQLite database "appdb" at version 1 and creates its two tables the first time
 * the database is made: one for words and one for each user's word records. The table names are
 * exposed through getters so callers build queries with the same names.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
	private String wordTable = "t_match_word";
	private String wordUserTable= "t_match_word_user";
	
	//数据库名
	private final static String DB_NAME     = "appdb";  
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which does nothing here, so existing
	 * tables stay unchanged.
	 */
	private final static int    DB_VERSION  = 1;           //数据库的版本号，在升级时起作用

	public DataBaseHelper(Context context, SQLiteDatabase.CursorFactory factory) {  
		//使用SQLiteOpenHelper的构造方法创建数据库 
	    super(context, DB_NAME, factory, DB_VERSION);  
	}  
	
	//初始化数据库中的表
	@Override
	public void onCreate(SQLiteDatabase db) {
		//只在创建数据库时执行一次 
		//创建单词表
		db.execSQL("create table if not exists "+wordTable+"(id varchar primary key,levelID varchar,word varchar,audioPath varchar)");
		//创建用户单词记录表
		db.execSQL("create table if not exists "+wordUserTable+"(id varchar primary key,userID varchar,wordID varchar,rightTime integer)");
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public String getWordTable() {
		return wordTable;
	}

	public String getWordUserTable() {
		return wordUserTable;
	}
}
