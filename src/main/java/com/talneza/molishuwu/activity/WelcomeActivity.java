/*
 * Entry screen offering registration, password login, guest login, and QQ or WeChat login through
 * the social SDK. Guest login runs GuestThread, which posts the device address to the server and
 * reports to GuestHandler with message 0 for success or 1 for failure. Social login first
 * authorizes with the platform, then fetches the profile, saves it in the "UserInfo" preferences
 * and posts it to the server on a worker thread, which opens MainActivity when the state is 0 or
 * 1. Both paths show the LoadingDialog, and every message that reaches GuestHandler dismisses it,
 * including -1 from the social path.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivityNothing implements View.OnClickListener {
	private Context context;
	private ImageView btnRegist, btnLogin;
	private ImageView qqImage, weixinImage;
	private TextView guestText;
	private LoadingDialog dialog;

	/**
	 * Built on the looper of onCreate, so its dialog, toast and navigation work happens on that
	 * thread, whichever worker sends to it.
	 */
	private GuestHandler guestHandler;
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	/**
	 * Filled step by step across the auth callback, the profile callback and the worker thread
	 * that saves and posts them.
	 */
	private String socialID, socialNickName, socialPortrait;
	/**
	 * Starts at -1 and is set from ApplicationAttrs just before a social login begins; the guest
	 * path does not use it.
	 */
	private int loginType=-1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		context = this;

		Looper looper=Looper.myLooper();
		guestHandler = new GuestHandler(looper);
		dialog = new LoadingDialog(context, false, null);
		guestText = (TextView) findViewById(R.id.guestText);
		btnRegist = (ImageView) findViewById(R.id.btn_regist);
		btnLogin = (ImageView) findViewById(R.id.btn_login);
		
		qqImage=(ImageView) findViewById(R.id.qqImage);
		weixinImage=(ImageView) findViewById(R.id.weixinImage);
		
			// Hides the logo and the default login layout and shows loginLayout1, whose buttons
			// onClick treats like btn_regist and btn_login.
			findViewById(R.id.logoImg).setVisibility(View.INVISIBLE);
			findViewById(R.id.loginLayoutMoLi).setVisibility(View.GONE);
			findViewById(R.id.loginLayout1).setVisibility(View.VISIBLE);
			
			findViewById(R.id.btn_regist1).setOnClickListener(this);
			findViewById(R.id.btn_login1).setOnClickListener(this);
			
			((TextView) findViewById(R.id.copyText)).setText(R.string.welcomeCopy1);
			
			qqImage.setImageResource(R.drawable.button_welcome_qq1);
			weixinImage.setImageResource(R.drawable.button_welcome_weixin1);
			
			//添加登陆方式的支持
			String qqAppId1=this.getString(R.string.appQQID1);
			String qqAppKey1=this.getString(R.string.appQQKey1);
			// 添加QQ支持, 并且设置QQ分享内容的target url
			UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, qqAppId1, qqAppKey1);
			qqSsoHandler.setTargetUrl(this.getString(R.string.website));
			qqSsoHandler.addToSocialSDK();
			
			// WeChat login uses only the friends handler here; there is no moments handler as in
			// the share screen.
			String weiXinAppId1=this.getString(R.string.appWeiXinID1);// 微信AppId
			String weiXinAppSecret1=this.getString(R.string.appWeiXinSecret1);// 微信AppSecret
			//微信好友
			UMWXHandler wxHandler = new UMWXHandler(this,weiXinAppId1,weiXinAppSecret1);
			wxHandler.addToSocialSDK();

		guestText.setOnClickListener(this);
		btnRegist.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		qqImage.setOnClickListener(this);
		weixinImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guestText:
			// The dialog stays open until GuestHandler receives a message, which GuestThread sends
			// on every path.
			dialog.show();
			new Thread(new GuestThread()).start();
			break;
		case R.id.qqImage:
			// loginType must be set before login, because the worker thread writes it to
			// preferences and to the request.
			loginType=ApplicationAttrs.getInstance().getLoginQQ();
			login(SHARE_MEDIA.QQ);
			break;
		case R.id.weixinImage:
			loginType=ApplicationAttrs.getInstance().getLoginWeixin();
			login(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.btn_regist:
		case R.id.btn_regist1:
			startActivity(new Intent(context, SignUpActivity.class));
			break;
		case R.id.btn_login:
		case R.id.btn_login1:
			startActivity(new Intent(context, LoginActivity.class));
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**使用SSO授权必须添加如下代码 */
    	UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		// The SDK finds the handler by request code; results for any other request give null and
		// are skipped.
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	private void login(final SHARE_MEDIA platform){
	    mController.doOauthVerify(context, platform, new SocializeListeners.UMAuthListener() {
	        @Override
	        public void onStart(SHARE_MEDIA platform) {
	            Toast.makeText(context, R.string.umengToastLoginStart, Toast.LENGTH_SHORT).show();
	        }
	        @Override
	        public void onError(SocializeException e, SHARE_MEDIA platform) {
	            Toast.makeText(context, R.string.umengToastLoginFail, Toast.LENGTH_SHORT).show();            
	        }
	        @Override
	        public void onCancel(SHARE_MEDIA platform) {
	            Toast.makeText(context, R.string.umengToastLoginCanel, Toast.LENGTH_SHORT).show();            
	        }
	        @Override
	        public void onComplete(Bundle value, final SHARE_MEDIA platform) {
	        	// For QQ the id comes from the auth bundle; for WeChat it is taken from the
	        	// unionid in the profile below.
	        	if(platform==SHARE_MEDIA.QQ || platform==SHARE_MEDIA.QZONE){
	        		socialID=value.getString("uid");
	        	}
	            dialog.show();
    			mController.getPlatformInfo(context, platform, new SocializeListeners.UMDataListener() {
    				@Override
    				public void onStart() {
    				}
    				@Override
    				public void onComplete(int status, Map<String, Object> info) {
    					// A status other than 200, or no info map, gives a toast and message -1,
    					// which closes the dialog.
    					if(status == 200 && info != null){
    						if(platform==SHARE_MEDIA.QQ || platform==SHARE_MEDIA.QZONE){
    			        		socialNickName=info.get("screen_name").toString();
    			        		socialPortrait=info.get("profile_image_url").toString();
    			        	}else if(platform==SHARE_MEDIA.WEIXIN || platform==SHARE_MEDIA.WEIXIN_CIRCLE){
    			        		socialID=info.get("unionid").toString();
    			        		socialNickName=info.get("nickname").toString();
    			        		socialPortrait=info.get("headimgurl").toString();
    			        	}
    						new Thread(new Runnable() {
    							@Override
    							public void run() {
    								// The profile is saved before the server call, so it stays in
    								// preferences even if the server login fails.
    								SharedPreferences preferences=getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    		            			SharedPreferences.Editor editor=preferences.edit();
    		            			editor.putString("socialID", socialID);
    		            			editor.putString("socialNickName", socialNickName);
    		            			editor.putString("socialPortrait", socialPortrait);
    		            			editor.putInt("loginType", loginType);
    		            			editor.commit();
    		            			
    								try {
    			            			Map<String,Object> requestMap=new HashMap<String,Object>();
    			            			requestMap.put("type",loginType);
    			            			requestMap.put("socialID",socialID);
    			            			// A fixed device type string; guest login sends a
    			            			// different one.
    			            			requestMap.put("deviceType", "73");
    			            			requestMap.put("nickName",socialNickName);
    			            			requestMap.put("portrait", socialPortrait);
    			            			MainLoginService loginService=new MainLoginService();
    			            			String resultString = loginService.post(context,"/data/otherLoginForMoli",requestMap);
    			            			JSONObject dataJSON=new JSONObject(resultString);
    			            			// States 0 and 1 both count as success; a missing key or a
    			            			// bad response throws and is only printed.
    			            			if(dataJSON.getInt("state")==0 || dataJSON.getInt("state")==1){
    			            				if(dataJSON.getString("msg")!=null){
    			            					UserService userService=new UserService();
    			            					userService.getMyself(context);
    			            					ApplicationAttrs.getInstance().setLoginType(loginType);
    			            					startActivity(new Intent(context, MainActivity.class));
    			            					finish();
    			            				}
    			            			}
    				        		} catch (Exception e) {e.printStackTrace();}
    								// Always sent, success or not; GuestHandler handles -1 by
    								// dismissing the dialog only.
    								guestHandler.sendEmptyMessage(-1);
    							}
    						}).start();
    					}else{
    						Toast.makeText(context, R.string.umengToastLoginUserFail, Toast.LENGTH_SHORT).show();
    						guestHandler.sendEmptyMessage(-1);
    					}
    				}
    			});
	        }
	     }); 
	}

	public class GuestThread implements Runnable {
		@Override
		public void run() {
			try {
				Map<String,Object> requestMap=new HashMap<String,Object>();
    			requestMap.put("mac", new MacUtil().getAddress(context));
    			requestMap.put("deviceType", "75");
    			MainLoginService loginService=new MainLoginService();
    			String resultString = loginService.post(context,"/data/visitorLogin",requestMap);
    			JSONObject userJSON=new JSONObject(resultString);
    			// With org.json a missing "id" throws rather than returning null, so that case
    			// ends up in the catch and then message 1.
    			if(userJSON.getString("id")!=null){
    				UserService userService=new UserService();
        			userService.getMyself(context);
    				// Returns so that only message 0 is sent on success.
    				guestHandler.sendEmptyMessage(0);
    				return;
    			}
			} catch (Exception e) {e.printStackTrace();}
			guestHandler.sendEmptyMessage(1);
		}
	}

	private class GuestHandler extends Handler {
		public GuestHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				SharedPreferences preferences=getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor=preferences.edit();
    			// Guest success saves the guest login type both in preferences and in
    			// ApplicationAttrs, then closes every tracked activity before opening
    			// MainActivity.
    			editor.putInt("loginType", ApplicationAttrs.getInstance().getLoginGuset());
    			editor.commit();
        		ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginGuset());
				ApplicationAttrs.getInstance().closeAllActivity();
				startActivity(new Intent(context, MainActivity.class));
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(context, R.string.loginFail, Toast.LENGTH_SHORT).show();
			}
			// Reached for every message code, so -1, 0 and 1 all close the loading dialog.
			dialog.dismiss();
		}
	}
}
