/*
 * Shop page with two entries. The puzzle tile asks the host MainPackageActivity to show its scene
 * fragment. The lucky tile opens the lucky activity only when the ApplicationAttrs switch value is
 * 1, and otherwise shows that switch's description in a toast. The lock image is chosen once at
 * construction, while each click checks the switch again.
 */
package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talneza.molishuwu.activity.MainEnjoyLuckyActivity;
import com.talneza.molishuwu.activity.MainPackageActivity;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.yixiaobu.R;

/**
 * 商城
 * */
public class MainPackageFragmentShop extends RelativeLayout implements View.OnClickListener {
	
	private Context context;
	private View view;
	private LayoutInflater inflater;
	
	private ImageView puzzleImg;
	private ImageView luckyImg;
	
	public MainPackageFragmentShop(Context context) {
		super(context);
		this.context = context;
		
		InitView();
	}
	
	private void InitView() {
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.activity_main_package_fragment_shop, new LinearLayout(context), false);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Called on this layout, so it finds views inside the inflated child added just above.
		puzzleImg = (ImageView) findViewById(R.id.puzzleImg);
		luckyImg = (ImageView) findViewById(R.id.luckyImg);
		if (ApplicationAttrs.getInstance().getYxbSwitch().getLucky() != 1) {
			//设置锁定
			luckyImg.setImageResource(R.drawable.activity_enjoy_lucky_lock);
		}
		
		puzzleImg.setOnClickListener(this);
		luckyImg.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.puzzleImg: {
				//跳转至我的拼图
				((MainPackageActivity) context).showSceneFragment();
				break;
			}
			case R.id.luckyImg: {
				// The switch is read again at click time, so a changed value is honored here even
				// though the tile image was set only once.
				if (ApplicationAttrs.getInstance().getYxbSwitch().getLucky() == 1) {
					context.startActivity(new Intent(context, MainEnjoyLuckyActivity.class));
				} else {
					Toast.makeText(context, ApplicationAttrs.getInstance().getYxbSwitch().getLucky_description(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
	
	/**
	 * Only nulls the fields; the click listeners set in InitView stay attached.
	 */
	public void onDestroy() {
		view = null;
		puzzleImg = null;
		luckyImg = null;
	}
	
}
