/*
 * Hosts a WebviewFragment under a custom title bar, with a share button that the loaded page
 * itself turns on or off. The fragment reports back through OnLoadInterface: share text goes
 * through MyHandler onto the looper captured in onCreate, which stores it as the button's tag and
 * sets its visibility, and a can-go-back flag is kept for the hardware back key. A click on the
 * share button splits that tag, fills a SharePop backed by the QQ, QZone, WeChat and Sina handlers
 * registered in onCreate, and after a share with code 200 may report the item and show a dialog.
 * Resume, pause and destroy are passed on to the fragment's own hooks.
 */
package com.talneza.molishuwu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talneza.molishuwu.fragment.WebviewFragment;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.weidgets.SharePop;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Share controller used by SharePop and by onActivityResult, so both see the SSO handlers
	 * registered in onCreate.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private FragmentManager	fm;
	private WebviewFragment webviewFragment;
	private TextView titleText;
	private ImageView returnBtn,otherImg;
	
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private Handler handler;
	
	/**
	 * Set by the page through setIsCanBack; onKeyDown only lets the back key navigate the WebView
	 * when it is 1, and it starts at 0.
	 */
	private int isWebCanGoback;
	private MethodUtil methodUtil=new MethodUtil();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_fragment);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		context=this;
		// Bound to the looper of the thread running onCreate, so share updates from the fragment
		// reach the views on that thread whatever thread calls setIsShare.
		handler = new MyHandler(Looper.myLooper());
		
		imageOptions=new ImageOptions().createLoadingTransparentOptions();
		imageLoader=ImageLoader.getInstance();
		// The image loader is a shared singleton, so init runs only on its first use, with default
		// settings.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		
		titleText=(TextView) findViewById(R.id.titleText);
		returnBtn=(ImageView) findViewById(R.id.returnBtn);
		otherImg=(ImageView) findViewById(R.id.otherImg);
		
		String title=getIntent().getStringExtra("title");
		titleText.setText(title);
		otherImg.setImageResource(R.drawable.button_book_share1);
		// Stays hidden until the page sends share content; this keeps onClick from reading a tag
		// that was never set.
		otherImg.setVisibility(View.GONE);
		
		returnBtn.setOnClickListener(this);
		otherImg.setOnClickListener(this);
		
		// The URL and the optional extra request bundle come from the starting intent and go
		// straight to the fragment.
		webviewFragment=WebviewFragment.newInstance(getIntent().getStringExtra("url"),getIntent().getBundleExtra("requestExtraMap"));
		webviewFragment.setLoadInterface(new WebviewFragment.OnLoadInterface() {
			
			@Override
			public void loadFinished() {
				
			}
			
			@Override
			public void setIsShare(String shareContent) {
				// Message code 0 is the only code MyHandler acts on; the raw string travels as
				// obj.
				Message msg=new Message();
				msg.what=0;
				msg.obj=shareContent;
				handler.sendMessage(msg);
			}
			
			@Override
			public void setIsCanBack(int isCanBack) {
				// Written from the fragment's callback without going through the handler; it is
				// only read in onKeyDown.
				WebviewActivity.this.isWebCanGoback=isCanBack;
			}
		});
		
		// The fragment is added into contentLayout, which comes from the layout set above.
		fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.contentLayout, webviewFragment);
		ft.commit();
		
		//添加登陆方式的支持
		String qqAppId1=getString(R.string.appQQID1);
		String qqAppKey1=getString(R.string.appQQKey1);
		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, qqAppId1, qqAppKey1);
		qqSsoHandler.setTargetUrl(getString(R.string.website));
		qqSsoHandler.addToSocialSDK();
		
		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, qqAppId1, qqAppKey1);
		qZoneSsoHandler.addToSocialSDK();
		
		// 添加微信平台
		String weiXinAppId1=getString(R.string.appWeiXinID1);// 微信AppId
		String weiXinAppSecret1=getString(R.string.appWeiXinSecret1);// 微信AppSecret
		//微信好友
		UMWXHandler wxHandler = new UMWXHandler(this,weiXinAppId1,weiXinAppSecret1);
		wxHandler.addToSocialSDK();
		//朋友圈
		UMWXHandler wxCirclehandler = new UMWXHandler(this,weiXinAppId1,weiXinAppSecret1);
		wxCirclehandler.setToCircle(true);
		wxCirclehandler.addToSocialSDK();
		
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnBtn:
			// The title-bar back button checks only the WebView history and ignores
			// isWebCanGoback; with no history it closes the activity.
			if(webviewFragment.getWebView().canGoBack()){
				webviewFragment.goBack();
			}else{
				finish();
			}
			break;
		case R.id.otherImg:
			// The tag holds fields joined by "##": index 0 is the image source, 1 and 2 are passed
			// to SharePop as the first two share texts, 3 is optional moments text, and 4 is an
			// optional JSON item.
			final String[] shareContentArr=otherImg.getTag().toString().split("##");
			// Fewer than three fields means nothing is shared and the click is ignored.
			if(shareContentArr.length>2){
				String shareContentWxCircle=null;
				// Without a fourth field the moments text is taken from field 2 if field 1
				// contains a fixed marker, and otherwise from field 1; for "img##T##D" it is "T".
				if(shareContentArr.length>3){
					shareContentWxCircle=shareContentArr[3];
				}else{
					if(shareContentArr[1].contains("Bean Radio")){
						shareContentWxCircle=shareContentArr[2];
					}else{
						shareContentWxCircle=shareContentArr[1];
					}
				}
					
				// A fifth field is parsed as JSON; a parse error is printed and the share still
				// goes ahead.
				if(shareContentArr.length>4){
					try {
						JSONObject itemObject=new JSONObject(shareContentArr[4]);
						// Loads the item image into a new ImageView that is never attached to the
						// screen.
						imageLoader.displayImage(context.getString(R.string.appIpUpload)+itemObject.getString("imagePath"),new ImageView(context),imageOptions);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The share link is the WebView's current URL, read when the button is clicked.
				UMImage localImage=new UMImage(context,shareContentArr[0]);
				SharePop sharePop=new SharePop((Activity)context,mController);
				sharePop.setShareContent(shareContentArr[1],shareContentArr[2],shareContentWxCircle, localImage,webviewFragment.getWebView().getUrl());
				sharePop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				sharePop.setOnShareListener(new SharePop.OnShareListener() {
					@Override
					public void onComplete(int eCode) {
						// Only a result code of 200 with a JSON item present leads to addGood and
						// the dialog; any other result does nothing.
						if(eCode == 200 && shareContentArr.length>4){
							try {
								final JSONObject itemObject=new JSONObject(shareContentArr[4]);
								methodUtil.addGood(context,null,itemObject.getString("id"),1,itemObject.getInt("saveType"));
								
								// A non-cancelable dialog whose only exit is okBtn, since noBtn is
								// hidden below.
								final AlertDialog dialog=new AlertDialog.Builder(context).create();
								dialog.setCancelable(false);
								dialog.show();
								final Window window = dialog.getWindow();
								window.setContentView(R.layout.alert_dialog_sentence_image);
								((TextView) window.findViewById(R.id.titleText)).setText(R.string.bookWDJEndUploadFinishTitleShare);
								((TextView) window.findViewById(R.id.sentenceText)).setVisibility(View.GONE);
								window.findViewById(R.id.noBtn).setVisibility(View.GONE);
								((TextView) window.findViewById(R.id.imageText)).setText(String.format(getString(R.string.bookWDJEndUploadFinishAlertWithGood2),itemObject.getString("itemName")));
								imageLoader.displayImage(context.getString(R.string.appIpUpload)+itemObject.getString("imagePath"),(ImageView) window.findViewById(R.id.imageView),imageOptions);
								window.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// All three conditions must hold; otherwise the key goes to the default handling, which
		// normally closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && isWebCanGoback==1 && webviewFragment.getWebView().canGoBack()) {
			webviewFragment.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
	@Override
	protected void onResume() {
		// The fragment's hooks run before the framework's, on resume, pause and destroy alike.
		webviewFragment.onMyResume();
		super.onResume();
	}
	@Override
	protected void onPause() {
		webviewFragment.onMyPause();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// Views and the fragment are set to null after teardown; MyHandler checks otherImg so a
		// message arriving late is dropped.
		webviewFragment.onMyDestroy();
		webviewFragment=null;
		titleText=null;
		returnBtn=null;
		otherImg=null;
		super.onDestroy();
	}
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A message with a code other than 0 is ignored.
			if (msg.what == 0 && otherImg!=null) {
				String shareContent=msg.obj.toString();
				otherImg.setTag(shareContent);
				// The exact string "-1" hides the share button; any other content shows it, and
				// the tag is stored in both cases.
				if(shareContent.equals("-1")){
					otherImg.setVisibility(View.GONE);
				}else{
					otherImg.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
