package com.talneza.molishuwu.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talneza.molishuwu.fragment.MainPackageFragmentItem;
import com.talneza.molishuwu.fragment.MainPackageFragmentShop;
import com.talneza.molishuwu.fragment.MainPackageFragmentShopScene;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.yixiaobu.R;

/**
 * Hosts three page views stacked in one container, with only one visible at a time. The left
 * button shows fragment1. The right button shows fragment2 or fragment3, depending on
 * isShowFragment3.
 */
public class MainPackageActivity extends BaseActivity implements View.OnClickListener{
	private Context context;
	private boolean isShowFragment3;
	private ImageView returnImg,leftImg,rightImg;
	private RelativeLayout viewPager;
	private MainPackageFragmentItem fragment1;
	private MainPackageFragmentShop fragment2;
	private MainPackageFragmentShopScene fragment3;
	private LoadingDialog dialog;
	private String sceneID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_package);
		context = this;
		dialog = new LoadingDialog(context, true, null);

		// A non-null sceneID makes the activity open on fragment3. It also stops the back key from
		// stepping back to fragment2.
		sceneID = getIntent().getStringExtra("sceneID");
		viewPager = (RelativeLayout) findViewById(R.id.viewPager);
		returnImg = (ImageView) findViewById(R.id.returnImg);
		leftImg = (ImageView) findViewById(R.id.leftImg);
		rightImg = (ImageView) findViewById(R.id.rightImg);
		
  		fragment1 = new MainPackageFragmentItem(context);
		fragment2 = new MainPackageFragmentShop(context);
		fragment3 = new MainPackageFragmentShopScene(context, sceneID);
		// All three views share the viewPager container, so hiding 2 and 3 leaves fragment1 as the
		// starting page.
		fragment2.setVisibility(View.GONE);
		fragment3.setVisibility(View.GONE);
		viewPager.addView(fragment1);
		viewPager.addView(fragment2);
		viewPager.addView(fragment3);
		
		returnImg.setOnClickListener(this);
		leftImg.setOnClickListener(this);
		rightImg.setOnClickListener(this);
		if (sceneID != null) {
			((MainPackageActivity) context).showFragment3AndChangeImg();
		}
	}
	public static MainPackageActivity newInstance() {
		MainPackageActivity f = new MainPackageActivity();
		return f;
	}
	public void showFragment3() {
		isShowFragment3 = true;
		fragment1.setVisibility(View.GONE);
		fragment2.setVisibility(View.GONE);
		fragment3.setVisibility(View.VISIBLE);
	}
	public void showFragment3AndChangeImg() {
		showFragment3();
		leftImg.setImageResource(R.drawable.matchword_package_left1);
		rightImg.setImageResource(R.drawable.matchword_package_left2_hit);
	}
	public void hideFragment3() {
		isShowFragment3 = false;
		fragment1.setVisibility(View.GONE);
		fragment2.setVisibility(View.VISIBLE);
		fragment3.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnImg:
			finish();
			break;
		case R.id.leftImg:
			fragment1.setVisibility(View.VISIBLE);
			fragment2.setVisibility(View.GONE);
			fragment3.setVisibility(View.GONE);
			leftImg.setImageResource(R.drawable.matchword_package_left1_hit);
			rightImg.setImageResource(R.drawable.matchword_package_left2);
			break;
		case R.id.rightImg:
			fragment1.setVisibility(View.GONE);
			// The right button returns to whichever of fragment2 or fragment3 was last chosen
			// through showFragment3 or hideFragment3.
			if (isShowFragment3) {
				fragment2.setVisibility(View.GONE);
				fragment3.setVisibility(View.VISIBLE);
			} else {
				fragment2.setVisibility(View.VISIBLE);
				fragment3.setVisibility(View.GONE);
			}
			leftImg.setImageResource(R.drawable.matchword_package_left1);
			rightImg.setImageResource(R.drawable.matchword_package_left2_hit);
			break;
		}
	}
	public void showDialog() {
		if (dialog != null) {
			dialog.show();
		}
	}
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	public MainPackageFragmentItem getFragment1() {
		return fragment1;
	}
	public MainPackageFragmentShop getFragment2() {
		return fragment2;
	}
	public MainPackageFragmentShopScene getFragment3() {
		return fragment3;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps from fragment3 to fragment2 only when the activity was not opened with a
		// sceneID. Otherwise the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
				&& fragment3.isShown() && sceneID == null) {  
			hideFragment3();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// fragment1 and fragment3 reload on every resume. fragment2 is not refreshed here.
		if (fragment1 != null) {fragment1.getData();}
		if (fragment3 != null) {fragment3.getData();}
	}
	@Override
	protected void onDestroy() {
		// Replacing the content view detaches the three views before their own onDestroy runs.
		setContentView(R.layout.view_null);
		fragment1.onDestroy();
		fragment2.onDestroy();
		fragment3.onDestroy();
		returnImg = null;leftImg = null;rightImg = null;
		viewPager = null;fragment1 = null;fragment2 = null;fragment3 = null;
		dialog = null;
		super.onDestroy();
	}
}
