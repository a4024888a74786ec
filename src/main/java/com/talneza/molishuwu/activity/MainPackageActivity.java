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
 * button shows itemFragment. The right button shows shopFragment or sceneFragment, depending on
 * isShowSceneFragment.
 */
public class MainPackageActivity extends BaseActivity implements View.OnClickListener{
	private Context context;
	private boolean isShowSceneFragment;
	private ImageView returnImg,leftImg,rightImg;
	private RelativeLayout viewPager;
	private MainPackageFragmentItem itemFragment;
	private MainPackageFragmentShop shopFragment;
	private MainPackageFragmentShopScene sceneFragment;
	private LoadingDialog dialog;
	private String sceneID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_package);
		context = this;
		dialog = new LoadingDialog(context, true, null);

		// A non-null sceneID makes the activity open on sceneFragment. It also stops the back key from
		// stepping back to shopFragment.
		sceneID = getIntent().getStringExtra("sceneID");
		viewPager = (RelativeLayout) findViewById(R.id.viewPager);
		returnImg = (ImageView) findViewById(R.id.returnImg);
		leftImg = (ImageView) findViewById(R.id.leftImg);
		rightImg = (ImageView) findViewById(R.id.rightImg);
		
  		itemFragment = new MainPackageFragmentItem(context);
		shopFragment = new MainPackageFragmentShop(context);
		sceneFragment = new MainPackageFragmentShopScene(context, sceneID);
		// All three views share the viewPager container, so hiding the other two leaves itemFragment as the
		// starting page.
		shopFragment.setVisibility(View.GONE);
		sceneFragment.setVisibility(View.GONE);
		viewPager.addView(itemFragment);
		viewPager.addView(shopFragment);
		viewPager.addView(sceneFragment);
		
		returnImg.setOnClickListener(this);
		leftImg.setOnClickListener(this);
		rightImg.setOnClickListener(this);
		if (sceneID != null) {
			((MainPackageActivity) context).showSceneFragmentAndChangeImg();
		}
	}
	public static MainPackageActivity newInstance() {
		MainPackageActivity f = new MainPackageActivity();
		return f;
	}
	public void showSceneFragment() {
		isShowSceneFragment = true;
		itemFragment.setVisibility(View.GONE);
		shopFragment.setVisibility(View.GONE);
		sceneFragment.setVisibility(View.VISIBLE);
	}
	public void showSceneFragmentAndChangeImg() {
		showSceneFragment();
		leftImg.setImageResource(R.drawable.matchword_package_left1);
		rightImg.setImageResource(R.drawable.matchword_package_left2_hit);
	}
	public void hideSceneFragment() {
		isShowSceneFragment = false;
		itemFragment.setVisibility(View.GONE);
		shopFragment.setVisibility(View.VISIBLE);
		sceneFragment.setVisibility(View.GONE);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.returnImg:
			finish();
			break;
		case R.id.leftImg:
			itemFragment.setVisibility(View.VISIBLE);
			shopFragment.setVisibility(View.GONE);
			sceneFragment.setVisibility(View.GONE);
			leftImg.setImageResource(R.drawable.matchword_package_left1_hit);
			rightImg.setImageResource(R.drawable.matchword_package_left2);
			break;
		case R.id.rightImg:
			itemFragment.setVisibility(View.GONE);
			// The right button returns to whichever of shopFragment or sceneFragment was last chosen
			// through showSceneFragment or hideSceneFragment.
			if (isShowSceneFragment) {
				shopFragment.setVisibility(View.GONE);
				sceneFragment.setVisibility(View.VISIBLE);
			} else {
				shopFragment.setVisibility(View.VISIBLE);
				sceneFragment.setVisibility(View.GONE);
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
	public MainPackageFragmentItem getItemFragment() {
		return itemFragment;
	}
	public MainPackageFragmentShop getShopFragment() {
		return shopFragment;
	}
	public MainPackageFragmentShopScene getSceneFragment() {
		return sceneFragment;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps from sceneFragment to shopFragment only when the activity was not opened with a
		// sceneID. Otherwise the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
				&& sceneFragment.isShown() && sceneID == null) {  
			hideSceneFragment();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// itemFragment and sceneFragment reload on every resume. shopFragment is not refreshed here.
		if (itemFragment != null) {itemFragment.getData();}
		if (sceneFragment != null) {sceneFragment.getData();}
	}
	@Override
	protected void onDestroy() {
		// Replacing the content view detaches the three views before their own onDestroy runs.
		setContentView(R.layout.view_null);
		itemFragment.onDestroy();
		shopFragment.onDestroy();
		sceneFragment.onDestroy();
		returnImg = null;leftImg = null;rightImg = null;
		viewPager = null;itemFragment = null;shopFragment = null;sceneFragment = null;
		dialog = null;
		super.onDestroy();
	}
}
