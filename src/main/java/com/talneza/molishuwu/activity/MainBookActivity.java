/*
 * Shows a titled list screen from its Intent: "title" fills the shared title bar, and "url" with
 * the "requestExtraMap" bundle are passed to a MainBookFragment placed in contentLayout.
 */
package com.talneza.molishuwu.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talneza.molishuwu.fragment.MainBookFragment;
import com.talneza.yixiaobu.R;

/**
 * 书籍列表页：标题取自 "title"，列表由 MainBookFragment 按 "url" 和 "requestExtraMap" 请求
 */
public class MainBookActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView and set after it, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main_book);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);

		((TextView) findViewById(R.id.titleText)).setText(getIntent().getStringExtra("title"));
		// Hides the shared title layout's extra image, since this screen only needs the return
		// button.
		findViewById(R.id.otherImg).setVisibility(View.GONE);
		findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.contentLayout, MainBookFragment.newInstance(getIntent().getStringExtra("url"),
				getIntent().getBundleExtra("requestExtraMap")));
		ft.commit();
	}
}
