/*
 * Runs a scene screen where part images sit on a server-loaded background and can be dragged off
 * it into a thumbnail strip. onResume loads the scene list on a worker thread. Handler message 0
 * then rebuilds the layout for the scene at position and requests that scene's parts, and message
 * 1 adds one touchable ImageView per part, scaled onto the background. Each part's state is a
 * SharedPreferences flag keyed userId_partId: true shows the part in colour, counts toward the
 * progress bar and lets it be dragged. Dropping a part away from its spot writes false and grays
 * it, and replay resets every flag. Results reach the main thread through a Handler, and its
 * branches and posted runnables check views for null because onDestroy clears them.
 */
package com.talneza.molishuwu.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.talneza.molishuwu.adapter.MainEnjoyPartAdapter;
import com.talneza.molishuwu.model.MainEnjoyItemTag;
import com.talneza.molishuwu.model.MainPackageScene;
import com.talneza.molishuwu.model.MainPackageScenePart;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.BitmapUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageLoadingListenerMy;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.weidgets.HorizontalListView;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * Also the click listener for the return, store, replay, left and right buttons. Everything else
 * is driven by MyHandler messages and the shared touch listener.
 */
public class MainEnjoyPuzzleActivity extends BaseActivity implements OnClickListener {

	/**
	 * Holds the activity itself. Worker threads pass it to MainService, and the handler uses it
	 * for string lookups and new views.
	 */
	private Context context;
	/**
	 * Singleton whose user id forms the first half of every preference key read or written here.
	 */
	private ApplicationAttrs attrs;
	/**
	 * Upward offset in pixels for the lifted drag copy, so the copy sits slightly above the part
	 * it was picked from.
	 */
	private int liftPx;
	private LoadingDialog dialog;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions roundImageOptions;
	private ImageLoadingListener grayListener;

	/**
	 * Used only by showStarImg to vary each star's scale.
	 */
	private Random random = new Random();
	/**
	 * File "EnjoyPuzzle" holding one boolean per user and part. The activity and the adapter both
	 * read it, so the key format must stay the same in both.
	 */
	private SharedPreferences preferences;

	private RelativeLayout mainLayout, bgLayout2;
	private ImageView returnBtn, beanStoreBtn, logoImg, replayImg, bgImg, linkImg1,
			linkImg2, leftImg, rightImg, animationDownImg, starImg1, starImg2,
			starImg3, starImg4, starImg5, starImg6, starImg7, starImg8;
	private HorizontalListView thumbList;
	private RoundProgressBar progressBar;

	/**
	 * bitmapWidth and bitmapHeight hold the natural pixel size of the current background bitmap. A
	 * width of 0 means the background for the current scene has not arrived yet.
	 */
	private int position, bitmapWidth, bitmapHeight;
	private List<MainPackageScene> sceneList = new ArrayList<MainPackageScene>();
	private List<MainPackageScenePart> scenePartList = new ArrayList<MainPackageScenePart>();
	// Parts whose image came in before the background bitmap; placed once it is in.
	private List<Runnable> pendingParts = new ArrayList<Runnable>();

	/**
	 * isAnimating is true while a drop or restore animation plays. isMoveTooMuch is set once a
	 * drag strays 50 px from the press point and cancels the delayed pick-up.
	 */
	private boolean isAnimating, isMoveTooMuch;
	/**
	 * Replaced in onCreate by DisplayUtil.GetDisplayWindow; only index 0 is read, for the link
	 * image margins.
	 */
	private int windowArr[] = new int[2];

	private DisplayUtil displayUtil = new DisplayUtil();
	private BitmapUtil bitmapUtil = new BitmapUtil();
	/**
	 * Created on the UI looper, so worker threads and delayed touch messages all end up in
	 * handleMessage on the main thread.
	 */
	private MyHandler handler;
	private MainEnjoyPartAdapter adapter;
	/**
	 * Plays the bundled puzzle sound and each scene's finish audio. It is paused in onStop and
	 * stopped in onDestroy.
	 */
	private MusicPlayer rawPlayer = new MusicPlayer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enjoy_puzzle);

		context = this;
		attrs = ApplicationAttrs.getInstance();
		// dp2px turns 5 dp into device pixels once, so the lift looks the same on every screen
		// density.
		liftPx = displayUtil.dp2px(context, 5);
		windowArr = displayUtil.GetDisplayWindow(this);

		// onCreate runs on the main thread, so Looper.myLooper() is the UI looper and
		// handleMessage may touch views.
		handler = new MyHandler(Looper.myLooper());
		dialog = new LoadingDialog(context, true, null);
		// MODE_PRIVATE keeps the flag file to this app. The same object is handed to the adapter
		// below.
		preferences = context.getSharedPreferences("EnjoyPuzzle",
				Context.MODE_PRIVATE);

		imageOptions = new ImageOptions().createLoadingTransparentOptions();
		roundImageOptions = new ImageOptions().createRoundAvatarOptions();
		grayListener = new ImageLoadingListenerMy().grayListener();
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, and init is skipped if another screen has
		// already configured it.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}

		// Index into sceneList. The what-0 branch ignores values at or beyond the list size.
		position = getIntent().getIntExtra("position", 0);

		returnBtn = (ImageView) findViewById(R.id.returnBtn);
		beanStoreBtn = (ImageView) findViewById(R.id.beanStoreBtn);
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		bgLayout2 = (RelativeLayout) findViewById(R.id.bgLayout2);
		logoImg = (ImageView) findViewById(R.id.logoImg);
		replayImg = (ImageView) findViewById(R.id.replayImg);
		linkImg1 = (ImageView) findViewById(R.id.linkImg1);
		linkImg2 = (ImageView) findViewById(R.id.linkImg2);
		leftImg = (ImageView) findViewById(R.id.leftImg);
		rightImg = (ImageView) findViewById(R.id.rightImg);
		animationDownImg = (ImageView) findViewById(R.id.animationDownImg);
		starImg1 = (ImageView) findViewById(R.id.starImg1);
		starImg2 = (ImageView) findViewById(R.id.starImg2);
		starImg3 = (ImageView) findViewById(R.id.starImg3);
		starImg4 = (ImageView) findViewById(R.id.starImg4);
		starImg5 = (ImageView) findViewById(R.id.starImg5);
		starImg6 = (ImageView) findViewById(R.id.starImg6);
		starImg7 = (ImageView) findViewById(R.id.starImg7);
		starImg8 = (ImageView) findViewById(R.id.starImg8);
		thumbList = (HorizontalListView) findViewById(R.id.thumbList);
		progressBar = (RoundProgressBar) findViewById(R.id.progressBar);

		returnBtn.setOnClickListener(this);
		beanStoreBtn.setOnClickListener(this);
		replayImg.setOnClickListener(this);
		leftImg.setOnClickListener(this);
		rightImg.setOnClickListener(this);

		// Waits 500 ms so bgLayout2 has been measured before the link images are placed. If its
		// height is still 0 the images stay hidden.
		bgLayout2.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (bgLayout2 != null) {
					int bgLayout2Heigth = bgLayout2.getHeight();
					if (bgLayout2Heigth != 0) {
						LayoutParams linkParams1 = (RelativeLayout.LayoutParams) linkImg1
								.getLayoutParams();
						// The bottom margin is the layout height less 16 dp. With a 300 px tall
						// bgLayout2 and 16 dp equal to 32 px, the bottom margin is 268. The left
						// inset is a fifth of windowArr[0], mirrored on the right for linkImg2.
						linkParams1.setMargins(windowArr[0] / 5, 0, 0,
								bgLayout2Heigth
										- displayUtil.dp2px(context, 16));
						linkImg1.setLayoutParams(linkParams1);

						LayoutParams linkParams2 = (RelativeLayout.LayoutParams) linkImg2
								.getLayoutParams();
						linkParams2.setMargins(0, 0, windowArr[0] / 5,
								bgLayout2Heigth
										- displayUtil.dp2px(context, 16));
						linkImg2.setLayoutParams(linkParams2);
						linkImg1.setVisibility(View.VISIBLE);
						linkImg2.setVisibility(View.VISIBLE);
					}
				}
			}
		}, 500);

		// Starts with an empty part list. Message 1 swaps in scenePartList through
		// adapter.replace. The adapter also receives the layout, progress bar, preferences and
		// attrs it shares with this screen.
		adapter = new MainEnjoyPartAdapter(context,
				new ArrayList<MainPackageScenePart>(), thumbList, mainLayout,
				progressBar, preferences, attrs);
		thumbList.setAdapter(adapter);
		// Returning true consumes long presses on the strip so they go no further.
		thumbList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						return true;
					}
				});
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		// Loads the scene list on a worker thread. Success posts what 0, failure posts 9999. The
		// dialog is dismissed later by what 1, by what 0 when there is no scene at position, or by
		// the failure branch.
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					// Asks for scenes from offset 0 with length 100 in a single request; nothing
					// here pages further.
					requestMap.put("offset", 0);
					requestMap.put("length", 100);
					MainService mainService = new MainService();
					String resultStr = mainService.post(context,
							"/data/itemScene/getSceneItem", requestMap);

					JSONObject resultObj = new JSONObject(resultStr);
					JsonToModelList jsonToModelList = new JsonToModelList();
					// sceneList is replaced wholesale on the worker thread. The main thread reads
					// it only after the what 0 message that follows.
					sceneList = jsonToModelList.analyze(
							resultObj.getString("msg"),
							MainPackageScene.class);

					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}

	/**
	 * 获取子场景数据
	 */
	private void getPartData() {
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, Object> requestMap = new HashMap<String, Object>();
					// Needs sceneList loaded and position in range. It is only called from what
					// 0, which checks both.
					requestMap.put("sceneID", sceneList.get(position).getId());
					// A new MainService is built for each call; its reply is JSON whose "msg"
					// string holds the part array.
					MainService mainService = new MainService();
					String resultStr = mainService.post(context,
							"/data/itemScene/getSceneItemPart", requestMap);

					JSONObject resultObj = new JSONObject(resultStr);
					JsonToModelList jsonToModelList = new JsonToModelList();
					scenePartList = jsonToModelList.analyze(
							resultObj.getString("msg"),
							MainPackageScenePart.class);

					// 设置进度
					progressBar.setMax(scenePartList.size());
					progressBar.setProgress(0);
					// Removes parts whose getIsBuy is 0 and counts the rest whose flag is true.
					// Example: six parts, two with isBuy 0, three of the remaining four flagged,
					// leaves four parts and progress 3.
					for (Iterator<MainPackageScenePart> iter = scenePartList.iterator(); iter.hasNext();) {
						MainPackageScenePart model = iter.next();
						if (model.getIsBuy() == 0) {
							iter.remove();
							continue;
						}
						// Key example: user id 7 and part id 42 give "7_42". The same pattern is
						// read in message 1, the touch listener and replay.
						if (preferences.getBoolean(attrs.getUserInfo().getId()
								+ "_" + model.getId(), false)) {
							progressBar.setProgress(progressBar.getProgress() + 1);
						}
					}
					// Order is random on each load. The tag positions and the child order made in
					// message 1 follow this shuffled order, not the server's.
					Collections.shuffle(scenePartList);

					// Message 1 builds the part views and dismisses the loading dialog.
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}

	/**
	 * 显示闪烁效果
	 */
	public void showStarImg(ImageView imageView) {
		// Centres all eight star views on the given view's screen position. Each star then scales,
		// drifts a fixed distance and fades over 700 ms, and hides itself at the end.
		int[] itemArr = new int[2];
		imageView.getLocationOnScreen(itemArr);
		int imageWidth = imageView.getWidth(), imageHeight = imageView
				.getHeight(), starWidth = starImg1.getWidth(), starHeight = starImg1
				.getHeight();
		// Centre alignment example: a 100 px view at screen x 200 with a 20 px star gives left
		// margin 200 + 50 - 10 = 240; the top margin is worked out the same way.
		int marginLeft = itemArr[0] + imageWidth / 2 - starWidth / 2;
		int marginTop = itemArr[1] + imageHeight / 2 - starHeight / 2;

		// 设置位置	
		LayoutParams params1 = (RelativeLayout.LayoutParams) starImg1
				.getLayoutParams();
		params1.setMargins(marginLeft, marginTop, 0, 0);
		starImg1.setLayoutParams(params1);

		LayoutParams params2 = (RelativeLayout.LayoutParams) starImg2
				.getLayoutParams();
		params2.setMargins(marginLeft, marginTop, 0, 0);
		starImg2.setLayoutParams(params2);

		LayoutParams params3 = (RelativeLayout.LayoutParams) starImg3
				.getLayoutParams();
		params3.setMargins(marginLeft, marginTop, 0, 0);
		starImg3.setLayoutParams(params3);

		LayoutParams params4 = (RelativeLayout.LayoutParams) starImg4
				.getLayoutParams();
		params4.setMargins(marginLeft, marginTop, 0, 0);
		starImg4.setLayoutParams(params4);

		LayoutParams params5 = (RelativeLayout.LayoutParams) starImg5
				.getLayoutParams();
		params5.setMargins(marginLeft, marginTop, 0, 0);
		starImg5.setLayoutParams(params5);

		LayoutParams params6 = (RelativeLayout.LayoutParams) starImg6
				.getLayoutParams();
		params6.setMargins(marginLeft, marginTop, 0, 0);
		starImg6.setLayoutParams(params6);

		LayoutParams params7 = (RelativeLayout.LayoutParams) starImg7
				.getLayoutParams();
		params7.setMargins(marginLeft, marginTop, 0, 0);
		starImg7.setLayoutParams(params7);

		LayoutParams params8 = (RelativeLayout.LayoutParams) starImg8
				.getLayoutParams();
		params8.setMargins(marginLeft, marginTop, 0, 0);
		starImg8.setLayoutParams(params8);

		// 设置动画
		float randomSize1 = (float) (random.nextInt(200) + 200) / 100;
		// nextInt(200) + 200 gives 200 to 399, so after dividing by 100 each star grows between
		// 2.00 and 3.99 times about its own centre.
		final ScaleAnimation scale1 = new ScaleAnimation(1, randomSize1, 1,
				randomSize1, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		scale1.setDuration(700);
		scale1.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the star once its scale ends; the star becomes VISIBLE again only when the
				// next burst starts.
				starImg1.setVisibility(View.INVISIBLE);
			}
		});
		float randomSize2 = (float) (random.nextInt(200) + 200) / 100;
		final ScaleAnimation scale2 = new ScaleAnimation(1, randomSize2, 1,
				randomSize2, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		scale2.setDuration(700);
		scale2.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				starImg2.setVisibility(View.INVISIBLE);
			}
		});
		float randomSize3 = (float) (random.nextInt(200) + 200) / 100;
		final ScaleAnimation scale3 = new ScaleAnimation(1, randomSize3, 1,
				randomSize3, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		scale3.setDuration(700);
		scale3.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				starImg3.setVisibility(View.INVISIBLE);
			}
		});
		float randomSize4 = (float) (random.nextInt(200) + 200) / 100;
		final ScaleAnimation scale4 = new ScaleAnimation(1, randomSize4, 1,
				randomSize4, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		scale4.setDuration(700);
		scale4.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				starImg4.setVisibility(View.INVISIBLE);
			}
		});
		float randomSize5 = (float) (random.nextInt(200) + 200) / 100;
		final ScaleAnimation scale5 = new ScaleAnimation(1, randomSize5, 1,
				randomSize5, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		scale5.setDuration(700);
		scale5.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				starImg5.setVisibility(View.INVISIBLE);
			}
		});
		float randomSize6 = (float) (random.nextInt(200) + 200) / 100;
		final ScaleAnimation scale6 = new ScaleAnimation(1, randomSize6, 1,
				randomSize6, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		scale6.setDuration(700);
		scale6.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				starImg6.setVisibility(View.INVISIBLE);
			}
		});
		float randomSize7 = (float) (random.nextInt(200) + 200) / 100;
		final ScaleAnimation scale7 = new ScaleAnimation(1, randomSize7, 1,
				randomSize7, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		scale7.setDuration(700);
		scale7.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				starImg7.setVisibility(View.INVISIBLE);
			}
		});
		float randomSize8 = (float) (random.nextInt(200) + 200) / 100;
		final ScaleAnimation scale8 = new ScaleAnimation(1, randomSize8, 1,
				randomSize8, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		scale8.setDuration(700);
		scale8.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				starImg8.setVisibility(View.INVISIBLE);
			}
		});

		// Offsets are absolute pixels, so star 1 ends 105 px right and 70 px up, star 5 ends 210
		// px left, and so on, whatever the screen density.
		TranslateAnimation translate1 = new TranslateAnimation(0, 105, 0, -70);
		translate1.setDuration(700);
		translate1.setInterpolator(new DecelerateInterpolator());
		TranslateAnimation translate2 = new TranslateAnimation(0, 140, 0, -140);
		translate2.setDuration(700);
		translate2.setInterpolator(new DecelerateInterpolator());
		TranslateAnimation translate3 = new TranslateAnimation(0, 140, 0, 140);
		translate3.setDuration(700);
		translate3.setInterpolator(new DecelerateInterpolator());
		TranslateAnimation translate4 = new TranslateAnimation(0, -140, 0,
				-140);
		translate4.setDuration(700);
		translate4.setInterpolator(new DecelerateInterpolator());
		TranslateAnimation translate5 = new TranslateAnimation(0, -210, 0, 0);
		translate5.setDuration(700);
		translate5.setInterpolator(new DecelerateInterpolator());
		TranslateAnimation translate6 = new TranslateAnimation(0, -210, 0, -70);
		translate6.setDuration(700);
		translate6.setInterpolator(new DecelerateInterpolator());
		TranslateAnimation translate7 = new TranslateAnimation(0, 0, 0, 70);
		translate7.setDuration(700);
		translate7.setInterpolator(new DecelerateInterpolator());
		TranslateAnimation translate8 = new TranslateAnimation(0, 0, 0, 140);
		translate8.setDuration(700);
		translate8.setInterpolator(new DecelerateInterpolator());

		// Every star fades from full opacity to 0.2 over the same 700 ms as its scale and drift.
		final AlphaAnimation alpha1 = new AlphaAnimation(1.0f, 0.2f);
		alpha1.setDuration(700);
		final AlphaAnimation alpha2 = new AlphaAnimation(1.0f, 0.2f);
		alpha2.setDuration(700);
		final AlphaAnimation alpha3 = new AlphaAnimation(1.0f, 0.2f);
		alpha3.setDuration(700);
		final AlphaAnimation alpha4 = new AlphaAnimation(1.0f, 0.2f);
		alpha4.setDuration(700);
		final AlphaAnimation alpha5 = new AlphaAnimation(1.0f, 0.2f);
		alpha5.setDuration(700);
		final AlphaAnimation alpha6 = new AlphaAnimation(1.0f, 0.2f);
		alpha6.setDuration(700);
		final AlphaAnimation alpha7 = new AlphaAnimation(1.0f, 0.2f);
		alpha7.setDuration(700);
		final AlphaAnimation alpha8 = new AlphaAnimation(1.0f, 0.2f);
		alpha8.setDuration(700);

		// Each set combines one star's scale, drift and fade so they start together on a single
		// startAnimation call.
		final AnimationSet animationSet1 = new AnimationSet(true);
		animationSet1.addAnimation(scale1);
		animationSet1.addAnimation(translate1);
		animationSet1.addAnimation(alpha1);
		final AnimationSet animationSet2 = new AnimationSet(true);
		animationSet2.addAnimation(scale2);
		animationSet2.addAnimation(translate2);
		animationSet2.addAnimation(alpha2);
		final AnimationSet animationSet3 = new AnimationSet(true);
		animationSet3.addAnimation(scale3);
		animationSet3.addAnimation(translate3);
		animationSet3.addAnimation(alpha3);
		final AnimationSet animationSet4 = new AnimationSet(true);
		animationSet4.addAnimation(scale4);
		animationSet4.addAnimation(translate4);
		animationSet4.addAnimation(alpha4);
		final AnimationSet animationSet5 = new AnimationSet(true);
		animationSet5.addAnimation(scale5);
		animationSet5.addAnimation(translate5);
		animationSet5.addAnimation(alpha5);
		final AnimationSet animationSet6 = new AnimationSet(true);
		animationSet6.addAnimation(scale6);
		animationSet6.addAnimation(translate6);
		animationSet6.addAnimation(alpha6);
		final AnimationSet animationSet7 = new AnimationSet(true);
		animationSet7.addAnimation(scale7);
		animationSet7.addAnimation(translate7);
		animationSet7.addAnimation(alpha7);
		final AnimationSet animationSet8 = new AnimationSet(true);
		animationSet8.addAnimation(scale8);
		animationSet8.addAnimation(translate8);
		animationSet8.addAnimation(alpha8);

		// Starting through post lets the new margins take effect before the animation begins. The
		// null check skips a star cleared by onDestroy.
		starImg1.post(new Runnable() {

			@Override
			public void run() {
				if (starImg1 != null) {
					starImg1.setVisibility(View.VISIBLE);
					starImg1.startAnimation(animationSet1);
				}
			}
		});
		starImg2.post(new Runnable() {

			@Override
			public void run() {
				if (starImg2 != null) {
					starImg2.setVisibility(View.VISIBLE);
					starImg2.startAnimation(animationSet2);
				}
			}
		});
		starImg3.post(new Runnable() {

			@Override
			public void run() {
				if (starImg3 != null) {
					starImg3.setVisibility(View.VISIBLE);
					starImg3.startAnimation(animationSet3);
				}
			}
		});
		starImg4.post(new Runnable() {

			@Override
			public void run() {
				if (starImg4 != null) {
					starImg4.setVisibility(View.VISIBLE);
					starImg4.startAnimation(animationSet4);
				}
			}
		});
		starImg5.post(new Runnable() {

			@Override
			public void run() {
				if (starImg5 != null) {
					starImg5.setVisibility(View.VISIBLE);
					starImg5.startAnimation(animationSet5);
				}
			}
		});
		starImg6.post(new Runnable() {

			@Override
			public void run() {
				if (starImg6 != null) {
					starImg6.setVisibility(View.VISIBLE);
					starImg6.startAnimation(animationSet6);
				}
			}
		});
		starImg7.post(new Runnable() {

			@Override
			public void run() {
				if (starImg7 != null) {
					starImg7.setVisibility(View.VISIBLE);
					starImg7.startAnimation(animationSet7);
				}
			}
		});
		starImg8.post(new Runnable() {

			@Override
			public void run() {
				if (starImg8 != null) {
					starImg8.setVisibility(View.VISIBLE);
					starImg8.startAnimation(animationSet8);
				}
			}
		});
	}

	/**
	 * 播放完成音频
	 */
	public void playFinishAudio() {
		// Shows the replay button and then plays the current scene's finish audio from its web
		// address.
		replayImg.setVisibility(View.VISIBLE);
		// Needs sceneList loaded with position in range; it also reveals the replay button.
		rawPlayer.playWebAudio(context, sceneList.get(position).getFinishAudio());
	}

	/**
	 * 播放拼图音频
	 */
	public void playPuzzleAudio() {
			// Plays the bundled puzzle sound through the same player as the finish audio.
			rawPlayer.playRawAudio(context, R.raw.puzzle);
	}

	@Override
	public void onClick(View view) {
		// Only five view ids are handled; taps on any other view fall through the switch.
		switch (view.getId()) {
		case R.id.returnBtn:
			finish();
			break;
		case R.id.beanStoreBtn:
			// Does nothing until sceneList holds the scene at position.
			if (position < sceneList.size()) {
				Intent intent = new Intent(context, MainPackageActivity.class);
				intent.putExtra("sceneID", sceneList.get(position).getId());
				startActivity(intent);
			}
			break;
		case R.id.leftImg:
			// Message 0 hides leftImg at position 0, so this decrement normally stays at or above
			// 0. The message rebuilds the screen for the new scene.
			position--;
			handler.sendEmptyMessage(0);
			break;
		case R.id.rightImg:
			// rightImg is hidden on the last scene. A position past the end only makes message 0
			// dismiss the dialog and change nothing.
			position++;
			handler.sendEmptyMessage(0);
			break;
		case R.id.replayImg:
			// For each part, clears its flag, reloads its image gray into child i + 1, refreshes
			// the strip, zeroes progress and hides replay.
			for (int i = 0; i < scenePartList.size(); i++) {
				Editor editor = preferences.edit();
				editor.putBoolean(attrs.getUserInfo().getId() + "_"
						+ scenePartList.get(i).getId(), false);
				editor.commit();
				// Child 0 is bgImg, so part i is child i + 1, as laid down in message 0 and
				// message 1.
				ImageView imageView = (ImageView) mainLayout.getChildAt(i + 1);
				imageLoader.displayImage(context.getString(R.string.appIpUpload)
						+ scenePartList.get(i).getImagePath(), 
						imageView, 
						imageOptions,
						grayListener);
				
				adapter.notifyDataSetChanged();
				progressBar.setProgress(0);
				replayImg.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Routes messages: 0 shows the scene at position, 1 lays out its parts, 2 lifts a part after a
	 * long enough press, and any other what (9999 from a failed request) shows a toast and closes
	 * the dialog.
	 */
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs after the scene list loads and again on each left or right tap, always for the
			// current position.
			if (msg.what == 0) {
				if (mainLayout != null && sceneList.size() != 0
						&& position < sceneList.size()) {
					// Child 0 of mainLayout is always bgImg and parts follow as children 1..n in
					// scenePartList order; replay relies on this when it reads child i + 1.
					mainLayout.removeAllViews();
					// Zeroing bitmapWidth makes parts from the next load wait for this scene's
					// background. Clearing pendingParts drops placements left over from the
					// previous scene.
					bitmapWidth = 0;
					pendingParts.clear();

					LayoutParams params = new LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					// Full width with adjusted bounds, so the displayed height follows the
					// bitmap's aspect ratio. The part placement ratios rely on this.
					bgImg = new ImageView(context);
					bgImg.setLayoutParams(params);
					bgImg.setAdjustViewBounds(true);
					bgImg.setScaleType(ScaleType.FIT_CENTER);
					mainLayout.addView(bgImg);
					// Loads the scene logo with the round avatar options into the fixed logoImg
					// view, which is not part of mainLayout.
					imageLoader.displayImage(context
							.getString(R.string.appIpUpload)
							+ sceneList.get(position).getLogoImg(), logoImg,
							roundImageOptions);
					imageLoader.displayImage(context
							.getString(R.string.appIpUpload)
							+ sceneList.get(position).getBgImg(), bgImg,
							imageOptions, new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// Part placement in what 1 divides by these sizes. Parts that came in
							// first are placed after the layout that this bitmap asks for.
							bitmapWidth = loadedImage.getWidth();
							bitmapHeight = loadedImage.getHeight();
							for (Runnable part : pendingParts) {
								view.post(part);
							}
							pendingParts.clear();
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});

					// Hides the arrows at either end of the list, so left and right taps stay
					// within 0 to size - 1.
					if (position == 0) {
						leftImg.setVisibility(View.GONE);
					} else {
						leftImg.setVisibility(View.VISIBLE);
					}
					if (position >= sceneList.size() - 1) {
						rightImg.setVisibility(View.GONE);
					} else {
						rightImg.setVisibility(View.VISIBLE);
					}

					// 获取场景子项
					getPartData();
				} else if (mainLayout != null) {
					dialog.dismiss();
				}
			} else if (msg.what == 1) {
				// Runs after getPartData on the main thread; progressBar is null only after
				// onDestroy.
				if (progressBar != null) {
					// Replay appears when every counted part is flagged, that is, when progress
					// has reached the bar's max.
					if (progressBar.getMax() == progressBar.getProgress()) {
						replayImg.setVisibility(View.VISIBLE);
					}
					adapter.replace(scenePartList);
					// Refreshes the strip again 100 ms later; the adapter null check covers a
					// destroy in between.
					thumbList.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}, 100);
					// Adds part views after bgImg in list order, so part i becomes child i + 1.
					// Each view gets the shared touch listener.
					for (int i = 0; i < scenePartList.size(); i++) {
						final ImageView imageView = new ImageView(context);
						MainEnjoyItemTag itemTag = new MainEnjoyItemTag();
						// The tag records this view's index into scenePartList; placement and the
						// touch listener look the part up by it.
						itemTag.setPosition(i);
						imageView.setTag(itemTag);
						imageView.setOnTouchListener(listener);
						mainLayout.addView(imageView);
						imageLoader.displayImage(context
								.getString(R.string.appIpUpload)
								+ scenePartList.get(i).getImagePath(),
								imageView, imageOptions,
								new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(final String imageUri,
									final View view, final Bitmap loadedImage) {
								// No background size yet, so this listener queues a call to itself
								// and returns. The background listener posts it once the size is
								// known.
								if (bitmapWidth == 0) {
									final ImageLoadingListener placer = this;
									pendingParts.add(new Runnable() {

										@Override
										public void run() {
											placer.onLoadingComplete(imageUri, view, loadedImage);
										}
									});
									return;
								}
								// Scales server coordinates to the shown background. A 1000x800
								// bitmap shown at 500x400 gives ratios 0.5, so a 200x100 part at
								// (400, 300) is laid out 100x50 at margins (200, 150).
								float xRatio = (float) bgImg.getWidth()
										/ bitmapWidth;
								float yRatio = (float) bgImg.getHeight()
										/ bitmapHeight;
								MainPackageScenePart thisPart = scenePartList
										.get(((MainEnjoyItemTag) view.getTag()).getPosition());
								ImageView imageView = (ImageView) view;
								LayoutParams params = (RelativeLayout.LayoutParams) imageView
										.getLayoutParams();
								params.width = (int) (loadedImage.getWidth() * xRatio);
								params.height = (int) (loadedImage.getHeight() * yRatio);
								params.setMargins(
										(int) (thisPart.getXPosition() * xRatio),
										(int) (thisPart.getYPosition() * yRatio),
										0, 0);
								imageView.setLayoutParams(params);
								
								// Unflagged parts are shown as a gray copy of the loaded bitmap;
								// flagged parts keep the colour image.
								if (!preferences.getBoolean(attrs.getUserInfo().getId()
										+ "_" + thisPart.getId(), false)) {
									imageView.setImageBitmap(bitmapUtil.toGrayBitmap(loadedImage));
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
					}
					dialog.dismiss();
				}
			} else if (msg.what == 2) {
				// Sent 700 ms after a press on a flagged part. It is skipped if the finger moved
				// 50 px or more, or if the lift or cancel already removed it.
				if (animationDownImg != null && !isMoveTooMuch) {
					MainPackageScenePart part = scenePartList
							.get(msg.arg1);

					animationDownImg.setVisibility(View.VISIBLE);
					// Shows the colour image on the floating copy while the source view reloads
					// through grayListener, so the part looks lifted out of its place.
					imageLoader.displayImage(context
							.getString(R.string.appIpUpload)
							+ part.getImagePath(),
							animationDownImg, imageOptions);
					imageLoader.displayImage(context
							.getString(R.string.appIpUpload)
							+ part.getImagePath(), 
							(ImageView) msg.obj, 
							imageOptions,
							grayListener);

					// Locks the strip so horizontal drags move the copy instead of scrolling;
					// every path that hides the copy enables scrolling again.
					thumbList.setScrollEnabled(false);
				}
			} else {
				// Any unknown what, including 9999 from either worker, shows the failure toast and
				// closes the dialog.
				Toast.makeText(context, R.string.toastFailed,
						Toast.LENGTH_LONG).show();
				dialog.dismiss();
			}
		}
	}

	/**
	 * One listener is shared by all part views. downX, downY and partArr hold state for the
	 * gesture in progress.
	 */
	private OnTouchListener listener = new OnTouchListener() {
		private float downX, downY;
		private int partArr[] = new int[2];

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			final ImageView itemImg = (ImageView) view;
			// This local position is the part's index in scenePartList and hides the scene
			// position field within this method.
			final Integer position = ((MainEnjoyItemTag) itemImg.getTag()).getPosition();
			final MainPackageScenePart part = scenePartList.get(position);

			// 判断能否移动
			boolean isBuy = preferences.getBoolean(attrs.getUserInfo()
					.getId() + "_" + part.getId(), false);

			// Only flagged parts react to touch. Unflagged ones still consume the event through
			// the return below.
			if (isBuy) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Each new press clears the flag from the last gesture so a fresh lift can
					// happen.
					isMoveTooMuch = false;

					// 获取按下位置
					downX = event.getRawX();
					downY = event.getRawY();
					itemImg.getLocationOnScreen(partArr);

					// 设置动画位置将要展现的图片
					LayoutParams params = (RelativeLayout.LayoutParams) animationDownImg
							.getLayoutParams();
					params.width = itemImg.getWidth();
					params.height = itemImg.getHeight();
					// Puts the copy over the part, 9 px left and liftPx up. With the part at
					// screen (100, 300) and liftPx 10 the margins are (91, 290).
					params.setMargins(partArr[0] - 9, partArr[1] - liftPx, 0,
							0);
					animationDownImg.setLayoutParams(params);

					// 延时放大图片展示动画
					Message message = new Message();
					message.what = 2;
					message.arg1 = position;
					message.obj = itemImg;
					// The lift happens only if the press lasts 700 ms; the lift and cancel below
					// remove this message if the finger leaves sooner.
					handler.sendMessageDelayed(message, 700);
					break;
				case MotionEvent.ACTION_MOVE:
					float moveX = event.getRawX();
					float moveY = event.getRawY();
					// A move of 50 raw pixels or more on either axis marks the drag as too large,
					// so a pending lift is then skipped.
					if (Math.abs(downX - moveX) >= 50
							|| Math.abs(downY - moveY) >= 50) {
						isMoveTooMuch = true;
					}
					// Follows the finger only once the copy is showing. Example: part at (100,
					// 300), liftPx 10, finger moved 30 right and 20 down gives margins (130, 310).
					if (animationDownImg.isShown()) {
						// 设置动画组件的位置以移动
						float xDistance = moveX - downX;
						float yDistance = moveY - downY;
						LayoutParams params1 = (RelativeLayout.LayoutParams) animationDownImg
								.getLayoutParams();
						params1.setMargins(
								(int) (partArr[0] + xDistance),
								(int) (partArr[1] - liftPx + yDistance), 0, 0);
						animationDownImg.setLayoutParams(params1);
					}
					break;
				case MotionEvent.ACTION_UP:
					// Passing null removes every pending message and callback on this handler,
					// including the delayed lift.
					handler.removeCallbacksAndMessages(null);

					// isAnimating blocks a second drop animation while one is still running.
					if (animationDownImg.isShown() && !isAnimating) {
						// 判断完成动画或恢复动画
						int[] itemArr = new int[2];
						itemImg.getLocationOnScreen(itemArr);

						int[] animationDownImgArr = new int[2];
						animationDownImg
								.getLocationOnScreen(animationDownImgArr);
						// The drop point is the centre of the floating copy in screen coordinates.
						int moveBitmapX = animationDownImgArr[0]
								+ animationDownImg.getWidth() / 2;
						int moveBitmapY = animationDownImgArr[1]
								+ animationDownImg.getHeight() / 2;

						// If the drop point falls strictly inside the part's own rectangle the
						// copy slides back. Example: part at (100, 300) sized 80x60 and copy at
						// (120, 310) gives centre (160, 340), which is inside, so it is restored.
						if (moveBitmapX > itemArr[0]
								&& moveBitmapX < itemArr[0] + itemImg.getWidth()
								&& moveBitmapY > itemArr[1]
								&& moveBitmapY < itemArr[1]
										+ itemImg.getHeight()) {

							// 设置恢复动画
							TranslateAnimation translate = new TranslateAnimation(
									0, partArr[0] - animationDownImgArr[0], 0,
									partArr[1] - animationDownImgArr[1]);
							translate.setDuration(700);
							translate
									.setAnimationListener(new AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											// After the slide back, clears the busy flag,
											// re-enables scrolling, hides the copy and shows the
											// part in colour again; the flag stays true.
											isAnimating = false;
											thumbList.setScrollEnabled(true);
											animationDownImg
													.setVisibility(View.GONE);

											imageLoader.displayImage(
													context.getString(R.string.appIpUpload)
															+ part.getImagePath(),
													itemImg, imageOptions);
										}
									});

							// 开始动画
							isAnimating = true;
							animationDownImg.startAnimation(translate);
						} else {
							// 设置完成动画
							ImageView pendingImg = ((MainEnjoyItemTag) itemImg.getTag()).getImageView();
							// The copy flies to the image view stored in the part's tag when its
							// own tag matches this position. Otherwise it shrinks to half size
							// toward the strip's top-left corner.
							Animation scale;
							int[] pendingArr = new int[2];
							if (pendingImg != null && position == pendingImg.getTag()) {
								scale = new ScaleAnimation(
										1,
										(float) pendingImg.getWidth()
												/ animationDownImg.getWidth(),
										1,
										(float) pendingImg.getHeight()
												/ animationDownImg.getHeight(),
										ScaleAnimation.RELATIVE_TO_SELF, 0,
										ScaleAnimation.RELATIVE_TO_SELF, 0);
								pendingImg.getLocationOnScreen(pendingArr);
							} else {
								scale = new ScaleAnimation(
										1f,
										0.5f,
										1f,
										0.5f,
										ScaleAnimation.RELATIVE_TO_SELF,
										0,
										ScaleAnimation.RELATIVE_TO_SELF, 0);
								thumbList.getLocationOnScreen(pendingArr);
							}
							scale.setDuration(700);
							// A location of (0, 0) is taken as no usable target, and the strip's
							// location is used instead.
							if (pendingArr[0] == 0 && pendingArr[1] == 0) {
								thumbList.getLocationOnScreen(pendingArr);
							}

							// Moves from the copy's screen spot to the target. With the copy at
							// (120, 310) and the target at (20, 900) it shifts (-100, 590).
							TranslateAnimation translate = new TranslateAnimation(
									0, pendingArr[0] - animationDownImgArr[0],
									0, pendingArr[1] - animationDownImgArr[1]);
							translate.setDuration(700);
							translate
									.setAnimationListener(new AnimationListener() {

										@Override
										public void onAnimationStart(
												Animation animation) {
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {
										}

										@Override
										public void onAnimationEnd(
												Animation animation) {
											// Completes the drop: hides the copy, grays the part,
											// lowers progress by one, hides replay and writes the
											// part's flag as false.
											isAnimating = false;
											thumbList.setScrollEnabled(true);
											animationDownImg
													.setVisibility(View.GONE);

											imageLoader.displayImage(
													context.getString(R.string.appIpUpload)
															+ part.getImagePath(),
													itemImg, imageOptions,
													grayListener);
											
											adapter.notifyDataSetChanged();
											// Keeps the bar equal to the number of flagged parts,
											// matching the count made in getPartData.
											progressBar.setProgress(progressBar.getProgress() - 1);
											replayImg.setVisibility(View.GONE);
											
											// 把状态写入xml
											Editor editor = preferences.edit();
											editor.putBoolean(attrs
													.getUserInfo().getId()
													+ "_" + part.getId(), false);
											editor.commit();
										}
									});

							// 开始动画
							isAnimating = true;
							// Scale and move start together; the listener on translate finishes
							// the drop when the set ends.
							AnimationSet animationSet = new AnimationSet(true);
							animationSet.addAnimation(scale);
							animationSet.addAnimation(translate);
							animationDownImg.startAnimation(animationSet);
						}
					}
					break;
				// When the gesture is taken away, hides the copy, unlocks the strip, drops the
				// pending lift and reloads the colour image.
				case MotionEvent.ACTION_CANCEL:
					thumbList.setScrollEnabled(true);
					animationDownImg.setVisibility(View.GONE);
					handler.removeCallbacksAndMessages(null);

					imageLoader.displayImage(context
							.getString(R.string.appIpUpload)
							+ part.getImagePath(),
							itemImg, imageOptions);
					break;
				default:
					break;
				}
				// Fires the click so accessibility tools see the touch as a click.
				view.performClick();
			}
			// Always consumes the event, even for parts that cannot be dragged, so the touch goes
			// no further.
			return true;
		}
	};

	@Override
	protected void onResume() {
		// Reloads scenes and parts on each resume, so flags changed on another screen show up when
		// the user comes back.
		super.onResume();
		// 获取数据
		getData();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Pauses rather than stops, so the player can still be stopped fully in onDestroy.
		rawPlayer.pausePlay();
	}
	
	@Override
	protected void onDestroy() {
		rawPlayer.stopPlay();
		// Swaps in an empty layout and clears the view fields; the null checks in the handler and
		// posted runnables then turn late callbacks into no-ops.
		setContentView(R.layout.view_null);

		mainLayout = null;
		bgLayout2 = null;
		returnBtn = null;
		beanStoreBtn = null;
		logoImg = null;
		replayImg = null;
		bgImg = null;
		linkImg1 = null;
		linkImg2 = null;
		leftImg = null;
		rightImg = null;
		animationDownImg = null;
		starImg1 = null;
		starImg2 = null;
		starImg3 = null;
		starImg4 = null;
		starImg5 = null;
		starImg6 = null;
		starImg7 = null;
		starImg8 = null;

		thumbList = null;
		progressBar = null;
		adapter = null;

		// The parent's onDestroy runs last, after the player is stopped and the view fields are
		// cleared.
		super.onDestroy();
	}
}
