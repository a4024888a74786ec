/*
 * Shows the about screen with a return button and the app's version name filled into the
 * aboutTitle string.
 */
package com.talneza.molishuwu.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talneza.yixiaobu.R;

public class MainSettingAboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);  
		setContentView(R.layout.activity_main_about);  
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title); 

        findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        TextView titleText = (TextView) findViewById(R.id.titleText);
        TextView aboutTitleText = (TextView) findViewById(R.id.aboutTitleText);
        titleText.setText(R.string.about);
		// If the package lookup fails, the stack trace is printed and aboutTitleText keeps
		// whatever text the layout gave it.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			aboutTitleText.setText(String.format(getString(R.string.aboutTitle), info.versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
