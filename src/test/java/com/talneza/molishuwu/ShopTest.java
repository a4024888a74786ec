/*
 * Robolectric tests for the package and sell dialog, the shop menu, the scene shop, the puzzle,
 * the lucky wheel, the enjoy menu and the scene viewer, run against the stub server from AppTest.
 * Each test signs in through home() or signIn(), which sets the shared user record, then sets up
 * state with post() and reaches its screen through the open helpers, which wait for loaded
 * content. touch() and drag() send finger gestures and let the main looper's clock run forward.
 * Server prices, routes and the ApplicationAttrs switch are shared between tests, so tests that
 * change a price or route put it back in a finally block.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.activity.MainEnjoyActivity;
import com.talneza.molishuwu.activity.MainEnjoyLuckyActivity;
import com.talneza.molishuwu.activity.MainEnjoyPuzzleActivity;
import com.talneza.molishuwu.activity.MainPackageActivity;
import com.talneza.molishuwu.activity.MainPackageSceneActivity;
import com.talneza.molishuwu.model.MainPackageScene;
import com.talneza.molishuwu.model.MainPackageScenePart;
import com.talneza.molishuwu.model.YxbSwitch;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.weidgets.HorizontalListView;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.talneza.yixiaobu.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The package, the shop menu, the scene shop, the puzzle, the lucky wheel and the enjoy menu. */
public class ShopTest extends AppTest {

	/**
	 * Store IDs of the test items, used with post() and as keys into server.items and held(); the
	 * sell tests derive batch sizes from the coin values noted beside them.
	 */
	private static final String APPLE = "00000000000000000001"; // sells for 0.5
	private static final String BANANA = "00000000000000000002"; // 1.0
	private static final String STAR = "00000000000000000003"; // 1.5
	private static final String FLOWER = "00000000000000000004"; // 2.0
	/**
	 * Scene IDs; SCENE2 is the scene the bean store must show when opened from the puzzle's second
	 * page, and SCENE1 is used to re-read part states.
	 */
	private static final String SCENE1 = "00000000000000010001";
	private static final String SCENE2 = "00000000000000010002";

	/**
	 * Set by signIn() and read as the server's record for the signed-in user: tests assert its
	 * coinNum and items after app actions and write coinNum to set up cases, so it must be
	 * assigned before held() or any such write.
	 */
	private JSONObject user;

	/** Signs in, opens the main screen on its home tab and taps one of the home buttons. */
	private MainActivity home(int button) throws Exception {
		// Sign-in comes first because the main screen and post() both act as this user.
		user = signIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home buttons exist only once the home tab has loaded, so the click waits for them.
		waitFor(() -> main.findViewById(button) != null);
		main.findViewById(button).performClick();
		return main;
	}

	private MainPackageActivity openPackage() throws Exception {
		MainPackageActivity pack = next(home(R.id.shopImg), MainPackageActivity.class);
		// coinText reads 0 and numText1 stays hidden until the package data arrives, so both are
		// waited on before a test reads any count.
		waitFor(() -> !"0".equals(text(pack, R.id.coinText)) && pack.findViewById(R.id.numText1).isShown());
		return pack;
	}

	/** Package screen -> shop menu -> scene shop, with the first scene's parts listed. */
	private MainPackageActivity openSceneShop() throws Exception {
		MainPackageActivity pack = openPackage();
		pack.findViewById(R.id.rightImg).performClick();
		pack.getShopFragment().findViewById(R.id.puzzleImg).performClick();
		// Five parts and a first row only hold for the first scene's part list; the second scene
		// has four parts.
		waitFor(() -> pack.getSceneFragment().getPartAdapter().getDataList().size() == 5 && part(pack, R.id.numText1) != null);
		return pack;
	}

	private MainEnjoyPuzzleActivity openPuzzle() throws Exception {
		MainEnjoyActivity enjoy = next(home(R.id.enjoyImg), MainEnjoyActivity.class);
		enjoy.findViewById(R.id.puzzleImg).performClick();
		MainEnjoyPuzzleActivity puzzle = next(enjoy, MainEnjoyPuzzleActivity.class);
		// The scene layout gets its children once the scene is built, and a showing dialog means
		// loading has not finished.
		waitFor(() -> ((ViewGroup) puzzle.findViewById(R.id.mainLayout)).getChildCount() > 0 && !dialogShowing());
		return puzzle;
	}

	private MainEnjoyLuckyActivity openWheel() throws Exception {
		MainEnjoyActivity enjoy = next(home(R.id.enjoyImg), MainEnjoyActivity.class);
		enjoy.findViewById(R.id.luckyImg).performClick();
		MainEnjoyLuckyActivity wheel = next(enjoy, MainEnjoyLuckyActivity.class);
		// The coin count reads 0 until the wheel's data has loaded.
		waitFor(() -> !"0".equals(text(wheel, R.id.coinText)));
		return wheel;
	}

	private static boolean dialogShowing() {
		// No dialog may have been shown yet in this test, so null counts as not showing.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** A view in the scene shop: of its first part row, or the list footer. */
	private static View part(MainPackageActivity pack, int id) {
		// The fragment finds the first match, so an id repeated in each row resolves to the first
		// part row.
		return pack.getSceneFragment().findViewById(id);
	}

	/** Posts to the server as the signed-in app does. */
	private static JSONObject post(String path, Object... kv) throws Exception {
		// Arguments alternate key and value: ("storeID", APPLE, "num", 2) gives two entries; an
		// odd count throws ArrayIndexOutOfBoundsException on the last key.
		Map<String, Object> params = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			params.put((String) kv[i], kv[i + 1]);
		}
		// Callers read the reply's "msg" field, which several of them parse again as JSON.
		return JSON.parseObject(new MainService().post(context(), path, params));
	}

	private int held(String item) {
		// fastjson's getIntValue gives 0 for a missing key, so an item never owned reads as 0.
		return user.getJSONObject("items").getIntValue(item);
	}

	private static void idle(long ms) {
		// Runs the main looper's tasks that fall due within ms, which is how long presses, spins
		// and animations are let through.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void touch(View target, int action, float x, float y) {
		// Down time and event time are both now, with no meta state; the caller recycles the event
		// once dispatched.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
		// A short idle lets work posted by this event run before the next one arrives.
		idle(20);
	}

	private static int[] centre(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// Adds half the size to the top-left on screen: a 100x60 view at (40,200) gives (90,230).
		return new int[] {at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
	}

	/**
	 * Long-presses the view's visible part (through the window, as a finger would), waits for the drag copy,
	 * moves the finger until the copy's centre is over the target and lifts it, then lets the animation end.
	 */
	private static void drag(Activity a, View from, View copy, int[] target) {
		View root = a.getWindow().getDecorView();
		Rect seen = new Rect();
		from.getGlobalVisibleRect(seen);
		// The centre of the visible rect is used so the press lands on the shown part of a view
		// that is partly clipped, such as a strip thumbnail.
		int[] down = {seen.centerX(), seen.centerY()};
		touch(root, MotionEvent.ACTION_DOWN, down[0], down[1]);
		// 800 ms is past Android's default long-press timeout, so the press becomes a drag and the
		// copy appears.
		idle(800);
		// A first move on the same spot places the copy under the finger before its centre is
		// measured.
		touch(root, MotionEvent.ACTION_MOVE, down[0], down[1]);
		int[] c = centre(copy);
		// The finger moves by target minus copy centre, so the copy moves the same amount: copy at
		// (120,300) and target (400,300) shift the finger 280 px right.
		touch(root, MotionEvent.ACTION_MOVE, down[0] + target[0] - c[0], down[1] + target[1] - c[1]);
		touch(root, MotionEvent.ACTION_UP, down[0] + target[0] - c[0], down[1] + target[1] - c[1]);
		// Gives the drop animation time to finish before the caller checks progress.
		idle(1000);
	}

	private static SharedPreferences puzzlePrefs() {
		// Holds one boolean per part under the key "userId_partId": true once placed in the
		// puzzle.
		return context().getSharedPreferences("EnjoyPuzzle", Context.MODE_PRIVATE);
	}

	// ---- job 1: the package screen ----

	@Test
	public void packageListsItemsAndSellsABatch() throws Exception {
		// The signed-in user starts with 100 coins and 3 flowers.
		MainPackageActivity pack = openPackage();
		assertEquals("100", text(pack, R.id.coinText));
		assertEquals("3", text(pack, R.id.numText4));

		pack.findViewById(R.id.layout4).performClick(); // the flower, 2 coins each: batches of one
		Dialog sell = ShadowDialog.getLatestDialog();
		assertEquals("小花", text(sell, R.id.nameText));
		// The dialog opens at one batch out of the held count.
		assertEquals("1/3", text(sell, R.id.totalText));
		assertEquals("x 2", text(sell, R.id.coinText));
		// Two adds and one remove leave two batches: 2/3 and 2 x 2 = 4 coins.
		sell.findViewById(R.id.addImg).performClick();
		sell.findViewById(R.id.addImg).performClick();
		sell.findViewById(R.id.deImg).performClick();
		assertEquals("2/3", text(sell, R.id.totalText));
		assertEquals("x 4", text(sell, R.id.coinText));
		sell.findViewById(R.id.okImg).performClick();

		// The sale gives 100 + 4 = 104 coins and leaves 3 - 2 = 1 flower.
		waitForToast(R.string.MainPackageAlertSellOK);
		waitFor(() -> "104".equals(text(pack, R.id.coinText)));
		assertEquals("1", text(pack, R.id.numText4));
		assertFalse(sell.isShowing());
		// The user record shows the server applied the sale as well.
		assertEquals(104, user.getIntValue("coinNum"));
		assertEquals(1, held(FLOWER));
	}

	@Test
	public void sellBatchIsTheSmallestCountWorthWholeCoins() throws Exception {
		MainPackageActivity pack = openPackage();
		// After this post the package shows 10 stars; getData() reloads because the screen does
		// not see posts made outside it.
		post("/data/itemStore/setStoreItem", "levelID", "L1", "storeID", STAR, "num", 7, "type", 6);
		pack.getItemFragment().getData();
		waitFor(() -> "10".equals(text(pack, R.id.numText3)));

		pack.findViewById(R.id.layout3).performClick(); // 10 stars at 1.5: batches of 2 worth 3 coins
		Dialog sell = ShadowDialog.getLatestDialog();
		// The batch is the smallest count worth whole coins: 1 x 1.5 = 1.5, 2 x 1.5 = 3, so it
		// starts at 2 and 3 coins.
		assertEquals("2/10", text(sell, R.id.totalText));
		assertEquals("x 3", text(sell, R.id.coinText));
		// Removing below one batch is ignored.
		sell.findViewById(R.id.deImg).performClick();
		assertEquals("2/10", text(sell, R.id.totalText));
		// Four adds reach 4, 6, 8, 10; the fifth stays at 10 because the held count caps it, and
		// 10 x 1.5 = 15 coins.
		for (int i = 0; i < 5; i++) {
			sell.findViewById(R.id.addImg).performClick();
		}
		assertEquals("10/10", text(sell, R.id.totalText));
		assertEquals("x 15", text(sell, R.id.coinText));
		sell.findViewById(R.id.okImg).performClick();
		// 100 + 15 = 115.
		waitFor(() -> "115".equals(text(pack, R.id.coinText)));
		assertEquals(0, held(STAR));

		pack.findViewById(R.id.layout1).performClick(); // 3 apples at 0.5: batches of 2
		sell = ShadowDialog.getLatestDialog();
		// Two apples at 0.5 give 1 coin.
		assertEquals("2/3", text(sell, R.id.totalText));
		assertEquals("x 1", text(sell, R.id.coinText));
		// 2 + 2 = 4 is more than the 3 held, so the count stays.
		sell.findViewById(R.id.addImg).performClick();
		assertEquals("2/3", text(sell, R.id.totalText));
		// The server now holds 1 apple while the dialog still offers 2, so confirming draws the
		// not-enough toast and sells nothing.
		post("/data/itemStore/sellStoreItem", "storeID", APPLE, "num", 2); // sold elsewhere meanwhile
		sell.findViewById(R.id.okImg).performClick();
		waitForToast(R.string.MainPackageAlertSellNoNum);
		assertEquals(1, held(APPLE));

		pack.getItemFragment().getData();
		waitFor(() -> "1".equals(text(pack, R.id.numText1)));
		sell.dismiss();
		pack.findViewById(R.id.layout1).performClick(); // one apple is less than a batch
		// The toast is formatted with the batch size 2, the item's name and the held count 1.
		assertEquals(context().getString(R.string.MainPackageLess, 2, "苹果", 1), toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		server.items.get(BANANA).put("coinNum", 0.29); // 0.29 * 100 is just under 29 in floating point
		try {
			// 97 more bananas bring the package count to 100.
			post("/data/itemStore/setStoreItem", "levelID", "L1", "storeID", BANANA, "num", 97, "type", 6);
			pack.getItemFragment().getData();
			waitFor(() -> "100".equals(text(pack, R.id.numText2)));
			pack.findViewById(R.id.layout2).performClick(); // batches of 100 worth 29 coins
			sell = ShadowDialog.getLatestDialog();
			// 100 is the first count for which 0.29 x n is whole, so the test expects a batch of
			// 100 worth 29 even though 0.29 x 100 comes out just under 29.
			assertEquals("100/100", text(sell, R.id.totalText));
			assertEquals("x 29", text(sell, R.id.coinText));
			// Coins are read before the sale because the earlier sales in this test changed them.
			int coins = user.getIntValue("coinNum");
			sell.findViewById(R.id.okImg).performClick();
			waitFor(() -> String.valueOf(coins + 29).equals(text(pack, R.id.coinText)));
			assertEquals(0, held(BANANA));
		} finally {
			// server.items is shared by later tests, so the price is put back even when an
			// assertion fails.
			server.items.get(BANANA).put("coinNum", 1.0);
		}
	}

	// ---- job 2: the shop menu ----

	@Test
	public void shopMenuOpensSceneShopAndWheelByTheSwitch() throws Exception {
		MainPackageActivity pack = openPackage();
		// rightImg opens the shop menu, from which puzzleImg opens the scene shop and returnImg
		// goes back.
		pack.findViewById(R.id.rightImg).performClick();
		assertTrue(pack.getShopFragment().isShown());
		pack.getShopFragment().findViewById(R.id.puzzleImg).performClick();
		assertTrue(pack.getSceneFragment().isShown());
		pack.getSceneFragment().findViewById(R.id.returnImg).performClick();
		assertTrue(pack.getShopFragment().isShown());

		pack.getShopFragment().findViewById(R.id.luckyImg).performClick();
		// With the default switch the wheel button starts the wheel screen.
		assertEquals(MainEnjoyLuckyActivity.class.getName(),
				shadowOf(pack).getNextStartedActivity().getComponent().getClassName());

		// With lucky set to 0 the button shows the switch's description as a toast and starts
		// nothing; the assertNull works because getNextStartedActivity already took the earlier
		// start.
		YxbSwitch off = new YxbSwitch();
		off.setLucky(0);
		off.setLucky_description("转盘维护中");
		ApplicationAttrs.getInstance().setYxbSwitch(off);
		pack.getShopFragment().findViewById(R.id.luckyImg).performClick();
		assertEquals("转盘维护中", toast());
		assertNull(shadowOf(pack).getNextStartedActivity());
	}

	// ---- job 3: the scene shop ----

	@Test
	public void sceneShopBuysPartsAndOpensThePuzzle() throws Exception {
		MainPackageActivity pack = openSceneShop();
		// Two scenes are listed; the first row shows 5, the price later taken off the 100 coins.
		assertEquals(2, pack.getSceneFragment().getAdapter().getCount());
		assertEquals("5", ((TextView) part(pack, R.id.numText1)).getText().toString());
		assertEquals(View.GONE, part(pack, R.id.buyedImg1).getVisibility());

		part(pack, R.id.layout1).performClick();
		// The confirm dialog's coin option pays for the part.
		ShadowDialog.getLatestDialog().findViewById(R.id.coinLayout).performClick();
		waitForToast(R.string.MainPackageSceneBuyAlertYes);
		waitFor(() -> part(pack, R.id.buyedImg1).getVisibility() == View.VISIBLE);
		// 100 - 5 = 95.
		assertEquals("95", text(pack, R.id.coinText));
		assertEquals(95, user.getIntValue("coinNum"));

		// A bought part shows the already-bought toast and opens no dialog.
		part(pack, R.id.layout1).performClick();
		assertEquals(context().getString(R.string.MainPackageSceneBuyAlertYesed), toast());

		// 9 coins is one below the second part's price of 10, so the purchase is refused and
		// nothing changes.
		user.put("coinNum", 9);
		part(pack, R.id.layout2).performClick(); // price 10
		ShadowDialog.getLatestDialog().findViewById(R.id.coinLayout).performClick();
		waitForToast(R.string.MainPackageSceneBuyAlertNoPrice);
		assertEquals(9, user.getIntValue("coinNum"));
		assertEquals(View.GONE, part(pack, R.id.buyedImg2).getVisibility());

		HorizontalListView thumbs = pack.getSceneFragment().getThumbList();
		// Choosing the second scene reloads the list to its four parts, whose first row shows 8.
		thumbs.performItemClick(thumbs.getChildAt(1), 1, 0); // the second scene
		waitFor(() -> pack.getSceneFragment().getPartAdapter().getDataList().size() == 4);
		waitFor(() -> "8".equals(((TextView) part(pack, R.id.numText1)).getText().toString()));

		part(pack, R.id.goEnjoyImg).performClick();
		Intent puzzle = shadowOf(pack).getNextStartedActivity();
		assertEquals(MainEnjoyPuzzleActivity.class.getName(), puzzle.getComponent().getClassName());
		// The puzzle is asked to open at position 1, the index of the chosen scene.
		assertEquals(1, puzzle.getIntExtra("position", -1));
	}

	@Test
	public void beanStoreShowsThePuzzleSceneAndReturnsToIt() throws Exception {
		MainEnjoyPuzzleActivity puzzle = openPuzzle();
		// rightImg moves the puzzle to the next scene; leftImg shows only away from the first
		// scene.
		puzzle.findViewById(R.id.rightImg).performClick();
		waitFor(() -> !dialogShowing() && puzzle.findViewById(R.id.leftImg).isShown());
		puzzle.findViewById(R.id.beanStoreBtn).performClick();
		MainPackageActivity pack = next(puzzle, MainPackageActivity.class);

		// Opened from the puzzle, the package goes straight to the scene shop with no way back to
		// the menu.
		assertTrue(pack.getSceneFragment().isShown());
		assertEquals(View.GONE, pack.getSceneFragment().findViewById(R.id.returnImg).getVisibility());
		waitFor(() -> pack.getSceneFragment().getPartAdapter().getDataList().size() == 4);
		// Only the puzzle's current scene, SCENE2, is listed.
		assertEquals(1, pack.getSceneFragment().getAdapter().getCount());
		assertEquals(SCENE2, pack.getSceneFragment().getAdapter().getItem(0).getId());

		// Here goEnjoy finishes the package screen, returning to the puzzle below it, rather than
		// starting another puzzle.
		part(pack, R.id.goEnjoyImg).performClick();
		assertTrue(pack.isFinishing());
		assertNull(shadowOf(pack).getNextStartedActivity());
	}

	// ---- job 4: the puzzle ----

	@Test
	public void puzzlePlacesABoughtPartAndTakesItOff() throws Exception {
		MainEnjoyActivity enjoy = next(home(R.id.enjoyImg), MainEnjoyActivity.class);
		// Two parts of the first scene are bought before the puzzle opens, so it loads them as
		// owned.
		post("/data/itemScene/buySceneItemPart", "partID", "00000000000000010101");
		post("/data/itemScene/buySceneItemPart", "partID", "00000000000000010103");
		enjoy.findViewById(R.id.puzzleImg).performClick();
		MainEnjoyPuzzleActivity puzzle = next(enjoy, MainEnjoyPuzzleActivity.class);
		HorizontalListView strip = (HorizontalListView) puzzle.findViewById(R.id.thumbList);
		ViewGroup scene = (ViewGroup) puzzle.findViewById(R.id.mainLayout);
		RoundProgressBar progress = (RoundProgressBar) puzzle.findViewById(R.id.progressBar);
		// The strip shows the two owned parts; the scene holds the background plus two part views,
		// which must be laid out before the drag measures them.
		waitFor(() -> strip.getChildCount() == 2 && scene.getChildCount() == 3 && scene.getChildAt(1).getWidth() > 0
				&& scene.getChildAt(2).getWidth() > 0);
		idle(200); // the strip is rebuilt 100 ms after the parts arrive
		// The maximum counts all 5 parts of the first scene, bought or not; progress counts only
		// placed parts.
		assertEquals(5, progress.getMax());
		assertEquals(0, progress.getProgress());
		// The first scene has no previous scene.
		assertFalse(puzzle.findViewById(R.id.leftImg).isShown());

		// The key joins the user id and part id as the puzzle saves them.
		String key = user.getString("id") + "_" + ((MainPackageScenePart) strip.getAdapter().getItem(0)).getId();
		// Child 0 is the background, so child 1 is taken as the slot for the first strip item.
		View slot = scene.getChildAt(1);
		drag(puzzle, strip.getChildAt(0).findViewById(R.id.itemImg), puzzle.findViewById(R.id.animationImg), centre(slot));
		assertEquals(1, progress.getProgress());
		assertTrue(puzzlePrefs().getBoolean(key, false));
		// The thumbnail gets its used mark once the part is placed.
		waitFor(() -> strip.getChildAt(0).findViewById(R.id.usedImg).isShown());

		// Dragging the placed part 200 px below its slot, with animationDownImg as the copy, takes
		// it off the scene.
		int[] below = centre(slot);
		below[1] += 200;
		drag(puzzle, slot, puzzle.findViewById(R.id.animationDownImg), below);
		assertEquals(0, progress.getProgress());
		// A default of true means this passes only if false was actually stored.
		assertFalse(puzzlePrefs().getBoolean(key, true));

		// The second scene has 4 parts, none owned, so the strip is empty, and as the last scene
		// it hides rightImg.
		puzzle.findViewById(R.id.rightImg).performClick();
		waitFor(() -> !dialogShowing() && puzzle.findViewById(R.id.leftImg).isShown());
		assertFalse(puzzle.findViewById(R.id.rightImg).isShown());
		assertEquals(4, progress.getMax());
		assertEquals(0, strip.getChildCount());
		// Going back to the first scene brings its two thumbnails back.
		puzzle.findViewById(R.id.leftImg).performClick();
		waitFor(() -> !dialogShowing() && strip.getChildCount() == 2);
	}

	@Test
	public void puzzleCountsPlacedPartsFinishesAndReplays() throws Exception {
		MainEnjoyActivity enjoy = next(home(R.id.enjoyImg), MainEnjoyActivity.class);
		// The four parts of the second scene.
		String[] parts = {"00000000000000010201", "00000000000000010202", "00000000000000010203", "00000000000000010204"};
		SharedPreferences.Editor placed = puzzlePrefs().edit();
		for (int i = 0; i < parts.length; i++) {
			post("/data/itemScene/buySceneItemPart", "partID", parts[i]);
			// Only the first part is stored as unplaced, so three count as placed.
			placed.putBoolean(user.getString("id") + "_" + parts[i], i > 0);
		}
		// commit() writes synchronously, so the puzzle reads these flags when it opens.
		placed.commit();
		enjoy.findViewById(R.id.puzzleImg).performClick();
		MainEnjoyPuzzleActivity puzzle = next(enjoy, MainEnjoyPuzzleActivity.class);
		// rightImg shows once loading is done; the click moves to the second scene.
		waitFor(() -> !dialogShowing() && puzzle.findViewById(R.id.rightImg).isShown());
		puzzle.findViewById(R.id.rightImg).performClick();
		ViewGroup strip = (ViewGroup) puzzle.findViewById(R.id.thumbList);
		ViewGroup scene = (ViewGroup) puzzle.findViewById(R.id.mainLayout);
		RoundProgressBar progress = (RoundProgressBar) puzzle.findViewById(R.id.progressBar);
		waitFor(() -> strip.getChildCount() == 4 && scene.getChildCount() == 5);
		// 3 of 4 placed; replayImg stays hidden until every part is placed.
		assertEquals(4, progress.getMax());
		assertEquals(3, progress.getProgress());
		assertFalse(puzzle.findViewById(R.id.replayImg).isShown());

		// The one thumbnail without a used mark is the unplaced part; the loop keeps the last
		// match, and there is only one.
		int free = -1;
		for (int i = 0; i < 4; i++) {
			if (!strip.getChildAt(i).findViewById(R.id.usedImg).isShown()) {
				free = i;
			}
		}
		// +1 skips the background child.
		View slot = scene.getChildAt(free + 1);
		waitFor(() -> slot.getWidth() > 0);
		// Lets the strip rebuild that follows the parts' arrival finish.
		idle(200);
		drag(puzzle, strip.getChildAt(free).findViewById(R.id.itemImg), puzzle.findViewById(R.id.animationImg), centre(slot));
		// parts[0] was the only unplaced part, so its flag is now stored true and the full count
		// shows replayImg.
		assertEquals(4, progress.getProgress());
		assertTrue(puzzlePrefs().getBoolean(user.getString("id") + "_" + parts[0], false));
		assertTrue(puzzle.findViewById(R.id.replayImg).isShown());

		// Replay resets progress and stores every part's flag as false.
		puzzle.findViewById(R.id.replayImg).performClick();
		assertEquals(0, progress.getProgress());
		assertFalse(puzzle.findViewById(R.id.replayImg).isShown());
		for (String p : parts) {
			assertFalse(puzzlePrefs().getBoolean(user.getString("id") + "_" + p, true));
		}
	}

	@Test
	public void beanStoreWaitsForTheScenes() throws Exception {
		String path = "/data/itemScene/getSceneItem";
		// The real handler is kept so it can be put back; the stub reply carries state 1, a
		// refusal.
		StubServer.Handler served = routes().get(path);
		server.route(path, call -> StubServer.state(1, "refused"));
		try {
			MainEnjoyActivity enjoy = next(home(R.id.enjoyImg), MainEnjoyActivity.class);
			enjoy.findViewById(R.id.puzzleImg).performClick();
			MainEnjoyPuzzleActivity puzzle = next(enjoy, MainEnjoyPuzzleActivity.class);
			// The refused scene list ends in the failure toast.
			waitForToast(R.string.toastFailed);
			// With no scenes loaded the bean store button starts nothing.
			puzzle.findViewById(R.id.beanStoreBtn).performClick();
			assertNull(shadowOf(puzzle).getNextStartedActivity());
		} finally {
			// Routes are shared with later tests, so the real handler goes back even on failure.
			server.route(path, served);
		}
	}

	@Test
	public void puzzlePlacesAPartThatLoadsBeforeTheBackground() throws Exception {
		MainEnjoyActivity enjoy = next(home(R.id.enjoyImg), MainEnjoyActivity.class);
		// One owned part of the first scene.
		post("/data/itemScene/buySceneItemPart", "partID", "00000000000000010101");
		enjoy.findViewById(R.id.puzzleImg).performClick();
		MainEnjoyPuzzleActivity first = next(enjoy, MainEnjoyPuzzleActivity.class);
		ViewGroup firstScene = (ViewGroup) first.findViewById(R.id.mainLayout);
		// The first puzzle loads the background and the part, leaving both in the image loader's
		// memory cache.
		waitFor(() -> firstScene.getChildCount() == 2 && firstScene.getChildAt(1).getWidth() > 0);

		// the part is in the memory cache now; the background must come again, and waits
		ImageLoader loader = ImageLoader.getInstance();
		// Only the background's URL is evicted, so on the next open the part can show from memory
		// while the paused loader holds the background back.
		MemoryCacheUtils.removeFromCache(context().getString(R.string.appIpUpload) + "/scene/1/bg.png", loader.getMemoryCache());
		loader.pause();
		try {
			enjoy.findViewById(R.id.puzzleImg).performClick();
			MainEnjoyPuzzleActivity puzzle = next(enjoy, MainEnjoyPuzzleActivity.class);
			ViewGroup scene = (ViewGroup) puzzle.findViewById(R.id.mainLayout);
			// The part view exists while the background is still waiting.
			waitFor(() -> scene.getChildCount() == 2 && !dialogShowing());
			loader.resume();
			// Once the background has a height, the part's width is changed from WRAP_CONTENT to a
			// size worked out from the background.
			waitFor(() -> scene.getChildAt(0).getHeight() > 0 && scene.getChildAt(1).getLayoutParams().width != ViewGroup.LayoutParams.WRAP_CONTENT);
			// placed by the background's ratios, so inside the scene
			ViewGroup.MarginLayoutParams part = (ViewGroup.MarginLayoutParams) scene.getChildAt(1).getLayoutParams();
			assertTrue(part.width > 0 && part.width <= scene.getWidth() && part.leftMargin < scene.getWidth());
			assertTrue(part.height > 0 && part.height <= scene.getHeight() && part.topMargin < scene.getHeight());
		} finally {
			// ImageLoader is a singleton used by later tests, so it is resumed even when an
			// assertion fails.
			loader.resume();
		}
	}

	// ---- job 5: the lucky wheel ----

	@Test
	public void wheelSpinsToTheServersPrize() throws Exception {
		MainEnjoyLuckyActivity wheel = openWheel();
		// 100 coins and 5 draws left at 10 coins each.
		assertEquals("100", text(wheel, R.id.coinText));
		assertEquals(context().getString(R.string.MainEnjoyLuckyNum, 5, context().getString(R.string.MainEnjoyLuckyCoin, 10)),
				text(wheel, R.id.costText));
		// A copy of the item counts from before the spin, to find which item the prize raised.
		JSONObject before = (JSONObject) user.getJSONObject("items").clone();

		View point = wheel.findViewById(R.id.point);
		// A 200 px horizontal swipe on the pointer starts a spin; 6000 ms lets it stop and the
		// prize dialog open.
		touch(point, MotionEvent.ACTION_DOWN, 100, 100);
		touch(point, MotionEvent.ACTION_UP, 300, 100);
		idle(6000);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.nameText) != null);
		String prize = null;
		// The prize is the item whose count rose by exactly one; the loop keeps the last match.
		for (String id : server.items.keySet()) {
			if (held(id) == before.getIntValue(id) + 1) {
				prize = server.items.get(id).getString("itemName");
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(prize, text(dialog, R.id.nameText));
		// One draw costs 10: 100 - 10 = 90 coins and 5 - 1 = 4 draws.
		assertEquals(90, user.getIntValue("coinNum"));
		waitFor(() -> "90".equals(text(wheel, R.id.coinText)));
		assertEquals(context().getString(R.string.MainEnjoyLuckyNum, 4, context().getString(R.string.MainEnjoyLuckyCoin, 10)),
				text(wheel, R.id.costText));

		// The OK button closes the dialog and names the prize in a toast.
		dialog.findViewById(R.id.okImg).performClick();
		assertEquals(context().getString(R.string.MainEnjoyLuckyCoinOk, prize), toast());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void wheelRefusesWithoutDrawsOrCoins() throws Exception {
		user = signIn();
		// Five draws made straight through the server, each asking for six prizes and saving the
		// one at resultIndex; 5 x 10 coins leaves 50.
		for (int i = 0; i < 5; i++) {
			JSONObject w = JSON.parseObject(post("/data/itemStore/getLuckDrawStoreItemAndPrice", "prizesNumber", 6).getString("msg"));
			post("/data/itemStore/saveLuck", "storeID",
					w.getJSONArray("randomStoreItemList").getJSONObject(w.getIntValue("resultIndex")).getString("itemStoreId"));
		}
		assertEquals(50, user.getIntValue("coinNum"));
		// The wheel is built directly, without the menus.
		MainEnjoyLuckyActivity wheel = Robolectric.buildActivity(MainEnjoyLuckyActivity.class).setup().get();
		waitFor(() -> "50".equals(text(wheel, R.id.coinText)));
		View point = wheel.findViewById(R.id.point);
		touch(point, MotionEvent.ACTION_DOWN, 100, 100);
		touch(point, MotionEvent.ACTION_UP, 300, 100);
		// With no draws left the swipe draws a toast instead of a spin.
		assertEquals(context().getString(R.string.MainEnjoyLuckyNumNone), toast());

		// A new sign-in with coins set to 9, one below the 10-coin price.
		user = signIn();
		user.put("coinNum", 9);
		MainEnjoyLuckyActivity poor = Robolectric.buildActivity(MainEnjoyLuckyActivity.class).setup().get();
		waitFor(() -> "9".equals(text(poor, R.id.coinText)));
		point = poor.findViewById(R.id.point);
		touch(point, MotionEvent.ACTION_DOWN, 100, 100);
		touch(point, MotionEvent.ACTION_UP, 300, 100);
		// After idling past a spin's length the coins are still 9, so nothing was charged.
		assertEquals(context().getString(R.string.MainEnjoyLuckyCoinLess), toast());
		idle(6000);
		assertEquals(9, user.getIntValue("coinNum"));
	}

	@Test
	public void wheelClosesOnARefusalAndIgnoresALateReply() throws Exception {
		String path = "/data/itemStore/getLuckDrawStoreItemAndPrice";
		StubServer.Handler served = routes().get(path);
		// Wraps the real handler and passes its reply on with state forced to 1, a refusal.
		server.route(path, call -> {
			JSONObject reply = (JSONObject) served.handle(call);
			reply.put("state", 1);
			return reply;
		});
		try {
			MainEnjoyActivity enjoy = next(home(R.id.enjoyImg), MainEnjoyActivity.class);
			enjoy.findViewById(R.id.luckyImg).performClick();
			MainEnjoyLuckyActivity wheel = next(enjoy, MainEnjoyLuckyActivity.class);
			// On the refusal the wheel shows the failure toast and finishes.
			waitForToast(R.string.toastFailed);
			assertTrue(wheel.isFinishing());
		} finally {
			// The real handler goes back before the second case, which wraps it again.
			server.route(path, served);
		}

		// The latch holds the prize reply until the wheel is destroyed; the 5 s bound keeps the
		// stub server's thread from waiting forever.
		CountDownLatch closed = new CountDownLatch(1);
		server.route(path, call -> {
			closed.await(5, TimeUnit.SECONDS);
			return served.handle(call);
		});
		try {
			// closed (e.g. turned) before the prizes arrive
			Robolectric.buildActivity(MainEnjoyLuckyActivity.class).setup().pause().stop().destroy();
			// Releasing the reply after destroy and then idling lets the late reply's handling run
			// with the wheel already gone.
			closed.countDown();
			idleAfter();
		} finally {
			// Restores the real route for later tests.
			server.route(path, served);
		}
	}

	// ---- job 6: the enjoy menu ----

	@Test
	public void enjoyMenuOpensPuzzleAndWheel() throws Exception {
		// With the default switch both buttons start their screens.
		MainEnjoyActivity enjoy = next(home(R.id.enjoyImg), MainEnjoyActivity.class);
		enjoy.findViewById(R.id.puzzleImg).performClick();
		assertEquals(MainEnjoyPuzzleActivity.class.getName(), shadowOf(enjoy).getNextStartedActivity().getComponent().getClassName());
		enjoy.findViewById(R.id.luckyImg).performClick();
		assertEquals(MainEnjoyLuckyActivity.class.getName(), shadowOf(enjoy).getNextStartedActivity().getComponent().getClassName());

		// Switched off, the wheel button shows the description as a toast and starts nothing.
		YxbSwitch off = new YxbSwitch();
		off.setLucky(0);
		off.setLucky_description("转盘维护中");
		ApplicationAttrs.getInstance().setYxbSwitch(off);
		enjoy.findViewById(R.id.luckyImg).performClick();
		assertEquals("转盘维护中", toast());
		assertNull(shadowOf(enjoy).getNextStartedActivity());
		// returnBtn finishes the enjoy menu.
		enjoy.findViewById(R.id.returnBtn).performClick();
		assertTrue(enjoy.isFinishing());
	}

	// ---- job 7: the scene viewer ----

	@Test
	public void sceneViewerBuysAPartByTap() throws Exception {
		user = signIn();
		// The first scene's first part is owned before the viewer opens.
		post("/data/itemScene/buySceneItemPart", "partID", "00000000000000010101");
		// the extras as MainPackageSceneAdapter's type-1 preview builds them
		JSONArray scenes = JSON.parseArray(post("/data/itemScene/getSceneItem", "offset", 0, "length", 100).getString("msg"));
		MainPackageScene first = JSON.parseObject(scenes.getString(0), MainPackageScene.class);
		Intent intent = new Intent(context(), MainPackageSceneActivity.class);
		intent.putExtra("sceneString", JSON.toJSONString(first));
		intent.putExtra("partListString", post("/data/itemScene/getSceneItemPart", "sceneID", first.getId()).getString("msg"));
		MainPackageSceneActivity viewer = Robolectric.buildActivity(MainPackageSceneActivity.class, intent).setup().get();
		ViewGroup scene = (ViewGroup) viewer.findViewById(R.id.mainLayout);
		// The background plus the first scene's five parts.
		assertEquals(6, scene.getChildCount());
		assertEquals(context().getString(R.string.MainPackageScene), text(viewer, R.id.titleText));

		// Tapping an owned part shows the already-bought toast and opens no dialog.
		View owned = scene.getChildAt(1);
		touch(owned, MotionEvent.ACTION_DOWN, 30, 30);
		touch(owned, MotionEvent.ACTION_UP, 31, 31);
		assertEquals(context().getString(R.string.MainPackageSceneBuyAlertYesed), toast());

		View tree = scene.getChildAt(2); // price 10
		// (140, 30) lies inside the tree's view, so the tap reaches it.
		touch(tree, MotionEvent.ACTION_DOWN, 140, 30);
		touch(tree, MotionEvent.ACTION_UP, 140, 30);
		Dialog ask = ShadowDialog.getLatestDialog();
		// The confirm sentence is formatted with the price 10 and the part's name.
		assertEquals(context().getString(R.string.MainPackageSceneBuyAlertSentence, 10, "大树"), text(ask, R.id.sentenceText));
		ask.findViewById(R.id.okBtn).performClick();
		waitForToast(R.string.MainPackageSceneBuyAlertYes);
		// 100 - 5 for the part bought above - 10 for the tree = 85.
		assertEquals(85, user.getIntValue("coinNum"));
		JSONArray parts = JSON.parseArray(post("/data/itemScene/getSceneItemPart", "sceneID", SCENE1).getString("msg"));
		// Part index 1 of the first scene is now marked bought on the server.
		assertEquals(1, parts.getJSONObject(1).getIntValue("isBuy"));
	}
}
