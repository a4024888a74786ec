/*
 * Drives the book-reading screen under Robolectric against the stub server. Each test signs in,
 * opens the collection tab and taps a book. It then exercises page turning, tap-to-play picture
 * cells, automatic playback, practice recording and recorded entries, checking views, media
 * players and server state. Before each test, a media info provider gives every clip a fixed
 * duration, and a create listener gathers each player the app makes into a shared list, so helpers
 * can tell which file is playing and how far it has got. The main looper clock only moves when
 * idle is called, in 10 ms steps, and waits poll conditions. Recording tests grant the microphone
 * permission before the book opens. Server-side effects are read back through the signed-in user
 * JSON and the history-record endpoint.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.SortUtil;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.talneza.yixiaobu.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The reading screen, opened from a book tapped in the collection tab. */
public class BookReadTest extends AppTest {
	/**
	 * Id of the first book in the collection. It is the key of the saved reading position, the
	 * moliID sent with uploads, and a folder name in recordDir.
	 */
	private static final String BOOK1 = "10000000000000000001";
	/**
	 * Content ids of book 1's three pages in page order, so index 0 is page 1. They appear as
	 * contentID request parameters and as the first part of take file names.
	 */
	private static final String[] PAGES1 = {"20010000000000000001", "20010000000000000002", "20010000000000000003"};

	/**
	 * A copy-on-write list lets playing and assertPageTurnsAt iterate while the create listener
	 * adds players, without a ConcurrentModificationException. Players are never removed, so
	 * released ones stay in the list and are filtered by state.
	 */
	private final List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
	/**
	 * Set by openBook and reused by tapBook to open a book again from the same collection tab.
	 */
	private MainActivity main;
	/**
	 * The signed-in user from signIn. Tests poll it for bookListenDuration, bookTools and items,
	 * so they expect it to change as the app reports listening and awards.
	 */
	private JSONObject user;

	/** Every clip lasts 1 s, the whole-book audio 3 s; the app's players are collected. */
	@Before
	public void media() {
		// MediaInfo takes a duration and a preparation delay. A source ending in all.mp3 lasts
		// 3000 ms, any other 1000 ms, and the delay of 0 makes prepare finish at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(path(ds).endsWith("all.mp3") ? 3000 : 1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * Reads DataSource's private dataSource string by reflection. Any failure is rethrown as an
	 * AssertionError, so the test fails instead of getting null.
	 */
	private static String path(DataSource ds) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(ds);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Whether one of the app's players is playing the file of that name. */
	private boolean playing(String name) {
		for (MediaPlayer p : players) {
			ShadowMediaPlayer s = shadowOf(p);
			// The state test comes first, so only started players, which must have a data source,
			// are passed to path. Matching the end of the path ignores the folder the file lives
			// in.
			if (s.getState() == ShadowMediaPlayer.State.STARTED && path(s.getDataSource()).endsWith(name)) {
				return true;
			}
		}
		return false;
	}

	/** Moves the clock on in 50 ms steps until cond holds (10 s at most). */
	private static void idleUntil(Callable<Boolean> cond) throws Exception {
		// The condition is checked before each step, so a condition that already holds returns at
		// once. 200 steps of 50 ms give the 10 s cap; the 201st false check fails the assertion.
		for (int i = 0; !cond.call(); i++) {
			assertTrue(i < 200);
			idle(50);
		}
	}

	/** Moves the clock on in 10 ms steps, so that every step ends with the screen drawn (as on a device). */
	private static void idle(long ms) {
		// The last step is shortened to the remainder. For example, idle(25) moves the clock 10,
		// 10 and then 5 ms.
		for (long t = 0; t < ms; t += 10) {
			// idleFor moves the paused main looper's clock on and runs every task that falls due
			// in that span.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
		}
	}

	/** Signs in, opens the collection tab and taps its book number index (the pack downloads first). */
	private BookActivity openBook(int index) throws Exception {
		user = signIn();
		// setup takes the activity through create, start and resume, so its views exist before the
		// tab is clicked.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.collectLayout).performClick();
		return tapBook(index);
	}

	private BookActivity tapBook(int index) throws Exception {
		// The first book cell being shown is taken to mean the downloaded pack has filled the
		// collection list.
		waitFor(() -> main.findViewById(R.id.layout1) != null && main.findViewById(R.id.layout1).isShown());
		// Index 0 taps layout1 and any other index taps layout2, so only the first two books can
		// be opened this way.
		main.findViewById(index == 0 ? R.id.layout1 : R.id.layout2).performClick();
		BookActivity book = next(main, BookActivity.class);
		// A non-empty page label means the first page has been laid out.
		waitFor(() -> page(book).length() > 0);
		return book;
	}

	/**
	 * The label reads "current/total", for example "2/3".
	 */
	private static String page(BookActivity book) {
		return ((TextView) book.findViewById(R.id.pageText)).getText().toString();
	}

	/**
	 * Takes the last child of the hot-image layout as the elf, so it relies on the elf being added
	 * after the cells.
	 */
	private static View elf(BookActivity book) {
		ViewGroup hot = (ViewGroup) book.findViewById(R.id.hotImgageLayout);
		return hot.getChildAt(hot.getChildCount() - 1);
	}

	/**
	 * Sends a down and an up 50 ms apart at y = 10. Equal x values make a tap; x2 below x1 is a
	 * leftward swipe, and x2 above x1 a rightward one.
	 */
	private static void touch(View v, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		// The arguments are down time, event time, action, x, y and meta state; both events share
		// down time t.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, 10, 0));
	}

	@Test
	public void readTurnsPagesAndReopensAtTheLastPageShown() throws Exception {
		BookActivity book = openBook(0);
		assertEquals("1/3", page(book));
		assertNotNull(((ImageView) book.findViewById(R.id.bgImg)).getDrawable());
		AdapterView<?> thumbs = (AdapterView<?>) book.findViewById(R.id.thumbList);
		assertEquals(3, thumbs.getAdapter().getCount());

		// type 1 in portrait: the page scrolls and the arrows name the neighbour pages
		TextView right = (TextView) book.findViewById(R.id.rightText);
		assertEquals("2", right.getText().toString());
		right.performClick();
		assertEquals("2/3", page(book));
		assertEquals("1", ((TextView) book.findViewById(R.id.leftText)).getText().toString());
		thumbs.performItemClick(null, 2, 0);
		assertEquals("3/3", page(book));
		// On the last page there is no next page, so the right arrow is removed from layout.
		assertEquals(View.GONE, right.getVisibility());
		book.findViewById(R.id.leftText).performClick();
		assertEquals("2/3", page(book));
		// The position is stored zero-based: page 2 is saved as 1 under the book id.
		assertEquals(1, book.getSharedPreferences("BookPositionInfo", Context.MODE_PRIVATE).getInt(BOOK1, -1));

		book.findViewById(R.id.homeImg).performClick();
		assertTrue(book.isFinishing());
		// Reopening from the same tab must restore page 2 from that saved position.
		assertEquals("2/3", page(tapBook(0)));
	}

	/** The tools asked for on turning to page 2 are kept on page 2, though page 3 is shown before they come. */
	@Test
	@SuppressWarnings("unchecked")
	public void aPagesToolsAreKeptOnThatPageAfterAFastTurn() throws Exception {
		BookActivity book = openBook(0);
		// dataList is private, so reflection is used to reach the page models the activity shows.
		Field d = BookActivity.class.getDeclaredField("dataList");
		d.setAccessible(true);
		List<BookContent> pages = (List<BookContent>) d.get(book);
		// Clearing the tools of pages 2 and 3 makes the activity request them again when each page
		// is turned to.
		pages.get(1).setTools(null);
		pages.get(2).setTools(null);
		String path = "/data/moli/getUserContentTools";
		// The current handler is kept so the wrapper can delegate to it and the finally block can
		// put it back.
		StubServer.Handler tools = routes().get(path);
		CountDownLatch turned = new CountDownLatch(1);
		// Requests for page 2's tools wait on the latch, for 5 s at most, so the second turn to
		// page 3 happens before page 2's answer arrives.
		server.route(path, call -> {
			if (PAGES1[1].equals(call.param("contentID"))) {
				turned.await(5, TimeUnit.SECONDS);
			}
			return tools.handle(call);
		});
		try {
			book.findViewById(R.id.rightText).performClick();
			book.findViewById(R.id.rightText).performClick();
			assertEquals("3/3", page(book));
			turned.countDown();
			// Both pages must end up with tools. The late answer for page 2 has to land on page 2,
			// not on the page shown when it arrived.
			waitFor(() -> pages.get(1).getTools() != null && pages.get(2).getTools() != null);
		} finally {
			// Restoring the route in finally keeps the normal tools handler in place even when an
			// assertion fails.
			server.route(path, tools);
		}
	}

	@Test
	@Config(qualifiers = "land")
	public void tapOnAPictureCellPlaysItsSentenceAndMovesTheElf() throws Exception {
		BookActivity book = openBook(0);
		idle(2000); // the page's clips play once on opening
		// Cells are found by their numeric view id; 3 is the id the picture cell carries on page
		// 1.
		View cell = book.findViewById(3); // page 1: cells 3 and 4 say "小猫" (s1.mp3)
		touch(cell, 10, 10);
		waitFor(() -> playing("s1.mp3") && elf(book).getVisibility() == View.VISIBLE);
		View item = (View) book.findViewById(R.id.bgImg).getParent();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) elf(book).getLayoutParams();
		// The picture is split into three equal rows.
		double row = item.getHeight() / 3.0;
		// The elf is centred on row 1. For example, with a 300 px item, row = 100; with a 60 px
		// elf, 100 - (30 - 50) = 120, so its centre at 150 is the middle of the row spanning 100
		// to 200.
		assertEquals((int) (row - (elf(book).getHeight() / 2 - row / 2)), lp.topMargin); // row 1
		// A left margin of minus the elf's width places it just left of column 0's edge.
		assertEquals(-elf(book).getWidth(), lp.leftMargin); // left of column 0

		// After the 1 s clip ends, the elf hides again.
		idle(1000);
		assertEquals(View.INVISIBLE, elf(book).getVisibility());
		// 1000 ms is exactly one clip's length, so only that sentence's play is counted.
		waitFor(() -> user.getLongValue("bookListenDuration") == 1000);

		// type 1 in landscape: a swipe on the picture turns the page
		touch(book.findViewById(3), 300, 100);
		assertEquals("2/3", page(book));
		touch(book.findViewById(3), 100, 300);
		assertEquals("1/3", page(book));
	}

	@Test
	public void autoPlayTurnsPagesWithTheBookAudioAndLoopsThisPage() throws Exception {
		BookActivity book = openBook(0);
		// Starting from page 2 lets the test later check that looping and the auto arrows work
		// from a middle page.
		book.findViewById(R.id.rightText).performClick();
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.autoImg).performClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.autoTotalLayout).getVisibility());
		waitFor(() -> playing("all.mp3"));
		book.findViewById(R.id.autoThisImg).performClick(); // page 2 has s2 and s3
		waitFor(() -> playing("s2.mp3"));
		// 1.7 s covers the 1 s clip of s2 and the pause before the next clip of the loop.
		idle(1700);
		waitFor(() -> playing("s3.mp3"));
		idle(1700);
		waitFor(() -> playing("s2.mp3"));
		// Looping this page must never turn it.
		assertEquals("2/3", page(book));

		book.findViewById(R.id.autoNextImg).performClick();
		assertEquals("3/3", page(book));
		waitFor(() -> playing("s4.mp3"));
		book.findViewById(R.id.autoPreviousImg).performClick();
		assertEquals("2/3", page(book));
		waitFor(() -> playing("s2.mp3"));

		book.findViewById(R.id.autoAllImg).performClick();
		waitFor(() -> playing("all.mp3"));
		// Page 3 begins at 2 s of the book audio. A 1.05 s wait turns it only if play resumed near
		// page 2's 1 s offset.
		idle(1050);
		assertEquals("3/3", page(book));
		// the page listened to is logged with the listening tool, and the listening time is added
		waitFor(() -> user.getJSONObject("bookTools") != null && !user.getJSONObject("bookTools").isEmpty());
		assertTrue(user.getLongValue("bookListenDuration") > 0);
		// Only page 2 is logged, with value 1, so the pages skipped through with the arrows are
		// not counted.
		assertEquals("{\"" + PAGES1[1] + "\":1}", user.getJSONObject("bookTools").toJSONString());

		book.findViewById(R.id.autoCancelImg).performClick();
		// Cancelling stops the book audio at once, not when it ends.
		assertFalse(playing("all.mp3"));
		assertEquals(View.GONE, book.findViewById(R.id.autoTotalLayout).getVisibility());
		// Three idle seconds would cover the rest of the book audio, so the unchanged page shows
		// automatic turning has ended.
		idle(3000);
		assertEquals("3/3", page(book));
	}

	/** audioSeparate "1000,2000": pages start at 0, 1 and 2 s of the book audio; at its end play starts over. */
	@Test
	public void autoPlayTurnsEachPageAtItsOffsetUpToTheLastPage() throws Exception {
		BookActivity book = openBook(0);
		// With the choreographer paused, only idle moves the clock, so the audio position and the
		// page turn can be compared in exact steps.
		ShadowChoreographer.setPaused(true); // animation frames no longer move the clock on
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.autoImg).performClick();
		waitFor(() -> playing("all.mp3"));
		assertPageTurnsAt(book, 1000, "2/3");
		assertPageTurnsAt(book, 2000, "3/3");
		// idle(1000) plus idle(800) brings the clock about 0.8 s past the audio's end, beyond the
		// 0.7 s delay, while the first check falls inside it.
		idle(1000); // the audio ends at 3 s; 0.7 s later it starts over on page 1
		assertEquals("3/3", page(book));
		idle(800);
		assertEquals("1/3", page(book));
		waitFor(() -> playing("all.mp3"));
		assertPageTurnsAt(book, 1000, "2/3");
	}

	/** A book without audioSeparate has no page offsets: the book audio plays and the page stays. */
	@Test
	public void autoPlayOfABookWithoutPageOffsetsPlaysTheBookAudio() throws Exception {
		BookActivity first = openBook(0);
		// The intent is copied and its book JSON rewritten without audioSeparate. The first screen
		// is finished so only the new one is active.
		Intent intent = new Intent(first.getIntent());
		JSONObject json = JSON.parseObject(intent.getStringExtra("book"));
		json.remove("audioSeparate");
		intent.putExtra("book", json.toJSONString());
		first.finish();
		BookActivity book = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
		waitFor(() -> page(book).length() > 0);
		book.findViewById(R.id.rightText).performClick();
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.autoImg).performClick();
		waitFor(() -> playing("all.mp3"));
		// 1.5 s is long enough that a book with offsets would have turned the page; here the page
		// stays and the book audio still plays.
		idle(1500);
		assertEquals("2/3", page(book));
		assertTrue(playing("all.mp3"));
	}

	/** Idles in 10 ms steps until the page changes: it must change just after the book audio passes offset. */
	private void assertPageTurnsAt(BookActivity book, int offset, String next) {
		// Keeps the last all.mp3 player in creation order, so a player made when play starts over
		// is the one measured.
		MediaPlayer all = null;
		for (MediaPlayer p : players) {
			if (shadowOf(p).getDataSource() != null && path(shadowOf(p).getDataSource()).endsWith("all.mp3")) {
				all = p;
			}
		}
		String before = page(book);
		while (page(book).equals(before)) {
			// While the page is unchanged, the audio must not have gone past the offset, so the
			// turn is never late by more than a step.
			assertTrue(all.getCurrentPosition() <= offset);
			idle(10);
		}
		// After the turn, the position may exceed the offset by at most 30 ms, that is three 10 ms
		// steps.
		assertTrue(all.getCurrentPosition() <= offset + 30);
		assertEquals(next, page(book));
	}

	@Test
	public void practiceRecordingPlaysBackAwardsAndUploadsTheEntry() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		BookActivity book = openBook(0);
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.recordImg).performClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.matchRecordLayout).getVisibility());
		View sentences = book.findViewById(R.id.matchSentenceList);
		assertEquals(View.VISIBLE, sentences.getVisibility());
		book.findViewById(R.id.textImg).performClick();
		// The text button toggles the sentence list between invisible and visible.
		assertEquals(View.INVISIBLE, sentences.getVisibility());
		book.findViewById(R.id.textImg).performClick();
		assertEquals(View.VISIBLE, sentences.getVisibility());

		ProgressBar progress = (ProgressBar) book.findViewById(R.id.recordProgressBar);
		book.findViewById(R.id.startImg).performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Page 1's clips last 1000 ms, so the cap is 3000.
		assertEquals(3000, progress.getMax()); // 3 x the page's clip time
		// 2.1 s is over the 2 s minimum, so this take earns an item.
		idle(2100);
		book.findViewById(R.id.startImg).performClick();
		assertEquals(View.INVISIBLE, progress.getVisibility());
		waitFor(() -> owned("01") + owned("02") + owned("03") == 10); // one readingGame001 item more
		// Practice takes are named <page id>_practice_<user id>.mp3 inside recordDir.
		File take = new File(recordDir() + PAGES1[0] + "_practice_" + user.getString("id") + ".mp3");
		waitFor(() -> take.length() > 0);

		ProgressBar play = (ProgressBar) book.findViewById(R.id.playProgressBar);
		book.findViewById(R.id.matchPlayImg).performClick();
		assertEquals(View.VISIBLE, play.getVisibility());
		waitFor(() -> playing(take.getName()));
		// The take plays for the 1 s the provider gives non-book files; then the play bar hides.
		idle(1000);
		assertEquals(View.INVISIBLE, play.getVisibility());

		// every page with sentences has a take on the server: the entry can be submitted
		for (String id : PAGES1) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("moliID", BOOK1);
			map.put("contentID", id);
			new MainFileService().post(context(), "/data/moli/addUserContentAudioUpload", take.getPath(), map);
		}
		book.findViewById(R.id.uploadImg).performClick();
		waitForToast(R.string.bookRecordUploadStart);
		waitFor(() -> dialog() != null);
		assertEquals(book.getString(R.string.bookWDJEndUploadFinishTitle), text(dialog(), R.id.titleText));
		dialog().findViewById(R.id.okBtn).performClick();
		PopupWindow share = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(share.isShowing());
		share.getContentView().findViewById(R.id.wechat).performClick();
		// (?s) lets "." match line breaks, so the greedy match removes every line but the last,
		// leaving the shared link.
		String link = shared().replaceAll("(?s).*\\n", "");
		assertTrue(link, link.startsWith(book.getString(R.string.website) + "/match/entryDetail/"));
		// The link is fetched from the server, and its page must carry the book's text.
		assertTrue(get(link).contains("小猫钓鱼"));
	}

	@Test
	public void recordedEntryRecordsEachPageAndIsSubmittedAndShared() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		BookActivity book = openBook(0);
		recordEntry(book);
		// One take per page, uploaded as each page is turned or the end is reached.
		assertEquals(3, takesOnServer());

		TextView listen = (TextView) book.findViewById(R.id.wdjEndListenText);
		String uid = user.getString("id");
		listen.performClick();
		assertEquals(book.getString(R.string.bookWDJEndListenEnd), listen.getText().toString());
		waitFor(() -> playing(PAGES1[0] + "_" + uid + ".mp3"));
		// 1.4 s is enough for page 1's take to finish and the listening to move to page 2.
		idle(1400);
		assertEquals("2/3", page(book));
		waitFor(() -> playing(PAGES1[1] + "_" + uid + ".mp3"));
		listen.performClick();
		// A second click on the same text stops the take that is playing.
		assertFalse(playing(PAGES1[1] + "_" + uid + ".mp3"));

		book.findViewById(R.id.wdjEndUploadText).performClick();
		dialog().findViewById(R.id.okBtn).performClick();
		waitFor(() -> dialog() != null && dialog().findViewById(R.id.imageText) != null);
		assertEquals(View.INVISIBLE, book.findViewById(R.id.wdjEndLayout).getVisibility());
		// The award dialog names the item given, filled into the format string.
		assertEquals(book.getString(R.string.bookWDJEndUploadFinishAlertWithGood2, "铅笔"), text(dialog(), R.id.imageText));
		waitFor(() -> owned("05") == 1); // readingGame002
		dialog().findViewById(R.id.okBtn).performClick();
		// Sharing to qq gives a second award and a share-title dialog.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qq).performClick();
		assertEquals(book.getString(R.string.bookWDJEndUploadFinishTitleShare), text(dialog(), R.id.titleText));
		waitFor(() -> owned("06") == 1); // readingGame003
	}

	@Test
	public void recordedEntryAsksBeforeRestartExitAndAbortAndIsOnlyForTheMatchBook() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Book 2's match book is book 1, so the recorded entry is refused with a warning and its
		// panel never shows.
		BookActivity other = openBook(1); // its match book is book 1
		other.findViewById(R.id.settingImg).performClick();
		other.findViewById(R.id.wdjImg).performClick();
		assertEquals(other.getString(R.string.bookDifferent), text(dialog(), R.id.warnText));
		assertEquals(View.INVISIBLE, other.findViewById(R.id.wdjLayout).getVisibility());
		other.findViewById(R.id.homeImg).performClick();

		BookActivity book = tapBook(0);
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.wdjImg).performClick();
		book.findViewById(R.id.wdjRecordImg).performClick();
		// The 4 s countdown plus 3.5 s of recording on page 1.
		idle(4000 + 3500);
		book.findViewById(R.id.rightText).performClick();
		waitFor(() -> page(book).equals("2/3"));
		// After the turn, recording pauses briefly; waiting for the timer to show again makes sure
		// it has resumed.
		idleUntil(() -> book.findViewById(R.id.wdjTimeCurrentText).isShown());
		book.findViewById(R.id.wdjRestartImg).performClick();
		assertEquals(book.getString(R.string.bookWDJRestart), text(dialog(), R.id.textView1));
		// textView2 declines the restart, so the page stays; textView1 confirms it and returns to
		// page 1.
		dialog().findViewById(R.id.textView2).performClick();
		assertEquals("2/3", page(book));
		book.findViewById(R.id.wdjRestartImg).performClick();
		dialog().findViewById(R.id.textView1).performClick();
		assertEquals("1/3", page(book));
		book.findViewById(R.id.wdjExitImg).performClick();
		// Exit only asks first; the panel stays until the question is confirmed.
		assertEquals(View.VISIBLE, book.findViewById(R.id.wdjLayout).getVisibility());
		assertEquals(book.getString(R.string.bookWDJExit), text(dialog(), R.id.textView1));
		dialog().findViewById(R.id.textView1).performClick();
		assertEquals(View.INVISIBLE, book.findViewById(R.id.wdjLayout).getVisibility());

		recordEntry(book);
		View end = book.findViewById(R.id.wdjEndLayout);
		book.findViewById(R.id.wdjEndAbortText).performClick();
		assertEquals(book.getString(R.string.bookWDJEndAbortAlert), text(dialog(), R.id.titleText));
		// Declining the abort keeps the end panel; confirming hides it.
		dialog().findViewById(R.id.noBtn).performClick();
		assertEquals(View.VISIBLE, end.getVisibility());
		book.findViewById(R.id.wdjEndAbortText).performClick();
		dialog().findViewById(R.id.okBtn).performClick();
		assertEquals(View.INVISIBLE, end.getVisibility());
	}

	/** Practice: under 2 s earns nothing, 3 x the page's clip time at most; recorded entry: 2 s or less is not uploaded, 10 x at most. */
	@Test
	public void recordingLimits() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		BookActivity book = openBook(0);
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.recordImg).performClick();
		// Lets the practice panel settle before the first take starts.
		idle(500);
		View progress = book.findViewById(R.id.recordProgressBar);
		book.findViewById(R.id.startImg).performClick();
		// 1.5 s is under the 2 s minimum, so this take earns nothing.
		idle(1500);
		book.findViewById(R.id.startImg).performClick();
		File take = new File(recordDir() + PAGES1[0] + "_practice_" + user.getString("id") + ".mp3");
		File raw = new File(take.getPath().replace(".mp3", ".raw"));
		// The .raw file is converted to .mp3 and then removed, so this shows the first take has
		// been saved.
		waitFor(() -> take.exists() && !raw.exists());
		// A real-time sleep, since releasing the recorder is not tied to the looper clock.
		Thread.sleep(100); // the recorder is let go just after
		book.findViewById(R.id.startImg).performClick();
		// 2.9 s into a take capped at 3 s the bar still shows; 0.3 s later the cap has stopped it.
		idle(2900);
		assertEquals(View.VISIBLE, progress.getVisibility());
		idle(300);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		waitFor(() -> owned("01") + owned("02") + owned("03") == 10 && !raw.exists()); // one award: for the second take only
		book.findViewById(R.id.closeImg).performClick();

		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.wdjImg).performClick();
		TextView time = (TextView) book.findViewById(R.id.wdjTimeCurrentText);
		book.findViewById(R.id.wdjRecordImg).performClick();
		// After the 4 s countdown, 2.5 s reads as two whole seconds, which is at or under the 2 s
		// limit, so stopping uploads nothing.
		idle(4000 + 2500);
		assertEquals("00:00:02", time.getText().toString());
		book.findViewById(R.id.wdjRecordImg).performClick();
		assertEquals(View.GONE, time.getVisibility());
		// Real time and a short idle give any background upload a chance to run before checking
		// that none happened.
		Thread.sleep(300);
		idle(100);
		assertEquals(0, takesOnServer());
		assertEquals(null, dialog());

		book.findViewById(R.id.wdjRecordImg).performClick();
		// 10.5 s shows the 10 s cap reached; one more second lets the automatic stop upload the
		// take and ask about restarting.
		idle(4000 + 10500);
		assertEquals("00:00:10", time.getText().toString());
		idle(1000);
		waitFor(() -> dialog() != null);
		assertEquals(book.getString(R.string.bookWDJFinishRestart), text(dialog(), R.id.textView1));
		assertEquals(1, takesOnServer());
	}

	/** A dropped entry take (2 s or less, restart, exit) lets the recorder go: the next take, a practice one, records itself. */
	@Test
	public void aDroppedEntryTakeStopsTheRecorder() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		BookActivity book = openBook(0);
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.wdjImg).performClick();
		// Entry takes have no _practice part in their name.
		File raw = new File(recordDir() + PAGES1[0] + "_" + user.getString("id") + ".raw");
		// Each round records 1.5 s and then drops it in one of three ways: stopping a take too
		// short to keep, asking to restart, or asking to exit.
		for (int drop : new int[] {R.id.wdjRecordImg, R.id.wdjRestartImg, R.id.wdjExitImg}) {
			book.findViewById(R.id.wdjRecordImg).performClick();
			idle(4000 + 1500);
			waitFor(() -> raw.exists());
			book.findViewById(drop).performClick();
			// The .raw file being removed shows the dropped take released the recorder.
			waitFor(() -> !raw.exists());
			if (drop == R.id.wdjRestartImg) {
				dialog().findViewById(R.id.textView2).performClick(); // stay on the page
			}
		}
		// The last round leaves the exit question open; confirming it closes the entry panel.
		dialog().findViewById(R.id.textView1).performClick(); // exit
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.recordImg).performClick();
		book.findViewById(R.id.startImg).performClick();
		idle(2500);
		book.findViewById(R.id.startImg).performClick();
		File take = new File(recordDir() + PAGES1[0] + "_practice_" + user.getString("id") + ".mp3");
		waitFor(() -> take.length() > 0);
		// None of the dropped entry takes reached the server.
		assertEquals(0, takesOnServer());
	}

	@Test
	public void aFailedUploadOffersToRetry() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		BookActivity book = openBook(0);
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.wdjImg).performClick();
		book.findViewById(R.id.wdjRecordImg).performClick();
		// Records 3.5 s on page 1 so the take is long enough to upload.
		idle(4000 + 3500);
		// Stopping the server makes the upload on the next stop fail; it listens again in finally
		// so later requests work.
		server.stop();
		try {
			book.findViewById(R.id.wdjRecordImg).performClick();
			waitFor(() -> dialog() != null);
		} finally {
			server.listen(StubServer.PORT);
		}
		assertEquals(book.getString(R.string.bookWDJEndUploadFail), text(dialog(), R.id.sentenceText));
		assertEquals(0, takesOnServer());
		// OK retries the upload, which now succeeds, counts one take, and leads to the restart
		// question.
		dialog().findViewById(R.id.okBtn).performClick();
		waitFor(() -> dialog().findViewById(R.id.textView1) != null);
		assertEquals(book.getString(R.string.bookWDJFinishRestart), text(dialog(), R.id.textView1));
		assertEquals(1, takesOnServer());
	}

	/** Book 2: page 1 has a sentence, page 2 none, so the entry lists page 1 alone. */
	@Test
	public void theEntryListsThePagesWithSentencesAndIsSubmittedOnce() throws Exception {
		BookActivity book = openBook(1);
		File take = new File(context().getCacheDir(), "take.mp3");
		// Three bytes in a cache file are enough for the server to accept a take for book 2's page
		// 1.
		Files.write(take.toPath(), new byte[] {1, 2, 3});
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("moliID", "10000000000000000002");
		map.put("contentID", "20020000000000000001");
		new MainFileService().post(context(), "/data/moli/addUserContentAudioUpload", take.getPath(), map);
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.recordImg).performClick();
		book.findViewById(R.id.uploadImg).performClick();
		waitFor(() -> dialog() != null);
		assertEquals(book.getString(R.string.bookWDJEndUploadFinishTitle), text(dialog(), R.id.titleText));
		// Declining the share leaves the entry submitted, so a second upload only shows the
		// finished toast.
		dialog().findViewById(R.id.noBtn).performClick();
		book.findViewById(R.id.uploadImg).performClick();
		waitForToast(R.string.bookRecordUploadFinish);
	}

	@Test
	public void timesShowFullMinutesAndHours() {
		SortUtil util = new SortUtil();
		// Negative input gives all zeros.
		assertEquals("00:00:00", util.secondToHMSStr(-1));
		assertEquals("00:00:59", util.secondToHMSStr(59));
		assertEquals("00:01:00", util.secondToHMSStr(60));
		assertEquals("00:59:59", util.secondToHMSStr(3599));
		assertEquals("01:00:00", util.secondToHMSStr(3600));
		assertEquals("01:01:00", util.secondToHMSStr(3660));
		assertEquals("02:00:59", util.secondToHMSStr(7259));
		assertArrayEquals(new String[] {"01", "00", "00"}, util.secondToHMS(3600));
		assertArrayEquals(new String[] {"01", "01", "00"}, util.secondToHMS(3660));
		// 125300 ms is 2 minutes, 5 seconds and 3 tenths.
		assertEquals("02'05\"3", util.secondToMSMStr(125300));
		assertEquals("01'00", util.secondToMSStr(60000));
		// 3660000 ms is 61 minutes; minutes are shown modulo 60.
		assertEquals("01'00", util.secondToMSStr(3660000)); // hours are left out
	}

	/** The recorded entry from the first page to the end panel: a countdown, then 3 s per page, each page uploaded on turning. */
	private void recordEntry(BookActivity book) throws Exception {
		book.findViewById(R.id.settingImg).performClick();
		book.findViewById(R.id.wdjImg).performClick();
		assertEquals(View.VISIBLE, book.findViewById(R.id.wdjLayout).getVisibility());
		assertEquals("1/3", page(book));
		View count = book.findViewById(R.id.wdjCountImg);
		TextView time = (TextView) book.findViewById(R.id.wdjTimeCurrentText);
		book.findViewById(R.id.wdjRecordImg).performClick();
		// Each countdown frame is checked by the drawable it was made from and holds for 1 s.
		for (int frame : new int[] {R.drawable.wdj_count_3, R.drawable.wdj_count_2, R.drawable.wdj_count_1, R.drawable.wdj_count_start}) {
			assertEquals(frame, shadowOf(count.getBackground()).getCreatedFromResId());
			idle(1000);
		}
		assertEquals(View.GONE, count.getVisibility());
		for (int p = 1; p <= 2; p++) {
			// 3.5 s shows three whole seconds on the timer before the turn.
			idle(3500);
			assertEquals("00:00:03", time.getText().toString());
			book.findViewById(R.id.rightText).performClick();
			String next = (p + 1) + "/3";
			waitFor(() -> page(book).equals(next));
			// Turning after page p has uploaded p takes in total.
			assertEquals(p, takesOnServer());
			idleUntil(() -> time.isShown()); // recording goes on 0.3 s later
		}
		View end = book.findViewById(R.id.wdjEndImg); // on the last page, after 2 s
		idleUntil(() -> end.getVisibility() == View.VISIBLE);
		end.performClick();
		waitFor(() -> book.findViewById(R.id.wdjEndLayout).getVisibility() == View.VISIBLE);
		// Reaching the end panel puts the book back on page 1.
		assertEquals("1/3", page(book));
	}

	/** The user's takes as the server lists them. */
	private static int takesOnServer() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		// Only the first 10 records are requested, so the count never exceeds 10.
		map.put("offset", 0);
		map.put("length", 10);
		String json = new MainService().post(context(), "/data/moli/getUserHistoryRecord", map);
		return JSON.parseArray(JSON.parseObject(json).getString("msg")).size();
	}

	/**
	 * This is the last dialog created, which may already be dismissed; tests read its contents
	 * instead.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private int owned(String item) {
		// Item keys are the two-digit suffix after a fixed run of zeros, and the count is read
		// from the user's items object.
		return user.getJSONObject("items").getIntValue("000000000000000000" + item);
	}

	private String recordDir() {
		// The path ends in a slash so a file name can be appended directly.
		return Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory) + "/record/"
				+ user.getString("id") + "/" + BOOK1 + "/";
	}

	/** The text last handed to the share SDK stand-in. */
	private static String shared() throws Exception {
		// The share text is held in a private field, so it is read by reflection from the service
		// obtained under that name.
		Field f = UMSocialService.class.getDeclaredField("shareContent");
		f.setAccessible(true);
		return (String) f.get(UMServiceFactory.getUMSocialService("com.umeng.share"));
	}

	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A non-200 answer fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			// The \A delimiter makes next return the whole stream as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
