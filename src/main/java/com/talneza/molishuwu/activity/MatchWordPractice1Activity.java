/*
 * A timed word-listening quiz: each question plays one word's audio and offers four written
 * choices while a water layer slides down over a time limit. onCreate parses the level from the
 * "levelStr" extra and loads at most passCoin of the level's words from the local database,
 * ordered by the user's stored rightTime and then shuffled. startReady runs a countdown animation
 * that ends in startTest(0). Each startTest advances rightIndex, fills choiceList and messages
 * AnimationHandler, which starts or resumes the water animation and plays the audio. checkTest
 * saves correct answers, and failTest or a timeout drains the water first; after the last word the
 * totals go to MatchWordPracticeFinishActivity.
 */
package com.talneza.molishuwu.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talneza.molishuwu.model.MainPackageItem;
import com.talneza.molishuwu.model.MatchWordLevel;
import com.talneza.molishuwu.model.MatchWordPracticeWord;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.DataBaseHelper;
import com.talneza.molishuwu.util.DisplayUtil;
import com.talneza.molishuwu.util.ImageLoadingListenerMy;
import com.talneza.molishuwu.util.ImageOptions;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.MethodUtil;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.util.ResourceUtil;
import com.talneza.molishuwu.util.SortUtil;
import com.talneza.molishuwu.weidgets.ShowTextView;
import com.talneza.yixiaobu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 单词练习界面
 */
public class MatchWordPractice1Activity extends BaseActivity implements View.OnClickListener{
	private Context context;
	/**
	 * Opened in onCreate and used for the initial word query and for saving each correct answer.
	 */
	private DataBaseHelper helper;
	
	//关卡数据
	private MatchWordLevel level = new MatchWordLevel();
	//单词列表
	private List<MatchWordPracticeWord> answerList = new ArrayList<>();
	/**
	 * The four words shown for the current question, in slot order; the pause dialog's resume
	 * rewrites the four answer texts from this list.
	 */
	private List<MatchWordPracticeWord> choiceList = new ArrayList<>();
	//奖励物品列表
	private List<MainPackageItem> prizeItemList = new ArrayList<MainPackageItem>();
	//10连对奖励列表
	private List<MainPackageItem> prizeItem10List = new ArrayList<MainPackageItem>();
	/**
	 * Only the first entry is used, and only at round end when rightCount is exactly 25.
	 */
	private List<MainPackageItem> prizeItem25List = new ArrayList<MainPackageItem>();
	//图片加载器
	private ImageLoader imageLoader;
	/**
	 * Shared by every displayImage call in this screen.
	 */
	private DisplayImageOptions imageOptions;
	/**
	 * Used only for the small prize slots built in startReady, which show a greyed image until
	 * their question is answered correctly.
	 */
	private ImageLoadingListener grayListener;
	
	//对话框
	private AlertDialog pauseDialog;
	
	//动画Handler
	private AnimationHandler animationHandler;
	//计时Handler
	private TimeHandler timeHandler;
	//当前鱼图片标记  0:matchword_practice_yu_re 1:matchword_practice_yu
	private int yuCount=0;
	//用时毫秒
	private int useTime=0;
	//水位下降一次时间（毫秒）
	private int waterTime;
	//当前试题序号
	private int rightIndex=-1;
	//成绩
	private int rightCount;
	/**
	 * Counts how many times the streak reached a multiple of ten, for example at 10 and 20. It is
	 * passed to the finish screen as "rightTenNum".
	 */
	private int rightTenNum;
	//连对
	private int bestStreak;
	/**
	 * Current run of consecutive correct answers. A wrong tap or a timeout resets it to 0.
	 */
	private int streak;
	//鱼的宽度
	private int yuWidth;
	
	//参数
	private DisplayUtil displayUtil = new DisplayUtil();
	private SortUtil sortUtil = new SortUtil();
	private MethodUtil methodUtil = new MethodUtil();
	private ResourceUtil resourceUtil = new ResourceUtil();
	/**
	 * Screen size from DisplayUtil; only index 0, the width, is read, to size the waves, the
	 * answer slots and prize slots, and the fish's swim distance.
	 */
	private int[] windowArr = new int[2];
	//可暂停的水位下降动画
	private PausableTranslateAnimation waveAnimation;
	//声音播放器
	private MusicPlayer player = new MusicPlayer();
	/**
	 * Plays the bundled ready, yes and no sounds, separate from player, which plays the word
	 * recordings.
	 */
	private MusicPlayer rawPlayer = new MusicPlayer();
	/**
	 * Picks the three distractor words in startTest.
	 */
	private Random random = new Random();
	/**
	 * Set while an answer or a timeout is being handled and cleared by AnimationHandler when the
	 * next question starts. Until then further taps and the timeout's failTest are ignored.
	 */
	private boolean isChecking = false;
	
	//一、准备控件
	private RelativeLayout readyLayout;
	private TextView readyText;
	private ImageView readyImg1,readyImg2,readyImg3;
	//二、答题控件
	private TextView timeText;
	private RelativeLayout waveLayout;
	private RelativeLayout contentLayout;
	private LinearLayout prizeLayout;
	private ImageView yuImg;
	private ImageView waveImg1;
	private ImageView waveImg2;
	private ImageView playImg;
	private ImageView startImg;
	private ImageView fishImg1,fishImg2,fishImg3,fishImg4;
	private ImageView netImg1,netImg2,netImg3,netImg4;
	private TextView answerText1,answerText2,answerText3,answerText4;
	//三、连对
	private LinearLayout tenPrizeLayout;
	/**
	 * Both ShowTextView fields are given two colours in initView; only tenPrizeHintText gets new
	 * text in the shown code.
	 */
	private ShowTextView tenPrizeHintText;
	private ShowTextView tenPrizeText;
	private ImageView tenPrizeImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matchword_practice);
		context =  this;
		// Every read and write in this screen goes through this helper, including the table names
		// used in the SQL.
		helper = new DataBaseHelper(context,null);
		windowArr = displayUtil.GetDisplayWindow(this);
		// Both handlers are bound to the looper of the thread running onCreate, so their messages
		// run on the UI thread, where they may touch views.
		animationHandler = new AnimationHandler(Looper.myLooper());
		timeHandler = new TimeHandler(Looper.myLooper());
		
		//图片加载器
		imageOptions = new ImageOptions().createLoadingTransparentOptions();
		grayListener = new ImageLoadingListenerMy().grayListener();
		imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton; it is initialised with the default configuration
		// only if nothing else has done so.
		if (!imageLoader.isInited()){		
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		// waterTime is the duration in milliseconds of one full descent of the water, used
		// directly as the animation duration in AnimationHandler.
		level = new JsonToModel().analyze(getIntent().getStringExtra("levelStr"), MatchWordLevel.class);
		waterTime = level.getWaterTime();
		prizeItemList = level.getPrizeItemList();
		prizeItem10List = level.getPrizeItem10List();
		prizeItem25List = level.getPrizeItem25List();
		SQLiteDatabase db = helper.getReadableDatabase();
		// The correlated subquery pulls this user's rightTime for each word. Sorting ascending
		// puts the least-practised words first; SQLite orders words with no matching user row
		// (NULL) before all others. LIMIT passCoin caps answerList at passCoin words.
		Cursor cursor = db.rawQuery("select *,(select ifnull(rightTime,0) from "+helper.getWordUserTable()+" as b where userID=? and b.wordID=a.id) as rightTime from "+helper.getWordTable()+" as a where levelID=? ORDER BY rightTime LIMIT 0,?",
				new String[]{ApplicationAttrs.getInstance().getUserInfo().getId(),level.getId(),level.getPassCoin()+""});
		while(cursor.moveToNext()){
			MatchWordPracticeWord word = new MatchWordPracticeWord();
			word.setId(cursor.getString(cursor.getColumnIndex("id")));
			word.setLevelID(cursor.getString(cursor.getColumnIndex("levelID")));
			word.setWord(cursor.getString(cursor.getColumnIndex("word")));
			word.setAudioPath(cursor.getString(cursor.getColumnIndex("audioPath")));
			word.setRightTime(cursor.getInt(cursor.getColumnIndex("rightTime")));
			answerList.add(word);
		}
		cursor.close();
		// Shuffling after the LIMIT keeps the least-practised selection but asks those words in
		// random order.
		Collections.shuffle(answerList);
		// Puts the static play icon back when a recording ends; startPlay swaps in the animated
		// one.
		player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playImg.setImageResource(R.drawable.matchword_practice_play4);
			}
		});
		// initView must run first because startReady touches the views it looks up.
		initView();
		startReady();
	}
	
	/**
	 * 开始播放单词录音
	 */
	private void startPlay() {
		// The animated drawable is set and then started; it keeps running until pausePlay or the
		// completion listener replaces it.
		playImg.setImageResource(R.drawable.matchword_practice_play_animation);
		AnimationDrawable animationDrawable = (AnimationDrawable)playImg.getDrawable();
		animationDrawable.start();
		// Plays the recording of the word at rightIndex, so a question must already have started.
		player.playWebAudio(context, answerList.get(rightIndex).getAudioPath());
	}
	
	/**
	 * 暂停播放单词录音
	 */
	private void pausePlay(){
		// Stops both the word recording and any bundled sound, and resets the play icon.
		player.pausePlay();
		playImg.setImageResource(R.drawable.matchword_practice_play4);
		rawPlayer.pausePlay();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.startImg:
				// The pause button does nothing until the first question has started the water
				// animation.
				// Before a round's first question (rightIndex -1) there is nothing to pause.
				if(waveAnimation!=null&&rightIndex>=0){
					waveAnimation.pause();
					timeHandler.removeCallbacksAndMessages(null);
					// Answer words are hidden while paused. Resume writes back the choices in
					// choiceList, which are those of the question started last, even one that
					// started while the dialog was open.
					answerText1.setText("");
					answerText2.setText("");
					answerText3.setText("");
					answerText4.setText("");
					// Not cancelable, so the dialog closes only through one of its three options
					// below.
					pauseDialog=new AlertDialog.Builder(context).create();
					pauseDialog.setCancelable(false);
					pauseDialog.show();
					Window window = pauseDialog.getWindow();
					window.setContentView(R.layout.activity_matchword_practice_dialog);
					TextView resumeText = (TextView)window.findViewById(R.id.resumeText);
					TextView restartText = (TextView)window.findViewById(R.id.restartText);
					TextView mainText = (TextView)window.findViewById(R.id.mainText);
					resumeText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pauseDialog.dismiss();
							answerText1.setText(choiceList.get(0).getWord().trim());
							answerText2.setText(choiceList.get(1).getWord().trim());
							answerText3.setText(choiceList.get(2).getWord().trim());
							answerText4.setText(choiceList.get(3).getWord().trim());
							// Each tick adds 100 ms before rescheduling, so resuming counts one
							// tick at once.
							timeHandler.sendEmptyMessage(0);
							Message msg = new Message();
							msg.what = 0;
							// arg1 3 makes AnimationHandler resume the paused waveAnimation
							// instead of building a new one.
							msg.arg1 = 3;
							animationHandler.sendMessage(msg);
						}
					});
					restartText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pauseDialog.dismiss();
							// startReady resets every counter and replays the countdown, so the
							// round starts again from the first question with the same word list.
							startReady();
						}
					});
					mainText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}
				break;
			case R.id.playImg:
				startPlay();
				break;
			case R.id.answerText1:
				// The second argument is the slot number 1 to 4, which selects that slot's fish
				// and net images in checkTest.
				checkTest(answerText1,1);
				break;
			case R.id.answerText2:
				checkTest(answerText2,2);
				break;
			case R.id.answerText3:
				checkTest(answerText3,3);
				break;
			case R.id.answerText4:
				checkTest(answerText4,4);
				break;
		}
	}
	
	private void checkTest(TextView textView,int position){
		// Only the first tap per question is handled; isChecking stays true until the next
		// question's animation starts.
		if(!isChecking){
			isChecking = true;
			pausePlay();
			// The comparison uses the displayed text, so any slot showing the same trimmed word as
			// the correct one counts as correct.
			if(textView.getText().toString().equals(answerList.get(rightIndex).getWord().trim())){
				rightCount++;
				streak++;
				// Fires on every tenth answer in a run, for example the 10th and 20th. The banner
				// shows only when the level has a 10-streak prize and hides itself 2.5 s later.
				if(streak!=0&&streak%10==0){
					rightTenNum++;
					if(prizeItem10List.size()>0){
						tenPrizeLayout.setVisibility(View.VISIBLE);
						tenPrizeLayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(tenPrizeLayout!=null)tenPrizeLayout.setVisibility(View.GONE);
							}
						}, 2500);
					}
				}
				// A correct slot shows the fish inside the net in place of its text.
				switch (position) {
				case 1:
					textView.setVisibility(View.INVISIBLE);
					fishImg1.setVisibility(View.VISIBLE);
					netImg1.setVisibility(View.VISIBLE);
					break;
				case 2:
					textView.setVisibility(View.INVISIBLE);
					fishImg2.setVisibility(View.VISIBLE);
					netImg2.setVisibility(View.VISIBLE);
					break;
				case 3:
					textView.setVisibility(View.INVISIBLE);
					fishImg3.setVisibility(View.VISIBLE);
					netImg3.setVisibility(View.VISIBLE);
					break;
				case 4:
					textView.setVisibility(View.INVISIBLE);
					fishImg4.setVisibility(View.VISIBLE);
					netImg4.setVisibility(View.VISIBLE);
					break;
				}
				rawPlayer.playRawAudio(context, R.raw.yes);
				// Prize slots get ids 0 to size-1 in startReady, so the id rightIndex picks this
				// question's slot. Loading without the grey listener shows it in colour.
				if(prizeItemList.size()>0){
					imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath().replaceFirst("\\.(?=[^./]*$)", "_30x30."), 
							(ImageView)prizeLayout.findViewById(rightIndex), imageOptions);
				}
				// Adds 1 to the user's rightTime for this word, using the count read in onCreate;
				// a word loaded with 2 is written as 3. A fresh cursor is after last only when it
				// has no rows, so the row is inserted if missing and updated by its id otherwise.
				SQLiteDatabase db = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("userID", ApplicationAttrs.getInstance().getUserInfo().getId());
				values.put("wordID", answerList.get(rightIndex).getId());
				values.put("rightTime", answerList.get(rightIndex).getRightTime()+1);
				Cursor cursor = db.rawQuery("select * from "+helper.getWordUserTable()+" where userID=? and wordID=?",
						new String[]{ApplicationAttrs.getInstance().getUserInfo().getId(),answerList.get(rightIndex).getId()});
				if (cursor.isAfterLast()) {
					values.put("id", methodUtil.getUid());
					db.insert(helper.getWordUserTable(), null, values);
				}else{
					cursor.moveToNext();
					db.update(helper.getWordUserTable(), values, "id = ?",new String[]{cursor.getString(cursor.getColumnIndex("id"))});
				}
				cursor.close();
				// Freezing the water keeps the elapsed time, which startTest(1) uses to drain from
				// the current level.
				waveAnimation.pause();
				// The 800 ms delay leaves the caught fish visible before the next question
				// replaces the slots.
				textView.postDelayed(new Runnable() {
					@Override
					public void run() {
						startTest(1);
					}
				}, 800);
			}else{
				// A wrong slot shows only the empty net; failTest then reveals the fish at the
				// correct slot.
				switch (position) {
				case 1:
					textView.setVisibility(View.INVISIBLE);
					netImg1.setVisibility(View.VISIBLE);
					break;
				case 2:
					textView.setVisibility(View.INVISIBLE);
					netImg2.setVisibility(View.VISIBLE);
					break;
				case 3:
					textView.setVisibility(View.INVISIBLE);
					netImg3.setVisibility(View.VISIBLE);
					break;
				case 4:
					textView.setVisibility(View.INVISIBLE);
					netImg4.setVisibility(View.VISIBLE);
					break;
				}
				// bestStreak keeps the longest run seen. It has to be updated before the run is
				// cleared.
				if(streak>bestStreak){
					bestStreak = streak;
				}
				streak = 0;
				failTest();
			}
		}
	}
	
	/**
	 * 答错
	 */
	private void failTest(){
		// Set here as well because the timeout path reaches failTest without going through
		// checkTest.
		isChecking = true;
		rawPlayer.playRawAudio(context, R.raw.no);
		String rightWord = answerList.get(rightIndex).getWord().trim();
		// Finds the slot that holds the correct word. addRule with 0 removes CENTER_IN_PARENT, so
		// that fish shows at its other layout position; startTest adds the rule back.
		if(answerText1.getText().toString().equals(rightWord)){
			RelativeLayout.LayoutParams answerParams1 = (RelativeLayout.LayoutParams) fishImg1.getLayoutParams();
			answerParams1.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			fishImg1.setLayoutParams(answerParams1);
			fishImg1.setVisibility(View.VISIBLE);
		}else if(answerText2.getText().toString().equals(rightWord)){
			RelativeLayout.LayoutParams answerParams2 = (RelativeLayout.LayoutParams) fishImg2.getLayoutParams();
			answerParams2.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			fishImg2.setLayoutParams(answerParams2);
			fishImg2.setVisibility(View.VISIBLE);
		}else if(answerText3.getText().toString().equals(rightWord)){
			RelativeLayout.LayoutParams answerParams3 = (RelativeLayout.LayoutParams) fishImg3.getLayoutParams();
			answerParams3.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			fishImg3.setLayoutParams(answerParams3);
			fishImg3.setVisibility(View.VISIBLE);
		}else if(answerText4.getText().toString().equals(rightWord)){
			RelativeLayout.LayoutParams answerParams4 = (RelativeLayout.LayoutParams) fishImg4.getLayoutParams();
			answerParams4.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			fishImg4.setLayoutParams(answerParams4);
			fishImg4.setVisibility(View.VISIBLE);
		}
		// The float cast on the elapsed time makes the division fractional. With waterTime 10000
		// and 4000 ms elapsed the layer moves from 0.4 to 1.0 of the parent's height in 500 ms.
		TranslateAnimation failLayoutAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
			TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, (float)waveAnimation.getElapsedTime()/waterTime, 
			TranslateAnimation.RELATIVE_TO_PARENT,1.0f);
		failLayoutAnimation.setFillAfter(true);
		failLayoutAnimation.setDuration(500);
		failLayoutAnimation.setInterpolator(new LinearInterpolator());
		failLayoutAnimation.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {}
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	// The ripple and swim animations are stopped here, so the next question must
	        	// restart them; startTest(2) sends arg1 2, which does.
	        	waveImg1.clearAnimation();
	        	waveImg2.clearAnimation();
	        	yuImg.clearAnimation();
	        	yuImg.setImageResource(R.drawable.matchword_practice_yu_re);
	        	waveLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						startTest(2);
					}
				}, 1000);
	        }
	    });
		waveLayout.startAnimation(failLayoutAnimation);
	}
	
	/**
	 * type 0 is the first question after the countdown, 1 follows a correct answer and 2 follows a
	 * wrong one or a timeout. Each type starts the next question differently.
	 */
	private void startTest(int type){
		//重置控件
		if(answerText1!=null){
			// rightIndex runs from -1 up to the last index of answerList, which holds at most
			// passCoin words. Reaching the last index ends the round instead of asking another
			// question.
			if(rightIndex!=answerList.size()-1){
				rightIndex++;
				// choiceList holds the correct word plus three others, in random order, for the four
				// answer slots.
				choiceList.clear();
				choiceList.add(answerList.get(rightIndex));
				// The loop ends only once four distinct words are collected, so answerList must
				// hold at least four.
				while (choiceList.size()<4) {
					int randomIndex = random.nextInt(answerList.size());
					if(!choiceList.contains(answerList.get(randomIndex))){
						choiceList.add(answerList.get(randomIndex));
					}
				}
				Collections.shuffle(choiceList);
				answerText1.setText(choiceList.get(0).getWord().trim());
				answerText2.setText(choiceList.get(1).getWord().trim());
				answerText3.setText(choiceList.get(2).getWord().trim());
				answerText4.setText(choiceList.get(3).getWord().trim());
				answerText1.setVisibility(View.VISIBLE);
				fishImg1.setVisibility(View.INVISIBLE);
				netImg1.setVisibility(View.INVISIBLE);
				answerText2.setVisibility(View.VISIBLE);
				fishImg2.setVisibility(View.INVISIBLE);
				netImg2.setVisibility(View.INVISIBLE);
				answerText3.setVisibility(View.VISIBLE);
				fishImg3.setVisibility(View.INVISIBLE);
				netImg3.setVisibility(View.INVISIBLE);
				answerText4.setVisibility(View.VISIBLE);
				fishImg4.setVisibility(View.INVISIBLE);
				netImg4.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams answerParams1 = (RelativeLayout.LayoutParams) fishImg1.getLayoutParams();
				// Restores the centering that failTest may have removed from the correct slot's
				// fish.
				answerParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
				fishImg1.setLayoutParams(answerParams1);
				RelativeLayout.LayoutParams answerParams2 = (RelativeLayout.LayoutParams) fishImg2.getLayoutParams();
				answerParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
				fishImg2.setLayoutParams(answerParams2);
				RelativeLayout.LayoutParams answerParams3 = (RelativeLayout.LayoutParams) fishImg3.getLayoutParams();
				answerParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
				fishImg3.setLayoutParams(answerParams3);
				RelativeLayout.LayoutParams answerParams4 = (RelativeLayout.LayoutParams) fishImg4.getLayoutParams();
				answerParams4.addRule(RelativeLayout.CENTER_IN_PARENT);
				fishImg4.setLayoutParams(answerParams4);
				// Final so the listener below can send the same message when the drain animation
				// ends; arg1 carries the type on to AnimationHandler.
				final Message msg = new Message();
				msg.what = 0;
				msg.arg1 = type;
				//开始播放动画
				if(type == 0){
					animationHandler.sendMessage(msg);
				}else{
					TranslateAnimation layoutAnimation = null;
					// After a correct answer the water rises from its frozen level back to the
					// top. For example, elapsed 4000 of waterTime 10000 runs from 0.4 to 0.
					if(type==1){
						layoutAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, (float)waveAnimation.getElapsedTime()/waterTime, 
							TranslateAnimation.RELATIVE_TO_PARENT,0.0f);
					}else if(type==2){
						layoutAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, 
							TranslateAnimation.RELATIVE_TO_PARENT,0.0f);
					}
					layoutAnimation.setDuration(500);
					layoutAnimation.setFillAfter(true);
					layoutAnimation.setInterpolator(new LinearInterpolator());
					layoutAnimation.setAnimationListener(new Animation.AnimationListener() {
				        @Override
				        public void onAnimationStart(Animation animation) {}
				        @Override
				        public void onAnimationRepeat(Animation animation) {}
				        @Override
				        public void onAnimationEnd(Animation animation) {
				        	animationHandler.sendMessage(msg);
				        }
				    });
					waveLayout.startAnimation(layoutAnimation);
				}
			}else{
				//结束答卷
				waveAnimation.pause();
				timeHandler.removeCallbacksAndMessages(null);
				if(streak>bestStreak){
					bestStreak = streak;
				}
				// The 25 panel appears only when exactly 25 answers were correct; the hint and
				// image are replaced only if a 25 prize exists.
				if(rightCount==25){
					tenPrizeLayout.setVisibility(View.VISIBLE);
					if(prizeItem25List.size()>0){
						tenPrizeHintText.setText(R.string.MainWordMatch25Hint);
						imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItem25List.get(0).getImagePath(), tenPrizeImg, imageOptions);
					}
				}
				// Also true while a 10-streak banner from the last answer is still up; either way
				// the finish screen opens 1.3 s later so the banner can be seen.
				if(tenPrizeLayout.isShown()){
					tenPrizeLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							gotoFinishActivity();
						}
					}, 1300);
				}else{
					gotoFinishActivity();
				}
			}
		}
	}
	
	/**
	 * 开始准备
	 */
	private void startReady(){
		// Runs both at launch and from the pause dialog's restart, so it resets every per-round
		// counter and the timer.
		pausePlay();
		rawPlayer.playRawAudio(context, R.raw.ready);
		yuCount = 0;
		useTime = 0;
		rightIndex = -1;
		rightCount = 0;
		rightTenNum = 0;
		bestStreak = 0;
		streak = 0;
		timeHandler.removeCallbacksAndMessages(null);
		// Starting a new animation on waveLayout replaces any fill-after translation it kept from
		// the last round.
		AlphaAnimation alphaAnimation=new AlphaAnimation(0,0); 
		waveLayout.startAnimation(alphaAnimation); 
		waveImg1.clearAnimation();
    	waveImg2.clearAnimation();
    	yuImg.clearAnimation();
		waveLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		readyLayout.setBackgroundResource(R.color.matchBlue);
		readyImg1.setVisibility(View.VISIBLE);
		readyImg2.setVisibility(View.VISIBLE);
		readyImg3.setVisibility(View.VISIBLE);
		readyText.setVisibility(View.VISIBLE);
		readyImg1.setImageResource(R.drawable.matchword_practice_ready1);
    	readyImg2.setImageResource(R.drawable.matchword_practice_ready2);
    	readyImg3.setImageResource(R.drawable.matchword_practice_ready3);
		readyText.setText(R.string.MainWordMatchPracticeReady);
		readyText.setVisibility(View.VISIBLE);
		// Old prize rows are removed so a restart does not add a second set.
		prizeLayout.removeAllViews();
		//加载得奖物品列表
		if(prizeItemList.size()>0){
			// Thirteen slots per row, with the row count rounded up: 30 words give 30/13 = 2 with
			// remainder 4, so 3 rows of 13, 13 and 4.
			int perNum = 13,layoutNum;
			if(answerList.size()%perNum==0){
				layoutNum=answerList.size()/perNum;
			}else{
				layoutNum=answerList.size()/perNum+1;
			}
			// The four fish images show the level's prize item.
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath(), fishImg1, imageOptions);
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath(), fishImg2, imageOptions);
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath(), fishImg3, imageOptions);
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath(), fishImg4, imageOptions);
			//循环显示
			for(int i=0;i<layoutNum;i++){
				LinearLayout layout = new LinearLayout(context);
				for(int j=0;j<perNum;j++){
					// Stops the last row early once every word has a slot.
					if(i*perNum+j>answerList.size()-1)break;
					// Each slot is one eighteenth of the screen width with a 5 px left margin.
					LinearLayout.LayoutParams prizeParams = new LinearLayout.LayoutParams(windowArr[0]/18, LinearLayout.LayoutParams.WRAP_CONTENT);
					prizeParams.setMargins(5, 0, 0, 0);
					ImageView prizeImg = new ImageView(context);
					// The id equals the question index; checkTest looks the slot up by rightIndex.
					prizeImg.setId(i*perNum+j);
					prizeImg.setLayoutParams(prizeParams);
					prizeImg.setAdjustViewBounds(true);
					// Only the extension's dot gets the suffix, so "img/a.png" becomes "img/a_30x30.png".
					// The grey listener shows these slots as not yet won.
					imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath().replaceFirst("\\.(?=[^./]*$)", "_30x30."), prizeImg, imageOptions,
						grayListener);
					layout.addView(prizeImg);
				}
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				rowParams.setMargins(0, 5, 0, 0);
				layout.setLayoutParams(rowParams);
				prizeLayout.addView(layout);
			}
		}else{
			// With no prize item the whole strip is hidden.
			prizeLayout.setVisibility(View.GONE);
		}
		//准备动画
		ScaleAnimation readyStartScale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f); 
		readyStartScale.setFillAfter(true);
		readyStartScale.setDuration(700); 
		TranslateAnimation readyStartTranslate1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0.0f);
		readyStartTranslate1.setFillAfter(true);
		readyStartTranslate1.setDuration(700);
		TranslateAnimation readyStartTranslate2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.2f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_SELF, 0.0f);
		readyStartTranslate2.setFillAfter(true);
		readyStartTranslate2.setDuration(700);
		TranslateAnimation readyStartTranslate3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		readyStartTranslate3.setFillAfter(true);
		readyStartTranslate3.setDuration(700);
		final AnimationSet readyStartSet1 = new AnimationSet(true);
		readyStartSet1.addAnimation(readyStartScale);
		readyStartSet1.addAnimation(readyStartTranslate1);
		final AnimationSet readyStartSet2 = new AnimationSet(true);
		readyStartSet2.addAnimation(readyStartScale);
		readyStartSet2.addAnimation(readyStartTranslate2);
		final AnimationSet readyStartSet3 = new AnimationSet(true);
		readyStartSet3.addAnimation(readyStartScale);
		readyStartSet3.addAnimation(readyStartTranslate3);
		readyImg1.startAnimation(readyStartSet1);
		readyImg2.startAnimation(readyStartSet2);
		readyImg3.startAnimation(readyStartSet3);
		ScaleAnimation readyReScale = new ScaleAnimation(1f, 0, 1f, 0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f); 
		readyReScale.setFillAfter(true);
		readyReScale.setDuration(700); 
		TranslateAnimation readyReTranslate1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -0.2f,
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -0.2f);
		readyReTranslate1.setFillAfter(true);
		readyReTranslate1.setDuration(700);
		TranslateAnimation readyReTranslate2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -0.2f,
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.1f);
		readyReTranslate2.setFillAfter(true);
		readyReTranslate2.setDuration(700);
		TranslateAnimation readyReTranslate3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.2f,
				Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f);
		readyReTranslate3.setFillAfter(true);
		readyReTranslate3.setDuration(700);
		final AnimationSet readyReSet1 = new AnimationSet(true);
		readyReSet1.addAnimation(readyReScale);
		readyReSet1.addAnimation(readyReTranslate1);
		final AnimationSet readyReSet2 = new AnimationSet(true);
		readyReSet2.addAnimation(readyReScale);
		readyReSet2.addAnimation(readyReTranslate2);
		final AnimationSet readyReSet3 = new AnimationSet(true);
		readyReSet3.addAnimation(readyReScale);
		readyReSet3.addAnimation(readyReTranslate3);
		// Only the third image's translate drives the rest of the sequence: a 400 ms pause, the
		// reverse animations, then the go images.
		readyStartTranslate3.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						// The delayed runnables can run after onDestroy has nulled these views,
						// hence the null checks.
						if(readyImg1!=null&&readyImg2!=null&&readyImg3!=null){
							readyImg1.startAnimation(readyReSet1);
							readyImg2.startAnimation(readyReSet2);
							readyImg3.startAnimation(readyReSet3);
							new Handler().postDelayed(new Runnable(){
								@Override
								public void run() {
									// This runs 270 ms into the 700 ms shrink, so clearAnimation
									// cuts it short and the go images replace the ready images.
									if(readyText!=null&&readyLayout!=null&&readyImg1!=null&&readyImg2!=null&&readyImg3!=null){
										readyText.setText(R.string.MainWordMatchPracticeGo);
										readyLayout.setBackgroundResource(0);
										readyImg1.clearAnimation();
										readyImg2.clearAnimation();
										readyImg3.clearAnimation();
										readyImg1.setImageResource(R.drawable.matchword_practice_go1);
										readyImg2.setImageResource(R.drawable.matchword_practice_go2);
										readyImg3.setImageResource(R.drawable.matchword_practice_go3);
										//go文字动画
										final ScaleAnimation goStartScale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f); 
										goStartScale.setFillAfter(true);
										goStartScale.setDuration(400); 
										final ScaleAnimation goReScale = new ScaleAnimation(1f, 0, 1f, 0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f); 
										goReScale.setFillAfter(true);
										goReScale.setDuration(400); 
										readyImg1.startAnimation(goStartScale);
										readyImg2.startAnimation(goStartScale);
										readyImg3.startAnimation(goStartScale);
										// The grow animation starts on the next frame, so
										// attaching the listener after startAnimation still
										// catches its end.
										goStartScale.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {}
											@Override
											public void onAnimationRepeat(Animation animation) {}
											
											@Override
											public void onAnimationEnd(Animation animation) {
												// The go images stay at full size for 400 ms before
												// shrinking.
												new Handler().postDelayed(new Runnable(){
													@Override
													public void run() {
														if(readyImg1!=null&&readyImg2!=null&&readyImg3!=null){
															readyImg1.startAnimation(goReScale);
															readyImg2.startAnimation(goReScale);
															readyImg3.startAnimation(goReScale);
														}
													}
												}, 400);
											}
										});
										goReScale.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {}
											@Override
											public void onAnimationRepeat(Animation animation) {}
											
											@Override
											public void onAnimationEnd(Animation animation) {
												readyImg1.clearAnimation();
												readyImg2.clearAnimation();
												readyImg3.clearAnimation();
												readyImg1.setVisibility(View.GONE);
												readyImg2.setVisibility(View.GONE);
												readyImg3.setVisibility(View.GONE);
												readyText.setVisibility(View.GONE);
												// The countdown is finished, so the first question
												// begins with its water, ripples and timer.
												startTest(0);
											}
										});
									}
								}
							}, 270);
						}
					}
				}, 400);
			}
		});
	}
	
	private void initView(){
		readyLayout = (RelativeLayout)findViewById(R.id.readyLayout);
		readyText = (TextView)findViewById(R.id.readyText);
		readyImg1 = (ImageView)findViewById(R.id.readyImg1);
		readyImg2 = (ImageView)findViewById(R.id.readyImg2);
		readyImg3 = (ImageView)findViewById(R.id.readyImg3);
		startImg = (ImageView)findViewById(R.id.startImg);
		
		waveLayout = (RelativeLayout)findViewById(R.id.waveLayout);
		contentLayout = (RelativeLayout)findViewById(R.id.contentLayout);
		waveImg1 = (ImageView)findViewById(R.id.waveImg1);
		waveImg2 = (ImageView)findViewById(R.id.waveImg2);
		playImg = (ImageView)findViewById(R.id.playImg);
		yuImg = (ImageView)findViewById(R.id.yuImg);
		answerText1 = (TextView)findViewById(R.id.answerText1);
		answerText2 = (TextView)findViewById(R.id.answerText2);
		answerText3 = (TextView)findViewById(R.id.answerText3);
		answerText4 = (TextView)findViewById(R.id.answerText4);
		fishImg1 = (ImageView)findViewById(R.id.fishImg1);
		fishImg2 = (ImageView)findViewById(R.id.fishImg2);
		fishImg3 = (ImageView)findViewById(R.id.fishImg3);
		fishImg4 = (ImageView)findViewById(R.id.fishImg4);
		netImg1 = (ImageView)findViewById(R.id.netImg1);
		netImg2 = (ImageView)findViewById(R.id.netImg2);
		netImg3 = (ImageView)findViewById(R.id.netImg3);
		netImg4 = (ImageView)findViewById(R.id.netImg4);
		timeText = (TextView)findViewById(R.id.timeText);
		prizeLayout = (LinearLayout)findViewById(R.id.prizeLayout);
		
		tenPrizeLayout = (LinearLayout)findViewById(R.id.tenPrizeLayout);
		tenPrizeImg = (ImageView)findViewById(R.id.tenPrizeImg);
		tenPrizeHintText = (ShowTextView)findViewById(R.id.tenPrizeHintText);
		tenPrizeText = (ShowTextView)findViewById(R.id.tenPrizeText);
		// The 10-streak image is set once here because only one 10-streak prize image is ever
		// shown.
		if(prizeItem10List.size()>0){
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItem10List.get(0).getImagePath(), tenPrizeImg, imageOptions);
		}
		if(prizeItem25List.size()>0){
			// Starts loading the 25 prize image with no target view, so it is ready if the round
			// ends with 25 correct.
			imageLoader.loadImage(context.getString(R.string.appIpUpload)+prizeItem25List.get(0).getImagePath(), null);
		}
		tenPrizeHintText.setTextSize(16);
		tenPrizeHintText.setTwoTextColor(ContextCompat.getColor(context, R.color.matchFinishNumFont), 
				ContextCompat.getColor(context, R.color.matchFinishNumStoreFont));
		tenPrizeText.setTextSize(20);
		tenPrizeText.setTwoTextColor(ContextCompat.getColor(context, R.color.matchFinishNumFont), 
				ContextCompat.getColor(context, R.color.matchFinishNumStoreFont));
		//宽度设置
		LinearLayout.LayoutParams waveParams = (LinearLayout.LayoutParams)waveImg1.getLayoutParams();
		// Each wave is 110% of the screen width and shifted left by 5%. The ±3% sway of its own
		// width is 3.3% of the screen, so neither edge shows.
		waveParams.width = (int)((windowArr[0])*1.1);
		waveParams.setMargins((int)(-(windowArr[0])*0.05), 0,0,0);
		waveImg1.setLayoutParams(waveParams);
		waveParams = (LinearLayout.LayoutParams)waveImg2.getLayoutParams();
		waveParams.width = (int)((windowArr[0])*1.1);
		waveParams.setMargins((int)(-(windowArr[0])*0.05), 0,0,0);
		waveImg2.setLayoutParams(waveParams);
		// The fish swims from x 0 to the screen width minus this width, so it stays on screen.
		yuWidth = displayUtil.dp2px(context, 100);
		//鱼、网和答案的宽高设置
		int answerWidth = (int)(windowArr[0]*0.4);
		int netWidth = (int)(answerWidth*0.8);
		int fishWidth = (int)(answerWidth*0.4);
		RelativeLayout.LayoutParams answerParams1 = (RelativeLayout.LayoutParams)fishImg1.getLayoutParams();
		answerParams1.width = fishWidth;
		fishImg1.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)fishImg2.getLayoutParams();
		answerParams1.width = fishWidth;
		fishImg2.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)fishImg3.getLayoutParams();
		answerParams1.width = fishWidth;
		fishImg3.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)fishImg4.getLayoutParams();
		answerParams1.width = fishWidth;
		fishImg4.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)netImg1.getLayoutParams();
		answerParams1.width = netWidth;
		netImg1.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)netImg2.getLayoutParams();
		answerParams1.width = netWidth;
		netImg2.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)netImg3.getLayoutParams();
		answerParams1.width = netWidth;
		netImg3.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)netImg4.getLayoutParams();
		answerParams1.width = netWidth;
		netImg4.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)answerText1.getLayoutParams();
		answerParams1.height = (int)(answerWidth*0.4);
		answerText1.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)answerText2.getLayoutParams();
		answerParams1.height = (int)(answerWidth*0.4);
		answerText2.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)answerText3.getLayoutParams();
		answerParams1.height = (int)(answerWidth*0.4);
		answerText3.setLayoutParams(answerParams1);
		answerParams1 = (RelativeLayout.LayoutParams)answerText4.getLayoutParams();
		answerParams1.height = (int)(answerWidth*0.4);
		answerText4.setLayoutParams(answerParams1);
		//设置网的图片
		int netId = resourceUtil.getResourceID(context, "matchword_practice_net"+level.getLevel(), 3);
		netImg1.setImageResource(netId);
		netImg2.setImageResource(netId);
		netImg3.setImageResource(netId);
		netImg4.setImageResource(netId);
		
		startImg.setOnClickListener(this);
		playImg.setOnClickListener(this);
		answerText1.setOnClickListener(this);
		answerText2.setOnClickListener(this);
		answerText3.setOnClickListener(this);
		answerText4.setOnClickListener(this);
	}
	
	/**
	 * 答完题目，跳转到练习结果界面
	 */
	private void gotoFinishActivity(){
		// Skipped when the views are already released, so a late call after onDestroy does not
		// start the finish screen.
		if(answerText1!=null){
			Intent intent = new Intent(context,MatchWordPracticeFinishActivity.class);
			intent.putExtra("fromActivity", 1);
			intent.putExtra("levelID", level.getId());
			// score and rightCount are sent with the same value.
			intent.putExtra("score", rightCount);
			intent.putExtra("rightCount", rightCount);
			intent.putExtra("rightTenNum", rightTenNum);
			intent.putExtra("useTime", useTime);
			// Integer percentage, truncated: 17 of 20 gives 85, 2 of 3 gives 66.
			intent.putExtra("rightRate", rightCount*100/answerList.size());
			// The finish screen receives the longest streak under "rightNum".
			intent.putExtra("rightNum", bestStreak);
			intent.putExtra("levelStr", getIntent().getStringExtra("levelStr"));
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Since answerList holds at most passCoin words, passCoin+1 is past the last index, so
			// onPause's check fails and no pause dialog opens while the screen finishes.
			rightIndex = level.getPassCoin()+1;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with trackEndPage in onPause under the same page name, which includes the level
		// number.
		StatService.trackBeginPage(context,  this.getClass().getName()+"_level"+level.getLevel());
	}

	@Override
	protected void onPause() {
		pausePlay();
		// Leaving mid-round opens the pause dialog through the pause button's own handler unless
		// one is already showing. On the final question rightIndex equals size-1, so no dialog
		// opens.
		if(rightIndex<answerList.size()-1&&(pauseDialog==null||!pauseDialog.isShowing())){
			startImg.performClick();
		}
		super.onPause();
		StatService.trackEndPage(context, this.getClass().getName()+"_level"+level.getLevel());
	}
	
	@Override
	protected void onDestroy() {
		// Stops sound and the timer. Views are then nulled, which the null checks in startTest,
		// gotoFinishActivity and the delayed runnables test.
		player.stopPlay();
		rawPlayer.stopPlay();
		timeHandler.removeCallbacksAndMessages(null);
		setContentView(R.layout.view_null);
		pauseDialog = null;
		waveAnimation = null;
		readyLayout = null;
		readyText = null;
		startImg = null;
		waveLayout = null;
		contentLayout = null;
		readyImg1 = null;
		readyImg2 = null;
		readyImg3 = null;
		waveImg1 = null;
		waveImg2 = null;
		playImg = null;
		yuImg = null;
		fishImg1 = null;
		netImg1 = null;
		fishImg2 = null;
		netImg2 = null;
		fishImg3 = null;
		netImg3 = null;
		fishImg4 = null;
		netImg4 = null;
		answerText1 = null;
		answerText2 = null;
		answerText3 = null;
		answerText4 = null;
		timeText = null;
		prizeLayout = null;
		tenPrizeLayout = null;
		tenPrizeImg = null;
		tenPrizeHintText = null;
		tenPrizeText = null;
		super.onDestroy();
	}
	
	/**
	 * 计时处理工具
	 */
	private class TimeHandler extends Handler {
		public TimeHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Time comes from counting 100 ms ticks, not from a clock. Each message adds 100 and
			// schedules the next, so ticking continues until the handler's messages are removed.
			useTime = useTime+100;
			timeText.setText(sortUtil.secondToMSMStr(useTime));
			timeHandler.sendEmptyMessageDelayed(0, 100);
		}
	}
	
	/**
	 * 动画处理工具
	 */
	private class AnimationHandler extends Handler {
		public AnimationHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 says how the question started: 0 first, 1 after a correct answer, 2 after a
			// wrong one, 3 a resume from the pause dialog.
			if(msg.what==0){
				contentLayout.setVisibility(View.VISIBLE);
				// For every case except resume a new descent is built, from the top to the full
				// parent height over waterTime ms, replacing the previous one.
				if(msg.arg1!=3){
					waveAnimation = new PausableTranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, 
							TranslateAnimation.RELATIVE_TO_PARENT,1.0f);
					waveAnimation.setDuration(waterTime);
					waveAnimation.setFillAfter(true);
					waveAnimation.setInterpolator(new LinearInterpolator());
					waveAnimation.setAnimationListener(new Animation.AnimationListener() {
				        @Override
				        public void onAnimationStart(Animation animation) {}
				        @Override
				        public void onAnimationRepeat(Animation animation) {}
				        @Override
				        public void onAnimationEnd(Animation animation) {
				        	// A timeout counts as a wrong answer, but only when no answer is
				        	// already being handled. Otherwise a correct tap and the water
				        	// reaching the bottom would both advance the question. Like a wrong
				        	// tap, it keeps the best streak and ends the current one.
				        	if(!isChecking){
				        		if(streak>bestStreak){
				        			bestStreak = streak;
				        		}
				        		streak = 0;
				        		failTest();
				        	}
				        }
				    });
					waveLayout.startAnimation(waveAnimation);
				}else{
					// Continues the frozen descent from the elapsed time it held when paused.
					waveAnimation.resume();
				}
				// Ripples and the swimming fish are restarted only after startReady or failTest
				// cleared them; after a correct answer they are still running.
				if(msg.arg1 == 0||msg.arg1 ==2){
					TranslateAnimation wave1Animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.03f, Animation.RELATIVE_TO_SELF, 0.03f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					wave1Animation.setFillAfter(true);
					wave1Animation.setDuration(1400);
					wave1Animation.setRepeatCount(Animation.INFINITE);
					wave1Animation.setRepeatMode(Animation.REVERSE);
					wave1Animation.setInterpolator(new LinearInterpolator());
					TranslateAnimation wave2Animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.03f, Animation.RELATIVE_TO_SELF, 0.03f,
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.07f);
					wave2Animation.setFillAfter(true);
					wave2Animation.setDuration(1100);
					wave2Animation.setRepeatCount(Animation.INFINITE);
					wave2Animation.setRepeatMode(Animation.REVERSE);
					wave2Animation.setInterpolator(new LinearInterpolator());
					waveLayout.setVisibility(View.VISIBLE);
					waveImg1.startAnimation(wave1Animation);
					waveImg2.startAnimation(wave2Animation);
					// useTime is 0 only before the first tick of a round, so the timer starts once
					// per round.
					if(useTime==0)timeHandler.sendEmptyMessage(0);
					
					//鱼的游动动画
					TranslateAnimation yuAnimation=new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, 
							TranslateAnimation.ABSOLUTE,windowArr[0]-yuWidth,
							TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0); 
					yuAnimation.setFillAfter(true);
					yuAnimation.setDuration(4000);
					yuAnimation.setRepeatCount(Animation.INFINITE);
					yuAnimation.setRepeatMode(Animation.REVERSE);
					yuAnimation.setInterpolator(new LinearInterpolator());
					yuImg.startAnimation(yuAnimation);
					yuImg.setImageResource(R.drawable.matchword_practice_yu_re);
					yuCount = 0;
					yuAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {
							if(yuCount==0){
								yuCount = 1;
								yuImg.setImageResource(R.drawable.matchword_practice_yu);
							}else{
								yuCount = 0;
								yuImg.setImageResource(R.drawable.matchword_practice_yu_re);
							}
						}
						@Override
						public void onAnimationEnd(Animation animation) {}
					});
					
				}
				// Taps are accepted again from here, once the new question's water is running.
				isChecking = false;
				// A question can start while the pause dialog is open, for example from a delayed
				// startTest. Then the audio is not played and the new water animation is paused 50
				// ms later.
				if(!(pauseDialog!=null&&pauseDialog.isShowing())){
					startPlay();
				}else{
					waveLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(waveAnimation!=null)waveAnimation.pause();
						}
					}, 50);
				}
			}
		}
	}

	/**
	 * 可暂停的平移动画
	 */
	public class PausableTranslateAnimation extends TranslateAnimation {
		/**
		 * The elapsed time recorded on the first frame after pause(), reset to 0 by pause() so the
		 * next frame records it again.
		 */
		private long mElapsedAtPause = 0;
		/**
		 * The last elapsed time seen while running. It keeps its value while paused, so startTest
		 * and failTest can read the water level at the moment of the pause.
		 */
		private long mElapsedTime = 0;
		private boolean mPaused = false;

		public PausableTranslateAnimation(float fromXDelta, float toXDelta,
				float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}

		public PausableTranslateAnimation(int fromXType, float fromXValue,
				int toXType, float toXValue, int fromYType, float fromYValue,
				int toYType, float toYValue) {
			super(fromXType, fromXValue, toXType, toXValue, fromYType,
					fromYValue, toYType, toYValue);
		}

		public PausableTranslateAnimation(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean getTransformation(long currentTime, Transformation outTransformation) {

			// On the first frame after a pause, it records how far into the animation it was.
			if (mPaused && mElapsedAtPause == 0) {
				mElapsedAtPause = currentTime - getStartTime();
			}

			// While paused, the start time moves forward each frame so the elapsed time stays the
			// same. Started at 1000 and paused at 5000 gives 4000; at 8000 the start becomes 4000,
			// so the progress is still 4000 ms.
			if (mPaused) {
				setStartTime(currentTime - mElapsedAtPause);
			} else {
				mElapsedTime = currentTime-getStartTime();
			}

			return super.getTransformation(currentTime, outTransformation);
		}

		public void pause() {
			mElapsedAtPause = 0;
			mPaused = true;
		}

		/**
		 * Only the flag is cleared. The start time was already shifted while paused, so the
		 * animation continues from where it stopped.
		 */
		public void resume() {
			mPaused = false;
		}

		public long getElapsedTime() {
			return mElapsedTime;
		}

		public void setElapsedTime(long mElapsedTime) {
			this.mElapsedTime = mElapsedTime;
		}
		
	}

}
