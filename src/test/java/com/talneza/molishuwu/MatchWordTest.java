/*
 * Robolectric tests of the home tab, the word-catching games and their finish screen, and the
 * rankings tab, run against the stub server and the app's SQLite tables. `setUp` hooks the shadow
 * media player so that every sound is counted and given a minute's length, and every player
 * created is collected. It also pauses the choreographer, so frames advance only when a helper
 * idles the main looper. `startGame` maps each stored word's audio file path to its word.
 * `question` then waits frame by frame for a new playing icon and filled choices, and in real time
 * for a word's sound to start, while `answer` taps a choice. The helpers use different clocks:
 * `step` and `playUntil` advance game time, `await` advances it while sleeping for worker threads,
 * and `hear` sleeps with game time stopped. `endGame` destroys the game left running and unpauses
 * frames.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.activity.MainEnjoyActivity;
import com.talneza.molishuwu.activity.MainPackageActivity;
import com.talneza.molishuwu.activity.MatchWordIndexActivity;
import com.talneza.molishuwu.activity.MatchWordLevelActivity;
import com.talneza.molishuwu.activity.MatchWordPractice1Activity;
import com.talneza.molishuwu.activity.MatchWordPractice2Activity;
import com.talneza.molishuwu.activity.MatchWordPracticeFinishActivity;
import com.talneza.molishuwu.activity.WebviewActivity;
import com.talneza.molishuwu.adapter.MainRankingScoreFragmentAdapter;
import com.talneza.molishuwu.fragment.MainRankingFragmentFragment;
import com.talneza.molishuwu.fragment.MatchWordLevelFragment1;
import com.talneza.molishuwu.fragment.MatchWordLevelFragment2;
import com.talneza.molishuwu.model.MainRank;
import com.talneza.molishuwu.util.DataBaseHelper;
import com.talneza.molishuwu.util.MusicPlayer;
import com.talneza.molishuwu.util.SortUtil;
import com.talneza.molishuwu.weidgets.SharePop;
import com.talneza.yixiaobu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The home tab, the word-catching game with its finish screen, and the rankings tab. */
public class MatchWordTest extends AppTest {
	/** How many sounds the app's players were given. */
	private final AtomicInteger sounds = new AtomicInteger();
	/** The media players of the game on screen. */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
	/** The word of the question before, and its playing icon. */
	private String lastWord;
	private Drawable lastIcon;
	/** The game started last. */
	private ActivityController<? extends Activity> running;
	/** The level's words by the sound of their cached audio file. */
	private final Map<DataSource, String> wordBySound = new HashMap<DataSource, String>();
	/**
	 * The signed-in user's server record: tests set its fields to shape what the server reports,
	 * and read them back to see what a round uploaded.
	 */
	private JSONObject user;

	@Before
	public void setUp() throws Exception {
		// Every sound plays (for a minute); a question's word is told by the sound its player was given.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.incrementAndGet();
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		// A copy-on-write list lets `playing()` iterate while players are still being added.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Storage permission is granted before any screen starts, so app code that checks it goes
		// ahead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		user = signIn();
		// Frames (layout, animations) follow the test's clock only: see await and playUntil.
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void endGame() {
		// `running` is null when `leave()` already stopped the game or no game was started.
		// Otherwise the rest of the game's lifecycle is run here.
		if (running != null) {
			running.pause().stop().destroy();
		}
		// Unpausing restores normal frame timing for the tests that follow.
		ShadowChoreographer.setPaused(false);
	}

	@Test
	public void homeTabShowsServerBannersAndOpensItsFourScreens() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager banners = (ViewPager) main.findViewById(R.id.viewPager);
		// The adapter is set only after the banner reply arrives on a worker thread.
		await(() -> banners.getAdapter() != null);
		// The number of banners in the server's seed file must match both the pages and the
		// indicator dots.
		int count = server.seedArray("banners.json").size();
		assertEquals(count, banners.getAdapter().getCount());
		assertEquals(count, ((ViewGroup) main.findViewById(R.id.indicatorLayout)).getChildCount());
		// Only the type-3 banner opens its web page.
		Set<View> pages = new HashSet<View>();
		for (int page = 0; page < banners.getAdapter().getCount(); page++) {
			banners.setCurrentItem(page, false);
			// With the choreographer paused, a few frames must run before the new page is laid out
			// and attached.
			step(50);
			for (int i = 0; i < banners.getChildCount(); i++) {
				pages.add(banners.getChildAt(i));
			}
		}
		int opened = 0;
		for (View page : pages) {
			// `performClick` returns true only when a click listener is set, so this counts the
			// banners that react to a tap.
			opened += page.performClick() ? 1 : 0;
		}
		assertEquals(1, opened);
		// `getNextStartedActivity` removes the intent it returns, so each later check sees the
		// next started screen.
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("单词大赛", web.getStringExtra("title"));
		assertEquals("http://127.0.0.1:18089/web/match.html", web.getStringExtra("url"));

		main.findViewById(R.id.wordImg).performClick();
		assertEquals(MatchWordIndexActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.sayImg).performClick();
		Intent say = shadowOf(main).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), say.getComponent().getClassName());
		assertEquals(main.getString(R.string.website) + "/match", say.getStringExtra("url"));
		main.findViewById(R.id.shopImg).performClick();
		next(main, MainPackageActivity.class);
		main.findViewById(R.id.enjoyImg).performClick();
		next(main, MainEnjoyActivity.class);
	}

	@Test
	public void bothLevelTabsListTheServerLevelsAndFetchTheWords() throws Exception {
		MatchWordLevelActivity levels = levels();
		ListView left = levelList(levels, MatchWordLevelFragment1.class);
		ListView right = levelList(levels, MatchWordLevelFragment2.class);
		// Five levels, two a row.
		assertEquals(3, left.getAdapter().getCount());
		assertEquals(3, right.getAdapter().getCount());
		// The right header text switches the pager to its second page, index 1.
		levels.findViewById(R.id.rightText).performClick();
		assertEquals(1, ((ViewPager) levels.findViewById(R.id.viewPager)).getCurrentItem());

		Intent game1 = tapLevel(levels, MatchWordLevelFragment1.class, 0);
		assertEquals(MatchWordPractice1Activity.class.getName(), game1.getComponent().getClassName());
		assertTrue(game1.getStringExtra("levelStr").contains("\"id\":\"L1\""));
		// `tapLevel` returns only after the game was started, and by then the level's words are in
		// t_match_word.
		Map<String, String> stored = storedWords("L1");
		assertEquals(server.seedObject("matchword_words.json").getJSONArray("L1").size(), stored.size());
		// The stored audio path is the server's relative path; `startGame` later prefixes it with
		// the storage directory.
		assertEquals("/matchword/audio/cat.wav", stored.get("cat"));

		Intent game2 = tapLevel(levels, MatchWordLevelFragment2.class, 1);
		assertEquals(MatchWordPractice2Activity.class.getName(), game2.getComponent().getClassName());
		assertTrue(game2.getStringExtra("levelStr").contains("\"id\":\"L2\""));
		assertEquals(17, storedWords("L2").size());
	}

	@Test
	public void game1RightWrongTimeoutAndPauseEndInTheFinishScreen() throws Exception {
		MatchWordPractice1Activity game = openGame(MatchWordLevelFragment1.class, 0, MatchWordPractice1Activity.class);
		List<String> right = new ArrayList<String>();
		// A wrong pick shows its empty net.
		String word = question(game);
		TextView wrong = choice(game, word, false);
		wrong.performClick();
		assertEquals(View.INVISIBLE, wrong.getVisibility());
		// A question left alone times out when the water is down.
		question(game);
		String clock = text(game, R.id.timeText);
		word = question(game);
		// At least 8 seconds of game time passed between the two questions, read from the mm:ss
		// clock through `seconds`.
		assertTrue(seconds(text(game, R.id.timeText)) - seconds(clock) >= 8);
		// Pause hides the choices and stops the clock; resume brings both back.
		step(500);
		game.findViewById(R.id.startImg).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// While paused, the choice texts are blanked.
		assertEquals("", text(game, R.id.answerText1));
		clock = text(game, R.id.timeText);
		step(2000);
		// Two seconds of frames with the dialog open leave the clock text unchanged.
		assertEquals(clock, text(game, R.id.timeText));
		// The count is taken before resuming so that `hear` can tell a new sound was given after
		// the resume.
		int given = sounds.get();
		ShadowDialog.getLatestDialog().findViewById(R.id.resumeText).performClick();
		assertFalse(text(game, R.id.answerText1).isEmpty());
		// The word is played again.
		step(16);
		hear(() -> sounds.get() > given && playing() != null);
		for (int i = 0; i < 8; i++) {
			// The first pass reuses the word already on screen; the wrong pick, the timeout and
			// these 8 right answers make the round's 10 questions.
			word = i == 0 ? word : question(game);
			answer(game, word, true);
			right.add(word);
		}
		Intent finish = finishIntent(game);
		assertEquals(1, finish.getIntExtra("fromActivity", 0));
		assertEquals("L1", finish.getStringExtra("levelID"));
		assertEquals(8, finish.getIntExtra("score", 0));
		assertEquals(8, finish.getIntExtra("rightCount", 0));
		assertEquals(8, finish.getIntExtra("rightNum", 0));
		assertEquals(0, finish.getIntExtra("rightTenNum", -1));
		// 8 right out of 10 questions gives 80, and no run of ten was reached, so rightTenNum is
		// 0.
		assertEquals(80, finish.getIntExtra("rightRate", 0));
		// The reported useTime, formatted with `secondToMSMStr`, must equal the clock shown when
		// the round ended.
		assertEquals(new SortUtil().secondToMSMStr(finish.getIntExtra("useTime", 0)), text(game, R.id.timeText));
		// Each right answer is counted once in t_match_word_user.
		Map<String, Integer> times = rightTimes();
		assertEquals(8, times.size());
		for (String w : right) {
			// `rightTimes` is keyed by word ID, so each word heard is turned into its stored ID
			// first.
			assertEquals(Integer.valueOf(1), times.get(storedIds("L1").get(w)));
		}
	}

	@Test
	public void game2CountsStreaksAndRestartStartsAfresh() throws Exception {
		MatchWordPractice2Activity game = openGame(MatchWordLevelFragment2.class, 1, MatchWordPractice2Activity.class);
		for (int i = 0; i < 10; i++) {
			answer(game, question(game), true);
		}
		// Ten right answers in a row show the ten-streak prize.
		assertEquals(View.VISIBLE, game.findViewById(R.id.tenPrizeLayout).getVisibility());
		question(game);
		step(500);
		game.findViewById(R.id.startImg).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.restartText).performClick();
		// Restarting returns to the ready screen of a new round.
		assertEquals(game.getString(R.string.MainWordMatchPracticeReady), text(game, R.id.readyText));
		// Fresh round: 3 right, 1 wrong, 11 right.
		for (int i = 0; i < 15; i++) {
			answer(game, question(game), i != 3);
		}
		Intent finish = finishIntent(game);
		assertEquals(2, finish.getIntExtra("fromActivity", 0));
		assertEquals("L2", finish.getStringExtra("levelID"));
		// The fresh round has 14 right of 15 (93.3%, reported as 93). Its last run is 11 long and
		// holds one run of ten. The run of ten before the restart is not counted.
		assertEquals(14, finish.getIntExtra("rightCount", 0));
		assertEquals(11, finish.getIntExtra("rightNum", 0));
		assertEquals(1, finish.getIntExtra("rightTenNum", 0));
		assertEquals(93, finish.getIntExtra("rightRate", 0));
	}

	@Test
	public void finishScreenUploadsTheRoundAndOffersReplaySellAndShare() throws Exception {
		MatchWordPractice1Activity game = openGame(MatchWordLevelFragment1.class, 2, MatchWordPractice1Activity.class);
		for (int i = 0; i < 20; i++) {
			// All twenty questions of this level are answered right before the finish screen is
			// started with the game's intent.
			answer(game, question(game), true);
		}
		Intent round = finishIntent(game);
		ActivityController<MatchWordPracticeFinishActivity> shown = Robolectric.buildActivity(MatchWordPracticeFinishActivity.class, round).setup();
		MatchWordPracticeFinishActivity finish = shown.get();
		// The best-holder name is filled in only when the upload's reply arrives.
		await(() -> !text(finish, R.id.maxNickText).isEmpty());
		// This user holds the level's best: 20 right, two tens in a row.
		assertEquals(user.getString("nickname"), text(finish, R.id.maxNickText));
		// The finish screen formats the time with `secondToMSStr`, not the game clock's
		// `secondToMSMStr`.
		assertEquals(new SortUtil().secondToMSStr(round.getIntExtra("useTime", 0)), text(finish, R.id.maxTimeText));
		// These fields were changed by the server while it handled the round's upload, so reading
		// the shared user object shows what was stored.
		assertEquals(20, user.getJSONObject("matchWordBest").getJSONObject("L3").getIntValue("score"));
		assertEquals(20, user.getIntValue("matchWordTotalScore"));
		assertEquals(140, user.getIntValue("coinNum"));
		assertEquals(23, user.getJSONObject("items").getIntValue("00000000000000000003"));
		assertEquals(5, user.getJSONObject("items").getIntValue("00000000000000000004"));
		assertEquals("x20", text(finish, R.id.prizeText1));
		assertEquals("x2", text(finish, R.id.prizeText2));
		assertEquals("", text(finish, R.id.prizeText3));
		// After 2.1 s of frames the result text holds the round's 100% rate.
		step(2100);
		assertTrue(text(finish, R.id.resultText).contains("100%"));
		assertEquals(View.GONE, finish.findViewById(R.id.wellImg).getVisibility());

		finish.findViewById(R.id.shareText).performClick();
		// The popup shown last is the share popup opened by the tap above.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop instanceof SharePop && pop.isShowing());
		int[] shared = {0};
		((SharePop) pop).setOnShareListener(code -> shared[0] = code);
		pop.getContentView().findViewById(R.id.wechat).performClick();
		assertEquals(200, shared[0]);

		finish.findViewById(R.id.replayText).performClick();
		Intent replay = shadowOf(finish).getNextStartedActivity();
		assertEquals(MatchWordPractice1Activity.class.getName(), replay.getComponent().getClassName());
		// Replay starts the same game with the same level JSON it was finished with.
		assertEquals(round.getStringExtra("levelStr"), replay.getStringExtra("levelStr"));
		finish.findViewById(R.id.sellText).performClick();
		next(finish, MainPackageActivity.class);
		// The finish sound plays, and pauses when the screen is hidden.
		Field raw = MatchWordPracticeFinishActivity.class.getDeclaredField("rawPlayer");
		raw.setAccessible(true);
		MusicPlayer player = (MusicPlayer) raw.get(finish);
		ShadowMediaPlayer sound = shadowOf(player.getMediaPlayer());
		await(() -> sound.getState() == ShadowMediaPlayer.State.STARTED && player.isInitialized());
		// Pausing and stopping the screen must pause the sound that was started.
		shown.pause().stop();
		assertEquals(ShadowMediaPlayer.State.PAUSED, sound.getState());
	}

	@Test
	public void rankingTabShowsTheUserAndPagesBothLists() throws Exception {
		for (JSONObject u : server.users.values()) { // users of earlier tests rank below these
			u.put("matchWordTotalScore", 0);
			u.put("coinNum", 0);
		}
		// Users rank0 to rank13 score 500 to 630 and hold 900 down to 770 coins.
		for (int i = 0; i < 14; i++) {
			JSONObject u = new JSONObject();
			u.put("id", "rank" + i);
			u.put("nickname", "榜" + i);
			u.put("age", 6);
			u.put("matchWordTotalScore", 500 + 10 * i);
			u.put("coinNum", 900 - 10 * i);
			server.users.put("rank" + i, u);
		}
		// For 545 points, rank5 to rank13 (550 to 630) are above, so the rank shown is 10. For 777
		// coins, rank0 to rank12 (900 to 780) are above, so it is 14.
		user.put("matchWordTotalScore", 545);
		user.put("coinNum", 777);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View rank = rankTab(main);
		await(() -> !text(rank, R.id.scoreText).isEmpty());
		assertEquals(main.getString(R.string.MainRankScore, 545), text(rank, R.id.scoreText));
		assertEquals(main.getString(R.string.MainRankRank, 1 + above("matchWordTotalScore", 545)), text(rank, R.id.scoreRankText));
		assertEquals(main.getString(R.string.MainRankCoin, 777), text(rank, R.id.coinText));
		assertEquals(main.getString(R.string.MainRankRank, 1 + above("coinNum", 777)), text(rank, R.id.coinRankText));
		assertEquals(user.getString("nickname"), text(rank, R.id.nickText));
		// 545 lies between the floors 300 and 600, so level 4 is shown.
		assertEquals("Lv . 4", text(rank, R.id.levelText));

		ViewPager pager = (ViewPager) rank.findViewById(R.id.viewPager);
		ListView scores = (ListView) ((MainRankingFragmentFragment) pager.getChildAt(0)).findViewById(R.id.listView);
		MainRankingScoreFragmentAdapter byScore = rows(scores);
		// Rows arrive ten at a time.
		await(() -> byScore.getCount() == 10);
		// rank13 has the top score, 630.
		assertEquals("rank13", byScore.getItem(0).getId());
		View top = byScore.getView(0, null, scores);
		assertEquals(View.VISIBLE, top.findViewById(R.id.medalImg).getVisibility());
		// The name cell joins the nickname and the age with a slash.
		assertEquals("榜13/6" + main.getString(R.string.agePer), ((TextView) top.findViewById(R.id.nameText)).getText().toString());
		assertEquals(main.getString(R.string.MainRankScore, 630), ((TextView) top.findViewById(R.id.detailText)).getText().toString());
		// Row index 3 shows place 4.
		assertEquals("4", ((TextView) byScore.getView(3, null, scores).findViewById(R.id.numText)).getText().toString());
		// Load-more appends the next ten, pull-to-refresh starts again from the top.
		scores.getAdapter().getView(scores.getAdapter().getCount() - 1, null, scores).performClick();
		// The second page may be partial when the server has fewer than 20 users in all.
		await(() -> byScore.getCount() == Math.min(20, server.users.size()));
		// Pulling the list down refreshes it from the first page, back to ten rows.
		pull(scores);
		await(() -> byScore.getCount() == 10);
		assertEquals("rank13", byScore.getItem(0).getId());

		ListView coins = (ListView) ((MainRankingFragmentFragment) pager.getChildAt(1)).findViewById(R.id.listView);
		MainRankingScoreFragmentAdapter byCoin = rows(coins);
		await(() -> byCoin.getCount() == 10);
		List<String> ids = new ArrayList<String>();
		for (MainRank row : byCoin.getDataList()) {
			ids.add(row.getId());
		}
		// The coin list starts from 900 coins downward; rank0 to rank9 (900 to 810) all stand
		// above the user's 777.
		assertEquals(Arrays.asList("rank0", "rank1", "rank2", "rank3", "rank4", "rank5", "rank6", "rank7", "rank8", "rank9"), ids);
		View first = byCoin.getView(0, null, coins);
		assertEquals(main.getString(R.string.MainRankCoin, 900), ((TextView) first.findViewById(R.id.detailText)).getText().toString());
		// Coin rows hide the level shown in score rows.
		assertEquals(View.GONE, first.findViewById(R.id.levelLayout).getVisibility());
	}

	@Test
	public void roundTakesTheLeastPractisedWords() throws Exception {
		MatchWordLevelActivity levels = levels();
		Intent start = tapLevel(levels, MatchWordLevelFragment1.class, 0);
		Map<String, String> ids = storedIds("L1");
		SQLiteDatabase db = new DataBaseHelper(context(), null).getWritableDatabase();
		// Previous right answers per word: cat 3, dog 2, pig 1, and every other word 0.
		String[][] practised = {{"cat", "3"}, {"dog", "2"}, {"pig", "1"}};
		for (String[] p : practised) {
			ContentValues row = new ContentValues();
			row.put("id", "seed-" + p[0]);
			row.put("userID", user.getString("id"));
			row.put("wordID", ids.get(p[0]));
			row.put("rightTime", Integer.parseInt(p[1]));
			db.insert("t_match_word_user", null, row);
		}
		// 12 words, 10 a round: the two most practised ones are left out, even as wrong choices.
		MatchWordPractice1Activity game = startGame(start, MatchWordPractice1Activity.class);
		Set<String> asked = new HashSet<String>();
		for (int i = 0; i < 10; i++) {
			String word = question(game);
			asked.add(word);
			for (int id : new int[] {R.id.answerText1, R.id.answerText2, R.id.answerText3, R.id.answerText4}) {
				assertFalse(text(game, id).equals("cat") || text(game, id).equals("dog"));
			}
			answer(game, word, true);
		}
		Set<String> expected = new HashSet<String>(ids.keySet());
		expected.removeAll(Arrays.asList("cat", "dog"));
		assertEquals(expected, asked);
		// Pig, answered right once more in this round, goes from 1 to 2.
		assertEquals(Integer.valueOf(2), rightTimes().get(ids.get("pig")));
	}

	@Test
	public void answerChoicesHoldTheAnswerAndThreeOthers() throws Exception {
		MatchWordPractice1Activity game1 = openGame(MatchWordLevelFragment1.class, 0, MatchWordPractice1Activity.class);
		for (int i = 0; i < 3; i++) {
			String word = question(game1);
			Set<String> shown = choices(game1);
			// The choices are gathered into a set, so a size of 4 proves four different texts.
			assertEquals(4, shown.size());
			assertTrue(shown.contains(word));
			assertTrue(storedWords("L1").keySet().containsAll(shown));
			answer(game1, word, true);
		}
		game1.findViewById(R.id.startImg).performClick();
		// The dialog's main button finishes the game.
		ShadowDialog.getLatestDialog().findViewById(R.id.mainText).performClick();
		assertTrue(game1.isFinishing());

		MatchWordPractice2Activity game2 = openGame(MatchWordLevelFragment2.class, 2, MatchWordPractice2Activity.class);
		for (int i = 0; i < 3; i++) {
			String word = question(game2);
			String blanked = text(game2, R.id.questionText);
			int gap = blanked.indexOf('_');
			// The question shows the word with one letter replaced by '_'. For "cat" shown as
			// "c_t", the gap is 1 and putting 'a' back gives the word.
			assertEquals(word, blanked.substring(0, gap) + word.charAt(gap) + blanked.substring(gap + 1));
			Set<String> shown = choices(game2);
			assertEquals(4, shown.size());
			assertTrue(shown.contains(String.valueOf(word.charAt(gap))));
			for (String letter : shown) {
				assertTrue(letter.matches("[a-z]"));
			}
			answer(game2, word, true);
		}
	}

	@Test
	public void levelShownIsTheLastOneTheScoreReaches() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		View rank = rankTab(main);
		// Level floors 0, 50, 150, 300, 600, 1000; above the last floor the last level is shown.
		int[] scores = {0, 49, 50, 149, 150, 599, 1250};
		// For example, 149 is still below the floor 150, so level 2 is shown, while 599 lies in
		// [300, 600), so level 4 is shown.
		String[] shown = {"Lv . 1", "Lv . 1", "Lv . 2", "Lv . 2", "Lv . 3", "Lv . 4", "Lv . 6"};
		for (int i = 0; i < scores.length; i++) {
			user.put("matchWordTotalScore", scores[i]);
			if (i > 0) {
				// The changed score is expected only after the main screen is paused and resumed.
				controller.pause().resume();
			}
			String score = main.getString(R.string.MainRankScore, scores[i]);
			await(() -> text(rank, R.id.scoreText).equals(score));
			assertEquals(shown[i], text(rank, R.id.levelText));
		}
		// the user's row in the score ranking carries the same level
		ListView list = (ListView) ((MainRankingFragmentFragment) ((ViewPager) rank.findViewById(R.id.viewPager)).getChildAt(0)).findViewById(R.id.listView);
		MainRankingScoreFragmentAdapter byScore = rows(list);
		await(() -> byScore.getCount() > 0);
		pull(list);
		// The refreshed list must put this user's 1250 score first.
		await(() -> byScore.getCount() > 0 && byScore.getItem(0).getMatchWordTotalScore() == 1250);
		assertEquals(user.getString("id"), byScore.getItem(0).getId());
		assertEquals("Lv . 6", ((TextView) byScore.getView(0, null, list).findViewById(R.id.levelText)).getText().toString());
	}

	@Test
	public void leavingBeforeTheRankingHeaderArrivesIsNoError() throws Exception {
		String path = "/data/matchWord/getUserLevelList";
		StubServer.Handler levels = routes().get(path);
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		// The wrapper signals that the request arrived, then holds the reply until the test
		// releases it.
		server.route(path, call -> {
			asked.countDown();
			release.await();
			return levels.handle(call);
		});
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			rankTab(controller.get());
			await(() -> asked.getCount() == 0);
			// The main screen is destroyed while the level request is still held on the server.
			controller.pause().stop().destroy();
			release.countDown();
			idleAfter();
		} finally {
			// Counting down again after a failure keeps the server thread from staying blocked,
			// and the original handler is put back.
			release.countDown();
			server.route(path, levels);
		}
	}

	@Test
	public void resumeShowsTheChoicesOfTheQuestionSetUpDuringThePause() throws Exception {
		for (int g = 1; g <= 2; g++) {
			Activity game = openGame(g, 0);
			answer(game, question(game), true);
			step(100);
			game.findViewById(R.id.startImg).performClick();
			// The next question is set up under the dialog.
			step(1500);
			// The choices taken under the dialog must all be filled, and resuming must show the
			// same texts in the same slots.
			List<String> shown = slots(game);
			assertFalse(shown.contains(""));
			ShadowDialog.getLatestDialog().findViewById(R.id.resumeText).performClick();
			assertEquals(shown, slots(game));
			answer(game, question(game), true);
			leave();
		}
	}

	@Test
	public void leavingTheIntroOfARestartedRoundWaitsForItsFirstQuestion() throws Exception {
		for (int g = 1; g <= 2; g++) {
			Activity game = openGame(g, 0);
			answer(game, question(game), true);
			question(game);
			step(500);
			game.findViewById(R.id.startImg).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.restartText).performClick();
			step(100);
			// No question is on screen yet, so there is nothing to pause.
			running.pause().resume();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			answer(game, question(game), true);
			leave();
		}
	}

	@Test
	public void aTimeoutEndsTheStreak() throws Exception {
		// Game 1 (10 words): 4 right, a timeout, 5 right. Game 2 (15 words): 5 right, a timeout, 9 right.
		int[][] runs = {{4, 5}, {5, 9}};
		for (int g = 1; g <= 2; g++) {
			// Game 1 uses level 0 and game 2 uses level 1, each with the run lengths set for it.
			Activity game = openGame(g, g - 1);
			int[] run = runs[g - 1];
			for (int i = 0; i < run[0]; i++) {
				answer(game, question(game), true);
			}
			// This question is left to time out.
			question(game);
			for (int i = 0; i < run[1]; i++) {
				answer(game, question(game), true);
			}
			Intent finish = finishIntent(game);
			assertEquals(run[0] + run[1], finish.getIntExtra("rightCount", 0));
			// rightNum holds only the run after the timeout, and neither run reaches ten.
			assertEquals(run[1], finish.getIntExtra("rightNum", 0));
			assertEquals(0, finish.getIntExtra("rightTenNum", -1));
			leave();
		}
	}

	@Test
	public void aLevelWithFewerWordsThanItsRoundEndsAfterItsLastWord() throws Exception {
		MatchWordLevelActivity levels = levels();
		List<Class<? extends View>> tabs = Arrays.<Class<? extends View>>asList(MatchWordLevelFragment1.class, MatchWordLevelFragment2.class);
		List<Class<? extends Activity>> games = Arrays.<Class<? extends Activity>>asList(MatchWordPractice1Activity.class, MatchWordPractice2Activity.class);
		for (int g = 0; g < 2; g++) {
			// Tab g and level g: L1 on the first tab for game 1, L2 on the second for game 2.
			Intent start = tapLevel(levels, tabs.get(g), g);
			String levelID = com.alibaba.fastjson.JSON.parseObject(start.getStringExtra("levelStr")).getString("id");
			// Six of the level's words are stored; a round of it asks for 10 or 15.
			new DataBaseHelper(context(), null).getWritableDatabase().execSQL("delete from t_match_word where levelID=?"
					+ " and id not in (select id from t_match_word where levelID=? limit 6)", new Object[] {levelID, levelID});
			Activity game = startGame(start, games.get(g));
			for (int i = 0; i < 6; i++) {
				answer(game, question(game), true);
			}
			Intent finish = finishIntent(game);
			assertEquals(6, finish.getIntExtra("rightCount", 0));
			// 6 right of 6 gives 100.
			assertEquals(100, finish.getIntExtra("rightRate", 0));
			// The finished game opens no pause dialog when it goes.
			leave();
			assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void finishScreenLeftBeforeTheServerAnswersTakesTheLateReplyQuietly() throws Exception {
		Intent start = tapLevel(levels(), MatchWordLevelFragment1.class, 0);
		// A finish intent built by hand, with fromActivity 1 and the level JSON that the tap
		// produced.
		Intent round = new Intent(context(), MatchWordPracticeFinishActivity.class);
		round.putExtra("fromActivity", 1);
		round.putExtra("levelID", "L1");
		round.putExtra("score", 3);
		round.putExtra("rightCount", 3);
		round.putExtra("rightTenNum", 0);
		round.putExtra("useTime", 30000);
		round.putExtra("rightRate", 30);
		round.putExtra("rightNum", 2);
		round.putExtra("levelStr", start.getStringExtra("levelStr"));
		String path = "/data/matchWord/setMaxByLevelID";
		CountDownLatch reply = new CountDownLatch(1);
		StubServer.Handler upload = hold(path, reply);
		try {
			ActivityController<MatchWordPracticeFinishActivity> shown = Robolectric.buildActivity(MatchWordPracticeFinishActivity.class, round).setup();
			// Tapping sell starts the shop, and the finish screen is then destroyed while its
			// upload reply is still held.
			shown.get().findViewById(R.id.sellText).performClick();
			shown.pause().stop().destroy();
			reply.countDown();
			// The round is still uploaded, and its reply finds the screen gone.
			await(() -> !threadRuns("MatchWordPracticeFinishActivity"));
			shadowOf(Looper.getMainLooper()).idle();
			// The server still recorded one round for L1.
			assertEquals(1, user.getJSONObject("matchWordRounds").getIntValue("L1"));
		} finally {
			reply.countDown();
			server.route(path, upload);
		}
	}

	@Test
	public void aReusedLastRowShowsBothItsLevels() throws Exception {
		MatchWordLevelActivity levels = levels();
		for (Class<? extends View> tab : Arrays.<Class<? extends View>>asList(MatchWordLevelFragment1.class, MatchWordLevelFragment2.class)) {
			ListView list = levelList(levels, tab);
			// Five levels: the last row holds one, and its view is then reused for the first row.
			View last = list.getAdapter().getView(2, null, list);
			assertEquals(View.INVISIBLE, last.findViewById(R.id.practiceLayout2).getVisibility());
			// Reusing that view for row 0, which holds two levels, must make the second slot
			// visible again.
			View first = list.getAdapter().getView(0, last, list);
			assertEquals(View.VISIBLE, first.findViewById(R.id.practiceLayout2).getVisibility());
		}
	}

	// ---- helpers ----

	/** Game 1 from the first tab, or game 2 from the second, at the given level (0-based). */
	private Activity openGame(int game, int level) throws Exception {
		if (game == 1) {
			return openGame(MatchWordLevelFragment1.class, level, MatchWordPractice1Activity.class);
		}
		return openGame(MatchWordLevelFragment2.class, level, MatchWordPractice2Activity.class);
	}

	/** Sends the game started last to the background, where the app leaves it when it starts another. */
	private void leave() {
		// The game is stopped without being destroyed. `running` is cleared so `endGame` leaves it
		// alone.
		running.pause().stop();
		running = null;
	}

	/** The four choices in slot order. */
	private static List<String> slots(Activity game) {
		// Unlike `choices`, this keeps slot order and duplicates, so two lists can be compared
		// slot by slot.
		List<String> shown = new ArrayList<String>();
		for (int id : new int[] {R.id.answerText1, R.id.answerText2, R.id.answerText3, R.id.answerText4}) {
			shown.add(text(game, id));
		}
		return shown;
	}

	/** Makes the server's handler of path wait for the latch (10 s at most); returns the handler it wraps. */
	private static StubServer.Handler hold(String path, CountDownLatch latch) throws Exception {
		StubServer.Handler h = routes().get(path);
		server.route(path, call -> {
			// The wait is bounded at 10 s, so a test that never counts down cannot block the
			// server thread for good.
			latch.await(10, TimeUnit.SECONDS);
			return h.handle(call);
		});
		return h;
	}

	/** Whether a thread is running code of the named app class. */
	private static boolean threadRuns(String className) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			// The stack text holds each frame's full class name, so inner classes and lambdas of
			// the class also match.
			if (Arrays.toString(stack).contains(className)) {
				return true;
			}
		}
		return false;
	}

	private static void step(int ms) {
		// The time is rounded up to whole 16 ms frames: `step(50)` runs 4 frames (64 ms) and
		// `step(100)` runs 7 (112 ms).
		for (int t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	/** Lets the game run frame by frame until cond holds (at most 20 s of game time). */
	private static void playUntil(Callable<Boolean> cond) throws Exception {
		// The condition is checked before each frame, for at most 1250 frames.
		for (int t = 0; t < 20000; t += 16) {
			if (Boolean.TRUE.equals(cond.call())) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		throw new AssertionError("the game did not get there");
	}

	/** Waits for the app's worker threads while the clock goes on frame by frame (10 s at most). */
	private static void await(Callable<Boolean> cond) throws Exception {
		// The deadline is in real time; each loop advances 16 ms of game time and sleeps 5 ms so
		// worker threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (!Boolean.TRUE.equals(cond.call())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Thread.sleep(5);
		}
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Opens the rankings tab and returns its view. */
	private static View rankTab(MainActivity main) throws Exception {
		main.findViewById(R.id.rankLayout).performClick();
		// The fragment is added and its view created only after the tap has been processed, so
		// both are awaited.
		await(() -> main.getSupportFragmentManager().findFragmentByTag("rank") != null
				&& main.getSupportFragmentManager().findFragmentByTag("rank").getView() != null);
		return main.getSupportFragmentManager().findFragmentByTag("rank").getView();
	}

	private static int seconds(String clock) {
		// Reads "mm:ss", so "01:05" gives 65 seconds; the minutes must take two digits.
		return Integer.parseInt(clock.substring(0, 2)) * 60 + Integer.parseInt(clock.substring(3, 5));
	}

	private MatchWordLevelActivity levels() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The path the app takes is main screen, then word image, then game index, then start
		// button, then level list. The index screen is then paused and stopped.
		main.findViewById(R.id.wordImg).performClick();
		ActivityController<MatchWordIndexActivity> index = Robolectric.buildActivity(MatchWordIndexActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		index.get().findViewById(R.id.startBtn).performClick();
		MatchWordLevelActivity levels = next(index.get(), MatchWordLevelActivity.class);
		index.pause().stop();
		ViewPager pager = (ViewPager) levels.findViewById(R.id.viewPager);
		// Both tabs must be attached and must show rows before any level can be tapped.
		await(() -> pager.getChildCount() == 2 && levelList(levels, MatchWordLevelFragment1.class).getChildCount() > 0
				&& levelList(levels, MatchWordLevelFragment2.class).getChildCount() > 0);
		return levels;
	}

	private static ListView levelList(MatchWordLevelActivity levels, Class<? extends View> tab) {
		ViewPager pager = (ViewPager) levels.findViewById(R.id.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The pager's children are the tab views themselves, and each holds its own list.
			if (tab.isInstance(pager.getChildAt(i))) {
				return (ListView) pager.getChildAt(i).findViewById(R.id.listView);
			}
		}
		throw new AssertionError("no " + tab.getSimpleName());
	}

	/** Taps the level (0-based) on the given tab and returns the game it starts, once the words are stored. */
	private Intent tapLevel(MatchWordLevelActivity levels, Class<? extends View> tab, int level) throws Exception {
		// Each row holds two levels: level 3, for example, is row 1, second image.
		View row = levelList(levels, tab).getChildAt(level / 2);
		row.findViewById(level % 2 == 0 ? R.id.practiceImg1 : R.id.practiceImg2).performClick();
		// `peek` leaves the intent in place; the game starts only after the level's words have
		// been fetched and stored.
		await(() -> shadowOf(levels).peekNextStartedActivity() != null);
		return shadowOf(levels).getNextStartedActivity();
	}

	private <T extends Activity> T openGame(Class<? extends View> tab, int level, Class<T> type) throws Exception {
		return startGame(tapLevel(levels(), tab, level), type);
	}

	/** Starts the game, knowing the sounds of its level's words. */
	private <T extends Activity> T startGame(Intent intent, Class<T> type) {
		// A sound is matched by its full path: external storage, then the app directory, then the
		// stored audio path.
		String levelID = com.alibaba.fastjson.JSON.parseObject(intent.getStringExtra("levelStr")).getString("id");
		String dir = Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory);
		for (Map.Entry<String, String> word : storedWords(levelID).entrySet()) {
			wordBySound.put(DataSource.toDataSource(dir + word.getValue()), word.getKey());
		}
		// These are reset so that `question` does not compare against the previous game's players,
		// word or icon.
		players.clear();
		lastWord = null;
		lastIcon = null;
		ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
		running = started;
		return started.get();
	}

	/** Waits for the next question and returns the word whose sound it plays. */
	private String question(Activity game) throws Exception {
		ImageView play = (ImageView) game.findViewById(R.id.playImg);
		// A question starts its sound with a fresh playing icon; the clock stops while the sound downloads.
		playUntil(() -> play.getDrawable() instanceof AnimationDrawable && play.getDrawable() != lastIcon
				&& game.findViewById(R.id.answerText1).isShown() && !text(game, R.id.answerText1).isEmpty());
		// The icon is remembered so that the next call waits for a new drawable.
		lastIcon = play.getDrawable();
		// The word played must differ from the previous question's word before it is returned.
		hear(() -> playing() != null && !playing().equals(lastWord));
		lastWord = playing();
		return lastWord;
	}

	/** The word the game's player is playing, if it plays one. */
	private String playing() {
		// The first player whose source is one of the level's words decides: its word if it is
		// started, otherwise null.
		for (ShadowMediaPlayer player : players) {
			String word = wordBySound.get(player.getDataSource());
			if (word != null) {
				return player.getState() == ShadowMediaPlayer.State.STARTED ? word : null;
			}
		}
		return null;
	}

	/** Waits with the clock stopped while a word's sound downloads and starts (10 s at most). */
	private static void hear(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!Boolean.TRUE.equals(cond.call())) {
			// The check fails with "no sound" after 10 s of real time; game time does not move
			// while waiting.
			assertTrue("no sound", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private static Set<String> choices(Activity game) {
		Set<String> shown = new HashSet<String>();
		for (int id : new int[] {R.id.answerText1, R.id.answerText2, R.id.answerText3, R.id.answerText4}) {
			shown.add(text(game, id));
		}
		return shown;
	}

	/** The choice that is (or is not) the answer to the word heard: the word itself, or in game 2 its missing letter. */
	private static TextView choice(Activity game, String word, boolean right) {
		String answer = word;
		if (game instanceof MatchWordPractice2Activity) {
			// The position of '_' in the question is the position of the missing letter in the
			// word.
			answer = String.valueOf(word.charAt(text(game, R.id.questionText).indexOf('_')));
		}
		for (int id : new int[] {R.id.answerText1, R.id.answerText2, R.id.answerText3, R.id.answerText4}) {
			// The first slot whose match with the answer equals `right` is returned: the answer
			// itself, or the first wrong choice.
			if (text(game, id).equals(answer) == right) {
				return (TextView) game.findViewById(id);
			}
		}
		throw new AssertionError("no such choice");
	}

	private static void answer(Activity game, String word, boolean right) {
		choice(game, word, right).performClick();
	}

	private static Intent finishIntent(Activity game) throws Exception {
		// Frames are played until the game starts another screen, which must be the finish screen.
		playUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(MatchWordPracticeFinishActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** word -> audioPath of the level's words in t_match_word. */
	private static Map<String, String> storedWords(String levelID) {
		return stored(levelID, "audioPath");
	}

	/** word -> id of the level's words in t_match_word. */
	private static Map<String, String> storedIds(String levelID) {
		return stored(levelID, "id");
	}

	private static Map<String, String> stored(String levelID, String column) {
		Map<String, String> words = new HashMap<String, String>();
		Cursor c = new DataBaseHelper(context(), null).getReadableDatabase()
				.rawQuery("select word," + column + " from t_match_word where levelID=?", new String[] {levelID});
		while (c.moveToNext()) {
			words.put(c.getString(0), c.getString(1));
		}
		c.close();
		return words;
	}

	/** wordID -> rightTime of this user in t_match_word_user. */
	private Map<String, Integer> rightTimes() {
		Map<String, Integer> times = new HashMap<String, Integer>();
		Cursor c = new DataBaseHelper(context(), null).getReadableDatabase()
				.rawQuery("select wordID,rightTime from t_match_word_user where userID=?", new String[] {user.getString("id")});
		while (c.moveToNext()) {
			times.put(c.getString(0), c.getInt(1));
		}
		c.close();
		return times;
	}

	/** How many of the server's users have more than value in the field. */
	private static int above(String field, int value) {
		int n = 0;
		for (JSONObject u : server.users.values()) {
			// Only a strictly greater value counts, so a user with the same value does not push
			// the rank down.
			n += u.getIntValue(field) > value ? 1 : 0;
		}
		return n;
	}

	private static MainRankingScoreFragmentAdapter rows(ListView list) {
		// The list's adapter wraps the row adapter together with its header and footer.
		return (MainRankingScoreFragmentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Drags the list down from its top and lets go. */
	private static void pull(ListView list) {
		long now = SystemClock.uptimeMillis();
		// The touch goes down at y 10, moves in steps of 50 from 60 to 610, and comes up at 610,
		// with event times offset from now.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 60; y <= 610; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 10, 610, 0));
	}
}
