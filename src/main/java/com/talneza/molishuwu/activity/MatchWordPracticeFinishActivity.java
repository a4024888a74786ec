/*
 * Shows the results screen after a match-word practice round and reports the round to the server.
 * onCreate reads the level JSON and answer counts from the Intent, shows the reward slots and a
 * congratulations image, then calls getData, which plays a sound and posts the round's figures on
 * a worker thread. The reply is parsed into result and handed to MyHandler on the main looper,
 * which shows the best record and, after a delay, swaps the image for a stats text. The share
 * button reads result, and onDestroy nulls the dialog and views, which the handler checks to drop
 * late replies.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.model.MainPackageItem;
import com.talneza.molishuwu.model.MatchWordLevel;
import com.talneza.molishuwu.model.MatchWordPracticeFinish;
import com.talneza.molishuwu.model.ShareModel;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.util.SortUtil;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.SharePop;
import com.talneza.molishuwu.weidgets.ShowTextView;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MatchWordPracticeFinishActivity extends BaseActivity implements
		View.OnClickListener {
	private Context context;
	private MyHandler handler;
	private LoadingDialog dialog;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	/**
	 * Replaced in onCreate by the model parsed from the levelStr extra; the same string is passed
	 * back when the round is replayed.
	 */
	private MatchWordLevel level = new MatchWordLevel();
	private TextView maxNickText, maxTimeText;
	/**
	 * These three lists are replaced by the parsed level's lists before any of them is read.
	 */
	private List<MainPackageItem> prizeItemList = new ArrayList<>();
	private List<MainPackageItem> prizeItem10List = new ArrayList<>();
	private List<MainPackageItem> prizeItem25List = new ArrayList<>();
	private ImageView prizeImg1, prizeImg2, prizeImg3;
	private ShowTextView resultText, prizeText1, prizeText2, prizeText3;
	/**
	 * Both come from Intent extras with default 0; rightCount drives the first and third reward
	 * slots and the congratulations image, rightTenNum the second slot.
	 */
	private int rightCount, rightTenNum;
	/**
	 * Starts as an empty model so the share button can call getShareModel before the server has
	 * answered.
	 */
	private MatchWordPracticeFinish result = new MatchWordPracticeFinish();
	private SortUtil sortUtil = new SortUtil();
	private String levelStr;
	/**
	 * Only element 0 is read, and it scales the left margins of the reward images.
	 */
	private int[] windowArr;
	private ImageView wellImg;
	private DisplayUtil displayUtil = new DisplayUtil();
	// 获取UMScoialService对象
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	private MusicPlayer rawPlayer = new MusicPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matchword_practice_finish);

		context = this;
		// Bound to the looper of the thread running onCreate, the main thread, so messages sent
		// from the worker thread are handled where views may be touched.
		handler = new MyHandler(Looper.myLooper());
		dialog = new LoadingDialog(context, true, null);
		windowArr = displayUtil.GetDisplayWindow(this);

		// 图片加载处理
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is initialised only the first time any
		// screen needs it.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}

		String appID = this.getString(R.string.appQQID1);
		String appKey = this.getString(R.string.appQQKey1);
		// 参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP kEY.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(
				MatchWordPracticeFinishActivity.this, appID, appKey);
		qqSsoHandler.setTargetUrl(getString(R.string.website));
		qqSsoHandler.addToSocialSDK();

		// QQ空间的分享
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(
				MatchWordPracticeFinishActivity.this, appID, appKey);// 参数1为当前Activity，参数2为开发者注册的AppId，参数3为开发者注册的AppKey.
		qZoneSsoHandler.addToSocialSDK();

		String appID1 = this.getString(R.string.appWeiXinID1);
		String appSecret1 = this.getString(R.string.appWeiXinSecret1);

		UMWXHandler wxHandler = new UMWXHandler(
				MatchWordPracticeFinishActivity.this, appID1, appSecret1);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(
				MatchWordPracticeFinishActivity.this, appID1, appSecret1);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		levelStr = getIntent().getStringExtra("levelStr");
		rightCount = getIntent().getIntExtra("rightCount", 0);
		rightTenNum = getIntent().getIntExtra("rightTenNum", 0);

		// The three reward lists below are taken from this parsed model.
		level = new JsonToModel().analyze(levelStr, MatchWordLevel.class);
		prizeItemList = level.getPrizeItemList();
		prizeItem10List = level.getPrizeItem10List();
		prizeItem25List = level.getPrizeItem25List();

		maxNickText = (TextView) findViewById(R.id.maxNickText);
		maxTimeText = (TextView) findViewById(R.id.maxTimeText);
		resultText = (ShowTextView) findViewById(R.id.resultText);
		wellImg = (ImageView) findViewById(R.id.wellImg);

		prizeImg1 = (ImageView) findViewById(R.id.prizeImg1);
		prizeImg2 = (ImageView) findViewById(R.id.prizeImg2);
		prizeImg3 = (ImageView) findViewById(R.id.prizeImg3);

		prizeText1 = (ShowTextView) findViewById(R.id.prizeText1);
		prizeText2 = (ShowTextView) findViewById(R.id.prizeText2);
		prizeText3 = (ShowTextView) findViewById(R.id.prizeText3);
		Typeface typeFace = Typeface.createFromAsset(getAssets(),
				"DFPSHAONVW5-GB.TTF");
		prizeText1.setTypeface(typeFace);
		prizeText1.setTextSize(23);
		prizeText1.setTwoTextColor(
				ContextCompat.getColor(context, R.color.matchFinishNumFont),
				ContextCompat.getColor(context,
						R.color.matchFinishNumStoreFont));

		prizeText2.setTypeface(typeFace);
		prizeText2.setTextSize(23);
		prizeText2.setTwoTextColor(
				ContextCompat.getColor(context, R.color.matchFinishNumFont),
				ContextCompat.getColor(context,
						R.color.matchFinishNumStoreFont));

		prizeText3.setTypeface(typeFace);
		prizeText3.setTextSize(23);
		prizeText3.setTwoTextColor(
				ContextCompat.getColor(context, R.color.matchFinishNumFont),
				ContextCompat.getColor(context,
						R.color.matchFinishNumStoreFont));

		resultText.setTypeface(typeFace);
		resultText.setTextSize(14);
		resultText.setGravity(Gravity.CENTER_VERTICAL);
		resultText.setTwoTextColor(ContextCompat.getColor(context, R.color.white),
				ContextCompat.getColor(context,
						R.color.matchFinishResultStoreFont));

		// 显示恭喜的图片
		if (rightCount > 20) {
			wellImg.setImageResource(R.drawable.activity_matchword_finish_font3);
		} else if (rightCount > 10) {
			wellImg.setImageResource(R.drawable.activity_matchword_finish_font2);
		} else if (rightCount == 0) {
			wellImg.setImageResource(R.drawable.activity_matchword_finish_font0);
		}

		RelativeLayout.LayoutParams relativeParams1 = (RelativeLayout.LayoutParams) prizeImg1
				.getLayoutParams();
		// Puts prizeImg1 at half the width minus 60dp; for example 1080 px with 60dp at 180 px
		// gives a left margin of 360 px.
		relativeParams1.setMargins((int) (windowArr[0] * 0.5 - displayUtil
				.dp2px(context, 60)), 0, 0, 0);
		prizeImg1.setLayoutParams(relativeParams1);

		RelativeLayout.LayoutParams relativeParams2 = (RelativeLayout.LayoutParams) prizeImg2
				.getLayoutParams();
		// Default spot for the second reward, 14.5% of the width in from the left, for example 156
		// px at 1080 px; the else branch below may move it.
		relativeParams2.setMargins((int) (windowArr[0] * 0.145), 0, 0,
				displayUtil.dp2px(context, 15));
		prizeImg2.setLayoutParams(relativeParams2);

		// 奖励
		if (prizeItemList.size() > 0 && rightCount > 0) {
			prizeText1.setText("x" + rightCount);
			imageLoader.displayImage(
					this.getString(R.string.appIpUpload)
							+ prizeItemList.get(0).getImagePath(), prizeImg1,
					imageOptions);
		}
		if (prizeItem10List.size() > 0 && rightTenNum > 0) {
			prizeText2.setText("x" + rightTenNum);
			imageLoader.displayImage(
					this.getString(R.string.appIpUpload)
							+ prizeItem10List.get(0).getImagePath(), prizeImg2,
					imageOptions);
		}
		// The third reward (always "x1") appears only when rightCount is exactly 25; otherwise
		// prizeImg2 is re-centred at half the width minus 59dp, overriding the 14.5% margin set
		// above.
		if (prizeItem25List.size() > 0 && rightCount == 25) {
			prizeText3.setText("x" + 1);
			imageLoader.displayImage(
					this.getString(R.string.appIpUpload)
							+ prizeItem25List.get(0).getImagePath(), prizeImg3,
					imageOptions);
		} else {
			RelativeLayout.LayoutParams relativeParamsOnly2 = (RelativeLayout.LayoutParams) prizeImg2
					.getLayoutParams();
			relativeParamsOnly2.setMargins((int) (windowArr[0] * 0.5 - displayUtil
					.dp2px(context, 59)), 0, 0,
					displayUtil.dp2px(context, 15));
			prizeImg2.setLayoutParams(relativeParamsOnly2);
		}

		findViewById(R.id.sellText).setOnClickListener(this);
		findViewById(R.id.replayText).setOnClickListener(this);
		findViewById(R.id.shareText).setOnClickListener(this);

		// Runs last so every view the handler will fill is already found.
		getData();
	}

	/**
	 * Plays the finish sound, shows the loading dialog and sends the round's figures from a worker
	 * thread; message 0 means a reply was parsed, 9999 means the request, the JSON or the parse
	 * failed.
	 */
	private void getData() {

		rawPlayer.playRawAudio(context, R.raw.finish);

		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, Object> map = new HashMap<String, Object>();
					// Every figure is read from the Intent again here, with 0 as the default for
					// the numbers.
					map.put("levelID",
							getIntent().getStringExtra("levelID"));
					map.put("score", getIntent().getIntExtra("score", 0));
					map.put("useTime", getIntent().getIntExtra("useTime", 0));
					map.put("rightRate",
							getIntent().getIntExtra("rightRate", 0));
					map.put("rightNum", getIntent().getIntExtra("rightNum", 0));
					map.put("rightCount", rightCount);
					map.put("rightTenNum", rightTenNum);

					MainService mainService = new MainService();
					String json = mainService.post(context,
							"/data/matchWord/setMaxByLevelID", map);

					JSONObject jsonObject = new JSONObject(json);
					JsonToModel jsonToModel = new JsonToModel();
					// The reply's "msg" field holds the nested JSON for the result model; if the
					// field is missing getString throws and control ends at the 9999 message.
					String valueFinish = jsonObject.getString("msg");
					result = jsonToModel.analyze(valueFinish,
							MatchWordPracticeFinish.class);
					// result is written here on the worker thread and read by the handler only
					// after this message.
					if (result != null) {
						handler.sendEmptyMessage(0);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached only after an exception or a null parse, since success returns early.
				handler.sendEmptyMessage(9999);
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.sellText:
			startActivity(new Intent(context, MainPackageActivity.class));
			// Finishing keeps this results screen off the back stack.
			MatchWordPracticeFinishActivity.this.finish();
			break;
		case R.id.replayText:
			Intent replayIntent;
			// 从MatchWordPractice1Activity跳过来
			if (getIntent().getIntExtra("fromActivity", 1) == 1) {
				replayIntent = new Intent(context,
						MatchWordPractice1Activity.class);
			} else {
				replayIntent = new Intent(context,
						MatchWordPractice2Activity.class);
			}
			replayIntent.putExtra("levelStr", levelStr);
			startActivity(replayIntent);
			MatchWordPracticeFinishActivity.this.finish();
			break;
		case R.id.shareText:

			// Until the server answers, result is the empty model built at construction; while it
			// has no share model, tapping share does nothing.
			ShareModel shareModel = result.getShareModel();
			if (shareModel != null) {
				// The share model supplies the image, title, content, separate Moments text and
				// link; the popup is anchored at the bottom of the window's decor view.
				UMImage urlImage = new UMImage(context, shareModel.getImg());
				SharePop sharePop = new SharePop(this, mController);
				sharePop.setShareContent(shareModel.getTitle(),
						shareModel.getContent(),
						shareModel.getContentWxCircle(), urlImage,
						shareModel.getUrl());
				sharePop.showAtLocation(this.getWindow().getDecorView(),
						Gravity.BOTTOM, 0, 0);
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 根据requestCode获取对应的UMSsoHandler
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);

		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

	}

	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// onDestroy clears the views and the dialog, so a reply that arrives after it is
			// dropped.
			if (dialog == null) {
				return;
			}
			// On success the best record's nickname is shown, with the guest string when it is
			// null, and its use time is formatted by secondToMSStr.
			if (msg.what == 0) {

				maxNickText
						.setText(result.getMaxModel().getNickname() == null ? getString(R.string.guest)
								: result.getMaxModel().getNickname());
				maxTimeText.setText(sortUtil.secondToMSStr(result.getMaxModel()
						.getUseTime()));

				// After 2100 ms the stats text replaces the congratulations image; the null checks
				// cover the activity being destroyed during that delay. The rate extra gets "%"
				// appended, so 80 shows as "80%".
				wellImg.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (resultText != null) {
							resultText
									.setText(String
											.format(getString(R.string.MainWordMatchFinishRightRate),
													getIntent().getIntExtra(
															"rightRate", 0)
															+ "%")
											+ "\n"
											+ String.format(
													getString(R.string.MainWordMatchFinishUseTime),
													sortUtil.secondToMSStr(getIntent()
															.getIntExtra(
																	"useTime",
																	0)))
											+ "\n"
											+ String.format(
													getString(R.string.MainWordMatchFinishRightNum),
													getIntent().getIntExtra(
															"rightNum", 0)));
							resultText.setVisibility(View.VISIBLE);
						}

						if (wellImg != null) {
							wellImg.setVisibility(View.GONE);
						}
					}
				}, 2100);

			} else {
				Toast.makeText(context, R.string.toastFailed,
						Toast.LENGTH_LONG).show();
			}
			// The dialog is dismissed on both the success and the failure branch.
			dialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pausing here stops the finish sound once the screen is no longer visible.
		rawPlayer.pausePlay();
	}

	@Override
	protected void onDestroy() {
		rawPlayer.stopPlay();
		// Swaps in an empty layout before the view references are cleared.
		setContentView(R.layout.view_null);
		dialog.dismiss();
		// A null dialog is the flag MyHandler checks to ignore replies that arrive after
		// destruction.
		dialog = null;
		maxNickText = null;
		maxTimeText = null;
		prizeImg1 = null;
		prizeImg2 = null;
		prizeImg3 = null;
		wellImg = null;
		prizeText1 = null;
		prizeText2 = null;
		prizeText3 = null;
		resultText = null;
		super.onDestroy();
	}
}
