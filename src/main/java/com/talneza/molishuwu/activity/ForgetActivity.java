/*
 * Runs a three-step password reset: the user requests a code by email, checks the code, then
 * submits a new password twice. Each click that passes local checks shows the loading dialog and
 * starts a worker thread. That thread posts a form to the server and forwards the reply's "state"
 * number to a handler on the main looper. The handler treats 0 as success and any other value,
 * including -1 for a thrown exception, as failure. The email, code and password fields carry the
 * input from each click to its worker thread.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.util.EmailUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ForgetActivity extends BaseActivityNothing implements OnClickListener
{
	private Context context;
	
	private ImageView returnBtn;
	private TextView titleText;
	private TextView getCodeText;
	private TextView verifyText;
	private EditText emailEdit;
	private EditText codeEdit;
	private EditText newPasswordEdit;
	private EditText passwordConfirmEdit;
	private Button confirmBtn;
	private LoadingDialog dialog;
	private String email;
	private String password;
	private String confirm;
	private String code;
	/**
	 * There is one handler per server call, each built on the main looper in onCreate so its
	 * handleMessage can touch views. They must exist before any click starts a worker thread.
	 */
	private GetCaptchaHandler getCaptchaHandler;
	private VerifyHandler verifyHandler;
	private ModifyHandler modifyHandler;
	private TimeHandler timeHandler;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be set after it.
		super.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.setContentView(R.layout.activity_forget);
		super.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		
		context = this;
		timeHandler = new TimeHandler(Looper.myLooper());
		dialog = new LoadingDialog(context, false, null);
		getCaptchaHandler = new GetCaptchaHandler(Looper.myLooper());
		verifyHandler = new VerifyHandler(Looper.myLooper());
		modifyHandler = new ModifyHandler(Looper.myLooper());
		
		returnBtn = (ImageView)findViewById(R.id.returnBtn);
		titleText = (TextView)findViewById(R.id.titleText);
		getCodeText = (TextView)findViewById(R.id.getCodeText);
		verifyText = (TextView)findViewById(R.id.verifyText);
		emailEdit = (EditText)findViewById(R.id.emailEdit);
		codeEdit = (EditText)findViewById(R.id.codeEdit);
		newPasswordEdit = (EditText)findViewById(R.id.newPasswordEdit);
		passwordConfirmEdit = (EditText)findViewById(R.id.passwordConfirmEdit);
		confirmBtn = (Button)findViewById(R.id.confirmBtn);
		
		titleText.setText(R.string.forget);
		getCodeText.setText(Html.fromHtml("<u>"+getString(R.string.forgetGetCode)+"</u>"));
		verifyText.setText(Html.fromHtml("<u>"+getString(R.string.forgetVerify)+"</u>"));
		returnBtn.setOnClickListener(this);
		getCodeText.setOnClickListener(this);
		verifyText.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		// This comes after setOnClickListener, which makes a view clickable, so the confirm button
		// starts disabled until a code is verified.
		confirmBtn.setClickable(false);
	}
	
	protected void onDestroy()
	{
		// Ends the code countdown with the screen
		timeHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.returnBtn:
			{
				finish();
				
				break;
			}
			case R.id.getCodeText:
			{
				// The email is kept in the field before the thread starts, because
				// GetCaptchaThread reads it from there rather than from the view.
				email = emailEdit.getText().toString();
				
				if(new EmailUtil().isEmail(email))
				{
					dialog.show();
					new Thread(new GetCaptchaThread()).start();
				}
				else Toast.makeText(context, R.string.toastEmail, Toast.LENGTH_SHORT).show();
				
				break;
			}
			case R.id.verifyText:
			{
				code = codeEdit.getText().toString();
				
				// An empty code is rejected here without any server call.
				if(code == null || code.equals("")) Toast.makeText(context, R.string.toastInput, Toast.LENGTH_SHORT).show();
				else
				{
					dialog.show();
					new Thread(new VerifyThread()).start();
				}
				
				break;
			}
			case R.id.confirmBtn:
			{
				email = emailEdit.getText().toString();
				password = newPasswordEdit.getText().toString();
				confirm = passwordConfirmEdit.getText().toString();
				
				// Checks run in order: blank email or password, then bad email format, then a
				// confirmation that differs from the password. Only input that passes all three
				// reaches the server.
				if(email == null || email.equals("") || password == null || password.equals("")) Toast.makeText(context, R.string.toastInput, Toast.LENGTH_SHORT).show();
				else if(!new EmailUtil().isEmail(email)) Toast.makeText(context, R.string.toastEmail, Toast.LENGTH_SHORT).show();
				else if(!password.equals(confirm)) Toast.makeText(this, R.string.forgetPasswordError, Toast.LENGTH_SHORT).show();
				else
				{
					dialog.show();
					new Thread(new ModifyThread()).start();
				}
				
				break;
			}
		}
	}
	
	private class GetCaptchaThread implements Runnable
	{
		public void run()
		{
			// Any exception, from the post or from a reply without an int "state", becomes -1, so
			// the handler still reports failure and dismisses the dialog.
			try
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("email", email);
				map.put("languageParameter", getString(R.string.appLanguageID));					
				String response = new MainLoginService().post(context, "/data/forgot/forgotPasswordServlet", map);
				JSONObject json = new JSONObject(response);
				
				getCaptchaHandler.sendEmptyMessage(json.getInt("state"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				getCaptchaHandler.sendEmptyMessage(-1);
			}
		}
	}
	
	private class GetCaptchaHandler extends Handler
	{
		public GetCaptchaHandler(Looper looper)
		{
			super(looper);
		}
		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// Only state 0 counts as a sent code; every other value, including -1, shows the email
			// toast.
			if(msg.what == 0)
			{
				confirmBtn.setClickable(false);
				confirmBtn.setBackgroundResource(R.drawable.main_btn_round_light);
				emailEdit.setEnabled(false);
				// This starts a 30-second countdown in TimeHandler, and the get-code link stays
				// unclickable until it reaches 0. The email box is locked so the address that
				// received the code is the one sent later on confirm.
				timeHandler.sendEmptyMessage(30);
				getCodeText.setClickable(false);
				Toast.makeText(context, R.string.forgetCodeSend, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(context, R.string.toastEmail, Toast.LENGTH_SHORT).show();
			
			dialog.dismiss();
		}
	}
	
	private class VerifyThread implements Runnable
	{
		public void run()
		{
			try
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("securityCode", code);
				String response = new MainLoginService().post(context, "/data/forgot/getSecurityCode", map);
				JSONObject json = new JSONObject(response);
				
				// The same rule applies here: state 0 means the code matched, and an exception is
				// forwarded as -1.
				verifyHandler.sendEmptyMessage(json.getInt("state"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				verifyHandler.sendEmptyMessage(-1);
			}
		}
	}
	
	private class VerifyHandler extends Handler
	{
		public VerifyHandler(Looper looper)
		{
			super(looper);
		}
		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			if(msg.what == 0)
			{
				Toast.makeText(context, R.string.forgetCodeSuccess, Toast.LENGTH_LONG).show();
				// A verified code is what enables the confirm button, and a fresh code request
				// disables it again.
				confirmBtn.setClickable(true);
				confirmBtn.setBackgroundResource(R.drawable.signup_btn);
			}
			else Toast.makeText(context, R.string.forgetCodeFail, Toast.LENGTH_SHORT).show();
			
			dialog.dismiss();
		}
	}
	
	private class ModifyThread implements Runnable
	{
		public void run()
		{
			try
			{
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("email", email);
				map.put("passwordNew", password);
				// Both the password and its confirmation are sent, even though they were already
				// compared locally before this thread started.
				map.put("passwordNewAgain", confirm);
				String response = new MainLoginService().post(context, "/data/forgot/getNewPassword", map);
				JSONObject json = new JSONObject(response);
				
				modifyHandler.sendEmptyMessage(json.getInt("state"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
				modifyHandler.sendEmptyMessage(-1);
			}
		}
	}
	
	private class ModifyHandler extends Handler
	{
		public ModifyHandler(Looper looper)
		{
			super(looper);
		}
		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// On success the screen closes; on failure it stays open with the input intact so the
			// user can retry.
			if(msg.what == 0)
			{
				Toast.makeText(context, R.string.forgetPasswordSuccess, Toast.LENGTH_LONG).show();
				dialog.dismiss();
				finish();
			}
			else
			{
				Toast.makeText(context, R.string.forgetPasswordFail, Toast.LENGTH_SHORT).show();
			}
			
			dialog.dismiss();
		}
	}
	
	private class TimeHandler extends Handler
	{
		public TimeHandler(Looper looper)
		{
			super(looper);
		}	
		
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			
			// msg.what holds the remaining seconds; count down once per second
			if(msg.what > 0)
			{
				// For example, what=30 shows 30 seconds left and queues 29 after 1000 ms. After
				// thirty ticks, what=0 restores the link text and makes it clickable again.
				getCodeText.setText(String.format(getString(R.string.forgetRemain), msg.what));
				timeHandler.sendEmptyMessageDelayed(msg.what-1, 1000);
			}
			else
			{
				getCodeText.setText(R.string.forgetGetCode);
				getCodeText.setClickable(true);
			}
		}
	}
}
