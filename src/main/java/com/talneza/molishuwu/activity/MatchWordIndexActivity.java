/*
 * Start screen for the word-matching game: tapping either the fish image or the start button opens
 * MatchWordLevelActivity. The start button pulses in a loop. The first run is posted 2 s after
 * creation, and each time the animation ends, the same runnable is posted again 3 s later.
 * onDestroy sets startBtn to null, so a pending run does nothing and the loop stops.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talneza.yixiaobu.R;

public class MatchWordIndexActivity extends BaseActivity {
	
	//数据部分
	private Context context;
	
	//视图部分
	private ImageView startBtn;

	private Runnable startBtnAnimation = new Runnable() {
		@Override
		public void run() {
			if(startBtn!=null){
				// The animation is loaded fresh on each run; fill-after keeps the button in its
				// end state until the next run starts.
				AnimationSet layoutAnimation=(AnimationSet)AnimationUtils.loadAnimation(context, R.drawable.animation_show_tools_text);
				layoutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						startBtn.postDelayed(startBtnAnimation,3000);
					}
				});
				layoutAnimation.setFillAfter(true);
				startBtn.startAnimation(layoutAnimation);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matchword);
		
		//绑定xml，初始化控件
		context=MatchWordIndexActivity.this;
		
		//设置监听
		findViewById(R.id.fishImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MatchWordIndexActivity.this,MatchWordLevelActivity.class));
			}
		});
		
		startBtn=(ImageView) findViewById(R.id.startBtn);
		startBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MatchWordIndexActivity.this,MatchWordLevelActivity.class));
			}
		});
		startBtn.postDelayed(startBtnAnimation,2000);
	}
	
	@Override
	protected void onDestroy() {
		setContentView(R.layout.view_null);
		startBtn=null;
		super.onDestroy();
	}
}
