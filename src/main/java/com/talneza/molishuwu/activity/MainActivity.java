/*
 * Builds the post-login screen: onCreate wires the five tab areas and the collection edit switch,
 * then calls showTab(TAB_INDEX). showTab is the only place where fragments are added, shown or
 * hidden. The tab number indexes the parallel arrays TAGS, tabImgs, tabDrawables and
 * tabHitDrawables. The edit switch reaches the collection fragment through its tag.
 * onActivityResult hands results back to the share SDK's SSO handler.
 */
package com.talneza.molishuwu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talneza.molishuwu.fragment.MainBookFragment;
import com.talneza.molishuwu.fragment.MainCreaterFragment;
import com.talneza.molishuwu.fragment.MainIndexFragment;
import com.talneza.molishuwu.fragment.MainRankingFragment;
import com.talneza.molishuwu.fragment.MainSettingsFragment;
import com.talneza.yixiaobu.R;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

/**
 * 主界面: the screen after login, a tab bar over five fragments (index, collection, creators,
 * ranking, settings). Each fragment is built on its first showing and then only hidden and shown,
 * so it keeps its state; the shown tab's image is its *_hit drawable.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Each constant is an index into all four parallel arrays, so their orders must match. For
	 * example, TAB_RANK is 3, which gives TAGS[3] "rank", rankTabImg, main_rank and main_rank_hit.
	 */
	private static final int TAB_INDEX = 0, TAB_COLLECT = 1, TAB_CREATER = 2, TAB_RANK = 3, TAB_SETTINGS = 4;
	/**
	 * Fragments are looked up by these tags rather than held in fields. When the FragmentManager
	 * restores fragments after the activity is recreated, showTab therefore finds them and shows
	 * them instead of adding duplicates.
	 */
	private static final String[] TAGS = {"index", "collect", "creater", "rank", "settings"};
	/**
	 * The share descriptor MainSettingsFragment registers its SSO handlers with.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private FragmentManager fm;
	private ImageView[] tabImgs;
	private int[] tabDrawables = {R.drawable.main_index, R.drawable.main_collect, R.drawable.main_creater, R.drawable.main_rank, R.drawable.main_settings};
	private int[] tabHitDrawables = {R.drawable.main_index_hit, R.drawable.main_collect_hit, R.drawable.main_creater_hit, R.drawable.main_rank_hit, R.drawable.main_settings_hit};
	/**
	 * Starts at -1, which matches no tab, so the first showTab call never returns early.
	 */
	private int currentTab = -1;
	/** The collection tab's edit switch: on, books can be picked; off, the picked ones are removed. */
	private TextView collectEditText;
	private boolean isCollectEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tabImgs = new ImageView[]{(ImageView) findViewById(R.id.indexTabImg), (ImageView) findViewById(R.id.collectionTabImg),
				(ImageView) findViewById(R.id.createrTabImg), (ImageView) findViewById(R.id.rankTabImg), (ImageView) findViewById(R.id.settingsTabImg)};
		findViewById(R.id.indexLayout).setOnClickListener(this);
		findViewById(R.id.collectLayout).setOnClickListener(this);
		findViewById(R.id.createrLayout).setOnClickListener(this);
		findViewById(R.id.rankLayout).setOnClickListener(this);
		findViewById(R.id.settingsLayout).setOnClickListener(this);
		collectEditText = (TextView) findViewById(R.id.collectEditText);
		collectEditText.setOnClickListener(this);

		fm = getSupportFragmentManager();
		showTab(TAB_INDEX);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.indexLayout:
			showTab(TAB_INDEX);
			break;
		case R.id.collectLayout:
			showTab(TAB_COLLECT);
			break;
		case R.id.createrLayout:
			showTab(TAB_CREATER);
			break;
		case R.id.rankLayout:
			showTab(TAB_RANK);
			break;
		case R.id.settingsLayout:
			showTab(TAB_SETTINGS);
			break;
		// The collection fragment is always there when this is tapped, because showTab makes
		// collectEditText visible only while the collection tab is shown. isCollectEdit is not
		// reset by switching tabs.
		case R.id.collectEditText:
			isCollectEdit = !isCollectEdit;
			collectEditText.setText(isCollectEdit ? R.string.MainCollectFinish : R.string.MainCollectEdit);
			((MainBookFragment) fm.findFragmentByTag(TAGS[TAB_COLLECT])).setIsAdapterDelete(isCollectEdit);
			break;
		}
	}

	/**
	 * Called only from showTab, and only when no fragment with that tab's tag exists yet. The
	 * default branch covers TAB_INDEX.
	 */
	private Fragment newFragment(int tab) {
		switch (tab) {
		case TAB_COLLECT:
			// Every String in the bundle is sent with the request, as is the url.
			Bundle bundle = new Bundle();
			bundle.putString("languageID", getString(R.string.appLanguageID));
			return MainBookFragment.newInstance("/data/moli/getUserMoliCollect", bundle);
		case TAB_CREATER:
			return MainCreaterFragment.newInstance();
		case TAB_RANK:
			return MainRankingFragment.newInstance();
		case TAB_SETTINGS:
			return MainSettingsFragment.newInstance();
		default:
			return MainIndexFragment.newInstance();
		}
	}

	private void showTab(int tab) {
		// Tapping the tab that is already shown does nothing.
		if (tab == currentTab) {
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();
		// Walks all five tags. The first time the user switches from index to collection, the
		// index fragment is hidden, the collection fragment is created and added, the three tabs
		// never opened are skipped, and every tab image is reset.
		for (int i = 0; i < TAGS.length; i++) {
			Fragment fragment = fm.findFragmentByTag(TAGS[i]);
			if (i == tab) {
				if (fragment == null) {
					ft.add(R.id.content_frame, newFragment(i), TAGS[i]);
				} else {
					ft.show(fragment);
				}
			} else if (fragment != null) {
				ft.hide(fragment);
			}
			tabImgs[i].setImageResource(i == tab ? tabHitDrawables[i] : tabDrawables[i]);
		}
		ft.commit();
		// The edit switch is visible only on the collection tab.
		collectEditText.setVisibility(tab == TAB_COLLECT ? View.VISIBLE : View.GONE);
		currentTab = tab;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
