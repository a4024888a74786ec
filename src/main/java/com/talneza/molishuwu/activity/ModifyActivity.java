/*
 * Menu screen for editing the logged-in user's account, with one row each for user info, password
 * and portrait, each opening its own editor screen. The nickname is read from the ApplicationAttrs
 * singleton in onCreate and read again in onResume, so a change made in an editor shows on return.
 */
package com.talneza.molishuwu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.yixiaobu.R;

/**
 * 修改用户信息主类
 */
public class ModifyActivity extends BaseActivity implements View.OnClickListener {
	private ImageView returnBtn;
	private RelativeLayout userInfoLayout, userPasswordLayout, userPortraitLayout;
	private TextView userNickView;
	private ApplicationAttrs application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and setFeatureInt
		// after it installs the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_modify);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);

		returnBtn=(ImageView)findViewById(R.id.returnBtn);
		TextView titleText=(TextView)findViewById(R.id.titleText);
		titleText.setText(R.string.modify);

		userInfoLayout = (RelativeLayout) findViewById(R.id.modify_userinfo_rrl);
		userPasswordLayout = (RelativeLayout) findViewById(R.id.modify_user_password_rrl);
		userPortraitLayout = (RelativeLayout) findViewById(R.id.modify_user_portrait_rrl);
		userNickView = (TextView) findViewById(R.id.user_nick);
		application=ApplicationAttrs.getInstance();
		// The password row is shown only for the normal login type; its listener is still set, but
		// a GONE view receives no clicks.
		if(application.getLoginType()!=application.getLoginNormal()){
			userPasswordLayout.setVisibility(View.GONE);
		}
		String nickName =application.getUserInfo().getNickname();
		// A null nickname leaves the layout's default text in place.
		if(nickName!=null){
			userNickView.setText(nickName);
		}
		userInfoLayout.setOnClickListener(this);
		userPasswordLayout.setOnClickListener(this);
		userPortraitLayout.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.returnBtn:
				ModifyActivity.this.finish();
				break;
			case R.id.modify_userinfo_rrl:
				startActivity(new Intent(ModifyActivity.this,ModifyUserInfoActivity.class));
				break;
			case R.id.modify_user_password_rrl:
				startActivity(new Intent(ModifyActivity.this,ModifyUserPasswordActivity.class));
				break;
			case R.id.modify_user_portrait_rrl:
				startActivity(new Intent(ModifyActivity.this,ModifyUserPortraitActivity.class));
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereads the nickname each time the screen returns to the front, for example after
		// ModifyUserInfoActivity finishes.
		String nickName =application.getUserInfo().getNickname();
		if(nickName!=null){
			userNickView.setText(nickName);
		}
	}
	

}
