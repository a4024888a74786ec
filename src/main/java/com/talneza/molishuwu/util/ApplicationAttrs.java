/*
 * Holds process-wide app state behind a lazily created singleton: the session id, push id, login
 * type, current user, tracked activities, an image list and a switch model. The network services
 * read the session id and login type here. checkSession calls resetApp when a session cannot be
 * restored. resetApp clears the login state and finishes every tracked activity.
 */
package com.talneza.molishuwu.util;

import android.app.Activity;
import android.app.Application;

import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.model.YxbImage;
import com.talneza.molishuwu.model.YxbSwitch;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ApplicationAttrs extends Application {
	/**
	 * Created by the first getInstance call and kept for the life of the process.
	 */
	private static ApplicationAttrs instance;

	/**
	 * Set from the Set-Cookie name=value by MainLoginService and sent as the cookie by
	 * MainFileService. While it is null, MainFileService.post throws.
	 */
	private String sessionId;
	private String pushID;
	
	private UserInfo userInfo;
	
	/**
	 * -1 means not logged in, and both checkSession and resetApp rely on that literal.
	 * checkSession compares the other types through the getters below, so changing these values
	 * changes which login it repeats.
	 */
	private int loginType=-1;//初始为-1，未登录；0,QQ；1,sina；2,正常登录；3,游客；4,微信
	private int loginQQ=0;
	private int loginSina=1;
	private int loginNormal=2;
	private int loginGuset=3;
	private int loginWeixin=4;
	
	/**
	 * Activities added with addActivity are the ones closeAllActivity finishes. removeActivity
	 * drops one by identity.
	 */
	private List<Activity> activityList=new LinkedList<Activity>();
	
	private List<YxbImage> imageList=new ArrayList<YxbImage>();
	private YxbSwitch yxbSwitch=new YxbSwitch();

	/**
	 * synchronized, so two threads calling this at the same time cannot create two instances.
	 */
	public static synchronized ApplicationAttrs getInstance() {
		if (instance == null) {
			instance = new ApplicationAttrs();
		}
		return instance;
	}

	public void closeAllActivity(){
		Activity activity;
		try{
			// Null entries are skipped. An exception from finish is printed and ends the loop.
			for (int i=0;i<activityList.size();i++) {
				activity=activityList.get(i);
				if(activity!=null){
					activity.finish();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Login state is cleared before the activities finish. loginType returns to -1, which
	 * checkSession treats as having no way to log in again.
	 */
	public void resetApp(){
		setSessionId(null);
		setUserInfo(null);
		setLoginType(-1);
		
		closeAllActivity();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getPushID() {
		return pushID;
	}

	public void setPushID(String pushID) {
		this.pushID = pushID;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public int getLoginGuset() {
		return loginGuset;
	}

	public int getLoginQQ() {
		return loginQQ;
	}

	public void setLoginQQ(int loginQQ) {
		this.loginQQ = loginQQ;
	}

	public int getLoginSina() {
		return loginSina;
	}

	public void setLoginSina(int loginSina) {
		this.loginSina = loginSina;
	}

	public void setLoginGuset(int loginGuset) {
		this.loginGuset = loginGuset;
	}

	public int getLoginNormal() {
		return loginNormal;
	}

	public void setLoginNormal(int loginNormal) {
		this.loginNormal = loginNormal;
	}

	public int getLoginWeixin() {
		return loginWeixin;
	}

	public void setLoginWeixin(int loginWeixin) {
		this.loginWeixin = loginWeixin;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public List<Activity> getActivityList() {
		return activityList;
	}

	public void setActivityList(List<Activity> activityList) {
		this.activityList = activityList;
	}

	public void addActivity(Activity a){
		activityList.add(a);
	}
	
	public void removeActivity(Activity a){
		activityList.remove(a);
	}

	public List<YxbImage> getImageList() {
		return imageList;
	}

	public void setImageList(List<YxbImage> imageList) {
		this.imageList = imageList;
	}
	
	public YxbSwitch getYxbSwitch() {
		return yxbSwitch;
	}

	public void setYxbSwitch(YxbSwitch yxbSwitch) {
		this.yxbSwitch = yxbSwitch;
	}

}
