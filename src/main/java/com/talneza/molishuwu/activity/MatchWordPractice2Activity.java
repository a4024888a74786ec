/*
 * Runs one timed round of a fill-in-the-missing-letter game. Each word for the level is loaded
 * from SQLite and shown with one letter blanked and four letter choices, while a wave animation
 * measures the answer time. startReady resets the round and plays the ready/go intro, which ends
 * in startTest(0); startTest sets up each question and, through AnimationHandler, starts the wave,
 * the swimming fish, the clock and the word audio. A right tap in checkTest records the hit and
 * schedules startTest(1); a wrong tap or a wave that runs out goes to failTest, which schedules
 * startTest(2). After the last word the counts go to MatchWordPracticeFinishActivity, and delayed
 * runnables check views for null because onDestroy clears them.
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
import java.util.Locale;
import java.util.Random;

/**
 * One listener serves all six tappable views registered in initView; onClick tells them apart by
 * view id.
 */
public class MatchWordPractice2Activity extends BaseActivity implements View.OnClickListener{
	private Context context;
	private DataBaseHelper helper;

	/**
	 * Replaced in onCreate by the level parsed from the "levelStr" intent extra, so this initial
	 * object is only a placeholder until then.
	 */
	private MatchWordLevel level = new MatchWordLevel();
	/**
	 * Words of this round, at most passCoin of them, in shuffled order; rightIndex points at the
	 * word being asked.
	 */
	private List<MatchWordPracticeWord> answerList = new ArrayList<MatchWordPracticeWord>();
	/**
	 * The four letters of the current question in slot order 1 to 4; the pause dialog's resume
	 * button restores the slot texts from here.
	 */
	private List<String> choiceList = new ArrayList<String>();
	/**
	 * Only element 0 of each prize list is read; an empty list turns off the matching prize
	 * display.
	 */
	private List<MainPackageItem> prizeItemList = new ArrayList<MainPackageItem>();
	private List<MainPackageItem> prizeItem10List = new ArrayList<MainPackageItem>();
	private List<MainPackageItem> prizeItem25List = new ArrayList<MainPackageItem>();
	/**
	 * Stays null until the first pause; AnimationHandler and onPause check isShowing to know
	 * whether the round is paused.
	 */
	private AlertDialog pauseDialog;
	/**
	 * Timer animation of the current question, created anew for each question and kept only across
	 * pause and resume.
	 */
	private PausableTranslateAnimation waveAnimation;

	private RelativeLayout readyLayout;
	private TextView readyText;
	private ImageView startImg;
	private RelativeLayout waveLayout;
	private RelativeLayout contentLayout;
	private ImageView readyImg1;
	private ImageView readyImg2;
	private ImageView readyImg3;
	private ImageView waveImg1;
	private ImageView waveImg2;
	private ImageView playImg;
	private ImageView yuImg;
	private ImageView fishImg1;
	private ImageView netImg1;
	private ImageView fishImg2;
	private ImageView netImg2;
	private ImageView fishImg3;
	private ImageView netImg3;
	private ImageView fishImg4;
	private ImageView netImg4;
	private TextView questionText;
	private TextView answerText1;
	private TextView answerText2;
	private TextView answerText3;
	private TextView answerText4;
	private TextView timeText;
	private LinearLayout prizeLayout;
	private LinearLayout tenPrizeLayout;
	private ImageView tenPrizeImg;
	private ShowTextView tenPrizeHintText;
	private ShowTextView tenPrizeText;

	/**
	 * Right answers in this round; exactly 25 at round end shows the 25 prize.
	 */
	private int rightCount;
	/**
	 * Number of times the streak reached a multiple of 10 in this round.
	 */
	private int rightTenNum;
	/**
	 * True from a tap or timeout until AnimationHandler shows the next question, so one question
	 * can be scored only once.
	 */
	private boolean isChecking = false;
	/**
	 * 0 or 1 toggle choosing which fish image is shown, flipped each time the swim animation turns
	 * around.
	 */
	private int yuCount = 0;
	/**
	 * Fish width in pixels (100 dp); the swim runs from the left edge to the screen width minus
	 * this.
	 */
	private int yuWidth;
	/**
	 * Also the wave animation's duration and the divisor that turns its elapsed time into a 0..1
	 * offset.
	 */
	private int waterTime;  //鱼浮出水面时间(ms)
	/**
	 * Clock value in ms, grown by 100 per TimeHandler tick and reset to 0 by startReady.
	 */
	private int useTime = 0;
	/**
	 * Index into answerList of the question shown; -1 before the first question of a round.
	 */
	private int rightIndex = -1;
	/**
	 * The hidden letter as a one-character string, compared against the tapped slot's text.
	 */
	private String answerLetter = "";
	/**
	 * The 26 letters from which distractor choices are drawn.
	 */
	private String letterString = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * Current run of right answers; bestStreak holds the best run in the round.
	 */
	private int streak;
	private int bestStreak;

	private DisplayUtil displayUtil = new DisplayUtil();
	private SortUtil sortUtil = new SortUtil();
	private MethodUtil methodUtil = new MethodUtil();
	private ResourceUtil resourceUtil = new ResourceUtil();
	/**
	 * Both handlers are built on the main looper in onCreate, so their messages run on the UI
	 * thread.
	 */
	private TimeHandler timeHandler;
	private AnimationHandler animationHandler;
	/**
	 * Filled in onCreate; element 0 is used throughout as the screen width in pixels.
	 */
	private int[] windowArr = new int[2];
	/**
	 * player streams the word audio; rawPlayer plays the bundled ready, yes and no sounds.
	 */
	private MusicPlayer player = new MusicPlayer();
	private MusicPlayer rawPlayer = new MusicPlayer();

	private Random random = new Random();
	
	private DisplayImageOptions imageOptions;
	private ImageLoadingListener grayListener;
	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matchword_practice2);
		
		context = this;
		helper = new DataBaseHelper(context, null);
		windowArr = displayUtil.GetDisplayWindow(this);
		animationHandler = new AnimationHandler(Looper.myLooper());
		timeHandler = new TimeHandler(Looper.myLooper());
		imageOptions = new ImageOptions().createLoadingTransparentOptions();
		grayListener = new ImageLoadingListenerMy().grayListener();
		imageLoader = ImageLoader.getInstance();
		if(!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		
		// waterTime and the three prize lists are all read from this parsed level.
		level = new JsonToModel().analyze(getIntent().getStringExtra("levelStr"), MatchWordLevel.class);
		waterTime = level.getWaterTime();
		prizeItemList = level.getPrizeItemList();
		prizeItem10List = level.getPrizeItem10List();
		prizeItem25List = level.getPrizeItem25List();
		
		SQLiteDatabase db = helper.getReadableDatabase();
		// The subquery gives the user's right count per word. Words with no row give NULL, which
		// SQLite sorts first and getInt reads as 0, so the least-practised words are taken. For
		// example, with passCoin 20 and 50 words in the level, the 20 lowest counts are loaded.
		Cursor cursor = db.rawQuery("select *,(select ifnull(rightTime,0) from "+helper.getWordUserTable()
				+" as b where userID=? and b.wordID=a.id) as rightTime from "+helper.getWordTable()
				+" as a where levelID=? ORDER BY rightTime LIMIT 0,?", 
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
		// Shuffled so questions do not come in count order.
		Collections.shuffle(answerList);
		
		// Puts the static speaker icon back once the word audio finishes.
		player.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playImg.setImageResource(R.drawable.matchword_practice_play4);
			}
		});
		
		// startReady needs the views found in initView, so this order must hold.
		initView();

		startReady();
	}
	
	/**
	 * Swaps the speaker icon for its frame animation and streams the current word's audio, so
	 * rightIndex must already point at a word.
	 */
	private void startPlay(){
		playImg.setImageResource(R.drawable.matchword_practice_play_animation);
		AnimationDrawable animationDrawable = (AnimationDrawable)playImg.getDrawable();
		animationDrawable.start();	
		player.playWebAudio(context, answerList.get(rightIndex).getAudioPath());
	}
	
	/**
	 * Silences both players and resets the icon; called before each check, on restart and in
	 * onPause.
	 */
	private void pausePlay(){
		player.pausePlay();
		playImg.setImageResource(R.drawable.matchword_practice_play4);
		rawPlayer.pausePlay();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startImg:
			// Before a round's first question (rightIndex -1) there is nothing to pause.
			if(waveAnimation != null && rightIndex >= 0){
				waveAnimation.pause();
				timeHandler.removeCallbacksAndMessages(null);

				// The letters are blanked while paused, so choices cannot be studied during the
				// pause. Resume puts back those of the question started last (choiceList), restarts
				// the clock and sends arg1 3 to continue the frozen wave.
				answerText1.setText("");
				answerText2.setText("");
				answerText3.setText("");
				answerText4.setText("");
				pauseDialog = new AlertDialog.Builder(context).create();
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
						answerText1.setText(choiceList.get(0));
						answerText2.setText(choiceList.get(1));
						answerText3.setText(choiceList.get(2));
						answerText4.setText(choiceList.get(3));
						timeHandler.sendEmptyMessage(0);
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 3;
						animationHandler.sendMessage(msg);
					}
				});
				// startReady resets the counters and the clock but keeps the same answerList, so
				// the round restarts with the same words.
				restartText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pauseDialog.dismiss();
						startReady();
					}
				});
				// Leaves the game; onDestroy then stops the audio and the clock.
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
		default:
			break;
		}
	}
	
	/**
	 * position must match the slot of textView, since it picks which fish and net images appear.
	 */
	private void checkTest(TextView textView, final int position){
		// A second tap, or a tap after a timeout, is ignored until the next question clears
		// isChecking.
		if(!isChecking){
			isChecking = true;
			pausePlay();
			// Shows the whole word in place of the blanked one, whether the answer is right or
			// wrong.
			questionText.setText(answerList.get(rightIndex).getWord());
			if(textView.getText().toString().equals(answerLetter)){
				rightCount++;
				streak++;
				// streak is the current run of right answers. At 10, 20, 30 and so on in a row,
				// rightTenNum grows and the prize banner shows for 2500 ms. The null check covers
				// the activity being destroyed before that.
				if(streak != 0 && streak%10 == 0){   //每连对10个显示奖励
					rightTenNum++;
					if(prizeItem10List.size() > 0){
						tenPrizeLayout.setVisibility(View.VISIBLE);
						tenPrizeLayout.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(tenPrizeLayout != null){
									tenPrizeLayout.setVisibility(View.GONE);
								}
							}
						}, 2500);
					}
				}
				// A right tap hides the letter and shows a fish inside the net at that slot.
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

				default:
					break;
				}
				// Effect sound for a right answer, on rawPlayer so the word audio player stays
				// separate.
				rawPlayer.playRawAudio(context, R.raw.yes);
				
				if(prizeItemList.size() > 0){ //显示小红包
					// The ImageView ids in prizeLayout were set in startReady to the answer index,
					// so rightIndex finds the icon for this word and reloads it without the gray
					// listener. Only the extension's dot gets the suffix, e.g. "p/a.png" becomes
					// "p/a_30x30.png".
					imageLoader.displayImage(new StringBuilder(context.getString(R.string.appIpUpload))
					.append(prizeItemList.get(0).getImagePath().replaceFirst("\\.(?=[^./]*$)", "_30x30.")).toString(),
					(ImageView)prizeLayout.findViewById(rightIndex), imageOptions);
				}
				
				//记录正确次数
				SQLiteDatabase db = helper.getWritableDatabase();
				// The stored count is the count read when the round was loaded plus one.
				ContentValues values = new ContentValues();  
				values.put("userID", ApplicationAttrs.getInstance().getUserInfo().getId());
				values.put("wordID", answerList.get(rightIndex).getId());
				values.put("rightTime", answerList.get(rightIndex).getRightTime()+1);  
				Cursor cursor = db.rawQuery("select * from "+helper.getWordUserTable()+" where userID=? and wordID=?", 
						new String[]{ApplicationAttrs.getInstance().getUserInfo().getId(),answerList.get(rightIndex).getId()}); 
				// A fresh cursor is after the last row only when it has no rows, so a word with no
				// record gets an insert with a new id; otherwise the cursor moves to its first row
				// and that row's id is updated.
				if(cursor.isAfterLast()){
					values.put("id", methodUtil.getUid());  
					db.insert(helper.getWordUserTable(), null, values);
				}else{
					cursor.moveToNext(); 
					db.update(helper.getWordUserTable(), values, "id = ?", 
							new String[]{cursor.getString(cursor.getColumnIndex("id"))});  
				}
				cursor.close();
				
				// Freezes the wave, so getElapsedTime() holds the offset from which startTest(1)
				// slides it back.
				waveAnimation.pause();
				// The 800 ms delay leaves the caught fish on screen before the next question
				// slides in.
				textView.postDelayed(new Runnable() {
					@Override
					public void run() {
						startTest(1);
					}
				}, 800); 
			}else{
				// A wrong tap shows an empty net at the tapped slot; failTest then reveals the
				// right one.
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

				default:
					break;
				}
				// The run is saved into bestStreak before it is reset, so a wrong tap never lowers
				// the best.
				if(streak > bestStreak){
					bestStreak = streak;
				}
				streak = 0;
				failTest();
			}
		}
	}
	
	/**
	 * Shared ending for a wrong tap and for a timeout: it plays the fail sound, reveals the word
	 * and the right slot's fish, then slides the wave to its full offset before the next question.
	 */
	private void failTest(){
		// Set here as well because the timeout path reaches this method without going through
		// checkTest.
		isChecking = true;
		rawPlayer.playRawAudio(context, R.raw.no);
		questionText.setText(answerList.get(rightIndex).getWord());
		// The slot whose text equals answerLetter is the right one; only one slot can match, as
		// startTest keeps the four choices distinct.
		if(answerText1.getText().toString().equals(answerLetter)){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fishImg1.getLayoutParams();
			// addRule with 0 removes CENTER_IN_PARENT, so the fish sits by its other layout rules;
			// startTest adds the rule back.
			params.addRule(RelativeLayout.CENTER_IN_PARENT,0);
			fishImg1.setLayoutParams(params);
			fishImg1.setVisibility(View.VISIBLE);
		}else if(answerText2.getText().toString().equals(answerLetter)){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fishImg2.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT,0);
			fishImg2.setLayoutParams(params);
			fishImg2.setVisibility(View.VISIBLE);
		}else if(answerText3.getText().toString().equals(answerLetter)){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fishImg3.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT,0);
			fishImg3.setLayoutParams(params);
			fishImg3.setVisibility(View.VISIBLE);
		}else if(answerText4.getText().toString().equals(answerLetter)){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fishImg4.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT,0);
			fishImg4.setLayoutParams(params);
			fishImg4.setVisibility(View.VISIBLE);
		}
		
		// Starts from where the wave stood. For example, with waterTime 8000 and 6000 ms elapsed,
		// the layout slides from 0.75 to 1 of its height in 500 ms.
		TranslateAnimation layoutAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, (float)waveAnimation.getElapsedTime()/waterTime,
				Animation.RELATIVE_TO_SELF, 1);
		layoutAnimation.setFillAfter(true);
		layoutAnimation.setDuration(500); 
		layoutAnimation.setInterpolator(new LinearInterpolator());
		layoutAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	
			}
			@Override
			public void onAnimationRepeat(Animation animation) {	
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The sway and fish animations are stopped here and restarted by AnimationHandler
				// for arg1 2.
				waveImg1.clearAnimation();
				waveImg2.clearAnimation();
				yuImg.clearAnimation();
				yuImg.setImageResource(R.drawable.matchword_practice_yu_re);
				// Waits one second at the full offset before asking the next word.
				waveLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						startTest(2);
					}
				}, 1000);
			}
		});
		waveLayout.startAnimation(layoutAnimation);
	}
	
	/**
	 * Shows the next word with one letter blanked and four distinct choices. Once the last index
	 * of answerList (at most passCoin-1) is done, it ends the round instead. The answerText1 check
	 * makes calls delayed past onDestroy do nothing.
	 */
	private void startTest(int type){
		if(answerText1 != null){
			if(rightIndex != answerList.size()-1){
				rightIndex++;
				choiceList.clear();
				String answerWord = answerList.get(rightIndex).getWord();
				// Picks the blanked position. For example, "cat" with index 1 gives "c_t", and
				// answerLetter becomes "a".
				int index = random.nextInt(answerWord.length());
				answerLetter = answerWord.charAt(index)+"";
				String questionStr = answerWord.substring(0, index)+"_"+answerWord.substring(index+1);
				questionText.setText(questionStr);
				
				boolean isLowerCase = false;
				// Any character equal to its lower-case form counts as lower case, non-letters
				// included; the distractors follow the answer's case so all four choices share one
				// case.
				if(answerLetter.equals(answerLetter.toLowerCase(Locale.getDefault()))){
					isLowerCase = true;
				}
				choiceList.add(answerLetter);
				// Adds random letters not yet in the list until there are four; with 26 letters
				// available the loop always ends.
				while (true) {
					if(choiceList.size() >= 4)
						break;
					String letter = letterString.charAt(random.nextInt(26))+"";
					if(!isLowerCase)
						letter = letter.toUpperCase(Locale.getDefault());
					if(!choiceList.contains(letter))
						choiceList.add(letter);
				}
				// Shuffled so the right letter lands in a random slot.
				Collections.shuffle(choiceList);
				answerText1.setText(choiceList.get(0));
				answerText2.setText(choiceList.get(1));
				answerText3.setText(choiceList.get(2));
				answerText4.setText(choiceList.get(3));
				
				// Every slot returns to its letter, with fish and net hidden, whatever the last
				// question left showing.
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
				
				// Puts back the centring that failTest removed from the revealed fish.
				RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) fishImg1.getLayoutParams();
				params1.addRule(RelativeLayout.CENTER_IN_PARENT);
				fishImg1.setLayoutParams(params1);
				RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) fishImg2.getLayoutParams();
				params2.addRule(RelativeLayout.CENTER_IN_PARENT);
				fishImg2.setLayoutParams(params2);
				RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) fishImg3.getLayoutParams();
				params3.addRule(RelativeLayout.CENTER_IN_PARENT);
				fishImg3.setLayoutParams(params3);
				RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) fishImg4.getLayoutParams();
				params4.addRule(RelativeLayout.CENTER_IN_PARENT);
				fishImg4.setLayoutParams(params4);
				
				// AnimationHandler reads arg1 to know whether a question follows the start, a
				// right answer or a failure.
				final Message msg = new Message();
				msg.what = 0;
				msg.arg1 = type;
				// For the first question the wave is already at rest, so the timer starts at once.
				if(type == 0){
					animationHandler.sendMessage(msg);
				}else {
					TranslateAnimation layoutAnimation = null;
					if(type == 1){ 
						// After a right answer the wave was frozen at its elapsed time, so it
						// slides back from that fraction to 0 in 500 ms.
						layoutAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, (float)waveAnimation.getElapsedTime()/waterTime,
								Animation.RELATIVE_TO_SELF, 0);
					}else if(type == 2){ 
						// After a failure the wave sits at its full offset, so it slides back from
						// 1 to 0.
						layoutAnimation = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, 1,
								Animation.RELATIVE_TO_SELF, 0);
					}
					layoutAnimation.setDuration(500); 
					layoutAnimation.setFillAfter(true);
					layoutAnimation.setInterpolator(new LinearInterpolator());
					layoutAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	
						}
						@Override
						public void onAnimationRepeat(Animation animation) {	
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							// The new timer starts only after the slide ends, so each question's
							// wave begins at offset 0.
							animationHandler.sendMessage(msg);
						}
					});
					waveLayout.startAnimation(layoutAnimation);
				}
			}else{
				// End of round: the wave is frozen, the clock stops and the final run counts
				// toward bestStreak.
				waveAnimation.pause();
				timeHandler.removeCallbacksAndMessages(null);
				if(streak > bestStreak){
					bestStreak = streak;
				}
				// The 25 prize shows only for exactly 25 right answers.
				if(rightCount == 25){
					tenPrizeLayout.setVisibility(View.VISIBLE);
					if(prizeItem25List.size() > 0){
						tenPrizeHintText.setText(R.string.MainWordMatch25Hint);
						imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItem25List.get(0).getImagePath(), tenPrizeImg, imageOptions);
					}
				}
				// isShown is true for the 25 prize or for a 10-streak banner still up; either way
				// the finish screen waits 1300 ms so the banner can be seen.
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
	 * Resets the round's counters, animations and prize grid, then plays the ready/go intro, which
	 * ends by asking the first question.
	 */
	private void startReady(){
		pausePlay();
		rawPlayer.playRawAudio(context, R.raw.ready);
		yuCount = 0;
		useTime = 0;
		rightIndex = -1;
		rightCount = 0;
		rightTenNum = 0;
		bestStreak = 0;
		streak = 0;
		// Stops the clock chain so a restarted round does not tick twice as fast.
		timeHandler.removeCallbacksAndMessages(null);
		// Replaces whatever waveLayout was running, timer or slide, before the layout is hidden.
		waveLayout.startAnimation(new AlphaAnimation(0, 0));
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
		
		// The prize grid is rebuilt each round so every icon starts grayed again.
		prizeLayout.removeAllViews();
		if(prizeItemList.size() > 0){
			// Rows hold 13 icons: 20 words give 2 rows of 13 and 7, and 26 words give exactly 2
			// rows.
			int eachNum = 13; //一行放13个红包
			int layoutNum = 0;
			if(answerList.size()%eachNum == 0){
				layoutNum = answerList.size()/eachNum;
			}else {
				layoutNum = answerList.size()/eachNum+1;
			}
			// The four fish images show the prize icon in place of a fish.
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath(), fishImg1, imageOptions);
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath(), fishImg2, imageOptions);
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath(), fishImg3, imageOptions);
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItemList.get(0).getImagePath(), fishImg4, imageOptions);
			
			for (int i=0; i<layoutNum; i++) {
				LinearLayout linearLayout = new LinearLayout(context);
				for (int j=0; j<eachNum; j++) {
					// Cells past the last word are skipped, so the last row can be short.
					if((i*eachNum+j)<=(answerList.size()-1)){
						// Each icon is one eighteenth of the screen width, with its height
						// following its aspect ratio.
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(windowArr[0]/18, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(5, 0, 0, 0);
						ImageView imageView = new ImageView(context);
						// The view id equals the answer index, so checkTest finds the icon for the
						// current word with findViewById(rightIndex).
						imageView.setId(i*eachNum+j);
						imageView.setLayoutParams(params);
						imageView.setAdjustViewBounds(true);
						// The gray listener shows the icon grayed; checkTest reloads it without
						// the listener once the word is answered right.
						imageLoader.displayImage(new StringBuilder(context.getString(R.string.appIpUpload))
								.append(prizeItemList.get(0).getImagePath().replaceFirst("\\.(?=[^./]*$)", "_30x30.")).toString(),
								imageView, imageOptions, grayListener);
						linearLayout.addView(imageView);
					}
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 5, 0, 0);
				linearLayout.setLayoutParams(params);
				prizeLayout.addView(linearLayout);
			}
		}else{
			prizeLayout.setVisibility(View.GONE);
		}

		// Entry animation: each ready image grows from its centre over 700 ms while sliding in
		// from its own offset.
		ScaleAnimation scaleAnimation = new ScaleAnimation(
				0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setFillAfter(true);
		scaleAnimation.setDuration(700);

		TranslateAnimation translateAnimation1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.2f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -0.2f,
				Animation.RELATIVE_TO_SELF, 0);
		translateAnimation1.setFillAfter(true);
		translateAnimation1.setDuration(700);
		TranslateAnimation translateAnimation2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.2f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0.1f,
				Animation.RELATIVE_TO_SELF, 0);
		translateAnimation2.setFillAfter(true);
		translateAnimation2.setDuration(700);
		TranslateAnimation translateAnimation3 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.2f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
		translateAnimation3.setFillAfter(true);
		translateAnimation3.setDuration(700);

		// The three sets share one scale animation and differ only in their slide.
		AnimationSet animationSet1 = new AnimationSet(true);
		animationSet1.addAnimation(scaleAnimation);
		animationSet1.addAnimation(translateAnimation1);
		AnimationSet animationSet2 = new AnimationSet(true);
		animationSet2.addAnimation(scaleAnimation);
		animationSet2.addAnimation(translateAnimation2);
		AnimationSet animationSet3 = new AnimationSet(true);
		animationSet3.addAnimation(scaleAnimation);
		animationSet3.addAnimation(translateAnimation3);
		readyImg1.startAnimation(animationSet1);
		readyImg2.startAnimation(animationSet2);
		readyImg3.startAnimation(animationSet3);

		// Exit animation mirrors the entry, shrinking each image while sliding it back out.
		ScaleAnimation readyReScale = new ScaleAnimation(
				1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		readyReScale.setFillAfter(true);
		readyReScale.setDuration(700);
		TranslateAnimation readyReTranslate1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -0.2f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -0.2f);
		readyReTranslate1.setFillAfter(true);
		readyReTranslate1.setDuration(700);
		TranslateAnimation readyReTranslate2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -0.2f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0.1f);
		readyReTranslate2.setFillAfter(true);
		readyReTranslate2.setDuration(700);
		TranslateAnimation readyReTranslate3 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0.2f,
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0);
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

		// The end of the third image's slide drives the rest: 400 ms wait, 700 ms exit, Go shown
		// 270 ms after the exit starts, 400 ms grow, 400 ms wait, 400 ms shrink, then
		// startTest(0).
		translateAnimation3.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The null checks stop the sequence once onDestroy has cleared the views.
						if(readyImg1 != null && readyImg2 != null && readyImg3 != null){
							readyImg1.startAnimation(readyReSet1);
							readyImg2.startAnimation(readyReSet2);
							readyImg3.startAnimation(readyReSet3);

							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if(readyText != null && readyLayout != null 
											&& readyImg1 != null && readyImg2 != null && readyImg3 != null){
										readyText.setText(R.string.MainWordMatchPracticeGo);
										// Removes the blue ready background as the Go images
										// appear.
										readyLayout.setBackgroundResource(0);
										readyImg1.clearAnimation();
										readyImg2.clearAnimation();
										readyImg3.clearAnimation();
										readyImg1.setImageResource(R.drawable.matchword_practice_go1);
										readyImg2.setImageResource(R.drawable.matchword_practice_go2);
										readyImg3.setImageResource(R.drawable.matchword_practice_go3);

										ScaleAnimation goStartScale = new ScaleAnimation(
												0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
										goStartScale.setFillAfter(true);
										goStartScale.setDuration(400);
										final ScaleAnimation goReScale = new ScaleAnimation(
												1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
										goReScale.setFillAfter(true);
										goReScale.setDuration(400);
										readyImg1.startAnimation(goStartScale);
										readyImg2.startAnimation(goStartScale);
										readyImg3.startAnimation(goStartScale);
										goStartScale.setAnimationListener(new Animation.AnimationListener() {
											@Override
											public void onAnimationStart(Animation animation) {
											}
											@Override
											public void onAnimationRepeat(Animation animation) {
											}
											@Override
											public void onAnimationEnd(Animation animation) {
												new Handler().postDelayed(new Runnable() {
													@Override
													public void run() {
														if(readyImg1 != null && readyImg2 != null && readyImg3 != null){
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
											public void onAnimationStart(Animation animation) {
											}
											@Override
											public void onAnimationRepeat(Animation animation) {
											}
											@Override
											public void onAnimationEnd(Animation animation) {
												// When the Go images have shrunk away they are
												// hidden and the first question is asked.
												readyImg1.clearAnimation();
												readyImg2.clearAnimation();
												readyImg3.clearAnimation();
												readyImg1.setVisibility(View.GONE);
												readyImg2.setVisibility(View.GONE);
												readyImg3.setVisibility(View.GONE);
												readyText.setVisibility(View.GONE);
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
	
	/**
	 * Self-rescheduling clock: each message adds 100 ms, redraws the time and posts the next tick
	 * 100 ms later. Only removeCallbacksAndMessages stops it, so each start must follow a stop or
	 * two chains would tick together.
	 */
	private class TimeHandler extends Handler{
		public TimeHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			useTime = useTime + 100;
			timeText.setText(sortUtil.secondToMSMStr(useTime));
			timeHandler.sendEmptyMessageDelayed(0, 100);
		}
	}

	/**
	 * Finds the views, sizes the waves, fish, nets and letter slots from the screen width and
	 * registers the click listener.
	 */
	private void initView(){
		readyLayout = (RelativeLayout) findViewById(R.id.readyLayout);
		readyText = (TextView) findViewById(R.id.readyText);
		readyImg1 = (ImageView) findViewById(R.id.readyImg1);
		readyImg2 = (ImageView) findViewById(R.id.readyImg2);
		readyImg3 = (ImageView) findViewById(R.id.readyImg3);
		startImg = (ImageView) findViewById(R.id.startImg);
		waveLayout = (RelativeLayout) findViewById(R.id.waveLayout);
		contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);
		waveImg1 = (ImageView) findViewById(R.id.waveImg1);
		waveImg2 = (ImageView) findViewById(R.id.waveImg2);
		playImg = (ImageView) findViewById(R.id.playImg);
		yuImg = (ImageView) findViewById(R.id.yuImg);
		questionText = (TextView) findViewById(R.id.questionText);
		answerText1 = (TextView) findViewById(R.id.answerText1);
		answerText2 = (TextView) findViewById(R.id.answerText2);
		answerText3 = (TextView) findViewById(R.id.answerText3);
		answerText4 = (TextView) findViewById(R.id.answerText4);
		fishImg1 = (ImageView) findViewById(R.id.fishImg1);
		fishImg2 = (ImageView) findViewById(R.id.fishImg2);
		fishImg3 = (ImageView) findViewById(R.id.fishImg3);
		fishImg4 = (ImageView) findViewById(R.id.fishImg4);
		netImg1 = (ImageView) findViewById(R.id.netImg1);
		netImg2 = (ImageView) findViewById(R.id.netImg2);
		netImg3 = (ImageView) findViewById(R.id.netImg3);
		netImg4 = (ImageView) findViewById(R.id.netImg4);
		timeText = (TextView) findViewById(R.id.timeText);
		prizeLayout = (LinearLayout) findViewById(R.id.prizeLayout);
		tenPrizeLayout = (LinearLayout) findViewById(R.id.tenPrizeLayout);
		tenPrizeImg = (ImageView) findViewById(R.id.tenPrizeImg);
		tenPrizeHintText = (ShowTextView) findViewById(R.id.tenPrizeHintText);
		tenPrizeText = (ShowTextView) findViewById(R.id.tenPrizeText);
		
		// The 10-streak image is shown now, while the 25 prize image is only fetched into the
		// loader's cache for the round end.
		if(prizeItem10List.size() > 0)
			imageLoader.displayImage(context.getString(R.string.appIpUpload)+prizeItem10List.get(0).getImagePath(), tenPrizeImg, imageOptions);
		if(prizeItem25List.size() > 0)
			imageLoader.loadImage(context.getString(R.string.appIpUpload)+prizeItem25List.get(0).getImagePath(), null);
		
		tenPrizeHintText.setTextSize(16);
		tenPrizeHintText.setTwoTextColor(ContextCompat.getColor(context, R.color.matchFinishNumFont), 
				ContextCompat.getColor(context, R.color.matchFinishNumStoreFont));
		tenPrizeText.setTextSize(20);
		tenPrizeText.setTwoTextColor(ContextCompat.getColor(context, R.color.matchFinishNumFont), 
				ContextCompat.getColor(context, R.color.matchFinishNumStoreFont));

		// Each wave is 110% of the screen width, shifted left by 5%. On a 1080 px screen that is
		// 1188 px wide with a -54 px margin, which covers the plus or minus 3% sway.
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) waveImg1.getLayoutParams();
		params1.width = (int)(windowArr[0]*1.1);
		params1.setMargins((int) (-windowArr[0]*0.05), 0, 0, 0);
		waveImg1.setLayoutParams(params1);
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) waveImg2.getLayoutParams();
		params2.width = (int)(windowArr[0]*1.1);
		params2.setMargins((int) (-windowArr[0]*0.05), 0, 0, 0);
		waveImg2.setLayoutParams(params2);
		yuWidth = displayUtil.dp2px(context, 100);
		// A 1080 px screen gives a 432 px answer width, 345 px nets, 172 px fish and 172 px tall
		// letter slots.
		int answerWidth = (int)(windowArr[0]*0.4);
		int netWidth = (int)(answerWidth*0.8);
		int fishWidth = (int)(answerWidth*0.4);
		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) fishImg1.getLayoutParams();
		params3.width = fishWidth;
		fishImg1.setLayoutParams(params3);
		RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) fishImg2.getLayoutParams();
		params4.width = fishWidth;
		fishImg2.setLayoutParams(params4);
		RelativeLayout.LayoutParams params5 = (RelativeLayout.LayoutParams) fishImg3.getLayoutParams();
		params5.width = fishWidth;
		fishImg3.setLayoutParams(params5);
		RelativeLayout.LayoutParams params6 = (RelativeLayout.LayoutParams) fishImg4.getLayoutParams();
		params6.width = fishWidth;
		fishImg4.setLayoutParams(params6);
		RelativeLayout.LayoutParams params7 = (RelativeLayout.LayoutParams) netImg1.getLayoutParams();
		params7.width = netWidth;
		netImg1.setLayoutParams(params7);
		RelativeLayout.LayoutParams params8 = (RelativeLayout.LayoutParams) netImg2.getLayoutParams();
		params8.width = netWidth;
		netImg2.setLayoutParams(params8);
		RelativeLayout.LayoutParams params9 = (RelativeLayout.LayoutParams) netImg3.getLayoutParams();
		params9.width = netWidth;
		netImg3.setLayoutParams(params9);
		RelativeLayout.LayoutParams params10 = (RelativeLayout.LayoutParams) netImg4.getLayoutParams();
		params10.width = netWidth;
		netImg4.setLayoutParams(params10);
		RelativeLayout.LayoutParams params11 = (RelativeLayout.LayoutParams) answerText1.getLayoutParams();
		params11.height = (int)(answerWidth*0.4);
		answerText1.setLayoutParams(params11);
		RelativeLayout.LayoutParams params12 = (RelativeLayout.LayoutParams) answerText2.getLayoutParams();
		params12.height = (int)(answerWidth*0.4);
		answerText2.setLayoutParams(params12);
		RelativeLayout.LayoutParams params13 = (RelativeLayout.LayoutParams) answerText3.getLayoutParams();
		params13.height = (int)(answerWidth*0.4);
		answerText3.setLayoutParams(params13);
		RelativeLayout.LayoutParams params14 = (RelativeLayout.LayoutParams) answerText4.getLayoutParams();
		params14.height = (int)(answerWidth*0.4);
		answerText4.setLayoutParams(params14);
		// The net image is chosen by the level number.
		int netID = resourceUtil.getResourceID(context, "matchword_practice_net"+level.getLevel(), 3);
		netImg1.setImageResource(netID);
		netImg2.setImageResource(netID);
		netImg3.setImageResource(netID);
		netImg4.setImageResource(netID);
		
		startImg.setOnClickListener(this);
		playImg.setOnClickListener(this);
		answerText1.setOnClickListener(this);
		answerText2.setOnClickListener(this);
		answerText3.setOnClickListener(this);
		answerText4.setOnClickListener(this);
	}
	
	/**
	 * Starts a question's timer when what is 0; arg1 is 0 for the first question, 1 after a right
	 * answer, 2 after a failure and 3 for resume after a pause.
	 */
	private class AnimationHandler extends Handler{
		public AnimationHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				contentLayout.setVisibility(View.VISIBLE);

				// A new timer shifts waveLayout from offset 0 down by its own height over
				// waterTime.
				if(msg.arg1 != 3){
					waveAnimation = new PausableTranslateAnimation( //浪的动画（上升动画）
							Animation.RELATIVE_TO_SELF, 0, 
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0.0f, 
							Animation.RELATIVE_TO_SELF, 1.0f);
					waveAnimation.setDuration(waterTime);
					waveAnimation.setFillAfter(true);
					waveAnimation.setInterpolator(new LinearInterpolator());
					waveAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	
						}
						@Override
						public void onAnimationRepeat(Animation animation) {	
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							// A timeout counts as a failure only when no answer is being checked.
							// A tap that set isChecking before the wave ends keeps failTest from
							// running twice. Like a wrong tap, it keeps the best streak and ends
							// the current one.
							if(!isChecking){
								if(streak > bestStreak){
									bestStreak = streak;
								}
								streak = 0;
								failTest();
							}
						}
					});
					waveLayout.startAnimation(waveAnimation);
				}else{
					// On resume the same frozen timer continues from its held offset.
					waveAnimation.resume();
				}
				
				// Only the first question and the one after a failure need the sway and the fish
				// started again, since startReady and failTest stopped them; after a right answer
				// they keep running.
				if(msg.arg1 == 0 || msg.arg1 == 2){
					TranslateAnimation waveAnimation1 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, -0.03f,
							Animation.RELATIVE_TO_SELF, 0.03f,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0);
					waveAnimation1.setFillAfter(true);
					waveAnimation1.setDuration(1400); 
					waveAnimation1.setRepeatCount(TranslateAnimation.INFINITE); 
					waveAnimation1.setRepeatMode(TranslateAnimation.REVERSE); 
					waveAnimation1.setInterpolator(new LinearInterpolator());
					TranslateAnimation waveAnimation2 = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, -0.03f,
							Animation.RELATIVE_TO_SELF, 0.03f,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0.07f);
					waveAnimation2.setFillAfter(true);
					waveAnimation2.setDuration(1100); 
					waveAnimation2.setRepeatCount(TranslateAnimation.INFINITE); 
					waveAnimation2.setRepeatMode(TranslateAnimation.REVERSE); 
					waveAnimation2.setInterpolator(new LinearInterpolator());
					waveLayout.setVisibility(View.VISIBLE);
					waveImg1.startAnimation(waveAnimation1);
					waveImg2.startAnimation(waveAnimation2);
					
					// The clock is started only for the first question of a round; resume restarts
					// it from the pause dialog.
					if(useTime == 0)
						timeHandler.sendEmptyMessage(0);
					
					// The fish swims from x 0 to the screen width minus its own width in 4000 ms,
					// then back again, without end.
					final TranslateAnimation yuAnimation = new TranslateAnimation(
							Animation.ABSOLUTE, 0,
							Animation.ABSOLUTE, windowArr[0]-yuWidth,
							Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0);
					yuAnimation.setFillAfter(true);
					yuAnimation.setDuration(4000);
					yuAnimation.setRepeatCount(TranslateAnimation.INFINITE); 
					yuAnimation.setRepeatMode(TranslateAnimation.REVERSE); 
					yuAnimation.setInterpolator(new LinearInterpolator());
					yuImg.startAnimation(yuAnimation);
					yuImg.setImageResource(R.drawable.matchword_practice_yu_re);
					yuCount = 0;
					// Each repeat reverses the direction, so the image is switched to face the new
					// way.
					yuAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationRepeat(Animation animation) {
							if(yuCount == 0){
								yuCount = 1;
								yuImg.setImageResource(R.drawable.matchword_practice_yu);
							}else{
								yuCount = 0;
								yuImg.setImageResource(R.drawable.matchword_practice_yu_re);
							}
						}
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
				}
				// Taps are accepted again from here.
				isChecking = false;
				// If the pause dialog opened during the slide-in, the new timer is frozen after 50
				// ms and the audio is not played; resume then sends arg1 3.
				if(pauseDialog != null && pauseDialog.isShowing()){
					waveLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(waveAnimation != null)
								waveAnimation.pause();
						}
					}, 50);
				}else{
					startPlay();
				}
			}
		}
	}
	
	/**
	 * Freezes a translation by moving its start time forward on each frame while paused, so the
	 * elapsed time and the drawn offset stay fixed.
	 */
	public class PausableTranslateAnimation extends TranslateAnimation{
		/**
		 * mElapsedTime is the elapsed time at the last frame drawn unpaused; mElapsedAtPause is
		 * the held elapsed time, with 0 meaning it is not yet recorded.
		 */
		private long mElapsedTime = 0, mElapsedAtPause = 0;
		private boolean mPaused = false;
		public PausableTranslateAnimation(float fromXDelta, float toXDelta, 
								float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}
		public PausableTranslateAnimation(int fromXType, float fromXValue, 
				int toXType, float toXValue, int fromYType, 
				float fromYValue, int toYType, float toYValue) {
			super(fromXType, fromXValue, toXType, toXValue, fromYType, 
					fromYValue, toYType, toYValue);
		}
		public PausableTranslateAnimation(Context context, AttributeSet attrs) {
			super(context,attrs);
		}
		@Override
		public boolean getTransformation(long currentTime, Transformation outTransformation){
			// The first frame after pause() records how far the animation had run.
			if(mPaused && mElapsedAtPause==0){
				this.mElapsedAtPause = currentTime-this.getStartTime();
			}
			if(mPaused){
				// Keeps the elapsed time constant. For example, started at 1000 and paused at
				// frame 3500, it holds 2500; at frame 5000 the start becomes 2500, so progress is
				// still 2500 ms.
				setStartTime(currentTime-this.mElapsedAtPause);
			}else{
				// Updated only while running, so after pause() it keeps the offset that startTest
				// and failTest read.
				mElapsedTime = currentTime-this.getStartTime();
			}
			return super.getTransformation(currentTime, outTransformation);
		}
		/**
		 * Clears the held value so the next frame records it fresh.
		 */
		public void pause(){
			mElapsedAtPause = 0;
			mPaused = true;
		}
		/**
		 * The next frame measures from the shifted start time, so the animation carries on from
		 * the held offset.
		 */
		public void resume(){
			mPaused = false;
		}
		public long getElapsedTime() {
			return mElapsedTime;
		}
		public void setElapsedTime(long mElapsedTime) {
			this.mElapsedTime = mElapsedTime;
		}
	}
	
	/**
	 * The null check makes a call delayed past onDestroy do nothing.
	 */
	private void gotoFinishActivity(){
		if(answerText1 != null){
			Intent intent = new Intent(context,MatchWordPracticeFinishActivity.class);
			intent.putExtra("fromActivity", 2);
			intent.putExtra("levelID", level.getId());
			intent.putExtra("score", rightCount);
			intent.putExtra("rightCount", rightCount);
			intent.putExtra("rightTenNum", rightTenNum);
			intent.putExtra("useTime", useTime);
			// Integer percentage of right answers; for example, 7 right of 9 words gives 700 / 9 =
			// 77.
			intent.putExtra("rightRate", rightCount*100/answerList.size());
			intent.putExtra("rightNum", bestStreak);
			intent.putExtra("levelStr", getIntent().getStringExtra("levelStr"));
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Setting rightIndex past the end keeps onPause from opening the pause dialog while the
		// activity finishes, since answerList holds at most passCoin words.
		if ((keyCode == KeyEvent.KEYCODE_BACK) 
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			rightIndex = level.getPassCoin()+1;
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page-visit tracking named by class and level number, closed by trackEndPage in onPause.
		StatService.trackBeginPage(context, getClass().getName()+"_level"+level.getLevel());
	}

	@Override
	protected void onPause() {
		// Leaving the screen during a question before the last one opens the pause dialog, which
		// freezes the wave and the clock; before the first question the onClick check skips this.
		pausePlay();
		if((rightIndex < answerList.size()-1) && (pauseDialog==null || !pauseDialog.isShowing()))
			startImg.performClick();
		super.onPause();
		StatService.trackEndPage(context, getClass().getName()+"_level"+level.getLevel());
	}

	@Override
	protected void onDestroy() {
		// Stops audio and the clock, swaps in an empty layout and nulls the views, so delayed
		// runnables that check for null do nothing.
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

}
