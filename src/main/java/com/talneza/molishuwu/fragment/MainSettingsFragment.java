/*
 * Settings tab that shows the user's avatar, nickname and word-match level progress, and routes
 * taps on seven icons to other screens, a share popup, the store page or a cache wipe. onCreate
 * inflates the whole view once and registers the share handlers, and onCreateView only returns
 * that view. Each onResume first draws from cached user data. A worker thread then refreshes the
 * user and the level list and posts message 1 to MyHandler, which calls setView again on the main
 * thread. levelList and levelPosition are the state that thread and setView share.
 */
package com.talneza.molishuwu.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.activity.MainSettingAboutActivity;
import com.talneza.molishuwu.activity.MainSettingFeedbackActivity;
import com.talneza.molishuwu.activity.MainSettingMoreActivity;
import com.talneza.molishuwu.activity.ModifyActivity;
import com.talneza.molishuwu.activity.WebviewActivity;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.model.UserLevel;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.FileUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.weidgets.SharePop;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainSettingsFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set from getActivity() in onCreate and used for intents, toasts and strings, including on
	 * the worker thread in onResume.
	 */
	private Context context;
	private LayoutInflater inflater;
	private View view;

	/**
	 * Bound to the looper of the thread running onCreate, which is the main thread, so setView
	 * runs there when the worker posts to it.
	 */
	private MyHandler handler;
	private FileUtil util = new FileUtil();
	/**
	 * Folder emptied by the clear icon: the external storage root plus the appDirectory string and
	 * a trailing slash.
	 */
	private String path;

	private DisplayImageOptions imageOptions;
	private ImageLoader imageLoader;

	// 头像与昵称
	private ImageView portraitImg;
	private TextView nickText;
	// 当前等级与下一等级的图片、名称
	private ImageView levelImg1, levelImg2;
	private TextView levelText1, levelText2;
	// 升级进度
	private TextView progressText;
	private ProgressBar progressBar;
	// 帮助、关于、分享、评分、反馈、清理缓存、设置
	private ImageView settingImg, helpImg, aboutImg, shareImg, rateImg,
			feedbackImg, clearImg;
	// 用于接收用户服务器端等级个所需的分数数据
	private UserInfo userInfo = new UserInfo();
	/**
	 * Filled in onResume. setView reads it by index through levelPosition and draws no level data
	 * while it holds fewer than two entries.
	 */
	private List<UserLevel> levelList = new ArrayList<UserLevel>();
	/**
	 * Index of the first level whose minScore is above the user's score, or the list size when
	 * there is none. setView takes this index minus one as the current level.
	 */
	private int levelPosition;

	/**
	 * onCreate puts the Sina SSO handler on this service's config, and onActivityResult looks
	 * handlers up there by request code.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	public static MainSettingsFragment newInstance() {
		MainSettingsFragment fragment = new MainSettingsFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		inflater = LayoutInflater.from(context);
		handler = new MyHandler(Looper.myLooper());
		// 图片缓存文件夹
		path = Environment.getExternalStorageDirectory()
				+ getString(R.string.appDirectory) + "/";

		imageOptions = new ImageOptions().createOptions();
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is given the default configuration only
		// if no other code has initialised it yet.
		if (!imageLoader.isInited()) {
			imageLoader
					.init(ImageLoaderConfiguration.createDefault(context));
		}

		// Inflated here rather than in onCreateView so that the widgets exist before onResume
		// calls setView. The throwaway parent only supplies layout params, because attachToRoot is
		// false.
		view = inflater.inflate(R.layout.activity_main_settings_fragment,
				new LinearLayout(context), false);

		levelImg1 = (ImageView) view.findViewById(R.id.levelImg1);
		levelImg2 = (ImageView) view.findViewById(R.id.levelImg2);

		levelText1 = (TextView) view.findViewById(R.id.levelText1);
		levelText2 = (TextView) view.findViewById(R.id.levelText2);

		progressText = (TextView) view.findViewById(R.id.progressText);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// 七大功能按钮
		helpImg = (ImageView) view.findViewById(R.id.helpImg);
		aboutImg = (ImageView) view.findViewById(R.id.aboutImg);
		shareImg = (ImageView) view.findViewById(R.id.shareImg);
		rateImg = (ImageView) view.findViewById(R.id.rateImg);
		feedbackImg = (ImageView) view.findViewById(R.id.feedbackImg);
		clearImg = (ImageView) view.findViewById(R.id.clearImg);
		settingImg = (ImageView) view.findViewById(R.id.settingImg);

		portraitImg = (ImageView) view.findViewById(R.id.portraitImg);
		nickText = (TextView) view.findViewById(R.id.nickText);

		// 添加腾讯QQ分享
		String appID = getString(R.string.appQQID1);
		String appKey = getString(R.string.appQQKey1);
		// QQ and QQ Zone are registered with the same app ID and key.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(getActivity(), appID,
				appKey);
		// 回调用户分享内容的跳转页面
		qqSsoHandler.setTargetUrl(getString(R.string.website));
		qqSsoHandler.addToSocialSDK();
		// 添加QQ空间分享
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(getActivity(),
				appID, appKey);
		qZoneSsoHandler.addToSocialSDK();

		// 添加微信、微信朋友圈
		String appId = getString(R.string.appWeiXinID1);
		String appSecret = getString(R.string.appWeiXinSecret1);
		// 添加微信APP
		UMWXHandler wxHandler = new UMWXHandler(getActivity(), appId,
				appSecret);
		wxHandler.addToSocialSDK();
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(getActivity(), appId,
				appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		// 设置新浪微博SSO授权
		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// 设置头像及七大功能图标监听事件
		portraitImg.setOnClickListener(this);
		helpImg.setOnClickListener(this);
		aboutImg.setOnClickListener(this);
		shareImg.setOnClickListener(this);
		rateImg.setOnClickListener(this);
		feedbackImg.setOnClickListener(this);
		clearImg.setOnClickListener(this);
		settingImg.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settingImg:
			startActivity(new Intent(context,
					MainSettingMoreActivity.class));
			break;
		case R.id.portraitImg:
			// Profile editing opens only for a logged-in, non-guest user: user info must be
			// present and the login type must be neither -1 nor the guest type. Other taps are
			// ignored.
			if (null != ApplicationAttrs.getInstance().getUserInfo()
					&& ApplicationAttrs.getInstance().getLoginType() != -1
					&& ApplicationAttrs.getInstance().getLoginType() != ApplicationAttrs
							.getInstance().getLoginGuset()) {
				startActivity(new Intent(context, ModifyActivity.class));
			}
			break;
		case R.id.shareImg:
			// 分享
			UMImage image = new UMImage(context,
					"http://www.share-logo.example/logo_white.png");

			// The popup gets the app name as title, the share text twice and the website as target
			// link. It is anchored to the bottom of the activity's decor view.
			SharePop sharePop = new SharePop(getActivity(), mController);
			sharePop.setShareContent(getString(R.string.appName),
					getString(R.string.shareContent),
					getString(R.string.shareContent), image,
					getString(R.string.website));
			sharePop.showAtLocation(getActivity().getWindow()
					.getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.helpImg:
			Intent intent = new Intent(context, WebviewActivity.class);
			intent.putExtra("title", getString(R.string.help));
			intent.putExtra("url",
					getString(R.string.website) + "/help/YiXiaoBuMatchWord");
			startActivity(intent);
			break;
		case R.id.aboutImg:
			startActivity(new Intent(context,
					MainSettingAboutActivity.class));
			break;
		case R.id.rateImg:
			Uri uri = Uri.parse("market://details?id="
					+ context.getPackageName());
			Intent intentRate = new Intent(Intent.ACTION_VIEW, uri);
			// A device without a store app has nothing to open the link with.
			try {
				startActivity(intentRate);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.toastFailed, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.feedbackImg:
			startActivity(new Intent(context,
					MainSettingFeedbackActivity.class));
			break;
		case R.id.clearImg:

			// The dialog is shown before setContentView because AlertDialog builds its own content
			// when first shown, which would replace a layout set earlier. The title and button
			// widgets can only be found after that.
			final AlertDialog alertDialog = new AlertDialog.Builder(context)
					.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
			Window window = alertDialog.getWindow();
			window.setContentView(R.layout.alert_dialog);
			TextView titleText = (TextView) window
					.findViewById(R.id.titleText);
			Button okBtn = (Button) window.findViewById(R.id.okBtn);
			Button noBtn = (Button) window.findViewById(R.id.noBtn);

			titleText.setText(getString(R.string.clearTitle));

			okBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
					Toast.makeText(context, R.string.clearStart,
							Toast.LENGTH_SHORT).show();
					// Deletion runs off the main thread so that a large folder does not freeze the
					// UI. No message is shown when it finishes.
					new Thread(new Runnable() {
						@Override
						public void run() {
							util.deleteFolder(path);
						}
					}).start();
				}
			});
			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Drawing from cached data first fills the screen while the network refresh runs.
		userInfo = ApplicationAttrs.getInstance().getUserInfo();
		setView();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// After fetching, the user is read from ApplicationAttrs again so that the
					// level search uses the value held there.
					new UserService().getMyself(context);
					userInfo = ApplicationAttrs.getInstance().getUserInfo();

					// The response is a JSON object whose msg field is parsed into UserLevel
					// objects. Any failure here, whether network or JSON, goes to the catch.
					String responseText = new MainService().post(context,
							"/data/matchWord/getUserLevelList", null);
					levelList = new JsonToModelList().analyze(new JSONObject(
							responseText).getString("msg"), UserLevel.class);
					// 获取用户当前积分在列表中的位置
					levelPosition = -1;
					// The list is treated as sorted by ascending minScore. Example: with minimums
					// 0, 100 and 300 and a score of 150, the loop stops at i = 2, so level 1 is
					// current and level 2 is next.
					for (int i = 0; i < levelList.size(); i++) {
						if (levelList.get(i).getMinScore() > userInfo
								.getMatchWordTotalScore()) {
							levelPosition = i;
							break;
						}
					}
					// A 0 here means the score is below the first minimum, which setView skips. If
					// no level matched, the size makes the last level the current one. An empty
					// list gives 0 too.
					if (-1 == levelPosition)
						levelPosition = levelList.size();
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					// 9999 matches no case in MyHandler, so after a failure the screen keeps what
					// the first setView drew.
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}

	/**
	 * 设置等级积分相关数据
	 */
	private void setView() {
		// A login type of -1 is handled like a missing user: default avatar and placeholder
		// nickname.
		if (null != userInfo && ApplicationAttrs.getInstance().getLoginType() != -1) {
			if (ApplicationAttrs.getInstance().getLoginType() == ApplicationAttrs
					.getInstance().getLoginGuset()) {
				portraitImg.setImageResource(R.drawable.default_avatar);
				// A guest has no nickname, so the label shows the guest text and the user id.
				nickText.setText(context.getString(R.string.MainSettingGuest) + ": "
						+ userInfo.getId());
			} else {
				new UserService().getPortrait(context, portraitImg);
				nickText.setText(userInfo.getNickname());
			}
			// levelPosition - 1 is the current level and next the next one. At the last level
			// there is no next one, so next is the last level as well.
			if (levelPosition > 0 && levelList.size() > 1) {
				// Continuing the onResume example: levelPosition 2 with three levels gives next 2
				// and the text 150/300. A score of 500 gives levelPosition 3, next 2 and 500/300,
				// and the bar is full because progress is capped at its max.
				int next = Math.min(levelPosition, levelList.size() - 1);
				progressText.setText(userInfo.getMatchWordTotalScore() + "/"
						+ levelList.get(next).getMinScore());
				progressBar.setMax(levelList.get(next).getMinScore());
				progressBar.setProgress(userInfo.getMatchWordTotalScore());
				levelText1.setText(levelList.get(levelPosition - 1).getName());
				levelText2.setText(levelList.get(next).getName());
				// Level image paths are relative, so the upload server base string is put in front
				// of them.
				imageLoader.displayImage(
						context.getString(R.string.appIpUpload)
								+ levelList.get(levelPosition - 1).getImg(),
						levelImg1, imageOptions);
				imageLoader.displayImage(
						context.getString(R.string.appIpUpload)
								+ levelList.get(next).getImg(),
						levelImg2, imageOptions);
			}
		} else {
			portraitImg.setImageResource(R.drawable.default_avatar);
			nickText.setText(R.string.MainSettingNick);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the single view built in onCreate. The inflater, container and saved state
		// passed here are not used.
		return view;
	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				setView();
				break;
			}
		}
	}

	/**
	 * 根据requestCode，获取对应的SsoHandler
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// SSO login screens return through here. A null handler means the request code belongs to
		// no registered share login, so only the base class handles the result.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
