/*
 * Shows a picture book page by page through BookFragment, narrates it in several auto-play modes,
 * records and replays per-page practice takes, and runs a timed page-by-page recording session
 * whose takes are uploaded and then submitted as a set. onCreate parses the book from the intent,
 * reads page content from external storage on a worker thread and hands it to MyHandler, which
 * feeds the thumbnail strip, the fragment and autoList. Boolean mode flags choose which loop the
 * narration player's completion listener advances, and view tags hold the on/off state of each
 * panel. Clocks are Handlers on the main looper that re-post to themselves; network calls run on
 * new threads, and those with results report back through handlers.
 */
package com.talneza.molishuwu.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talneza.molishuwu.adapter.BookRecordSentenceAdapter;
import com.talneza.molishuwu.adapter.BookThumbAdapter;
import com.talneza.molishuwu.fragment.BookFragment;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.model.BookContentMore;
import com.talneza.molishuwu.model.BookContentSeparate;
import com.talneza.molishuwu.model.MainPackageItem;
import com.talneza.molishuwu.model.UserInfo;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.AudioRecorder2Mp3Util;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.util.SortUtil;
import com.talneza.molishuwu.util.TxtUtil;
import com.talneza.molishuwu.weidgets.HorizontalListView;
import com.talneza.molishuwu.weidgets.LoadingDialog;
import com.talneza.molishuwu.weidgets.SharePop;
import com.talneza.molishuwu.weidgets.SharePop.OnShareListener;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * View tags double as state: settingImg true means the settings panel is hidden, recordImg true
 * means the practice panel is closed, wdjImg true means the recording session is active, startImg
 * true means a practice take is running, closeImg true means practice playback is idle,
 * matchSentenceList true means the page has sentences, and matchRecordLayout holds the page's
 * summed sentence duration as set by resetAdapter.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BookActivity extends BaseActivity implements OnClickListener {
	
	private Context context;
	
	// Replaced in onCreate by the model parsed from the "book" intent extra; its type, pack, audio
	// fields and prize lists drive most of the setup.
	private Book book=new Book();
	// Folder of the book's unpacked resources on external storage, ending in a separator; audio
	// names are resolved against it through bookUtil.getResourceName.
	private String dirStr;
	
	// Page models in page order; replaced wholesale by the loader thread, then read on the main
	// thread by index through fragment.getCurrentItem().
	private List<BookContent> dataList=new ArrayList<BookContent>();
	
	private HorizontalListView thumbList;
	private BookThumbAdapter adapter;
	
	private BookFragment fragment;

	// All seven handlers are built in onCreate on the main looper, so worker threads report back
	// to the UI through them.
	private MyHandler handler;
	private AutoContinueHandler autoContinueHandler;
	private PlayHandler playHandler;
	private RecordTimeHandler recordTimeHandler;
	private UploadHandler uploadHandler;
	private WDJRecordTimeHandler wdjRecordTimeHandler;
	private WDJRecordFinishHandler wdjRecordFinishHandler;
	private LoadingDialog dialog;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private Vibrator vibrator;
	// player narrates page and book audio and its completion listener drives every auto-play loop;
	// wordPlayer is handed to the fragment; durationPlayer measures sentence lengths in
	// resetAdapter and also plays back practice takes.
	private MusicPlayer player=new MusicPlayer();
	private MusicPlayer wordPlayer=new MusicPlayer();
	private MusicPlayer durationPlayer=new MusicPlayer();
	
	private ShowTextView toolsText;
	private ImageView toolsImg;
	private View halfView;
	private View moreHalfView1;
	private View moreHalfView2;
	private TextView loadingText;
	private TextView pageText;
	private TextView leftText;
	private TextView rightText;
	private ImageView settingImg;
	private ImageView homeImg;
	private ImageView sentenceImg;
	private ImageView autoImg;
	private ImageView recordImg;
	private ImageView wdjImg;
	private ImageView autoThisImg;
	private ImageView autoPreviousImg;
	private ImageView autoCancelImg;
	private ImageView autoNextImg;
	private ImageView autoAllImg;
	private ImageView elfImg;
	private RelativeLayout settingLayout;
	private RelativeLayout viewPager;
	private LinearLayout toolsLayout;
	private LinearLayout autoTotalLayout;
	private LinearLayout autoLayout;
	private HorizontalScrollView settingsScroll;
	
	// Measured size of the floating auto-play bar, used to center it and to clamp it inside the
	// window while it is dragged.
	private int autoLayoutWidth,autoLayoutHeight;
	
	private View startImgBgView;
	private View matchPlayImgBgView;
	private RelativeLayout matchRecordLayout;
	// Measured size of the floating practice panel, used the same way by resetWindows and
	// touchListener.
	private int layoutWidth,layoutHeight;
	
	private ProgressBar recordProgressBar,playProgressBar;
	private ListView matchSentenceList;
	private View matchSentenceListLine;
	private TextView recordTimeText;
	private ImageView uploadImg,startImg,textImg,closeImg,matchPlayImg;
	
	private LinearLayout wdjLayout,wdjEndLayout;
	private ImageView wdjCountImg;
	private ImageView wdjRecordImg,wdjRestartImg,wdjEndImg,wdjExitImg;
	private TextView wdjTimeText,wdjTimeCurrentText;
	private TextView wdjEndListenText,wdjEndAbortText,wdjEndUploadText;
	
	// Width of one thumbnail, 125 dp in pixels, used to scroll the thumbnail strip so the current
	// page stays in view.
	private int thumbWidth;
	private DisplayUtil displayUtil=new DisplayUtil();
	private int windowsWidth,windowsHeight;
	// Animation length in milliseconds for the settings panel, its arrow and the overlay fade.
	private int duration=300;
	private MethodUtil methodUtil=new MethodUtil();
	// Cursors for the auto-play loops: autoThisOneIndex and autoThisIndex walk the current page's
	// sentence audio, nowIndex walks autoList by page and autoArrIndex walks the sentences inside
	// that page.
	private int autoThisOneIndex;
	private int autoThisIndex;
	private boolean isAutoing;
	private int nowIndex;
	private int autoArrIndex;
	// True when no practice take is running; RecordTimeHandler stops ticking once it is set, and
	// StopRecordAll only stops the recorder while it is still false.
	private boolean isRecordFinish;
	// Seconds elapsed in the current session take, -1 when none runs; the first timer tick lifts
	// it to 0.
	private int recordCurrentTime=-1;
	// Seconds across the whole session, shown next to the page timer; reset to -1 only when a
	// session starts.
	private int recordTotalTime=-1;
	private boolean isWDJRecordFinish;
	private SortUtil sortUtil=new SortUtil();
	// Each of these flags, when true, makes the completion listener schedule its own next step:
	// isAutoingContinue plays the whole book audio and turns pages by time, isAutoingThis loops
	// the current page, isAutoingThisOne reads the current page once, isAutoing walks autoList
	// page by page.
	private boolean isAutoingContinue;
	// Start offset of each page within the book's single audio file, indexed by page; built from
	// audioSeparate with a leading 0, and null when the book has no separators.
	private int[] autoContinueArr;
	private boolean isAutoingThis;
	private boolean isAutoingThisOne;
	// Scroll offset of the thumbnail strip computed in resetAdapter and reapplied when the
	// settings panel finishes opening.
	private int positionX;
	// Sentence audio names of the page being narrated, split from its autoList entry; every auto
	// loop indexes into it.
	private String[] audioArr;
	// Set by the previous and next buttons so the mode they restart does not show its start toast;
	// each start clears it again.
	private boolean isAutoBtn;
	private Random random=new Random();
	// Listening mode of the session end screen; listenIndex is the page whose recorded take plays
	// next.
	private boolean isListening;
	private int listenIndex;
	// One map per page, in dataList order, with the page index under "index" and its sentence
	// audio names joined by ";" under "audio", an empty string when the page has none.
	private List<Map<String,Object>> autoList=new ArrayList<Map<String,Object>>();
	private String myUserID;
	// Path of the take being recorded or played; shared by StartRecord, RecordTimeHandler,
	// wdjEndListen and the upload in StopRecord, so the last writer decides which file gets
	// uploaded.
	private String filePath;
	// Per-user, per-book folder for takes: external storage, the app directory, then /record/<user
	// id>/<book id>/.
	private String recordPath;
	// At most one recorder at a time; the start paths create it only when null and the stop paths
	// release it and set it back to null.
	private AudioRecorder2Mp3Util recorderUtil;
	private BookUtil bookUtil;
	private BookRecordSentenceAdapter bookRecordSentenceAdapter;
	
	//友盟
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	// Loaded from a string resource in onCreate; the literal "false" switches to the alternate
	// button set, the share handlers and the session button, while "true" keeps the sentence
	// arrow.
	private String isMoLi = "true";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		// Without a logged-in user the rest of onCreate is skipped and the app restarts at
		// IndexActivity.
		UserInfo userInfo=ApplicationAttrs.getInstance().getUserInfo();
		
		if(userInfo==null){
			ApplicationAttrs.getInstance().closeAllActivity();
			context.startActivity(new Intent(context, IndexActivity.class));
		}else{
			// The book arrives as JSON text in the "book" extra.
			String json=getIntent().getStringExtra("book");
			book=new JsonToModel().analyze(json, Book.class);
			SharedPreferences preferences=getSharedPreferences("Settings", MODE_PRIVATE);
			boolean isLock=preferences.getBoolean("isLock", true);
			// Book type picks the starting orientation: 1 and 3 landscape, 2 portrait, any other
			// type leaves it unchanged.
			if(book.getType()==1||book.getType()==3){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}else if(book.getType()==2){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
			// isLock defaults to true; only when it is false is rotation handed back to the
			// sensor, 1500 ms later.
			if(!isLock){
				new Handler().postDelayed(new Runnable() {
					public void run() {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				}, 1500);
			}
			
			setContentView(R.layout.activity_book);
			
			isMoLi = getString(R.string.isMoLi);
			
			bookUtil=new BookUtil(context);
			
			
			thumbWidth=displayUtil.dp2px(context, 125);
			handler=new MyHandler(Looper.myLooper());
			autoContinueHandler=new AutoContinueHandler(Looper.myLooper());
			
			dialog=new LoadingDialog(context, false, null);
			
			imageOptions=new ImageOptions().createLoadingTransparentOptions(); 
			imageLoader=ImageLoader.getInstance();
			// The ImageLoader is a shared singleton, so it is initialized only if no earlier
			// screen has done it.
			if(!imageLoader.isInited()){
				imageLoader.init(ImageLoaderConfiguration.createDefault(context));
			}
			
			String dirString=context.getString(R.string.appDirectory);
			// Resource folder: external storage root, the app directory string and bookUtil.getDir
			// of the pack name, with a trailing separator so names can be appended directly.
			dirStr=Environment.getExternalStorageDirectory()+dirString+new BookUtil(context).getDir(book.getPack())+File.separator;
			if(book.getAudioSeparate()!=null){
				// audioSeparate "3000,7500" becomes [0, 3000, 7500]: slot 0 is the first page's
				// start and each listed value is where the next page begins.
				String[] arr = book.getAudioSeparate().split(",");
				autoContinueArr=new int[arr.length+1];
				autoContinueArr[0]=0;
				for (int i = 0; i < arr.length; i++) {
					autoContinueArr[i+1]=Integer.parseInt(arr[i]);
				}
			}
			
			halfView=findViewById(R.id.halfView);
			moreHalfView1=findViewById(R.id.moreHalfView1);
			moreHalfView2=findViewById(R.id.moreHalfView2);
			settingsScroll=(HorizontalScrollView)findViewById(R.id.settingsScroll);
			loadingText=(TextView)findViewById(R.id.loadingText);
			pageText=(TextView)findViewById(R.id.pageText);
			settingImg=(ImageView)findViewById(R.id.settingImg);
			homeImg=(ImageView)findViewById(R.id.homeImg);
			sentenceImg=(ImageView)findViewById(R.id.sentenceImg);
			settingLayout=(RelativeLayout)findViewById(R.id.settingLayout);
			autoImg=(ImageView)findViewById(R.id.autoImg);
			recordImg=(ImageView)findViewById(R.id.recordImg);
			wdjImg=(ImageView)findViewById(R.id.wdjImg);
			leftText=(TextView)findViewById(R.id.leftText);
			rightText=(TextView)findViewById(R.id.rightText);
			autoTotalLayout=(LinearLayout)findViewById(R.id.autoTotalLayout);
			autoLayout=(LinearLayout)findViewById(R.id.autoLayout);
			autoThisImg=(ImageView)findViewById(R.id.autoThisImg);
			autoPreviousImg=(ImageView)findViewById(R.id.autoPreviousImg);
			autoCancelImg=(ImageView)findViewById(R.id.autoCancelImg);
			autoNextImg=(ImageView)findViewById(R.id.autoNextImg);
			autoAllImg=(ImageView)findViewById(R.id.autoAllImg);

			viewPager=(RelativeLayout)findViewById(R.id.viewPager);
			toolsLayout=(LinearLayout)findViewById(R.id.toolsLayout);
			toolsImg=(ImageView)findViewById(R.id.toolsImg);
			toolsText=(ShowTextView)findViewById(R.id.toolsText);
			// The prize banner text uses a font loaded from the app's assets, at size 20 with two
			// colors.
			Typeface typeface=Typeface.createFromAsset(getAssets(), "DFPSHAONVW5-GB.TTF");
			toolsText.setTypeface(typeface);
			toolsText.setTextSize(20);
			toolsText.setTwoTextColor(ContextCompat.getColor(context, R.color.enjoyLuckyFont1), ContextCompat.getColor(context, R.color.enjoyLuckyFont2));
			
			matchRecordLayout=(RelativeLayout)findViewById(R.id.matchRecordLayout);
			
			recordProgressBar=(ProgressBar)findViewById(R.id.recordProgressBar);
			playProgressBar=(ProgressBar)findViewById(R.id.playProgressBar);
			uploadImg=(ImageView)findViewById(R.id.uploadImg);
			
			matchPlayImg=(ImageView)findViewById(R.id.matchPlayImg);
			matchPlayImgBgView=findViewById(R.id.matchPlayImgBgView);
			
			matchSentenceListLine=findViewById(R.id.matchSentenceListLine);
			matchSentenceList=(ListView)findViewById(R.id.matchSentenceList);
			recordTimeText=(TextView)findViewById(R.id.recordTimeText);
			closeImg=(ImageView)findViewById(R.id.closeImg);
			textImg=(ImageView)findViewById(R.id.textImg);
			
			startImgBgView=findViewById(R.id.startImgBgView);
			startImg=(ImageView)findViewById(R.id.startImg);
			// Tags read through (Boolean) casts must be set before their listeners can fire, since
			// unboxing a null tag throws.
			startImg.setTag(false);
			
			wdjLayout=(LinearLayout)findViewById(R.id.wdjLayout);
			wdjEndLayout=(LinearLayout)findViewById(R.id.wdjEndLayout);
			wdjRecordImg=(ImageView)findViewById(R.id.wdjRecordImg);
			wdjRestartImg=(ImageView)findViewById(R.id.wdjRestartImg);
			wdjEndImg=(ImageView)findViewById(R.id.wdjEndImg);
			wdjExitImg=(ImageView)findViewById(R.id.wdjExitImg);
			wdjCountImg=(ImageView)findViewById(R.id.wdjCountImg);
			wdjTimeText=(TextView)findViewById(R.id.wdjTimeText);
			wdjTimeCurrentText=(TextView)findViewById(R.id.wdjTimeCurrentText);
			wdjEndListenText=(TextView)findViewById(R.id.wdjEndListenText);
			wdjEndUploadText=(TextView)findViewById(R.id.wdjEndUploadText);
			wdjEndAbortText=(TextView)findViewById(R.id.wdjEndAbortText);
			
			// Centers the floating panels, so autoLayout and matchRecordLayout must be looked up
			// before this call.
			resetWindows();
			
			bookRecordSentenceAdapter=new BookRecordSentenceAdapter(context, new ArrayList<BookContentMore>());
			matchSentenceList.setAdapter(bookRecordSentenceAdapter);
			// No page is loaded yet, so the sentence list starts empty and marked as having no
			// sentences until resetAdapter fills it.
			matchSentenceList.setTag(false);
			

			closeImg.setOnClickListener(this);
			textImg.setOnClickListener(this);

			uploadImg.setOnClickListener(this);
			matchPlayImg.setOnClickListener(this);
			// startImg uses the separate listener field; the shared onClick has no case for it.
			startImg.setOnClickListener(this.listener);
			closeImg.setTag(true);
			uploadHandler=new UploadHandler(Looper.myLooper());
			dialog=new LoadingDialog(context, false, null);
			recordTimeHandler=new RecordTimeHandler(Looper.myLooper());
			wdjRecordTimeHandler=new WDJRecordTimeHandler(Looper.myLooper());
			wdjRecordFinishHandler=new WDJRecordFinishHandler(Looper.myLooper());
			playHandler=new PlayHandler(Looper.myLooper());
			vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
			
			// Created up front so the recorder can write its raw and mp3 files into an existing
			// folder.
			recordPath=Environment.getExternalStorageDirectory()+context.getString(R.string.appDirectory)+"/record/"+ApplicationAttrs.getInstance().getUserInfo().getId()+"/"+book.getId()+"/";
			File dir=new File(recordPath);
			if(!dir.exists()){
				dir.mkdirs();
			}
			
			settingImg.setTag(true);
			sentenceImg.setTag(true);
			recordImg.setTag(true);
			wdjImg.setTag(false);

			settingImg.setOnClickListener(this);
			sentenceImg.setOnClickListener(this);
			autoLayout.setOnClickListener(this);
			autoThisImg.setOnClickListener(this);
			autoPreviousImg.setOnClickListener(this);
			autoCancelImg.setOnClickListener(this);
			autoNextImg.setOnClickListener(this);
			autoAllImg.setOnClickListener(this);
			homeImg.setOnClickListener(this);
			autoImg.setOnClickListener(this);
			recordImg.setOnClickListener(this);
			wdjImg.setOnClickListener(this);
			leftText.setOnClickListener(this);
			rightText.setOnClickListener(this);
			halfView.setOnClickListener(this);
			moreHalfView1.setOnClickListener(this);
			moreHalfView2.setOnClickListener(this);
			
			autoThisImg.setOnTouchListener(autoTouchListener);
			autoPreviousImg.setOnTouchListener(autoTouchListener);
			autoCancelImg.setOnTouchListener(autoTouchListener);
			autoNextImg.setOnTouchListener(autoTouchListener);
			autoAllImg.setOnTouchListener(autoTouchListener);
			
			wdjRecordImg.setOnClickListener(this);
			wdjRestartImg.setOnClickListener(this);
			wdjEndImg.setOnClickListener(this);
			wdjExitImg.setOnClickListener(this);
			wdjEndListenText.setOnClickListener(this);
			wdjEndUploadText.setOnClickListener(this);
			wdjEndAbortText.setOnClickListener(this);
			
			//初始化
			
			if(isMoLi.equals("false")){
				//非魔力班
				settingImg.setImageResource(R.drawable.button_book_down1);
				// In the "false" build the down arrow replaces the sentence arrow, which is
				// hidden, and the session button appears only when the book's match level equals
				// the enrolled match's difficulty.
				sentenceImg.setImageResource(R.drawable.button_book_up1);
				sentenceImg.setVisibility(View.GONE);
				if(book.getMatchLevel()==book.getEnrollMatch().getDifficulty()){
					wdjImg.setVisibility(View.VISIBLE);
				}
				autoThisImg.setImageResource(R.drawable.book_auto_this1);
				autoPreviousImg.setImageResource(R.drawable.button_book_auto_previous1);
				autoCancelImg.setImageResource(R.drawable.button_book_auto_cancel1);
				autoNextImg.setImageResource(R.drawable.button_book_auto_next1);
				autoAllImg.setImageResource(R.drawable.book_auto_all1);

				homeImg.setImageResource(R.drawable.button_book_home1);
				autoImg.setImageResource(R.drawable.button_book_auto1);
				recordImg.setImageResource(R.drawable.button_book_record1);

				textImg.setImageResource(R.drawable.button_book_match_text1);
				uploadImg.setImageResource(R.drawable.button_book_match_upload1);
				startImg.setImageResource(R.drawable.book_match_record_icon);
				matchPlayImg.setImageResource(R.drawable.book_match_play_icon);
				closeImg.setImageResource(R.drawable.book_match_close_icon);
				
				startImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_left);
				matchPlayImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice);
				closeImg.setBackgroundResource(R.drawable.button_book_wdj_practice_right);
				
				// setPadding takes pixels, so these paddings do not scale with screen density.
				startImg.setPadding(0, 10, 0, 10);
				matchPlayImg.setPadding(0, 10, 0, 10);
				closeImg.setPadding(0, 10, 0, 10);
				
				// Only this build gives the practice buttons touchListener, which lets the panel
				// be dragged by them and turns short taps into clicks.
				startImg.setOnTouchListener(touchListener);
				matchPlayImg.setOnTouchListener(touchListener);
				closeImg.setOnTouchListener(touchListener);

				
				// QQ空间
		        String appID=getString(R.string.appQQID1);
		 		String appKey=getString(R.string.appQQKey1);
		 		// Each share handler registers itself with the share SDK; the same id and key feed
		 		// both UMQQSsoHandler and QZoneSsoHandler, and one id and secret feed both
		 		// UMWXHandler instances, the second marked for circle sharing.
		 		UMQQSsoHandler qqSsoHandler=new UMQQSsoHandler(BookActivity.this, appID, appKey);
		 		qqSsoHandler.setTargetUrl(getString(R.string.website));
		 		qqSsoHandler.addToSocialSDK();
		 		QZoneSsoHandler qZoneSsoHandler=new QZoneSsoHandler(BookActivity.this, appID, appKey);
		 		qZoneSsoHandler.addToSocialSDK();

		 		String appID2=getString(R.string.appWeiXinID1);
		 		String appSecret2=getString(R.string.appWeiXinSecret1);
		 		UMWXHandler wxHandler=new UMWXHandler(BookActivity.this,appID2,appSecret2);
		 		wxHandler.addToSocialSDK();
		 		
		 		UMWXHandler wxCircleHandler=new UMWXHandler(BookActivity.this,appID2,appSecret2);
		 		wxCircleHandler.setToCircle(true);
		 		wxCircleHandler.addToSocialSDK();

		 		// SinaSsoHandler is set as the config's SSO handler, which onActivityResult looks
		 		// up by request code.
		 		SinaSsoHandler sinaSsoHandler=new SinaSsoHandler();
		 		mController.getConfig().setSsoHandler(sinaSsoHandler);
			}
			
			
			// The fragment receives the players, the book, the page label, the resource folder and
			// bookUtil; it is added before any content exists and gets dataList later from
			// MyHandler.
			fragment=new BookFragment(context, wordPlayer, durationPlayer, book, pageText, dirStr, bookUtil);
			viewPager.addView(fragment);
			
			thumbList=(HorizontalListView)findViewById(R.id.thumbList);
			adapter=new BookThumbAdapter(context, dataList, dirStr, null);
			thumbList.setAdapter(adapter);
			
			// Tapping a thumbnail jumps the fragment straight to that page index.
			thumbList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					fragment.goPage(position, true);
				}
			});
			
			//预加载展示物
			final ImageView goodCacheView=new ImageView(context);
			// Prize images are requested now so later reveals can come from ImageLoader's cache;
			// the first list loads into toolsImg itself, the other two into an off-screen view
			// that is never added to the layout.
			List<MainPackageItem> readingGame001List=book.getReadingGame001List();
			if(readingGame001List!=null){
				for (MainPackageItem prize : readingGame001List) {
					imageLoader.displayImage(context.getString(R.string.appIpUpload)+prize.getImagePath(), toolsImg, imageOptions);
				}
			}
			List<MainPackageItem> readingGame002List=book.getReadingGame002List();
			if(readingGame002List!=null){
				for (MainPackageItem prize : readingGame002List) {
					imageLoader.displayImage(context.getString(R.string.appIpUpload)+prize.getImagePath(),goodCacheView, imageOptions);
				}
			}
			List<MainPackageItem> readingGame003List=book.getReadingGame003List();
			if(readingGame003List!=null){
				for (MainPackageItem prize : readingGame003List) {
					imageLoader.displayImage(context.getString(R.string.appIpUpload)+prize.getImagePath(),goodCacheView, imageOptions);
				}
			}
			
			// The elf marker sits in the fragment's layout but is positioned from here by showElf;
			// it must exist before autoStop and pausePlay run at the end of onCreate, as both
			// touch it.
			elfImg=new ImageView(context);
			elfImg.setImageResource(R.drawable.book_elf);
			elfImg.setVisibility(View.INVISIBLE);
			fragment.addElfImg(elfImg);
			
			// When a practice take finishes playing, the bar is filled to its end before
			// matchPausePlay hides it and resets the playback button.
			durationPlayer.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					playProgressBar.setProgress(playProgressBar.getMax());
					matchPausePlay();
				}
			});
			
			// Shared completion listener for the narration player. Each active mode schedules its
			// next step, usually 700 ms later, and where present the !isPlaying check skips that
			// step if something else started playing meanwhile.
			player.getMediaPlayer().setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					elfImg.setVisibility(View.INVISIBLE);
					if(isAutoingThisOne){
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if(!player.isPlaying()){
									autoThisOneIndex++;
									autoThisOne();
								}
							}
						}, 700);
					}
					if(isAutoingThis){
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if(!player.isPlaying()){
									autoThisIndex++;
									autoThis();
								}
							}
						}, 700);
					}
					// After the page's last sentence autoArrIndex wraps to 0 and nowIndex moves to
					// the next autoList entry; with 3 sentences, indexes 0, 1 and 2 play and then
					// the next page starts at 0.
					if(isAutoing){
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if(!player.isPlaying()){
									autoArrIndex++;
									if(autoArrIndex==audioArr.length){
										autoArrIndex=0;
										nowIndex++;
									}
									auto();
								}
							}
						}, 700);
					}
					// Listening stops after the last page's take; otherwise the next page's take
					// follows 400 ms later.
					if(isListening){
						new Handler().postDelayed(new Runnable() {
							public void run() {
								if(fragment.isLastPage()){
									wdjEndListenText.setTag(false);
									wdjEndListenText.setText(R.string.bookWDJEndListen);
									isListening=false;
								}else{
									listenIndex++;
									wdjEndListen();
								}
							}
						}, 400);
					}
					// When the whole book audio ends, continuous play restarts from page 0; goPage
					// runs first so onPrepared seeks to offset 0.
					if(isAutoingContinue){
						new Handler().postDelayed(new Runnable() {
							public void run() {
								fragment.goPage(0, false);
								autoContinue();
							}
						}, 700);
					}
				}
			});
			// Continuous play resumes at the page on screen: seeking to that page's start offset
			// lets AutoContinueHandler take over from there.
			player.getMediaPlayer().setOnPreparedListener(new OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					// Without separators there are no page offsets: the audio then plays from
					// its start and no page turns.
					if(isAutoingContinue&&autoContinueArr!=null){
						player.getMediaPlayer().seekTo(autoContinueArr[fragment.getCurrentItem()]);
						autoContinueHandler.sendEmptyMessage(0);
					}
				}
			});
			
			//读取json
			new Thread(new Runnable() {
				public void run() {
					try {
						// Content lives at <pack without extension>/<book id>.txt, read through
						// TxtUtil; the page list is the JSON under "contentJsonList". Any
						// exception, or an empty list, falls through to message 9999, which shows
						// the no-content text.
						String dir=book.getPack();
						dir=dir.substring(0,dir.lastIndexOf("."));
						
						JSONObject jsonObject=new JSONObject(new TxtUtil().readSdCardFile(context, dir+File.separator+book.getId()+".txt"));
						dataList=new JsonToModelList().analyze(jsonObject.getString("contentJsonList"), BookContent.class);
						if(dataList.size()>0){
							Message message=new Message();
							message.what=1;
							
							// arg1 carries the saved page index when the activity is restored and
							// -1 on a fresh start.
							if(savedInstanceState==null){
								message.arg1=-1;
							}else{
								message.arg1=savedInstanceState.getInt("currentItem");
							}
							handler.sendMessage(message);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					handler.sendEmptyMessage(9999);
				}
			}).start();
			
			//书本阅读量
			new Thread(new Runnable() {
				// Counts one read of this book on the server; failures are only printed.
				public void run() {
					try {
						Map<String,Object> map=new HashMap<String, Object>();
						map.put("moliID", book.getId());
						new MainService().post(context, "/data/moli/addMoliReadNum", map);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			myUserID=ApplicationAttrs.getInstance().getUserInfo().getId();
			// Clears all auto flags and silences the players so the activity starts idle; this
			// relies on elfImg, the handlers and the sentence adapter all being created above.
			autoStop();
			pausePlay();
		}
	}
	
	

	// Routes clicks for most controls by view id; the auto bar buttons get their own listeners the
	// first time autoImg is clicked, and startImg uses the listener field.
	public void onClick(View v) {
		
		switch (v.getId()) {
		//上传
		case R.id.uploadImg	:	
			Toast.makeText(context, R.string.bookRecordUploadStart, Toast.LENGTH_SHORT).show();
			new Thread(new Runnable() {
				
				public void run() {
					try {
						// Ids of pages with at least one sentence, comma separated: pages A with 2
						// sentences, B with none and C with 1 give "A,C".
						String contentIds = "";
						for(int i=0;i<dataList.size();i++){
							BookContent bookContent = dataList.get(i);
							if(bookContent.getListMore().size()>0){
								if(!contentIds.equals("")){
									contentIds +=",";
								}
								contentIds +=bookContent.getId();
							}
						}
						Map<String,Object> map=new HashMap<String, Object>();
						map.put("moliID", book.getId());
						map.put("allContentID", contentIds);
						// The reply's "state" becomes msg.what and its "msg" field is parsed again
						// as JSON; any failure, including a msg that is not JSON text, reports
						// 9999 instead.
						String json = new MainService().post(context, "/data/moli/addUserContentRecordForMatch", map);
						JSONObject jsonObject = new JSONObject(json);
						Message msg = new Message();
						msg.what = jsonObject.getInt("state");
						msg.obj = new JSONObject(jsonObject.getString("msg"));
						uploadHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						uploadHandler.sendEmptyMessage(9999);
					}
				}
			}).start();
			break;
			
		//回放	
		case R.id.matchPlayImg	:
			// Type 1 stops any practice take without uploading it before playback starts.
			StopRecordAll(1);
			// Practice takes are saved as <page id>_practice_<user id>.mp3 by RecordTimeHandler.
			String filePath = recordPath+dataList.get(fragment.getCurrentItem()).getId()+"_practice_"+myUserID+".mp3";
			if(new File(filePath).exists()){
				pausePlay();
				// closeImg's tag true means nothing is playing, so this click starts playback;
				// otherwise it stops it.
				if((Boolean)closeImg.getTag()){
					closeImg.setTag(false);
					matchPlayImg.setImageResource(R.drawable.book_match_cancel_icon);
					matchPlayImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_bg_hit);

					playProgressBar.setProgress(0);
					playProgressBar.setVisibility(View.VISIBLE);
					
					// Playback starts on a worker thread; once the duration is known the bar's max
					// is set and PlayHandler starts updating it every 50 ms.
					new Thread(new Runnable() {
						public void run() {
							durationPlayer.playAudioMainThread(filePath);
							playProgressBar.setMax(durationPlayer.getDurationNow());
							playProgressBar.setProgress(0);
							playHandler.sendEmptyMessage(0);
						}
					}).start();
				}else{
					matchPausePlay();
				}
			}else{
				Toast.makeText(context, R.string.bookRecordNone, Toast.LENGTH_SHORT).show();
			}
			break;
		//句子
		case R.id.textImg	:
			// Toggles the sentence list only when the page has sentences; otherwise it warns.
			if((Boolean)matchSentenceList.getTag()){
				if(matchSentenceList.getVisibility()==View.VISIBLE){
					matchSentenceList.setVisibility(View.INVISIBLE);
				}else{
					matchSentenceList.setVisibility(View.VISIBLE);
				}
			}else{
				Toast.makeText(context, R.string.bookRecordNoneSentence, Toast.LENGTH_SHORT).show();
			}
			break;
		//关闭
		case R.id.closeImg	:
			// Stops any practice take and playback, then closes the practice panel through
			// recordImg if it is open.
			StopRecordAll(-1);
			matchPausePlay();
			if(!(Boolean)recordImg.getTag()){
				recordImg.performClick();
			}
			break;
		//半透明
		case R.id.halfView	:
			hideLayout(true);
			break;
			
		case R.id.moreHalfView2	:
			hideMoreLayout();
			break;
			
		//首页
		case R.id.homeImg	:
			finish();
			break;
		// Opens the auto-play bar and installs its button listeners, replacing the shared onClick,
		// which has no case for them; the performClick at the end starts continuous play at once.
		case R.id.autoImg	:
			if(!(Boolean)recordImg.getTag()){
				recordImg.performClick();
			}
			hideLayout(false);
			isAutoingThisOne=false;
			autoTotalLayout.setClickable(true);
			autoTotalLayout.setVisibility(View.VISIBLE);
			// Loops the current page's sentences; when already looping the click does nothing. The
			// other modes are cleared first so only this one advances on completion.
			autoThisImg.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(isMoLi.equals("true")){
						autoThisImg.setImageResource(R.drawable.book_auto_this_hit);
						autoAllImg.setImageResource(R.drawable.book_auto_all);
					}else{
						autoThisImg.setImageResource(R.drawable.book_auto_this_hit1);
						autoAllImg.setImageResource(R.drawable.book_auto_all1);
					}
					if(!isAutoingThis){
						pausePlay();
						resetAuto();
						isAutoing=false;
						isAutoingContinue=false;
						isAutoingThis=true;
						Map<String, Object> map=autoList.get(fragment.getCurrentItem());
						String audio=(String) map.get("audio");
						// audio ends with ";", and split drops trailing empty strings, so "a;b;"
						// becomes ["a", "b"].
						if(!audio.equals("")){
							audioArr=audio.split(";");
							autoThis();
							if(!isAutoBtn){
								Toast.makeText(context, R.string.bookAutoStartThis, Toast.LENGTH_SHORT).show();
							}
						}else{
							if(isMoLi.equals("true")){
								autoThisImg.setImageResource(R.drawable.book_auto_this);
							}else{
								autoThisImg.setImageResource(R.drawable.book_auto_this1);
							}
							Toast.makeText(context, R.string.bookMoreNone, Toast.LENGTH_SHORT).show();
						}
						isAutoBtn=false;
					}
				}
			});
			// Moves back one page and restarts whichever mode was running; resetAuto clears the
			// flags first so the performed click passes its not-already-running check, and
			// isAutoBtn hides that mode's start toast. Does nothing on page 0.
			autoPreviousImg.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(fragment.getCurrentItem()!=0){
						boolean wasAutoingThis=isAutoingThis;
						isAutoBtn=true;
						pausePlay();
						resetAuto();
						autoContinueHandler.removeCallbacksAndMessages(null);
						fragment.goPage(fragment.getCurrentItem()-1, false);
						if(wasAutoingThis){
							autoThisImg.performClick();
						}else{
							autoAllImg.performClick();
						}
					}
				}
			});
			// Stops every auto mode and closes the bar; in the "true" build it also opens the
			// practice panel through recordImg when that panel is closed.
			autoCancelImg.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					pausePlay();
					resetAuto();
					autoContinueHandler.removeCallbacksAndMessages(null);
					
					if(isMoLi.equals("true")){
						autoThisImg.setImageResource(R.drawable.book_auto_this);
						autoAllImg.setImageResource(R.drawable.book_auto_all);
						if((Boolean)recordImg.getTag()){
							recordImg.performClick();
						}
					}else{
						autoThisImg.setImageResource(R.drawable.book_auto_this1);
						autoAllImg.setImageResource(R.drawable.book_auto_all1);
					}
					
					hideLayout(true);
					autoTotalLayout.setClickable(false);
					autoTotalLayout.setVisibility(View.GONE);
				}
			});
			// Same as the previous button but forward; with 10 pages, index 9 plus 1 equals the
			// list size, so nothing happens on the last page.
			autoNextImg.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(fragment.getCurrentItem()+1!=fragment.getDataList().size()){
						boolean wasAutoingThis=isAutoingThis;
						isAutoBtn=true;
						pausePlay();
						resetAuto();
						autoContinueHandler.removeCallbacksAndMessages(null);
						fragment.goPage(fragment.getCurrentItem()+1, false);
						if(wasAutoingThis){
							autoThisImg.performClick();
						}else{
							autoAllImg.performClick();
						}
					}
				}
			});
			// Starts continuous play of the whole book audio from the current page unless it is
			// already running.
			autoAllImg.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					elfImg.setVisibility(View.INVISIBLE);
					if(isMoLi.equals("true")){
						autoThisImg.setImageResource(R.drawable.book_auto_this);
						autoAllImg.setImageResource(R.drawable.book_auto_all_hit);
					}else{
						autoThisImg.setImageResource(R.drawable.book_auto_this1);
						autoAllImg.setImageResource(R.drawable.book_auto_all_hit1);
					}
					if(!isAutoingContinue){
						isAutoingThis=false;
						isAutoingContinue=true;
						autoContinue();
						if(!isAutoBtn){
							Toast.makeText(context, R.string.bookAutoStart, Toast.LENGTH_SHORT).show();
						}
						isAutoBtn=false;
					}
				}
			});
			
			autoAllImg.performClick();
			break;
		// Toggles the practice panel. Opening resets both bars and the timer text, enables the
		// panel's buttons, hides the settings panel and overlay and stops single-page reading;
		// closing stops playback and any take without uploading, and disables the buttons so the
		// hidden panel ignores taps.
		case R.id.recordImg	:
			if((Boolean)recordImg.getTag()){
				recordImg.setTag(false);
				
				pausePlay();
				recordTimeText.setVisibility(View.GONE);
				recordProgressBar.setVisibility(View.INVISIBLE);
				playProgressBar.setVisibility(View.INVISIBLE);
				recordProgressBar.setProgress(0);
				playProgressBar.setProgress(0);
				uploadImg.setClickable(true);
				startImg.setClickable(true);
				closeImg.setClickable(true);
				textImg.setClickable(true);
				matchPlayImg.setClickable(true);
				matchRecordLayout.setVisibility(View.VISIBLE);
				
				hideLayout(true);
				isAutoingThisOne=false;
				
				// The sentence list appears only if the page has sentences, in its non-session
				// style.
				if((Boolean)matchSentenceList.getTag()){
					bookRecordSentenceAdapter.setWDJing(false);
					matchSentenceList.setSelection(0);
					matchSentenceList.setVisibility(View.VISIBLE);
					matchSentenceListLine.setVisibility(View.VISIBLE);
				}
			}else{
				recordImg.setTag(true);
				
				matchPausePlay();
				pausePlay();
				StopRecordAll(-1);
				
				uploadImg.setClickable(false);
				startImg.setClickable(false);
				closeImg.setClickable(false);
				textImg.setClickable(false);
				matchPlayImg.setClickable(false);
				matchRecordLayout.setVisibility(View.INVISIBLE);
				matchSentenceList.setVisibility(View.INVISIBLE);
				matchSentenceListLine.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.wdjImg	:
				// The session is allowed only for a book whose match level equals the enrolled
				// match's difficulty and whose id is the enrolled book id; a book already recorded
				// once gets a finished notice instead.
				if(book.getMatchLevel()==book.getEnrollMatch().getDifficulty()&&book.getId().equals(book.getEnrollMatch().getMoliID())){
					if(book.getIsRecordExsit() == 1){
						//已录制过
						final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
						Window window=alertDialog.getWindow();
						window.setContentView(R.layout.alert_dialog_warn);
						TextView titleText=(TextView)window.findViewById(R.id.titleText);
						titleText.setText(R.string.alertTitle);
						TextView warnText=(TextView)window.findViewById(R.id.warnText);
						warnText.setText(R.string.bookFinished);
						Button okBtn=(Button)window.findViewById(R.id.okBtn);
						okBtn.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						});
						
					}else{
						// Treats the practice panel as closed and stops everything; type -2 keeps
						// StopRecord from reporting a failure if a practice take was still
						// running.
						recordImg.setTag(true);
						matchPausePlay();
						pausePlay();
						StopRecordAll(-2);
						
						uploadImg.setClickable(false);
						startImg.setClickable(false);
						closeImg.setClickable(false);
						textImg.setClickable(false);
						matchPlayImg.setClickable(false);
						matchRecordLayout.setVisibility(View.INVISIBLE);
						matchSentenceList.setVisibility(View.INVISIBLE);
						matchSentenceListLine.setVisibility(View.INVISIBLE);
						
						// With wdjImg's tag true, hideLayout removes settingImg after its arrow
						// animation, and both session timers restart from -1.
						wdjImg.setTag(true);
						hideLayout(true);
						isAutoingThisOne=false;
						settingImg.setClickable(false);
						recordCurrentTime=-1;
						recordTotalTime=-1;
						wdjTimeCurrentText.setText(sortUtil.secondToHMSStr(recordCurrentTime));
						wdjTimeText.setText(sortUtil.secondToHMSStr(recordTotalTime));
						
						bookRecordSentenceAdapter.setWDJing(true);
						matchSentenceList.setSelection(0);
						wdjLayout.setVisibility(View.VISIBLE);
						matchSentenceList.setVisibility(View.VISIBLE);
						matchSentenceListLine.setVisibility(View.VISIBLE);

						wdjEndImg.setVisibility(View.GONE);
						// Every session starts on page 0.
						fragment.goPage(0, true);
					}
				}else{
					//提示为什么没有
					final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
					Window window=alertDialog.getWindow();
					window.setContentView(R.layout.alert_dialog_warn);
					TextView titleText=(TextView)window.findViewById(R.id.titleText);
					titleText.setText(R.string.alertTitle);
					TextView warnText=(TextView)window.findViewById(R.id.warnText);
					warnText.setText(R.string.bookDifferent);
					Button okBtn=(Button)window.findViewById(R.id.okBtn);
					okBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
						}
					});
				}
			break;
			
		case R.id.moreHalfView1	:
			hideMoreLayout();
			break;
			
		case R.id.settingImg	:
			// Opening or closing the settings panel always stops auto play and sound.
			autoStop();
			pausePlay();
			if((Boolean)settingImg.getTag()){
				settingImg.setTag(false);
				// Slides the panel down from one panel height above its place; fillAfter keeps it
				// there once the animation ends.
				TranslateAnimation animation=new TranslateAnimation(0, 0, -settingLayout.getHeight(), 0);
				
				AlphaAnimation alphaAnimation;
				//阅读时
				if((Boolean)sentenceImg.getTag()){
					alphaAnimation=new AlphaAnimation(0, 1);
					alphaAnimation.setAnimationListener(animationListenerEnable);
				}else{
					alphaAnimation=new AlphaAnimation(1, 1);
					alphaAnimation.setAnimationListener(animationListenerEnable);
				}
				
				alphaAnimation.setFillAfter(true);
				alphaAnimation.setDuration(duration);
				halfView.startAnimation(alphaAnimation);
				
				
				animation.setFillAfter(true);
				animation.setDuration(duration);
				animation.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {
						// Buttons are made visible at the start so they slide in with the panel;
						// hideLayout hides them only after sliding out.
						homeImg.setClickable(true);
						autoImg.setClickable(true);
						recordImg.setClickable(true);
						thumbList.setClickable(true);
						
						homeImg.setVisibility(View.VISIBLE);
						autoImg.setVisibility(View.VISIBLE);
						recordImg.setVisibility(View.VISIBLE);
						thumbList.setVisibility(View.VISIBLE);
						settingsScroll.setVisibility(View.VISIBLE);
						// The session button returns with the panel only when the match level
						// fits.
						if(book.getMatchLevel()==book.getEnrollMatch().getDifficulty()){
							wdjImg.setClickable(true);
							wdjImg.setVisibility(View.VISIBLE);
						}
					}
					
					public void onAnimationRepeat(Animation animation) {}
					
					// Reapplies the offset from resetAdapter once the strip has been made visible.
					public void onAnimationEnd(Animation animation) {
						thumbList.scrollTo(positionX);
					}
				});
				settingLayout.startAnimation(animation);
				
				// The arrow turns from 0 to -180 degrees about its center; hideLayout turns it
				// back.
				RotateAnimation rotateAnimation=new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotateAnimation.setFillAfter(true);
				rotateAnimation.setDuration(duration);
				settingImg.startAnimation(rotateAnimation);
			}else{
				hideLayout(true);
			}
			break;
			
		case R.id.leftText	:
			fragment.previous(true);
			break;
			
		case R.id.rightText	:
			fragment.next(true);
			break;
			
		case R.id.wdjRecordImg	:
			// wdjRecordImg's tag is not set in onCreate, so null is handled as not recording.
			if(wdjRecordImg.getTag()!=null){
				// Tag true: a take or its countdown is running, so this click stops it.
				if((Boolean)wdjRecordImg.getTag()){
					wdjRecordImg.setBackgroundResource(R.drawable.button_book_wdj_record);
					wdjCountImg.setVisibility(View.GONE);
					wdjTimeCurrentText.setVisibility(View.GONE);
					
					wdjTimeCurrentText.setText(sortUtil.secondToHMSStr(-1));
					// Removing pending ticks stops the timer; the count image was hidden just
					// before, which also aborts a countdown still in progress, since each step
					// checks isShown().
					wdjRecordTimeHandler.removeCallbacksAndMessages(null);
					wdjRecordImg.setTag(false);
					
					wdjEndImg.setVisibility(View.GONE);
					// Takes of 2 s or less are dropped: nothing is uploaded.
					if(recordCurrentTime<=2){
						recordCurrentTime=-1;
						wdjRecordImg.setTag(false);
						DropRecord();
					}else{
						recordCurrentTime=-1;
						StopRecord(0);
					}
				}else{
					// Tag false: starts a 3, 2, 1, start countdown, one image per second, and then
					// starts the timer, whose first tick begins recording. Each step checks
					// wdjCountImg.isShown(), so hiding it from restart, exit or stop cancels the
					// chain.
					wdjRecordImg.setTag(true);
					wdjRecordImg.setBackgroundResource(R.drawable.button_book_wdj_pause);
					wdjCountImg.setBackgroundResource(R.drawable.wdj_count_3);
					wdjCountImg.setVisibility(View.VISIBLE);
					
					wdjCountImg.postDelayed(new Runnable() {
						public void run() {
							if(wdjCountImg.isShown()){
								wdjCountImg.setBackgroundResource(R.drawable.wdj_count_2);
								wdjCountImg.postDelayed(new Runnable() {
									public void run() {
										if(wdjCountImg.isShown()){
											wdjCountImg.setBackgroundResource(R.drawable.wdj_count_1);
											wdjCountImg.postDelayed(new Runnable() {
												public void run() {
													if(wdjCountImg.isShown()){
														wdjCountImg.setBackgroundResource(R.drawable.wdj_count_start);
														wdjCountImg.postDelayed(new Runnable() {
															public void run() {
																if(wdjCountImg.isShown()){
																	wdjCountImg.setVisibility(View.GONE);
																	wdjTimeCurrentText.setVisibility(View.VISIBLE);
																	
																	isWDJRecordFinish=false;
																	// The limit is ten times the page's summed sentence
																	// duration; with a tag of 3000 the limit is 30000
																	// and the timer stops when its tick counter reaches
																	// 31, 31 s after recording began.
																	int totalTime=(Integer) matchRecordLayout.getTag()*10;
																	
																	Message message=new Message();
																	message.arg1=totalTime;
																	message.what=0;
																	wdjRecordTimeHandler.sendMessage(message);
																}
															}
														}, 1000);
													}
												}
											}, 1000);
										}
									}
								}, 1000);
							}
						}
					}, 1000);
				}
			}else{
				// Null tag: the same countdown as the false branch above.
				wdjRecordImg.setTag(true);
				wdjRecordImg.setBackgroundResource(R.drawable.button_book_wdj_pause);
				wdjCountImg.setBackgroundResource(R.drawable.wdj_count_3);
				wdjCountImg.setVisibility(View.VISIBLE);
				
				wdjCountImg.postDelayed(new Runnable() {
					public void run() {
						if(wdjCountImg.isShown()){
							wdjCountImg.setBackgroundResource(R.drawable.wdj_count_2);
							wdjCountImg.postDelayed(new Runnable() {
								public void run() {
									if(wdjCountImg.isShown()){
										wdjCountImg.setBackgroundResource(R.drawable.wdj_count_1);
										wdjCountImg.postDelayed(new Runnable() {
											public void run() {
												if(wdjCountImg.isShown()){
													wdjCountImg.setBackgroundResource(R.drawable.wdj_count_start);
													wdjCountImg.postDelayed(new Runnable() {
														public void run() {
															if(wdjCountImg.isShown()){
																wdjCountImg.setVisibility(View.GONE);
																wdjTimeCurrentText.setVisibility(View.VISIBLE);
																
																isWDJRecordFinish=false;
																int totalTime=(Integer) matchRecordLayout.getTag()*10;
																
																Message message=new Message();
																message.arg1=totalTime;
																message.what=0;
																wdjRecordTimeHandler.sendMessage(message);
															}
														}
													}, 1000);
												}
											}
										}, 1000);
									}
								}
							}, 1000);
						}
					}
				}, 1000);
			}
			break;
			
		case R.id.wdjRestartImg	:
			// Restart drops the current take before asking, so answering no still leaves the page
			// unrecorded; yes jumps back to page 0.
			wdjRecordTimeHandler.removeCallbacksAndMessages(null);
			DropRecord();

			recordCurrentTime=-1;
			wdjRecordImg.setTag(false);
			wdjRecordImg.setBackgroundResource(R.drawable.button_book_wdj_record);

			wdjEndImg.setVisibility(View.GONE);
			wdjCountImg.setVisibility(View.GONE);
			wdjTimeCurrentText.setVisibility(View.GONE);
			
			wdjTimeCurrentText.setText(sortUtil.secondToHMSStr(-1));

			final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
			alertDialog.setCancelable(false);
			alertDialog.show();
			Window window=alertDialog.getWindow();
			window.setContentView(R.layout.alert_dialog_book_wdj);
			
			TextView textView1=(TextView)window.findViewById(R.id.textView1);
			TextView textView2=(TextView)window.findViewById(R.id.textView2);
			
			textView1.setText(R.string.bookWDJRestart);
			textView2.setText(R.string.no);
			
			textView1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
					fragment.goPage(0, true);
				}
			});
			textView2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
			break;
			
		case R.id.wdjExitImg	:
			// Exit also drops the take before asking; yes leaves session mode and restores
			// settingImg, no stays on the page with the timer stopped.
			wdjRecordTimeHandler.removeCallbacksAndMessages(null);
			DropRecord();
			
			recordCurrentTime=-1;
			wdjRecordImg.setTag(false);
			wdjRecordImg.setBackgroundResource(R.drawable.button_book_wdj_record);
			
			wdjEndImg.setVisibility(View.GONE);
			wdjCountImg.setVisibility(View.GONE);
			wdjTimeCurrentText.setVisibility(View.GONE);
			
			wdjTimeCurrentText.setText(sortUtil.secondToHMSStr(-1));

			final AlertDialog alertDialog1=new AlertDialog.Builder(context).create();
			alertDialog1.setCancelable(false);
			alertDialog1.show();
			Window window1=alertDialog1.getWindow();
			window1.setContentView(R.layout.alert_dialog_book_wdj);
			
			TextView textView01=(TextView)window1.findViewById(R.id.textView1);
			TextView textView02=(TextView)window1.findViewById(R.id.textView2);
			
			textView01.setText(R.string.bookWDJExit);
			textView02.setText(R.string.no);
			
			textView01.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alertDialog1.dismiss();
					wdjImg.setTag(false);
					
					settingImg.setClickable(true);
					settingImg.setVisibility(View.VISIBLE);
					wdjLayout.setVisibility(View.INVISIBLE);
					
					matchSentenceList.setVisibility(View.INVISIBLE);
					matchSentenceListLine.setVisibility(View.INVISIBLE);
				}
			});
			textView02.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alertDialog1.dismiss();
				}
			});
			break;
			
		// Finishing from the last page: type 3 uploads this take and WDJRecordFinishHandler then
		// shows the end screen. WDJRecordTimeHandler reveals this button only after more than 2 s
		// on the last page, so the short-take rule is not checked again here.
		case R.id.wdjEndImg	:
			wdjRecordImg.setBackgroundResource(R.drawable.button_book_wdj_record);
			wdjCountImg.setVisibility(View.GONE);
			wdjTimeCurrentText.setVisibility(View.GONE);
			
			wdjTimeCurrentText.setText(sortUtil.secondToHMSStr(-1));
			wdjRecordTimeHandler.removeCallbacksAndMessages(null);
			wdjRecordImg.setTag(false);
			
			wdjEndImg.setVisibility(View.GONE);
			recordCurrentTime=-1;
			StopRecord(3);
			break;
			
		case R.id.wdjEndListenText	:
			// The listen text's tag is true while listening; null counts as not listening.
			if(wdjEndListenText.getTag()!=null&&(Boolean)wdjEndListenText.getTag()){
				wdjEndListenText.setTag(false);
				wdjEndListenText.setText(R.string.bookWDJEndListen);
				isListening=false;
				player.pausePlay();
			}else{
				wdjEndListenText.setTag(true);
				wdjEndListenText.setText(R.string.bookWDJEndListenEnd);
				isListening=true	;
				// Listening starts at the page on screen and follows the pages through the
				// completion listener.
				listenIndex=fragment.getCurrentItem();
				wdjEndListen();
			}
			break;
			
		// Asks for confirmation, then submits the set exactly as the practice upload button does;
		// the result lands in UploadHandler.
		case R.id.wdjEndUploadText	:
			AlertDialog alertDialog2=new AlertDialog.Builder(context).create();
			alertDialog2.setCancelable(false);
			alertDialog2.show();
			final Window window2=alertDialog2.getWindow();
			window2.setContentView(R.layout.alert_dialog_sentence);
			
			TextView titleText=(TextView)window2.findViewById(R.id.titleText);
			TextView sentenceText=(TextView)window2.findViewById(R.id.sentenceText);
			
			titleText.setText(R.string.bookWDJEndUpload);
			sentenceText.setText(R.string.bookWDJEndUploadAlert);

			Button okBtn=(Button)window2.findViewById(R.id.okBtn);
			okBtn.setText(R.string.bookWDJEndUploadAlertOkBtn);
			
			window2.findViewById(R.id.okBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog2.dismiss();
				Toast.makeText(context, R.string.bookRecordUploadStart, Toast.LENGTH_SHORT).show();
				
				new Thread(new Runnable() {
					public void run() {
						try {
							String contentIds = "";
							for(int i=0;i<dataList.size();i++){
								BookContent bookContent = dataList.get(i);
								if(bookContent.getListMore().size()>0){
									if(!contentIds.equals("")){
										contentIds +=",";
									}
									contentIds +=bookContent.getId();
								}
							}
							Map<String,Object> map=new HashMap<String, Object>();
							map.put("moliID", book.getId());
							map.put("allContentID", contentIds);
							String json = new MainService().post(context, "/data/moli/addUserContentRecordForMatch", map);
							JSONObject jsonObject = new JSONObject(json);
							Message msg = new Message();
							msg.what = jsonObject.getInt("state");
							msg.obj = new JSONObject(jsonObject.getString("msg"));
							uploadHandler.sendMessage(msg);
						} catch (Exception e) {
							e.printStackTrace();
							uploadHandler.sendEmptyMessage(9999);
						}
					}
				}).start();
			}
			});
			
			window2.findViewById(R.id.noBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog2.dismiss();
			}
			});

			break;
			
		// Abandons the end screen after confirmation and returns to normal reading; nothing is
		// submitted.
		case R.id.wdjEndAbortText:
			AlertDialog alertDialog4=new AlertDialog.Builder(context).create();
			alertDialog4.setCancelable(false);
			alertDialog4.show();
			Window window4=alertDialog4.getWindow();
			window4.setContentView(R.layout.alert_dialog);
			
			TextView titleText1=(TextView)window4.findViewById(R.id.titleText);
			titleText1.setText(R.string.bookWDJEndAbortAlert);
			
			window4.findViewById(R.id.okBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog4.dismiss();

				wdjImg.setTag(false);
				
				settingImg.setClickable(true);
				settingImg.setVisibility(View.VISIBLE);
				wdjLayout.setVisibility(View.INVISIBLE);
				wdjEndLayout.setVisibility(View.INVISIBLE);
				
				matchSentenceList.setVisibility(View.INVISIBLE);
				matchSentenceListLine.setVisibility(View.INVISIBLE);

			}
			});
			
			window4.findViewById(R.id.noBtn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				alertDialog4.dismiss();
			}
			});
			break;
			
		default:break;
		}
	}

	// Starts the session recorder for the page on screen after stopping all sound, and only with
	// the record permission; the file is <page id>_<user id>.mp3, separate from practice files.
	private void StartRecord(){
		pausePlay();
		
		boolean isHavePermission=methodUtil.isHavePermission(context, android.Manifest.permission.RECORD_AUDIO , context.getResources().getInteger(R.integer.appPermissionRecord));
		if(isHavePermission){
			vibrator.vibrate(200);
			if(recorderUtil==null){
				String fileName=dataList.get(fragment.getCurrentItem()).getId()+"_"+myUserID;
				
				filePath=recordPath+fileName+".mp3";
				recorderUtil=new AudioRecorder2Mp3Util(null, recordPath+fileName+".raw", recordPath+fileName+".mp3");
			}
			recorderUtil.startRecording();
		}
	}
	
	// Stops the recorder on a worker thread, then for types 0, 2 and 3 uploads filePath for the
	// current page, and a reply with state 0 sends the type to WDJRecordFinishHandler. Other types
	// only stop. During a session any failure, or a non-upload type other than -2, sends 9999
	// instead.
	private void StopRecord(final int type){
		if(wdjLayout.isShown()){
			// The loading dialog is shown only in session mode, and only WDJRecordFinishHandler
			// dismisses it.
			dialog.show();
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					
					//stop record
					if(recorderUtil!=null){
						recorderUtil.stopRecordingAndConvertFile();
						recorderUtil.cleanFile(1);
						recorderUtil.close();
						recorderUtil=null;
					}
					
					if(type==0||type==2||type==3){
						//upload
						Map<String,Object> map=new HashMap<String, Object>();
						map.put("moliID", book.getId());
						String cID=dataList.get(fragment.getCurrentItem()).getId();
						map.put("contentID", cID);
						// MainFileService posts the file with moliID and contentID; only state 0
						// counts as success.
						String json=new MainFileService().post(context, "/data/moli/addUserContentAudioUpload", filePath, map);
						int state=new JSONObject(json).getInt("state");
						if(state==0){
							// The return skips the failure report below.
							wdjRecordFinishHandler.sendEmptyMessage(type);
							return;
						}
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(wdjLayout.isShown()&&type!=-2){
					wdjRecordFinishHandler.sendEmptyMessage(9999);
				}
			}
		}).start();
	}
	
	// A dropped WDJ take: the recorder is stopped and released off the UI thread, as StopRecord
	// does, and nothing is uploaded.
	private void DropRecord(){
		// The field is cleared before the worker runs, so a new take can create a fresh recorder
		// while the old one is still being stopped.
		final AudioRecorder2Mp3Util dropped=recorderUtil;
		recorderUtil=null;
		if(dropped!=null){
			new Thread(new Runnable() {
				public void run() {
					dropped.stopRecordingAndConvertFile();
					dropped.cleanFile(1);
					dropped.close();
				}
			}).start();
		}
	}
	
	// Public entry that moves the session on: it stops the timer and uploads this page's take,
	// with type 2 advancing afterwards and type 0 on the last page asking what to do next. It
	// uploads regardless of the take's length.
	public void WDJNextPage(){
		wdjRecordImg.setBackgroundResource(R.drawable.button_book_wdj_record);
		wdjCountImg.setVisibility(View.GONE);
		wdjTimeCurrentText.setVisibility(View.GONE);
		
		wdjTimeCurrentText.setText(sortUtil.secondToHMSStr(-1));
		wdjRecordTimeHandler.removeCallbacksAndMessages(null);
		wdjRecordImg.setTag(false);
		
		wdjEndImg.setVisibility(View.GONE);
		recordCurrentTime=-1;
		if(fragment.isLastPage()){
			Toast.makeText(context, R.string.bookLast, Toast.LENGTH_SHORT).show();
			StopRecord(0);
		}else{
			StopRecord(2);
		}
	}
	
	// Turns to listenIndex and plays the user's session take for that page; filePath is reassigned
	// here as well.
	private void wdjEndListen(){
		if(isListening){
			fragment.goPage(listenIndex, true);
			String fileName=dataList.get(listenIndex).getId()+"_"+myUserID;
			filePath=recordPath+fileName+".mp3";
			player.playAudio(filePath);
		}
	}
	
	// Stops practice playback and restores its button; closeImg's tag back to true marks it idle,
	// and removing PlayHandler's messages ends the progress polling.
	private void matchPausePlay(){
		durationPlayer.pausePlay();
		
		closeImg.setTag(true);
		matchPlayImg.setImageResource(R.drawable.book_match_play_icon);
		matchPlayImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice);

		playHandler.removeCallbacksAndMessages(null);
		playProgressBar.setVisibility(View.INVISIBLE);
	}
	
	// Ends a practice take and resets its controls; type reaches StopRecord only if a take was
	// still running, and isRecordFinish is set afterwards so later calls skip it. A take whose bar
	// reached 2000, forty 50 ms ticks, earns a random prize from the first list, recorded on the
	// server with type 6.
	private void StopRecordAll(final int type){
		startImg.setTag(false);
		startImg.setImageResource(R.drawable.book_match_record_icon);
		startImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_left);
		matchPlayImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice);
		recordTimeHandler.removeCallbacksAndMessages(null);
		recordProgressBar.setVisibility(View.INVISIBLE);		
		
		adapter.notifyDataSetChanged();
		
		if(!isRecordFinish){
			StopRecord(type);
		}
		
		isRecordFinish=true;
		
		// Checked before the reset below, which is why the progress is cleared last.
		if(recordProgressBar.getProgress()>=2000){
			//展示物
			List<MainPackageItem> readingGame001List=book.getReadingGame001List();
			if(readingGame001List!=null&&readingGame001List.size()>0){
				// nextInt(size) picks any one prize of the list with equal chance.
				MainPackageItem prize=readingGame001List.get(random.nextInt(readingGame001List.size()));
				addGood(prize, 6);
				imageLoader.displayImage(context.getString(R.string.appIpUpload)+prize.getImagePath(), toolsImg, imageOptions);
				
				AnimationSet layoutAnimationSet=(AnimationSet)AnimationUtils.loadAnimation(context, R.drawable.animation_show_tools);
				AnimationSet textAnimationSet=(AnimationSet)AnimationUtils.loadAnimation(context, R.drawable.animation_show_tools_text);
				// The prize image is loaded into toolsImg and the banner and its text play their
				// show animations.
				toolsLayout.startAnimation(layoutAnimationSet);
				toolsText.startAnimation(textAnimationSet);
			}
		}
		
		recordProgressBar.setProgress(0);
	}
	
	// Posts one unit of a prize for this book on a worker thread; type 6 is used for a practice
	// take, 7 after submitting and 8 after a completed share. Failures are only printed.
	private void addGood(final MainPackageItem prize,final int type){
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String,Object> map=new HashMap<String, Object>();
					map.put("levelID", book.getId());
					map.put("storeID", prize.getId());
					map.put("num", 1);
					map.put("type", type);
					new MainService().post(context, "/data/itemStore/setStoreItem", map);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	// Reads the current page once: each completion raises autoThisOneIndex and calls back here,
	// and after the last sentence the mode switches itself off.
	private void autoThisOne(){
		if(isAutoingThisOne){
			if(autoThisOneIndex>audioArr.length-1){
				isAutoingThisOne=false;
				autoThisOneIndex=0;
			}else{
				player.playAudio(dirStr+bookUtil.getResourceName(audioArr[autoThisOneIndex]));
				showElf(autoThisOneIndex);
			}
		}
	}
	
	// Loops the current page: past the last sentence the index wraps to 0 and playback continues
	// until isAutoingThis is cleared.
	private void autoThis(){
		if(isAutoingThis){
			if(autoThisIndex>audioArr.length-1){
				autoThisIndex=0;
				autoThis();
			}else{
				player.playAudio(dirStr+bookUtil.getResourceName(audioArr[autoThisIndex]));
				showElf(autoThisIndex);
			}
		}
	}
	
	// Walks autoList page by page: turns to the entry's page and plays sentence autoArrIndex, and
	// for a page without audio waits 2000 ms and moves on. After the last entry nowIndex wraps to
	// 0, so it loops over the book.
	private void auto(){
		if(isAutoing){
			if(nowIndex>autoList.size()-1){
				nowIndex=0;
				auto();
			}else{
				Map<String, Object> map=autoList.get(nowIndex);
				int index=(Integer)map.get("index");
				fragment.goPage(index, false);
				String audioStr=(String) map.get("audio");
				if(audioStr.equals("")){
					new Handler().postDelayed(new Runnable() {
						public void run() {
							nowIndex++;
							auto();
						}
					}, 2000);
				}else{
					audioArr=audioStr.split(";");
					player.playAudio(dirStr+bookUtil.getResourceName(audioArr[autoArrIndex]));
					showElf(autoArrIndex);
				}
			}
		}
	}
	
	// Plays the book's single audio file; onPrepared then seeks to the current page's offset.
	private void autoContinue(){

		player.playAudio(dirStr+bookUtil.getResourceName(book.getAudioPath()));
	}
	
	// Places the elf marker where sentence moreIndex begins. The page is split into a num by num
	// grid, and the sentence's first cell gives column index % num and row index / num; with num 4
	// and index 6 that is column 2, row 1. On an 800 by 600 page the cells are 200 by 150, so the
	// marker's right edge meets x 400 and its middle sits on row 1's middle.
	public void showElf(int moreIndex){
		try {
			if(dataList.get(fragment.getCurrentItem()).getSeparateNum()!=0){
				BookContentSeparate bookContentSeparate=dataList.get(fragment.getCurrentItem()).getSeparate().get(moreIndex);
				int num=dataList.get(fragment.getCurrentItem()).getSeparateNum();
				double width=(double)fragment.getItemView().getWidth()/num;
				double height=(double)fragment.getItemView().getHeight()/num;
				
				int index=bookContentSeparate.getArr().get(0);
				int x=index%num;
				int y=index/num;
				
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)elfImg.getLayoutParams();
				params.setMargins((int)(x*width-elfImg.getWidth()), (int)(y*height-(elfImg.getHeight()/2-height/2)), 0, 0);
				elfImg.setLayoutParams(params);
				// Only the first showing, while the tag is still null, is delayed by 200 ms; later
				// ones are immediate.
				if(elfImg.getTag()==null){
					elfImg.setTag(true);
					elfImg.postDelayed(new Runnable() {
						public void run() {
							elfImg.setVisibility(View.VISIBLE);
						}
					}, 200);
				}else{
					elfImg.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Clears every auto mode except single-page reading and rewinds their cursors; callers pair it
	// with pausePlay.
	public void resetAuto(){
		isAutoingThis=false;
		autoThisIndex=0;
		isAutoing=false;
		nowIndex=0;
		autoArrIndex=0;
		isAutoingContinue=false;
	}

	private void hideMoreLayout(){
		moreHalfView1.setVisibility(View.GONE);
		moreHalfView2.setVisibility(View.GONE);
	}
	
	//向上缩回
	private void hideLayout(boolean isHideHalf){
		// Closes the settings panel if it is open, sliding it up by its own height and disabling
		// its buttons when the slide ends; isHideHalf also fades the overlay out.
		hideMoreLayout();
		
		if(!(Boolean)settingImg.getTag()){
			settingImg.setTag(true);
			TranslateAnimation animation=new TranslateAnimation(0, 0, 0, -settingLayout.getHeight());
			animation.setFillAfter(true);
			animation.setDuration(duration);
			animation.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					homeImg.setClickable(false);
					autoImg.setClickable(false);
					recordImg.setClickable(false);
					wdjImg.setClickable(false);
					thumbList.setClickable(false);
					
					homeImg.setVisibility(View.GONE);
					autoImg.setVisibility(View.GONE);
					recordImg.setVisibility(View.GONE);
					wdjImg.setVisibility(View.GONE);
					thumbList.setVisibility(View.GONE);
					
					settingsScroll.setVisibility(View.GONE);
				}
			});
			
			settingLayout.startAnimation(animation);
			RotateAnimation rotateAnimation=new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setFillAfter(true);
			rotateAnimation.setDuration(duration);
			// In session mode the settings arrow is removed after it turns back; clearAnimation
			// comes first because a fill-after animation would otherwise keep the view drawn.
			if(wdjImg.getTag()!=null&&(Boolean)wdjImg.getTag()){
				rotateAnimation.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						settingImg.clearAnimation();
						settingImg.setVisibility(View.GONE);
					}
				});
			}
			settingImg.startAnimation(rotateAnimation);
		}
		
		if(isHideHalf){
			AlphaAnimation alphaAnimation=new AlphaAnimation(1, 0);
			// At the end of the fade the overlay stops taking clicks.
			alphaAnimation.setAnimationListener(animationListenerDisable);
			alphaAnimation.setFillAfter(true);
			alphaAnimation.setDuration(duration);
			halfView.startAnimation(alphaAnimation);
		}
	}
	
	// Runs for each page shown. It may start single-page reading, follows listening mode, scrolls
	// the thumbnail strip, recomputes the page's sentence duration and list, and finally stops
	// practice recording and playback so nothing carries over to the new page.
	public void resetAdapter(int position){
		
		// Single-page reading starts only when no practice list or session is showing, no page
		// walk or continuous play is running, and content has loaded.
		if(!matchSentenceList.isShown()&&!wdjLayout.isShown()&&!isAutoing&&autoList.size()>0){
			Map<String, Object> map=autoList.get(fragment.getCurrentItem());
			String audio=(String) map.get("audio");
			if(!audio.equals("")){
				audioArr=audio.split(";");
				if(!isAutoingContinue){
					isAutoingThisOne=true;
					autoThisOneIndex=0;
					autoThisOne();
				}
			}
		}
		// In listening mode each page shown plays its own take.
		if(isListening){
			listenIndex=fragment.getCurrentItem();
			wdjEndListen();
		}
			
		adapter.setLastPosition(position);
		
		// Keeps the current thumbnail about two slots from the left edge: with 250 px thumbnails
		// page 5 scrolls to 750, and pages 0 to 2 stay at 0.
		positionX=(position-2)*thumbWidth;
		int maxWidth=adapter.getCount()*thumbWidth;
		if(positionX<=0) {positionX=0;}					
		if(positionX>maxWidth) {positionX=maxWidth;}	
		thumbList.scrollTo(positionX);
		
		List<BookContentMore> moreList=dataList.get(fragment.getCurrentItem()).getListMore();
		// This local duration shadows the animation-duration field for the rest of the method.
		int duration = 0;
		String sentences="";
		for(int j=0;j<moreList.size();j++){
			sentences+=moreList.get(j).getOriginal();
			duration +=durationPlayer.getDuration(dirStr+bookUtil.getResourceName(moreList.get(j).getAudio()));
		}
		// The summed durations become the time base for both recorders: three times it for a
		// practice take and ten times it in a session.
		matchRecordLayout.setTag(duration);
		if(sentences.equals("")){
			matchSentenceList.setTag(false);
		}else{
			bookRecordSentenceAdapter.replace(moreList);
			matchSentenceList.setTag(true);
			
			// List height is 45 dp per sentence, capped at two fifths of the window; with 90 px
			// rows and 6 sentences, 540 px is cut to 432 on a 1080 px window.
			int itemHeight=displayUtil.dp2px(context, 45);
			int height=itemHeight*moreList.size();
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) matchSentenceList.getLayoutParams();
			if(height>windowsHeight*2/5){
				params.height=windowsHeight*2/5;
			}else{
				params.height=height;
			}
			matchSentenceList.setLayoutParams(params);
			matchSentenceList.setSelection(0);
		}
		
		StopRecordAll(-1);
		matchPausePlay();
		recordTimeText.setVisibility(View.GONE);
		recordProgressBar.setVisibility(View.INVISIBLE);
		playProgressBar.setVisibility(View.INVISIBLE);
		recordProgressBar.setProgress(0);
		playProgressBar.setProgress(0);
		
	}
	
	// Clears all four mode flags without touching cursors or players.
	public void autoStop(){
		isAutoing=false;
		isAutoingContinue=false;
		isAutoingThis=false;
		isAutoingThisOne=false;
		
		elfImg.setVisibility(View.INVISIBLE);
	}
	
	// Silences every player and the sentence adapter, hides the marker and stops the
	// continuous-play polling.
	public void pausePlay(){
		elfImg.setVisibility(View.INVISIBLE);
		autoContinueHandler.removeCallbacksAndMessages(null);
		
		player.pausePlay();
		wordPlayer.pausePlay();
		durationPlayer.pausePlay();
		
		bookRecordSentenceAdapter.pausePlay();
	}
	
	// The sentence arrow is shown and hidden only in the "true" build; in the other build it stays
	// hidden.
	public void enbleTwoArrow(){
		if(isMoLi.equals("true")){
			sentenceImg.setVisibility(View.VISIBLE);
			sentenceImg.setClickable(true);
		}
	}
	
	public void disableTwoArrow(){
		if(isMoLi.equals("true")){
			sentenceImg.setVisibility(View.GONE);
			sentenceImg.setClickable(false);
		}
	}
	
	// True while any auto mode is on.
	public boolean isAutoingAll(){
		return isAutoing||isAutoingContinue||isAutoingThis||isAutoingThisOne;
	}
	
	// startImg toggles a practice take. Without a measured duration it only warns; otherwise, with
	// permission, a running take is stopped with type 1 and a new one starts RecordTimeHandler
	// with the limit at three times the duration, so 4000 gives 12000.
	private View.OnClickListener listener=new OnClickListener() {
		public void onClick(View v) {
			if(matchRecordLayout.getTag()==null||(Integer)matchRecordLayout.getTag()==0){
				Toast.makeText(context, R.string.bookRecordNoneSentence, Toast.LENGTH_SHORT).show();
			}else{
				matchPausePlay();
				
				boolean isHavePermission=methodUtil.isHavePermission(context, android.Manifest.permission.RECORD_AUDIO , context.getResources().getInteger(R.integer.appPermissionRecord));
				
				if(isHavePermission){
					if((Boolean)startImg.getTag()){
						StopRecordAll(1);
					}else{
						startImg.setTag(true);
						if(isMoLi.equals("true")){
							startImg.setImageResource(R.drawable.button_book_match_cancel);
						}else{
							startImg.setImageResource(R.drawable.book_match_cancel_icon);
							startImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_left_bg_hit);
						}
						isRecordFinish=false;
						
						int time=(Integer) matchRecordLayout.getTag()*3;
						
						Message message=new Message();
						message.arg1=0;
						message.arg2=time;
						message.what=0;
						message.obj=0.0f;
						recordTimeHandler.sendMessage(message);
						
						// The bar's max matches arg2, so it is full when the limit is reached.
						recordProgressBar.setMax(time);
						recordProgressBar.setProgress(0);
						recordProgressBar.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};
	
	// Lets the practice panel be dragged by its buttons. Returning true consumes the gesture, so a
	// tap is recognised on release instead: under 30 px of travel on both axes within 200 ms,
	// after which performClick runs. Pressing at (100, 100) and releasing at (120, 110) after 150
	// ms is a tap; releasing at (100, 140) only moves the panel.
	private OnTouchListener touchListener=new OnTouchListener() {
		private long time;
		private float firstX,firstY,x,y;
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case  MotionEvent.ACTION_DOWN:
				time=System.currentTimeMillis();
				firstX=x=event.getRawX();
				firstY=y=event.getRawY();
				
				switch (v.getId()) {
				case R.id.startImg		:	
					if((Boolean)startImg.getTag()){
						startImg.setImageResource(R.drawable.book_match_cancel_icon);
					}else{
						startImg.setImageResource(R.drawable.book_match_record_icon);
					}
					startImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_left_bg_hit);
					break;
				case R.id.matchPlayImg		:
					if((Boolean)closeImg.getTag()){
						matchPlayImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_bg_hit);
					}else{
						matchPlayImg.setImageResource(R.drawable.book_match_cancel_icon);
						matchPlayImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_bg_hit);
					}
					break;
				case R.id.closeImg		:
					closeImg.setImageResource(R.drawable.book_match_close_icon);
					closeImg.setBackgroundResource(R.drawable.button_book_wdj_practice_right_bg_hit);
					break;
				default:break;
				}
				break;
				
			case  MotionEvent.ACTION_MOVE:
				// Moves the panel by the finger's travel since the last event, clamped to the
				// window using the sizes from resetWindows.
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) matchRecordLayout.getLayoutParams();
				float dx=event.getRawX()-x;
				float dy=event.getRawY()-y;
				
				int left=(int)(params.leftMargin+dx);
				int top=(int)(params.topMargin+dy);
				
				if(left<0) left=0;
				if(top<0) top=0;
				if(left+layoutWidth>windowsWidth) left=windowsWidth-layoutWidth;
				if(top+layoutHeight>windowsHeight) top=windowsHeight-layoutHeight;
				
				params.leftMargin=left;
				params.topMargin=top;
				
				matchRecordLayout.setLayoutParams(params);
				
				x=event.getRawX();
				y=event.getRawY();
				break;
				
			case MotionEvent.ACTION_UP	:
				if((Boolean)startImg.getTag()){
					startImg.setImageResource(R.drawable.book_match_cancel_icon);
					startImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_left_bg_hit);
				}else{
					startImg.setImageResource(R.drawable.book_match_record_icon);
					startImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_left);
				}
				
				if((Boolean)closeImg.getTag()){
					matchPlayImg.setImageResource(R.drawable.book_match_play_icon);
					matchPlayImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice);
				}else{
					matchPlayImg.setImageResource(R.drawable.book_match_cancel_icon);
					matchPlayImgBgView.setBackgroundResource(R.drawable.button_book_wdj_practice_bg_hit);
				}
				closeImg.setImageResource(R.drawable.book_match_close_icon);
				closeImg.setBackgroundResource(R.drawable.button_book_wdj_practice_right);
				if(Math.abs(firstY-event.getRawY())<30&&Math.abs(firstX-event.getRawX())<30&&System.currentTimeMillis()-time<200){
					switch (v.getId()) {
					case R.id.startImg		:	
						startImg.performClick();
						break;
					case R.id.matchPlayImg		:
						matchPlayImg.performClick();
						break;
					case R.id.closeImg		:
						closeImg.performClick();
						break;
					default:break;
					}
					return false;
				}
				break;
			}
			return true;
		}
	};
	
	// The same drag-or-tap handling for the auto bar, using autoLayout's measured size; on release
	// the two mode buttons show whether their mode is active.
	private OnTouchListener autoTouchListener=new OnTouchListener() {
		private long time;
		private float firstX,firstY,x,y;
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case  MotionEvent.ACTION_DOWN:
				time=System.currentTimeMillis();
				firstX=x=event.getRawX();
				firstY=y=event.getRawY();
				
				switch (v.getId()) {
				case R.id.autoThisImg		:	
					autoThisImg.setImageResource(R.drawable.book_auto_this_hit1);
					break;
				case R.id.autoPreviousImg		:
					autoPreviousImg.setImageResource(R.drawable.book_auto_previous_hit1);
					break;
				case R.id.autoCancelImg		:
					autoCancelImg.setImageResource(R.drawable.book_auto_cancel_hit1);
					break;
				case R.id.autoNextImg		:
					autoNextImg.setImageResource(R.drawable.book_auto_next_hit1);
					break;
				case R.id.autoAllImg		:
					autoAllImg.setImageResource(R.drawable.book_auto_all_hit1);
					break;
				default:break;
				}
				break;
				
			case  MotionEvent.ACTION_MOVE:
				LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) autoLayout.getLayoutParams();
				float dx=event.getRawX()-x;
				float dy=event.getRawY()-y;
				
				int left=(int)(params.leftMargin+dx);
				int top=(int)(params.topMargin+dy);
				
				if(left<0) left=0;
				if(top<0) top=0;
				if(left+autoLayoutWidth>windowsWidth) left=windowsWidth-autoLayoutWidth;
				if(top+autoLayoutHeight>windowsHeight) top=windowsHeight-autoLayoutHeight;
				
				params.leftMargin=left;
				params.topMargin=top;
				
				autoLayout.setLayoutParams(params);
				
				x=event.getRawX();
				y=event.getRawY();
				break;
				
			case MotionEvent.ACTION_UP	:
				autoPreviousImg.setImageResource(R.drawable.book_auto_previous1);
				autoCancelImg.setImageResource(R.drawable.book_auto_cancel1);
				autoNextImg.setImageResource(R.drawable.book_auto_next1);
				
				if(isAutoingThis){
					autoThisImg.setImageResource(R.drawable.book_auto_this_hit1);
				}else{
					autoThisImg.setImageResource(R.drawable.book_auto_this1);
				}
				if(isAutoingContinue){
					autoAllImg.setImageResource(R.drawable.book_auto_all_hit1);
				}else{
					autoAllImg.setImageResource(R.drawable.book_auto_all1);
				}
				
				if(Math.abs(firstY-event.getRawY())<30&&Math.abs(firstX-event.getRawX())<30&&System.currentTimeMillis()-time<200){
					switch (v.getId()) {
					case R.id.autoThisImg		:	
						autoThisImg.performClick();
						break;
					case R.id.autoPreviousImg		:
						autoPreviousImg.performClick();
						break;
					case R.id.autoCancelImg		:
						autoCancelImg.performClick();
						break;
					case R.id.autoNextImg		:
						autoNextImg.performClick();
						break;
					case R.id.autoAllImg		:
						autoAllImg.performClick();
						break;
					default:break;
					}
					return false;
				}
				break;
			}
			return true;
		}
	};
	
	// The overlay takes clicks only once it has faded in, so a hidden overlay cannot swallow taps.
	private AnimationListener animationListenerEnable=new AnimationListener() {
		public void onAnimationStart(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationEnd(Animation animation) {
			halfView.setClickable(true);
		}
	};
	
	
	private AnimationListener animationListenerDisable=new AnimationListener() {
		public void onAnimationStart(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationEnd(Animation animation) {
			halfView.setClickable(false);
		}
	};
	
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler{
		public MyHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				
				adapter.replace(dataList);
				fragment.setDataList(dataList);
				fragment.notifyData(true);
				
				// Builds one autoList entry per page, keeping only non-empty audio names, each
				// followed by ";"; sentences with audio p1, none and p3 give "p1;p3;".
				for(int i=0;i<dataList.size();i++){
					List<BookContentMore> list=dataList.get(i).getListMore();
					
					Map<String,Object> map=new HashMap<String, Object>();
					map.put("index",i);
					
					Map<String,Object> map2=new HashMap<String, Object>();
					map2.put("index",i);
					
					String audioString="";
					String userAudioString="";
					for(int j=0;j<list.size();j++){
						String audio=list.get(j).getAudio();
						if(audio!=null&&!audio.equals("")){
							audioString+=audio+";";
							userAudioString+=list.get(j).getId()+".mp3;";
						}
					}
					map.put("audio", audioString);
					autoList.add(map);
					
					map2.put("audio", userAudioString);
				}
				
				// After loading, the current page is read once unless continuous play is on;
				// posting through elfImg runs it on a later pass of the main loop rather than
				// inside this message.
				if(!isAutoing&&autoList.size()>0){
					String audioStr=(String) autoList.get(fragment.getCurrentItem()).get("audio");
					if(!audioStr.equals("")){
						audioArr=audioStr.split(";");
						if(!isAutoingContinue){
							elfImg.post(new Runnable() {
								public void run() {
									isAutoingThisOne=true;
									autoThisOneIndex=0;
									autoThisOne();
								}
							});
						}
					}
				}
				
			}else{
				loadingText.setText(R.string.bookNone);
			}
		}
	}
	
	// Polls the narration position every 10 ms during continuous play and turns the page once it
	// passes the next page's start offset. msg.what grows by 10 per poll and restarts at 0 after
	// each turn.
	@SuppressLint("HandlerLeak")
	private class AutoContinueHandler extends Handler{
		public AutoContinueHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);

			int currentPosition=player.getMediaPlayer().getCurrentPosition();

			// Polling continues while a later boundary exists, i.e. currentItem < length - 1.
			// With [0, 3000, 7500] it turns to page 1 after 3000 ms and to page 2, the last page,
			// after 7500 ms, and then stops polling.
			if(fragment.getCurrentItem()<autoContinueArr.length-1){
				if(currentPosition>autoContinueArr[fragment.getCurrentItem()+1]){
					// The page just listened to, read before goPage below moves on.
					final String contentID = dataList.get(fragment.getCurrentItem()).getId();
					new Thread(new Runnable() {
						public void run() {
							try {
								Map<String,Object> map=new HashMap<String, Object>();
								// The value sent as "seconds" is that poll counter, so 300 polls
								// since the last turn send 3000.
								map.put("seconds", msg.what);
								new MainService().post(context, "/data/moli/addUserListenDuration", map);
								Map<String,Object> map1=new HashMap<String, Object>();
								map1.put("contentID", contentID);
								// A fixed tools id and a count of 1 are logged against the page
								// just finished.
								map1.put("toolsID", "00000000000000000010");
								map1.put("toolsNum", "1");
								new MainService().post(context, "/data/moli/addMoliToolsLog", map1);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
					
					fragment.goPage(fragment.getCurrentItem()+1, false);
					// Restarting the counter at 0 lets the next poll test the new page's end.
					autoContinueHandler.sendEmptyMessageDelayed(0, 10);
				}else{
					autoContinueHandler.sendEmptyMessageDelayed(msg.what+10, 10);
				}
			}
		}
	}
	
	// Shows the outcome of a set submission from either the practice upload button or the session
	// end screen. State 0 leaves session mode, offers a share and awards prizes; 5 and anything
	// else only show a toast.
	private class UploadHandler extends Handler{
		public UploadHandler(Looper looper){
			super(looper);
		}
		@SuppressLint("ResourceAsColor")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				wdjImg.setTag(false);
				
				settingImg.setClickable(true);
				settingImg.setVisibility(View.VISIBLE);
				wdjLayout.setVisibility(View.INVISIBLE);
				wdjEndLayout.setVisibility(View.INVISIBLE);
				
				matchSentenceList.setVisibility(View.INVISIBLE);
				matchSentenceListLine.setVisibility(View.INVISIBLE);
				JSONObject jsonObject=(JSONObject) msg.obj;
			
			
				final AlertDialog alertDialog2=new AlertDialog.Builder(context).create();
				alertDialog2.setCancelable(false);
				alertDialog2.show();
				Window window2=alertDialog2.getWindow();
				window2.setContentView(R.layout.alert_dialog_sentence_image);
				
				TextView titleText=(TextView)window2.findViewById(R.id.titleText);
				TextView sentenceText=(TextView)window2.findViewById(R.id.sentenceText);
				
				titleText.setText(R.string.bookWDJEndUploadFinishTitle);
				sentenceText.setText(R.string.bookWDJEndUploadFinishAlert);

				// The first prize of the second list is granted with type 7 and shown in the
				// dialog; without one, the image area is hidden.
				List<MainPackageItem> readingGame002List=book.getReadingGame002List();
				if(readingGame002List!=null&&readingGame002List.size()>0){
					MainPackageItem prize=readingGame002List.get(0);
					addGood(prize, 7);
					
					TextView imageText=(TextView)window2.findViewById(R.id.imageText);
					imageText.setText(String.format(getString(R.string.bookWDJEndUploadFinishAlertWithGood2), prize.getItemName()));
					
					ImageView imageView=(ImageView)window2.findViewById(R.id.imageView);
					imageLoader.displayImage(context.getString(R.string.appIpUpload)+prize.getImagePath(), imageView, imageOptions);
				}else{
					window2.findViewById(R.id.imageLayout).setVisibility(View.GONE);
				}
				
				Button okBtn=(Button)window2.findViewById(R.id.okBtn);
				okBtn.setText(R.string.bookWDJEndUploadFinishAlertOkBtn);
				
				window2.findViewById(R.id.okBtn).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						alertDialog2.dismiss();
						
						UMImage imageUrlImage=new UMImage(context, jsonObject.getString("shareImg"));
						SharePop sharePop=new SharePop(BookActivity.this, mController);
						// Share fields come from the server reply; the link is the website string
						// plus /match/entryDetail/ and the reply's recordPackageID.
						sharePop.setShareContent(jsonObject.getString("shareTitle"), jsonObject.getString("shareContent"), jsonObject.getString("shareContentWxCircle"), imageUrlImage,getString(R.string.website)+"/match/entryDetail/"+jsonObject.getString("recordPackageID"));
						sharePop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
						sharePop.setOnShareListener(new OnShareListener() {
							public void onComplete(int eCode) {
								// Code 200 counts as a completed share and grants the first prize
								// of the third list with type 8.
								if(eCode==200){
									final List<MainPackageItem> readingGame003List=book.getReadingGame003List();
									if(readingGame003List!=null&&readingGame003List.size()>0){
										MainPackageItem prize=readingGame003List.get(0);
										addGood(prize, 8);
										
										final AlertDialog alertDialog2=new AlertDialog.Builder(context).create();
										alertDialog2.setCancelable(false);
										alertDialog2.show();
										Window window2=alertDialog2.getWindow();
										window2.setContentView(R.layout.alert_dialog_sentence_image);
										
										TextView titleText=(TextView)window2.findViewById(R.id.titleText);
										titleText.setText(R.string.bookWDJEndUploadFinishTitleShare);
										
										TextView sentenceText=(TextView)window2.findViewById(R.id.sentenceText);
										sentenceText.setVisibility(View.GONE);

										window2.findViewById(R.id.noBtn).setVisibility(View.GONE);
										
										TextView imageText=(TextView)window2.findViewById(R.id.imageText);
										imageText.setText(String.format(getString(R.string.bookWDJEndUploadFinishAlertWithGood2), prize.getItemName()));
										
										ImageView imageView=(ImageView)window2.findViewById(R.id.imageView);
										imageLoader.displayImage(context.getString(R.string.appIpUpload)+prize.getImagePath(), imageView, imageOptions);
										
										window2.findViewById(R.id.okBtn).setOnClickListener(new OnClickListener() {
										public void onClick(View v) {
											alertDialog2.dismiss();
										}
										});
									}
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				});
				
				window2.findViewById(R.id.noBtn).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					alertDialog2.dismiss();
				}
				});
			
			}else if(msg.what==5){
				Toast.makeText(context,R.string.bookRecordUploadFinish, Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(context, R.string.bookRecordUploadNo, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// Updates the playback bar from the player's position every 50 ms until matchPausePlay removes
	// its messages.
	private class PlayHandler extends Handler{
		public PlayHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			playProgressBar.setProgress(durationPlayer.getMediaPlayer().getCurrentPosition());
			playHandler.sendEmptyMessageDelayed(0, 50);
		}
	}
	
	// Practice recording clock, one message every 50 ms: what 0 starts the recorder, arg1 is the
	// elapsed ticks in ms, arg2 the limit and obj the seconds shown. It stops once arg1 passes
	// arg2, so with a limit of 12000 that is the tick where arg1 reaches 12050. Setting
	// isRecordFinish ends it even if a message was already queued.
	private class RecordTimeHandler extends Handler{
		public RecordTimeHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!isRecordFinish){

				if(msg.what==0){
					pausePlay();
					vibrator.vibrate(200);
					
	    			if(recorderUtil==null){
	    				// Practice file name <page id>_practice_<user id>, the one matchPlayImg
	    				// looks for.
	    				String fileName=dataList.get(fragment.getCurrentItem()).getId()+"_practice"+"_"+myUserID;
	    				
	    				filePath=recordPath+fileName+".mp3";
	    				recorderUtil=new AudioRecorder2Mp3Util(null, recordPath+fileName+".raw", recordPath+fileName+".mp3");
	    			}
	    			recorderUtil.startRecording();
				}
				
				// obj gains 0.05 per tick and is shown with one decimal, so after 20 ticks it
				// reads 1.0.
				recordTimeText.setText(String.format("%.1f", msg.obj)+getString(R.string.secondChar));
				
				recordProgressBar.setProgress(msg.arg1);
				
				if(msg.arg1>msg.arg2){
					StopRecordAll(-1);
				}else{
					Message message=new Message();
					message.arg1=msg.arg1+50;
					message.arg2=msg.arg2;
					message.what=1;
					message.obj=0.05f+(Float)msg.obj;
					recordTimeHandler.sendMessageDelayed(message, 50);
				}
			}
		}
	}
	
	// Reacts to StopRecord's result on the main thread after closing its loading dialog: 0 asks
	// what to do after an uploaded take, 2 moves to the next page and records again, 3 opens the
	// end screen, and anything else offers a retry.
	private class WDJRecordFinishHandler extends Handler{
		public WDJRecordFinishHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			if(msg.what==0){
				// On the last page the choices are record again or end the session; elsewhere they
				// are record again, next page or leave, and refusing to leave reopens this first
				// dialog.
				if(fragment.isLastPage()){
					final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
					alertDialog.setCancelable(false);
					alertDialog.show();
					Window window=alertDialog.getWindow();
					window.setContentView(R.layout.alert_dialog_book_wdj);
					
					TextView textView1=(TextView)window.findViewById(R.id.textView1);
					TextView textView2=(TextView)window.findViewById(R.id.textView2);
					
					textView1.setText(R.string.bookWDJFinishRestart);
					textView2.setText(R.string.bookWDJEnd);
					
					textView1.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							// performClick with the tag false restarts the countdown on the same
							// page.
							wdjRecordImg.performClick();
							wdjEndImg.setVisibility(View.GONE);

						}
					});
					textView2.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							
							fragment.goPage(0, true);
							wdjImg.setTag(false);
							wdjEndImg.setVisibility(View.GONE);

							wdjLayout.setVisibility(View.INVISIBLE);
							wdjEndLayout.setVisibility(View.VISIBLE);
						}
					});
				}else{
					final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
					alertDialog.setCancelable(false);
					alertDialog.show();
					Window window=alertDialog.getWindow();
					window.setContentView(R.layout.alert_dialog_book_wdj);
					
					TextView textView1=(TextView)window.findViewById(R.id.textView1);
					TextView textView2=(TextView)window.findViewById(R.id.textView2);
					TextView textView3=(TextView)window.findViewById(R.id.textView3);
					
					textView1.setText(R.string.bookWDJFinishRestart);
					textView2.setText(R.string.bookWDJFinishNext);
					textView3.setText(R.string.no);
					textView3.setVisibility(View.VISIBLE);
					
					textView1.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							wdjRecordImg.performClick();
						}
					});
					textView2.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							// Moves to the next page and starts its countdown.
							fragment.nextWDJ(true,true);
							wdjRecordImg.performClick();
						}
					});

					textView3.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							alertDialog.dismiss();
							
							final AlertDialog alertDialog1=new AlertDialog.Builder(context).create();
							alertDialog1.setCancelable(false);
							alertDialog1.show();
							Window window=alertDialog1.getWindow();
							window.setContentView(R.layout.alert_dialog_book_wdj);
							
							TextView textView1=(TextView)window.findViewById(R.id.textView1);
							TextView textView2=(TextView)window.findViewById(R.id.textView2);
							
							textView1.setText(R.string.bookWDJExit);
							textView2.setText(R.string.no);
							
							textView1.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									alertDialog1.dismiss();
									wdjImg.setTag(false);
									
									settingImg.setClickable(true);
									settingImg.setVisibility(View.VISIBLE);
									wdjLayout.setVisibility(View.INVISIBLE);
									
									matchSentenceList.setVisibility(View.INVISIBLE);
									matchSentenceListLine.setVisibility(View.INVISIBLE);
								}
							});
							textView2.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									alertDialog1.dismiss();
									alertDialog.show();
								}
							});
						}
					});
				}
			}else if(msg.what==2){
				// Automatic advance: the next page starts recording 300 ms later without a
				// countdown, because the timer is started directly.
				fragment.nextWDJ(true,true);
				
				// Tag true so that the next click on the button stops this take.
				wdjRecordImg.setTag(true);
				wdjRecordImg.setBackgroundResource(R.drawable.button_book_wdj_pause);
				
				wdjCountImg.postDelayed(new Runnable() {
					public void run() {
						wdjCountImg.setVisibility(View.GONE);
						wdjTimeCurrentText.setVisibility(View.VISIBLE);
						
						isWDJRecordFinish=false;
						int totalTime=(Integer) matchRecordLayout.getTag()*10;
						
						Message message=new Message();
						message.arg1=totalTime;
						message.what=0;
						wdjRecordTimeHandler.sendMessage(message);
						
					}
				}, 300);
				
			}else if(msg.what==3){
				fragment.goPage(0, true);
				wdjImg.setTag(false);
				wdjEndImg.setVisibility(View.GONE);

				wdjLayout.setVisibility(View.INVISIBLE);
				wdjEndLayout.setVisibility(View.VISIBLE);
			}else{
				final AlertDialog alertDialog=new AlertDialog.Builder(context).create();
				alertDialog.setCancelable(false);
				alertDialog.show();
				Window window=alertDialog.getWindow();
				window.setContentView(R.layout.alert_dialog_sentence_ver);
				
				TextView titleText=(TextView)window.findViewById(R.id.titleText);
				TextView sentenceText=(TextView)window.findViewById(R.id.sentenceText);
				
				titleText.setText(R.string.alertTitle);
				sentenceText.setText(R.string.bookWDJEndUploadFail);

				Button okBtn=(Button)window.findViewById(R.id.okBtn);
				okBtn.setText(R.string.bookWDJEndUploadFailOKBtn);
				okBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
						// The retry re-posts the file at filePath; the recorder is already null by
						// now, so only the upload runs.
						StopRecord(0);
					}
				});
				
				Button noBtn=(Button)window.findViewById(R.id.noBtn);
				noBtn.setText(R.string.bookWDJEndUploadFailNoBtn);
				noBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
			}
		}
	}
	
	// Session clock, one tick per second: what counts ticks and arg1 is the limit. Tick 0 starts
	// recording, each tick raises both timers, and once what times 1000 passes arg1 the record
	// button's click stops the take.
	private class WDJRecordTimeHandler extends Handler{
		public WDJRecordTimeHandler(Looper looper){
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!isWDJRecordFinish){

				if(msg.what==0){
					StartRecord();
				}
				recordCurrentTime++;
				recordTotalTime++;
				wdjTimeCurrentText.setText(sortUtil.secondToHMSStr(recordCurrentTime));
				wdjTimeText.setText(sortUtil.secondToHMSStr(recordTotalTime));
				
				// From more than 2 s into a take on the last page the finish button scales in,
				// once, since it is skipped while already shown.
				if(fragment.isLastPage()&&recordCurrentTime>2){
					if(!wdjEndImg.isShown()){
						ScaleAnimation scaleAnimation=new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						scaleAnimation.setDuration(700);
						scaleAnimation.setFillAfter(true);
						scaleAnimation.setAnimationListener(new AnimationListener() {
							public void onAnimationStart(Animation animation) {
								wdjEndImg.setVisibility(View.VISIBLE);
							}
							public void onAnimationRepeat(Animation animation) {}
							
							public void onAnimationEnd(Animation animation) {
								
							}
						});
						wdjEndImg.startAnimation(scaleAnimation);
					}
				}
				
				if(msg.what*1000>msg.arg1){
					wdjRecordImg.performClick();
				}else{
					Message message=new Message();
					message.arg1=msg.arg1;
					message.what=msg.what+1;
					wdjRecordTimeHandler.sendMessageDelayed(message, 1000);
				}
			}
		}
	}
	
	// Leaving the screen stops sound and auto play, ends a running session take through its
	// button, dropped or uploaded by its length, and stops practice recording and playback without
	// upload.
	@Override
	protected void onStop() {
		super.onStop();
		pausePlay();
		
		autoStop();
		
		if(wdjRecordImg.getTag()!=null&&(Boolean)wdjRecordImg.getTag()){
			wdjRecordImg.performClick();
		}
		
		StopRecordAll(-1);
		matchPausePlay();
		
		bookRecordSentenceAdapter.pausePlay();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode,resultCode,intent);
		// Hands authorization results back to the share SDK's handler for this request code.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, intent);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		fragment.InitView();

		resetWindows();
	}
	
	// Reads the window size and the measured sizes of both floating panels, then centers each
	// panel with margins; a 600 by 200 panel in a 1920 by 1080 window gets margins 660 and 440.
	// The same sizes bound the drag listeners.
	public void resetWindows(){
		int[] windows=displayUtil.GetDisplayWindow(this);
		windowsWidth=windows[0];
		windowsHeight=windows[1];
		
		int[] views=displayUtil.GetDisplayView(autoLayout);
		autoLayoutWidth=views[0];
		autoLayoutHeight=views[1];
		LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)autoLayout.getLayoutParams();
		params.setMargins(windowsWidth/2-autoLayoutWidth/2,windowsHeight/2-autoLayoutHeight/2, 0, 0);
		autoLayout.setLayoutParams(params);
		
		views=displayUtil.GetDisplayView(matchRecordLayout);
		layoutWidth=views[0];
		layoutHeight=views[1];
		RelativeLayout.LayoutParams params1=(RelativeLayout.LayoutParams)matchRecordLayout.getLayoutParams();
		params1.setMargins(windowsWidth/2-layoutWidth/2,windowsHeight/2-layoutHeight/2, 0, 0);
		matchRecordLayout.setLayoutParams(params1);
	}
	
    // Stops all players and the sentence adapter's playback and clears the fragment's memory
    // cache; the fragment and adapter stay null when onCreate left early.
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if(player!=null){
    		player.stopPlay();
    	}
    	if(wordPlayer!=null){
    		wordPlayer.stopPlay();
    	}
    	if(durationPlayer!=null){
    		durationPlayer.stopPlay();
    	}
    	if(bookRecordSentenceAdapter!=null){
    		bookRecordSentenceAdapter.stopPlay();
    	}
    	if(fragment!=null){
    		fragment.clearMemoryCache();
    	}
    }

	// -1 when no session take runs, otherwise the seconds elapsed in it.
	public int getRecordCurrentTime() {
		return recordCurrentTime;
	}
}
