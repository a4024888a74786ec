/*
 * Opens the puzzle and lucky-wheel screens. The lucky wheel is gated by ApplicationAttrs'
 * getYxbSwitch().getLucky(), where only 1 opens it. The switch is read once in onCreate to choose
 * the icon, and again on each tap to decide whether to navigate.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.yixiaobu.R;

/**
 * 娱乐：拼图和幸运转盘
 * */
public class MainEnjoyActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private ImageView puzzleImg, luckyImg, returnBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enjoy);
		context = this;
		
		puzzleImg = (ImageView) findViewById(R.id.puzzleImg);
		luckyImg = (ImageView) findViewById(R.id.luckyImg);
		returnBtn = (ImageView) findViewById(R.id.returnBtn);
		// Any value other than 1 shows the locked icon. Otherwise the layout's own image stays.
		if (ApplicationAttrs.getInstance().getYxbSwitch().getLucky() != 1) {
			//设置锁定
			luckyImg.setImageResource(R.drawable.activity_enjoy_lucky_lock);
		}
		
		puzzleImg.setOnClickListener(this);
		luckyImg.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.puzzleImg: {
				//跳转至我的拼图
				startActivity(new Intent(context, MainEnjoyPuzzleActivity.class));
				break;
			}
			case R.id.luckyImg: {
				// Read again at tap time, so a switch value that changed after onCreate decides
				// the outcome, even though the icon chosen earlier stays as it was.
				if (ApplicationAttrs.getInstance().getYxbSwitch().getLucky() == 1) {
					startActivity(new Intent(context, MainEnjoyLuckyActivity.class));
				} else {
					// When locked, the server-given description is shown instead of opening the
					// screen.
					Toast.makeText(context, ApplicationAttrs.getInstance().getYxbSwitch().getLucky_description(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case R.id.returnBtn: {
				finish();
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops the view references before the base class removes the activity from
		// ApplicationAttrs' list.
		puzzleImg = null;
		luckyImg = null;
		returnBtn = null;
		super.onDestroy();
	}
}
