/*
 * Shows the ranking screen: a header with the user's score, coin count, their ranks, avatar,
 * nickname and level, above a two-page pager holding a score ranking and a coin ranking. The whole
 * view is inflated once in onCreate, and onCreateView just returns it. Each onResume refreshes the
 * user record and the level list on a worker thread and works out which level the score falls in.
 * It then posts message 0 to MyHandler on the UI thread, which fills the header and passes the
 * level list to both ranking pages. Tapping the left and right images or swiping changes the page,
 * and onPageSelected keeps the two images' highlight in step with it.
 */
package com.talneza.molishuwu.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.adapter.ViewPagerAdapter;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.model.UserLevel;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainRankingFragment extends BaseFragment implements View.OnClickListener,
		ViewPager.OnPageChangeListener {

	private Context mContext;
	
	private LayoutInflater inflater;

	private View view;

	private MyHandler handler;
	/**
	 * Converts dp values to pixels for the avatar's top margin.
	 */
	private DisplayUtil displayUtil = new DisplayUtil();

	private ImageView leftImg;
	private ImageView rightImg;
	
	private ViewPager viewPager;
	private ViewPagerAdapter adapter;
	private MainRankingFragmentFragment scoreFragment;
	private MainRankingFragmentFragment coinFragment;
	
	private ImageView portraitBgImg;
	private ImageView portraitImg;
	private ImageView levelImg;
	private TextView nickText;
	private TextView levelText;
	private TextView scoreText;
	private TextView scoreRankText;
	private TextView coinText;
	private TextView coinRankText;
	
	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;

	/**
	 * Replaced from the worker thread in onResume and read by MyHandler only after message 0
	 * arrives; the initial empty object keeps it non-null before the first load.
	 */
	private UserInfo userInfo = new UserInfo();
	private List<UserLevel> levelList = new ArrayList<UserLevel>();
	/**
	 * Holds one past the index of the level to show; the header reads levelList at levelPosition -
	 * 1.
	 */
	private int levelPosition;

	public static MainRankingFragment newInstance() {
		MainRankingFragment fragment = new MainRankingFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		inflater = LayoutInflater.from(mContext);
		// Bound to the looper of the thread running onCreate, the UI thread, so MyHandler can
		// update the header views.
		handler = new MyHandler(Looper.myLooper());
		imageOptions = new ImageOptions().createOptions();
		imageLoader = ImageLoader.getInstance();
		
		// The ImageLoader is a shared singleton, so it is set up with the default configuration
		// only if nothing has initialised it yet.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
		}
		view = inflater.inflate(R.layout.activity_main_rank, new LinearLayout(mContext), false);
		leftImg = (ImageView) view.findViewById(R.id.leftImg);
		rightImg = (ImageView) view.findViewById(R.id.rightImg);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		portraitBgImg = (ImageView) view.findViewById(R.id.portraitBgImg);
		portraitImg = (ImageView) view.findViewById(R.id.portraitImg);
		levelImg = (ImageView) view.findViewById(R.id.levelImg);
		nickText = (TextView) view.findViewById(R.id.nickText);
		scoreText = (TextView) view.findViewById(R.id.scoreText);
		scoreRankText = (TextView) view.findViewById(R.id.scoreRankText);
		coinText = (TextView) view.findViewById(R.id.coinText);
		coinRankText = (TextView) view.findViewById(R.id.coinRankText);
		levelText = (TextView) view.findViewById(R.id.levelText);
		
		leftImg.setOnClickListener(this);
		rightImg.setOnClickListener(this);
		
		List<View> viewList = new ArrayList<View>();
		// Type 1 pages through the score ranking and type 2 through the coin ranking; their order
		// in the list gives them pager indices 0 and 1, which onClick and onPageSelected rely on.
		scoreFragment = new MainRankingFragmentFragment(mContext, 1);
		coinFragment = new MainRankingFragmentFragment(mContext, 2);
		viewList.add(scoreFragment);
		viewList.add(coinFragment);
		adapter = new ViewPagerAdapter(viewList);
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		new Thread(new Runnable() {
			public void run() {
				try {
					// The header reads the user from ApplicationAttrs right after getMyself, so it
					// shows whatever record that call leaves there.
					new UserService().getMyself(mContext);
					userInfo = ApplicationAttrs.getInstance().getUserInfo();
					// The level list is posted with no request parameters.
					String responseText = new MainService().post(mContext, "/data/matchWord/getUserLevelList", null);
					JSONObject json = new JSONObject(responseText);
					levelList = new JsonToModelList().analyze(json.getString("msg"), UserLevel.class);
					// levelPosition becomes the index of the first level whose minScore exceeds
					// the user's total score, and the shown level is the one before it. For
					// example, with minScores 0, 100, 300 and a score of 150, levelPosition is 2
					// and level 1 is shown.
					levelPosition = -1;
					for (int i = 0; i < levelList.size(); i++) {
						if (levelList.get(i).getMinScore() > userInfo.getMatchWordTotalScore()) {
							levelPosition = i;
							break;
						}
					}
					// No minScore above the score maps to the size, so the last level is shown. A
					// score below the first minScore leaves 0, and no level is shown.
					if (levelPosition == -1) {
						levelPosition = levelList.size();
					}
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					// Failure sends 9999, which MyHandler ignores, so the header keeps its
					// previous values and no error is shown.
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the view built in onCreate rather than inflating a new one.
		return view;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftImg:
			viewPager.setCurrentItem(0);
			break;
		case R.id.rightImg:
			viewPager.setCurrentItem(1);
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Page 0 highlights the left image with its _hit drawable, and page 1 highlights the right
		// one.
		if (position == 0) {
			leftImg.setImageResource(R.drawable.activity_main_rank_left_hit);
			rightImg.setImageResource(R.drawable.activity_main_rank_right);
		} else {
			leftImg.setImageResource(R.drawable.activity_main_rank_left);
			rightImg.setImageResource(R.drawable.activity_main_rank_right_hit);
		}
	}

	private class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				scoreText.setText(String.format(mContext.getString(R.string.MainRankScore), userInfo.getMatchWordTotalScore()));
				scoreRankText.setText(String.format(mContext.getString(R.string.MainRankRank), userInfo.getMatchWordTotalScoreRank()));
				coinText.setText(String.format(mContext.getString(R.string.MainRankCoin), userInfo.getCoinNum()));
				coinRankText.setText(String.format(mContext.getString(R.string.MainRankRank), userInfo.getCoinNumRank()));
				
				// Sex "1" gets an 18dp top margin for the avatar and the _f background; any other
				// value, including null, gets 16dp and the _m background.
				if (userInfo.getSex() != null && userInfo.getSex().equals("1")) {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) portraitImg.getLayoutParams();
					params.setMargins(0, displayUtil.dp2px(mContext, 18), 0, 0);
					portraitImg.setLayoutParams(params);
					portraitBgImg.setBackgroundResource(R.drawable.main_settings_avatar_bg_f);
				} else {
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) portraitImg.getLayoutParams();
					params.setMargins(0, displayUtil.dp2px(mContext, 16), 0, 0);
					portraitImg.setLayoutParams(params);
					portraitBgImg.setBackgroundResource(R.drawable.main_settings_avatar_bg_m);
				}
				// A guest login shows the none drawable and a guest label with the user id; other
				// logins load the portrait through UserService and show the nickname.
				if (ApplicationAttrs.getInstance().getLoginType() == ApplicationAttrs.getInstance().getLoginGuset()) {
					portraitImg.setImageResource(R.drawable.none);
					nickText.setText(mContext.getString(R.string.MainSettingGuest) + ": " + userInfo.getId());
				} else {
					new UserService().getPortrait(mContext, portraitImg);
					nickText.setText(userInfo.getNickname());
				}
				// Nothing is shown for levelPosition 0, and nothing with fewer than two levels
				// even when levelPosition is 1. For example, with three levels and levelPosition 3
				// the last level is used: its name is cut to its first character and its image is
				// loaded from the appIpUpload prefix joined to its img path.
				if (levelPosition > 0 && levelList.size() > 1) {
					levelText.setText("Lv . " + levelList.get(levelPosition - 1).getName().substring(0, 1));
					imageLoader.displayImage(mContext.getString(R.string.appIpUpload) + levelList.get(levelPosition - 1).getImg(), levelImg, imageOptions);
				}
				
				// Both ranking pages get the same level list on every successful load, after the
				// header is filled.
				scoreFragment.getAdapter().replaceLevelList(levelList);
				coinFragment.getAdapter().replaceLevelList(levelList);
			}
		}

	}

}
