/*
 * Shows the word-matching levels on two pages of a ViewPager, each page a fragment view that
 * receives the same level list. onCreate builds both pages. getData then shows the loading dialog
 * and fetches the list on a background thread, parsing the reply's msg field into MatchWordLevel
 * objects. MyHandler passes the list to both pages on success (message 0) or shows a failure toast
 * (message 1), and it dismisses the dialog either way. Tapping a tab text switches pages, and
 * onPageSelected restyles both tabs so the current page's tab is highlighted.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.adapter.ViewPagerAdapter;
import com.talneza.molishuwu.fragment.MatchWordLevelFragment1;
import com.talneza.molishuwu.fragment.MatchWordLevelFragment2;
import com.talneza.molishuwu.model.MatchWordLevel;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MatchWordLevelActivity extends BaseActivity implements View.OnClickListener,
		ViewPager.OnPageChangeListener{

	//数据部分
	private Context context;
	private LoadingDialog dialog;
	private MyHandler handler;
	/**
	 * Replaced as a whole by the worker thread rather than filled in place; the handler reads it
	 * after message 0.
	 */
	private List<MatchWordLevel> dataList=new ArrayList<MatchWordLevel>();
	
	//视图部分
	private TextView leftText;
	private TextView rightText;
	private ViewPager viewPager;
	
	//Adapter部分
	private ViewPagerAdapter adapter;
	private MatchWordLevelFragment1 levelFragment1;
	private MatchWordLevelFragment2 levelFragment2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matchword_level);
		
		//绑定xml，初始化控件
		context=MatchWordLevelActivity.this;
		handler=new MyHandler(Looper.myLooper());
		dialog=new LoadingDialog(context, true, null);
		leftText=(TextView) findViewById(R.id.leftText);
		rightText=(TextView) findViewById(R.id.rightText);
		viewPager=(ViewPager) findViewById(R.id.viewPager);
		
		leftText.setOnClickListener(this);
		rightText.setOnClickListener(this);

		//ViewPager绑定数据，初始化adapter
		List<View> viewList=new ArrayList<View>();
		// Both pages share this activity's loading dialog.
		levelFragment1=new MatchWordLevelFragment1(context,dialog);
		levelFragment2=new MatchWordLevelFragment2(context,dialog);
		viewList.add(levelFragment1);
		viewList.add(levelFragment2);
		
		adapter=new ViewPagerAdapter(viewList);
		// Page 0 is levelFragment1 and page 1 is levelFragment2, matching the indexes used in
		// onClick and onPageSelected.
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(this);
		
		//获取数据
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftText:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rightText:
			viewPager.setCurrentItem(1);
			break;
		}
	}
	
	//查询网络获取数据
	private void getData(){
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response;
				try {
					MainService mainService=new MainService();
					response=mainService.post(context, "/data/matchWord/getLevelList", null);
					// A reply that is not JSON, has no msg field or fails to parse throws here and
					// leads to message 1 instead of 0.
					dataList=new JsonToModelList().analyze(new JSONObject(response).getString("msg"), MatchWordLevel.class);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	
	//handler部分
	private class MyHandler extends Handler{
		
		public MyHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				// The pages are set to null in onDestroy, so a reply arriving after that is
				// dropped here; the dialog check below covers the same case.
				if(levelFragment1==null||levelFragment2==null){
					return;
				}
				levelFragment1.replace(dataList);
				levelFragment2.replace(dataList);
			}else{
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_LONG).show();
			}
			if(dialog!=null){
				dialog.dismiss();
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Any position other than 0 is styled as the right page; with two pages that is position
		// 1.
		if(position==0){
			leftText.setBackgroundResource(R.drawable.viewpager_left_hit);
			leftText.setTextColor(ContextCompat.getColor(context, R.color.white));
			rightText.setBackgroundResource(R.drawable.viewpager_right);
			rightText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
		}else{
			leftText.setBackgroundResource(R.drawable.viewpager_left);
			leftText.setTextColor(ContextCompat.getColor(context, R.color.mainColor));
			rightText.setBackgroundResource(R.drawable.viewpager_right_hit);
			rightText.setTextColor(ContextCompat.getColor(context, R.color.white));
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
	@Override
	public void onPageScrollStateChanged(int state) {}
	
	@Override
	protected void onDestroy() {
		setContentView(R.layout.view_null);
		dialog.dismiss();
		dialog=null;
		leftText=null;
		rightText=null;
		viewPager=null;
		adapter=null;
		// Each page's own onDestroy runs before its field is nulled, and the null fields let
		// MyHandler ignore a late reply.
		levelFragment1.onDestroy();
		levelFragment2.onDestroy();
		levelFragment1=null;
		levelFragment2=null;
		super.onDestroy();
	}
	
}
