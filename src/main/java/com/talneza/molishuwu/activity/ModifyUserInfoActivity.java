/*
 * Lets the signed-in user edit nickname, sex, age, address and description. onCreate fills the
 * form from the cached UserInfo held by ApplicationAttrs, and the sex picker dialog rewrites the
 * sex field. Submit shows a loading dialog and starts a worker thread. The worker posts every
 * field to the server, requests a profile refresh and sends the reply's state code to a handler on
 * the main looper. The handler shows a toast, closes the loading dialog and finishes the activity
 * on success.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ModifyUserInfoActivity extends BaseActivity implements OnClickListener{
	private EditText nick_editText,age_editText,address_editText,description_editText;
	private RelativeLayout sex_rrl;
	private TextView sex_TextView;
	private Button submitButton;
	private ImageView returnButton;
	
	private LoadingDialog  dialog=null;
	/**
	 * Sex code sent to the server: "0" male, "1" female, "2" secret. It starts as the cached value
	 * and is replaced by the picker, so it stays null if the profile has none and nothing is
	 * picked.
	 */
	private String sex;
	private ModifyUserInfoHandler modifyUserInfoHandler;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_modify_userinfo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
	    TextView textTitle=(TextView) findViewById(R.id.titleText);
		textTitle.setText(R.string.modifyInfo); 
		context=this;
		 dialog = new LoadingDialog(context,false,null);
		// Bound to the looper of the thread running onCreate, the main thread, so handleMessage
		// can touch views while the worker thread only sends codes.
		modifyUserInfoHandler = new ModifyUserInfoHandler(Looper.myLooper());
		
		nick_editText = (EditText) findViewById(R.id.nick_editText);
		sex_rrl = (RelativeLayout) findViewById(R.id.sex_rrl);
		sex_TextView = (TextView) findViewById(R.id.sex_textView);
		age_editText = (EditText) findViewById(R.id.age_editText);
		address_editText = (EditText) findViewById(R.id.address_editText);
		description_editText = (EditText) findViewById(R.id.description_editText);
		
		// Nickname, age and address go in as hints, not text, so leaving one of them untouched
		// submits an empty string for it; the description is the only field filled as real text.
		UserInfo info = ApplicationAttrs.getInstance().getUserInfo();
		String nick = info.getNickname();
		if (nick != null && !nick.equals("")) {
			nick_editText.setHint(nick);
		}
		sex = info.getSex();
		// Any code other than "0" or "1" is shown as secret; a null or empty code leaves the label
		// as the layout has it.
		if (sex != null && !sex.equals("")) {
			if (sex.equals("0")) {
				sex_TextView.setText(getResources().getString(R.string.male));
			} else if (sex.equals("1")) {
				sex_TextView.setText(getResources().getString(R.string.female));
			} else {
				sex_TextView.setText(getResources().getString(R.string.secret));
			}
		}
		String age = info.getAge()+"";
		if (age != null && !age.equals("")) {
			age_editText.setHint(age);
		}
		String address = info.getAddress();
		if (address != null && !address.equals("")) {
			address_editText.setHint(address);
		}
		String description = info.getDescription();
		if (description != null && !description.equals("")) {
			description_editText.setText(description);
		}
		
		returnButton =  (ImageView) findViewById(R.id.returnBtn);
		submitButton = (Button) findViewById(R.id.submit);
		
		returnButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		sex_rrl.setOnClickListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sex_rrl:
			// The dialog is shown before its content view is set. Each of the three options
			// dismisses it, turns the label black and stores its code in sex.
			final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		    alertDialog.setCanceledOnTouchOutside(true);
		    alertDialog.show();
		    final Window window = alertDialog.getWindow();
		    window.setContentView(R.layout.alert_dialog_sex);
		    TextView male =(TextView) window.findViewById(R.id.male);
		    male.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					sex_TextView.setTextColor(Color.BLACK);
					sex_TextView.setText(getResources().getString(R.string.male));
					sex = "0";
				}
			});
		    TextView female =(TextView) window.findViewById(R.id.female);
		    female.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					sex_TextView.setTextColor(Color.BLACK);
					sex_TextView.setText(getResources().getString(R.string.female));
					sex = "1";
				}
			});
		    TextView secret =(TextView) window.findViewById(R.id.secret);
		    secret.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					sex_TextView.setTextColor(Color.BLACK);
					sex_TextView.setText(getResources().getString(R.string.secret));
					sex="2";
				}
			});
			break;
		case R.id.returnBtn:
				finish();
			break;
		case R.id.submit:
			// The handler dismisses this dialog whatever the result, including the -1 sent on any
			// exception.
			dialog.show();
			new Thread(new ModifyUserInfoThread()).start();
			break;
		}
	}

	
	private class ModifyUserInfoHandler extends Handler {

		public ModifyUserInfoHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 means saved, 1 gets the nickname-failure toast, and anything else, including -1
			// from the worker, gets the server toast. Only success closes the screen.
			if (msg.what == 0) {
				Toast.makeText(context, R.string.toast_info_success, Toast.LENGTH_SHORT).show();
				finish();
			} else if (msg.what == 1) {
				Toast.makeText(context, R.string.SignUpToastFailNick, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.toastServer, Toast.LENGTH_SHORT).show();
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * 访问网络线程
	 */
	private class ModifyUserInfoThread implements Runnable {

		@Override
		public void run() {
			try {
				Map<String, Object> requestMap = new HashMap<String, Object>();
				// Every field is sent on each submit, untouched hinted ones as empty strings,
				// together with the current sex code.
				requestMap.put("nickname", nick_editText.getText().toString());
				requestMap.put("sex", sex);
				requestMap.put("age", age_editText.getText().toString());
				requestMap.put("address", address_editText.getText().toString());
				requestMap.put("description", description_editText.getText().toString());
				String result=new MainService().post(context,"/data/appuser/modifyUserInfo",requestMap);
				JSONObject object = new JSONObject(result);
				// getInt throws if the reply has no numeric state, which lands in the catch and
				// becomes -1.
				int state = object.getInt("state");
				// The refresh is requested before the state is posted and whatever the state is,
				// so a rejected save still reloads the profile.
				new UserService().getMyself(context);
				modifyUserInfoHandler.sendEmptyMessage(state);
			} catch (Exception e) {
				e.printStackTrace();
				modifyUserInfoHandler.sendEmptyMessage(-1);
			}
		}
	}
	
}
