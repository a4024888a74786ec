/*
 * Settings screen with two switches kept in the "Settings" preferences, plus a logout action
 * behind a confirmation dialog. Each switch starts from its stored value, which is true when the
 * key is absent, and writes every change back with commit. Confirming logout shows the loading
 * dialog and, on a background thread, posts to the exit endpoint. It then clears the stored
 * password, sets loginType to -1, resets the application state and opens IndexActivity. A failed
 * exit request is only logged, so the local logout steps run either way.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.SwitchButton;
import com.talneza.yixiaobu.R;

public class MainSettingMoreActivity extends BaseActivity implements View.OnClickListener{

	//数据部分
	private Context context;
	/**
	 * Opened in private mode; it holds the isLock and isBgSound flags.
	 */
	private SharedPreferences preferences;
	private LoadingDialog dialog;
	
	//视图部分
	private TextView titleText;
	private ImageView returnBtn;
	private SwitchButton lockSwitch;
	private SwitchButton bgSoundSwitch;
	private TextView logouText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//绑定xml，初始化控件
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_settings_more);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		context=MainSettingMoreActivity.this;
		dialog=new LoadingDialog(context, false, null);
		preferences=context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		
		//获取控件
		titleText=(TextView) findViewById(R.id.titleText);
		returnBtn=(ImageView) findViewById(R.id.returnBtn);
		lockSwitch=(SwitchButton) findViewById(R.id.lockSwitch);
		bgSoundSwitch=(SwitchButton) findViewById(R.id.bgSoundSwitch);
		logouText=(TextView) findViewById(R.id.logouText);
		
		//初始化控件数据
		titleText.setText(R.string.settings);
		// The checked state is set before the listener is attached, so loading the stored value
		// cannot trigger a write back.
		lockSwitch.setChecked(preferences.getBoolean("isLock", true));
		lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor =preferences.edit();
				editor.putBoolean("isLock", isChecked);
				// commit writes synchronously on the UI thread; its boolean result is not checked.
				editor.commit();
			}
		});
		bgSoundSwitch.setChecked(preferences.getBoolean("isBgSound", true));
		bgSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor editor =preferences.edit();
				editor.putBoolean("isBgSound", isChecked);
				editor.commit();
			}
		});
		returnBtn.setOnClickListener(this);
		logouText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.returnBtn:
			finish();
			break;
		case R.id.logouText:
			final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCanceledOnTouchOutside(true);
			// show() comes before setContentView on the dialog's window, so the alert_dialog
			// layout replaces the default content, and the title and buttons are looked up inside
			// that window.
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.alert_dialog);
			// This local titleText belongs to the dialog layout and hides the activity field of
			// the same name.
			TextView titleText = (TextView)window.findViewById(R.id.titleText);
			titleText.setText(R.string.MainSettingLogoutTitle);
			
				//设置确认按钮
			Button okBtn=(Button)window.findViewById(R.id.okBtn);
			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) {
					dialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								MainService mainService=new MainService();
								// Null parameters mean the exit call sends no fields; an exception
								// is only logged, so the steps below still run.
								mainService.post(context, "/data/exit", null);
							} catch (Exception e) {
								e.printStackTrace();
							}
							SharedPreferences.Editor editor = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
							// Removing the password and setting loginType to -1 clears the stored
							// login in the "UserInfo" preferences.
							editor.putString("password", null);
							editor.putInt("loginType",-1);
							editor.commit();
							ApplicationAttrs.getInstance().resetApp();
							// Started from the worker thread once local state is reset; this
							// activity is not finished here.
							startActivity(new Intent(context, IndexActivity.class));
						}
					}).start();
					// Dismissed at once on the UI thread while the worker thread is still running.
					alertDialog.dismiss(); 
				} 
			});
			
				//设置取消按钮
			Button noBtn=(Button)window.findViewById(R.id.noBtn);
			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View v) { 
					alertDialog.dismiss(); 
				} 
			});
			break;
		}
	}

}
