/*
 * Collects a feedback message and optional contact text, tags it with the app version, the device
 * brand and model, and the OS release read once in onCreate, then posts it to the server on a
 * background thread. The worker thread reports back through MyHandler with message 0 when the
 * reply's state is 0, and message 1 for any other reply or any exception. The handler closes the
 * loading dialog and shows a success or failure toast, and it clears the content box only on
 * success.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainSettingFeedbackActivity extends BaseActivity implements View.OnClickListener{
	
	//数据部分
	private Context context;
	/**
	 * Built with the looper of the thread running onCreate, so the submit thread's messages are
	 * handled there, where views may be touched.
	 */
	private MyHandler handler;
	private LoadingDialog dialog;
		//获取当前手机的基本信息
	private String appVersionName;
	private String brand;
	private String model;
	private String systemVersion;
	
		//获取用户输入的信息
	private String content;	//反馈内容
	
	//视图部分
	private EditText concactEdit;
	private EditText contentEdit;
	private Button btnSumbit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_feedback);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		//绑定xml，初始化控件
		context=MainSettingFeedbackActivity.this;
		handler=new MyHandler(Looper.myLooper());
		dialog=new LoadingDialog(context, true, null);
		findViewById(R.id.returnBtn).setOnClickListener(this);
		((TextView)findViewById(R.id.titleText)).setText(R.string.feedback);
		
		//获取当前手机信息
		try {
			// If this throws, brand, model and systemVersion are never assigned and stay null. They are
			// then sent as the text "null".
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersionName = packageInfo.versionName;
			brand=Build.BRAND;
			model=Build.MODEL;
			systemVersion = Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		concactEdit=(EditText) findViewById(R.id.concactEdit);
		contentEdit=(EditText) findViewById(R.id.contentEdit);
		btnSumbit=(Button) findViewById(R.id.btnSumbit);
		btnSumbit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.returnBtn:
			finish();
			break;
		case R.id.btnSumbit:
			// Read on the UI thread and then used by the worker thread; the contact box is read
			// inside the thread itself.
			content=contentEdit.getText().toString();
			// Only an empty box is rejected; text made only of spaces still passes and is
			// submitted.
			if(content==null||content.equals("")){
				Toast.makeText(context, R.string.feedbackContentNone, Toast.LENGTH_LONG).show();
			}else{
				dialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String,Object> mapData;
						String response;
						JSONObject jsonObject;
						try {
							mapData=new HashMap<String, Object>();
							mapData.put("contactInfo",concactEdit.getText().toString());
							// Brand and model are joined with "##", so brand A and model B are
							// sent as "A##B".
							mapData.put("phoneModel",brand+"##"+model);
							mapData.put("systemVersion", systemVersion);
							// The version name and the appName string are joined the same way.
							mapData.put("appVersion", appVersionName+"##"+getString(R.string.appName));
							mapData.put("feedbackMsg", content);
							
							//提交参数，进行请求
							MainService mainService=new MainService();
							// A reply that is null or not JSON makes the JSONObject constructor
							// throw, which ends in the failure message.
							response=mainService.post(context, "/data/userRecord/addUserFeedback", mapData);
							
							//请求成功则通知界面
							jsonObject=new JSONObject(response);
							// Only state 0 counts as success, and the return skips the failure
							// message below; a reply without a state field throws.
							if(jsonObject.getInt("state")==0){
								handler.sendEmptyMessage(0);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reached for a non-zero state or for any exception, so each submit sends
						// exactly one message and the dialog is always dismissed.
						handler.sendEmptyMessage(1);
					}
				}).start();
			}
			break;
		}
	}
	
	private class MyHandler extends Handler{

		public MyHandler(Looper looper){
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			if(msg.what==0){
				Toast.makeText(context, R.string.feedbackContentSuccessful, Toast.LENGTH_LONG).show();
				contentEdit.setText("");
			}else{
				Toast.makeText(context, R.string.feedbackContentFail, Toast.LENGTH_LONG).show();
			}
		}
	}
}
