/*
 * Changes the account password. onClick checks the three inputs on the UI thread and, if they
 * pass, stores them in fields and starts a worker that posts them to the server. On state 0 the
 * worker also calls the exit endpoint, then hands the state to a main-looper handler. On success
 * the handler clears the saved password and login type, opens WelcomeActivity and resets the
 * application state; on failure it only shows a toast. The loading dialog is closed in every case.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyUserPasswordActivity extends BaseActivity implements OnClickListener {
	
	private EditText old_password_editText, new_password_editText, new_password_confrim_editText;
	private Button submitButton;
	private ImageView returnBtn;
	
	private LoadingDialog  dialog=null;
	private ModifyUserPasswordHandler modifyUserPasswordHandler;
	/**
	 * Written by onClick just before the worker starts and read by that worker.
	 */
	private String oldPassword, newPassword, newPasswordConfirm;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_modify_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
	    TextView textTitle=(TextView) findViewById(R.id.titleText);
		textTitle.setText(R.string.modifyPassword); 
		context=this;
		dialog = new LoadingDialog(this,false,null);
		modifyUserPasswordHandler = new ModifyUserPasswordHandler(Looper.myLooper());
		
		old_password_editText = (EditText) findViewById(R.id.old_password_editText);
		new_password_editText = (EditText) findViewById(R.id.new_password_editText);
		new_password_confrim_editText = (EditText) findViewById(R.id.new_password_confrim_editText);
		
		returnBtn =  (ImageView) findViewById(R.id.returnBtn);
		submitButton = (Button) findViewById(R.id.submit);
		
		returnBtn.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.returnBtn:
				finish();
				break;
			case R.id.submit:
				oldPassword = old_password_editText.getText().toString();
				newPassword = new_password_editText.getText().toString();
				newPasswordConfirm = new_password_confrim_editText.getText().toString();
				// The empty check comes first, so blank fields get the input toast rather than the
				// mismatch toast. The old password is not checked here; a state of 1 from the
				// server is shown with the old-password toast.
				if (oldPassword.equals("") || newPassword.equals("") || newPasswordConfirm.equals("")) {
					Toast.makeText(this, R.string.toastInput, Toast.LENGTH_SHORT).show();
				} else if (!newPassword.equals(newPasswordConfirm)){
					Toast.makeText(this, R.string.toast_password_error, Toast.LENGTH_SHORT).show();
				} else {
					dialog.show();
					new Thread(new ModifyUserPasswordThread()).start();
				}
				break;
			default:
				break;
		}
	}
	
	private class ModifyUserPasswordHandler extends Handler {

		public ModifyUserPasswordHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Sets the stored password to null and loginType to -1 in the UserInfo
				// preferences; commit writes them synchronously before the welcome screen is
				// started.
				SharedPreferences.Editor editor = getSharedPreferences("UserInfo",MODE_PRIVATE).edit();
				editor.putString("password", null);
				editor.putInt("loginType",-1);
				editor.commit();
				
				Toast.makeText(context, R.string.toast_password_success, Toast.LENGTH_SHORT).show();
				
				Intent intent=new Intent(context,WelcomeActivity.class);
				startActivity(intent);
				
				// resetApp runs after WelcomeActivity is started; this handler itself does not
				// call finish.
				ApplicationAttrs.getInstance().resetApp();
			} else if (msg.what == 1) {
				Toast.makeText(context, R.string.toast_password_old, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.toastServer, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * 修改密码
	 */
	private class ModifyUserPasswordThread implements Runnable {

		@Override
		public void run() {
			try {
				Map<String, Object> requestMap = new HashMap<String, Object>();
				requestMap.put("oldPW", oldPassword);
				requestMap.put("newPW1", newPassword);
				requestMap.put("newPW2", newPasswordConfirm);
				String result = new MainService().post(context, "/data/appuser/password", requestMap);
				JSONObject object = new JSONObject(result);
				int state = object.getInt("state");
				// Only a successful change calls /data/exit. A failure there is caught and
				// ignored, so the change is still reported as state 0.
				if (state == 0) {
					try {
						new MainService().post(context, "/data/exit", null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				modifyUserPasswordHandler.sendEmptyMessage(state);
			} catch (Exception e) {
				e.printStackTrace();
				// Any network or parsing failure becomes -1, which the handler shows as the server
				// toast.
				modifyUserPasswordHandler.sendEmptyMessage(-1);
			}
		}
	}
	
}
