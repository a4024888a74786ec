/*
 * Robolectric tests of the app's main screen, run against the stub server. The first test starts
 * the sign-in screen, follows it to the main screen and taps every tab. After each tap it checks
 * that only the matching fragment is visible and only that tab's image is highlighted. It does
 * this twice: once with normal data, then with the collection emptied and five routes answering
 * with a refusal. The server's route map is copied through reflection before that change and put
 * back at the end. The second test builds extras from server replies, a downloaded book pack and
 * stored word rows, launches each activity declared in the manifest and requires it to reach the
 * resumed stage. `settle` follows every action, so that work the app starts on plain threads has
 * finished and its posted results have run.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.model.MainPackageScene;
import com.talneza.molishuwu.model.MatchWordLevel;
import com.talneza.molishuwu.model.MatchWordPracticeWord;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DataBaseHelper;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.TxtUtil;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.talneza.yixiaobu.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import stubserver.StubServer;

/** The main screen's tabs, and every declared screen opening with the extras its callers pass. */
public class MainScreensTest extends AppTest {

	@Test
	public void eachTabShowsItsScreenAlsoWhenTheServerHasNothing() throws Exception {
		// The four arrays run in parallel: index i of layouts, imgs, hits and tags all describe
		// the same tab, and index 0 is the home tab.
		int[] layouts = {R.id.indexLayout, R.id.collectLayout, R.id.createrLayout, R.id.rankLayout, R.id.settingsLayout};
		int[] imgs = {R.id.indexTabImg, R.id.collectionTabImg, R.id.createrTabImg, R.id.rankTabImg, R.id.settingsTabImg};
		int[] hits = {R.drawable.main_index_hit, R.drawable.main_collect_hit, R.drawable.main_creater_hit, R.drawable.main_rank_hit, R.drawable.main_settings_hit};
		String[] tags = {"index", "collect", "creater", "rank", "settings"};
		// The returned user object is changed in place for the second pass, where its collection
		// is emptied.
		JSONObject user = signIn();
		@SuppressWarnings("unchecked")
		Map<String, StubServer.Handler> routes = (Map<String, StubServer.Handler>) field(server, "routes");
		// This snapshot is taken before any route is replaced, and the finally block copies it
		// back over the refusing handlers.
		Map<String, StubServer.Handler> served = new HashMap<String, StubServer.Handler>(routes);
		try {
			// The second pass repeats every check with no collected books and with refused list
			// requests, so each tab must also handle empty or failed replies.
			for (boolean empty : new boolean[] {false, true}) {
				if (empty) {
					user.put("bookCollect", new JSONArray());
					for (String route : new String[] {"/data/app/book/banner/getAppBanner", "/data/moli/getCreatedUser",
							"/data/matchWord/getUserLevelList", "/data/matchWord/getAllRankingList", "/data/matchWord/getAllCoinNumList"}) {
						// Each listed route now returns a refused state instead of its seeded
						// data, for the rest of this test.
						server.route(route, call -> StubServer.state(1, "refused"));
					}
				}
				// the start screen signs the saved account in and opens the main screen
				MainActivity main = next(Robolectric.buildActivity(IndexActivity.class).setup().get(), MainActivity.class);
				settle();
				// The taps visit tabs 1 to 4 and then return to 0, so the home tab is also checked
				// after it has been hidden, not only as the opening tab.
				for (int i : new int[] {1, 2, 3, 4, 0}) {
					main.findViewById(layouts[i]).performClick();
					settle();
					for (int j = 0; j < tags.length; j++) {
						Fragment f = main.getSupportFragmentManager().findFragmentByTag(tags[j]);
						// For the tapped tab the fragment must exist and be visible; every other
						// tag must be missing or hidden. The tag is the assertion message, so a
						// failure names the tab.
						assertEquals(tags[j], i == j, f != null && f.isVisible());
						ImageView img = (ImageView) main.findViewById(imgs[j]);
						// The highlighted image is recognised by the resource its drawable was
						// created from; only the tapped tab may use its "hit" drawable.
						assertEquals(i == j, shadowOf(img.getDrawable()).getCreatedFromResId() == hits[j]);
					}
					// Only the collection tab (1) and the creator tab (2) are lists whose data the
					// second pass removes, so only they are checked for the empty text.
					if (i == 1 || i == 2) {
						// the book and creator lists show their rows, or the "nothing here" text
						View shown = main.getSupportFragmentManager().findFragmentByTag(tags[i]).getView();
						// The "nothing here" text is expected on the empty pass and must be absent
						// when rows were loaded.
						assertEquals(tags[i], empty, shows(shown, context().getString(R.string.loadingNone)));
					}
				}
			}
		} finally {
			routes.putAll(served);
		}
	}

	@Test
	public void everyDeclaredScreenOpensWithItsExtras() throws Exception {
		// The prefix joined to a simple class name equals the `ActivityInfo.name` of a declared
		// activity, so these map keys line up with the manifest loop below.
		signIn();
		Map<String, Intent> intents = new HashMap<String, Intent>();
		String p = "com.talneza.molishuwu.activity.";

		// a book of the collection, its pack downloaded as the list does before opening it
		Book book = new JsonToModelList().analyze(post("/data/moli/getUserMoliCollect", null).getString("msg"), Book.class).get(0);
		// The pack must be downloaded and unpacked before the book's page file is read from
		// storage two steps below; the call is required to return 0.
		assertEquals(0, new DownloadUtil().downAndUnZipPackBookWithCacheAndCancel(context(), book, new RoundProgressBar(context())));
		intents.put(p + "BookActivity", new Intent().putExtra("book", JSON.toJSONString(book)).putExtra("fromWhere", 0));
		String dir = new BookUtil(context()).getDir(book.getPack());
		// The book's pages come from "<pack dir>/<book id>.txt". Its contentJsonList is parsed
		// into `BookContent`, and the first page supplies the practice extras.
		List<BookContent> pages = new JsonToModelList().analyze(JSON.parseObject(new TxtUtil().readSdCardFile(context(),
				dir + File.separator + book.getId() + ".txt")).getString("contentJsonList"), BookContent.class);
		intents.put(p + "BookPracticeActivity", new Intent()
				.putExtra("dirStr", Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory) + dir + File.separator)
				.putExtra("mapPractise", JSON.toJSONString(pages.get(0).getMapPractise()))
				.putExtra("listImportant", JSON.toJSONString(pages.get(0).getListImportant())));

		// This bundle goes through as requestExtraMap, the extra parameters the creator's book
		// list sends with its request.
		Bundle creator = new Bundle();
		creator.putString("userID", "90000000000000000001");
		creator.putString("languageID", context().getString(R.string.appLanguageID));
		intents.put(p + "MainBookActivity", new Intent().putExtra("title", "林老师").putExtra("url", "/data/moli/getMoLiListByUser")
				.putExtra("requestExtraMap", creator));
		intents.put(p + "WebviewActivity", new Intent().putExtra("title", "比赛").putExtra("url", context().getString(R.string.website) + "/match"));

		// a scene and its parts as the shop's type-1 preview passes them
		MainPackageScene scene = new JsonToModelList().analyze(post("/data/itemScene/getSceneItem", null).getString("msg"), MainPackageScene.class).get(0);
		// The scene ID is posted to fetch the scene's parts, and the raw msg string of that reply
		// becomes partListString.
		Map<String, Object> sceneID = new HashMap<String, Object>();
		sceneID.put("sceneID", scene.getId());
		intents.put(p + "MainPackageSceneActivity", new Intent().putExtra("sceneString", JSON.toJSONString(scene))
				.putExtra("partListString", post("/data/itemScene/getSceneItemPart", sceneID).getString("msg")));
		intents.put(p + "MainPackageActivity", new Intent().putExtra("sceneID", scene.getId()));
		intents.put(p + "MainEnjoyPuzzleActivity", new Intent().putExtra("position", 0));

		// a level as the level list passes it, its words stored as the list stores them, and a finished round of it
		MatchWordLevel level = new JsonToModelList().analyze(post("/data/matchWord/getLevelList", null).getString("msg"), MatchWordLevel.class).get(0);
		String levelStr = JSON.toJSONString(level);
		Map<String, Object> levelID = new HashMap<String, Object>();
		levelID.put("levelID", level.getId());
		// The level's words are inserted one row per word into the helper's word table, so the
		// practice screens started with levelStr find words for the level.
		DataBaseHelper helper = new DataBaseHelper(context(), null);
		for (MatchWordPracticeWord w : new JsonToModelList().analyze(post("/data/matchWord/getWordListByLevelID", levelID).getString("msg"), MatchWordPracticeWord.class)) {
			ContentValues values = new ContentValues();
			values.put("id", w.getId());
			values.put("levelID", w.getLevelID());
			values.put("word", w.getWord());
			values.put("audioPath", w.getAudioPath());
			helper.getWritableDatabase().insert(helper.getWordTable(), null, values);
		}
		intents.put(p + "MatchWordPractice1Activity", new Intent().putExtra("levelStr", levelStr));
		intents.put(p + "MatchWordPractice2Activity", new Intent().putExtra("levelStr", levelStr));
		// A finished round as game 1 reports it: fromActivity 1, 12 right answers, one run of ten
		// and an 80 percent rate.
		intents.put(p + "MatchWordPracticeFinishActivity", new Intent().putExtra("fromActivity", 1).putExtra("levelID", level.getId())
				.putExtra("score", 12).putExtra("rightCount", 12).putExtra("rightTenNum", 1).putExtra("useTime", 40)
				.putExtra("rightRate", 80).putExtra("rightNum", 12).putExtra("levelStr", levelStr));
		intents.put(p + "StrokeActivity", new Intent().putExtra("word", "人"));

		// The package manager lists the activities declared in the manifest, which Robolectric
		// loads from the app's own manifest.
		ActivityInfo[] declared = context().getPackageManager().getPackageInfo(context().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : declared) {
			// Matching entries are removed so that any key left at the end names prepared extras
			// for no declared screen. Screens without an entry start with an empty intent.
			Intent intent = intents.containsKey(info.name) ? intents.remove(info.name) : new Intent();
			// `asSubclass` throws if a declared name is not an Activity, which fails the test.
			Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
			Activity activity;
			try {
				activity = Robolectric.buildActivity(type, intent.setClass(context(), type)).setup().get();
				settle();
			} catch (Throwable e) {
				// Any failure during start, errors included, is rethrown with the activity name so
				// the report shows which screen broke.
				throw new AssertionError(info.name, e);
			}
			// A screen that finishes itself or stalls during `setup` and `settle` does not reach
			// RESUMED and fails here.
			assertEquals(info.name, Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
		}
		assertTrue("extras for undeclared screens: " + intents.keySet(), intents.isEmpty());
	}

	/**
	 * The request is made synchronously through the app's own `MainService`, and the body is
	 * parsed as JSON; callers read its "msg" field.
	 */
	private static JSONObject post(String url, Map<String, Object> params) throws Exception {
		return JSON.parseObject(new MainService().post(context(), url, params));
	}

	/**
	 * `getDeclaredField` searches only the object's runtime class, so the field must be declared
	 * there and not in a superclass.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * A depth-first search: an invisible view cuts off its whole subtree, so text under a hidden
	 * parent does not count. Views that are not groups end the loop at once.
	 */
	private static boolean shows(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Idles the main looper until no worker thread the app started is left running. */
	private static void settle() throws Exception {
		// "Thread-" is the prefix Java gives threads created without a name, so this waits until
		// no such thread is alive. The looper is idled afterwards to run the results they posted.
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().startsWith("Thread-") && t.isAlive()) {
					return false;
				}
			}
			return true;
		});
		shadowOf(Looper.getMainLooper()).idle();
	}
}
