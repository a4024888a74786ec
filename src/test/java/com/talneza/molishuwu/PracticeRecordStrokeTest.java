/*
 * Drives three screens under Robolectric against the inherited stub server: page vocabulary
 * practice (BookPracticeActivity), the user's recording list (MainRecordActivity) and character
 * stroke practice (StrokeActivity). Each test signs in and builds its data through the app's own
 * service and utility classes, such as fetching and unzipping a seed book or uploading takes. It
 * then launches the screen with the extras its caller would pass, clicks views, and polls with
 * waitFor until background work shows. Playback is observed through the ShadowMediaPlayer
 * instances gathered in players, sound effects through the screen's SoundPool reached by
 * reflection, and server state by calling the record endpoints directly.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.SoundPool;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.BookPracticeActivity;
import com.talneza.molishuwu.activity.MainRecordActivity;
import com.talneza.molishuwu.activity.StrokeActivity;
import com.talneza.molishuwu.adapter.MainRecordAdapter;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContent;
import com.talneza.molishuwu.model.BookContentImportant;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.BookUtil;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.util.JsonToModel;
import com.talneza.molishuwu.util.JsonToModelList;
import com.talneza.molishuwu.util.TxtUtil;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.talneza.molishuwu.weidgets.StrokeView;
import com.talneza.molishuwu.weidgets.XListView;
import com.talneza.yixiaobu.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

/** Vocabulary practice, my records and stroke practice, each started as its host would start it. */
public class PracticeRecordStrokeTest extends AppTest {
	/**
	 * Filled by the create listener set in media() and scanned by playing(); the list is
	 * synchronized so that additions can't race the scan, which also locks it.
	 */
	private final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());

	/**
	 * Runs before each test so that any data source a screen hands its MediaPlayer has a
	 * MediaInfo, which the shadow player needs to prepare and play it.
	 */
	@Before
	public void media() {
		// Every file or URL plays as a one-second sound; the players the screens create are kept.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		// Players are only added, never removed, so a test's later screens still see the players
		// of its earlier ones.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	// ---- 1. vocabulary practice

	@Test
	public void practiceFromAPackPagePicksTilesJudgesPlaysAndCycles() throws Exception {
		signIn();
		Book book = book("10000000000000000001");
		BookContent page = pages(book).get(0);
		BookPracticeActivity a = practice(book, page);
		List<BookContentImportant> words = page.getListImportant();
		TextView question = a.findViewById(R.id.wordText), submit = a.findViewById(R.id.submitText);
		ImageView play = a.findViewById(R.id.playImg), result = a.findViewById(R.id.resultImg);
		assertEquals(View.GONE, a.findViewById(R.id.englishAnswerEdit).getVisibility());
		// the word's audio from the pack plays at once; the play button pauses and plays it again
		BookContentImportant asked = asked(words, question);
		String audio = dirStr(book) + new BookUtil(context()).getResourceName(asked.getAudio());
		assertTrue(new File(audio).exists());
		// Polled rather than asserted at once, so playback may begin after setup has returned.
		waitFor(() -> playing(audio));
		assertEquals(R.drawable.btn_pause, icon(play));
		play.performClick();
		assertFalse(playing(audio));
		assertEquals(R.drawable.btn_play, icon(play));
		play.performClick();
		waitFor(() -> playing(audio));
		assertEquals(R.drawable.btn_pause, icon(play));
		// a wrong tile: the "no" sound and the wrong icon, the question stays
		tile(a, t -> !t.equals(first(asked))).performClick();
		submit.performClick();
		assertTrue(sounds(a).wasResourcePlayed(R.raw.no));
		assertEquals(R.drawable.icon_wrong, icon(result));
		assertEquals(context().getString(R.string.submit), submit.getText().toString());
		// the right tile: the "yes" sound, the right icon, and submit becomes next
		tile(a, t -> t.equals(first(asked))).performClick();
		assertEquals(View.GONE, result.getVisibility());
		submit.performClick();
		assertTrue(sounds(a).wasResourcePlayed(R.raw.yes));
		assertEquals(View.VISIBLE, result.getVisibility());
		assertEquals(R.drawable.icon_right, icon(result));
		assertEquals(context().getString(R.string.bookPracticeNext), submit.getText().toString());
		// next walks every word once, then starts over in the same order
		List<String> order = new ArrayList<String>();
		// order records the question shown before each next; with n words it ends with n+1
		// entries. For example, words A, B and C give [A, B, C, A]: the first n must be distinct
		// and entry n must equal entry 0.
		order.add(question.getText().toString());
		for (int i = 0; i < words.size(); i++) {
			// Each turn starts in the "next" state left by the previous right answer, so this
			// click moves on, then the right tile and a second click answer the new question.
			submit.performClick();
			assertEquals(View.GONE, result.getVisibility());
			assertEquals(context().getString(R.string.submit), submit.getText().toString());
			order.add(question.getText().toString());
			tile(a, t -> t.equals(first(asked(words, question)))).performClick();
			submit.performClick();
		}
		// Distinct questions across the first n entries show that every word came up exactly once
		// before the cycle restarted.
		assertEquals(words.size(), new HashSet<String>(order.subList(0, words.size())).size());
		assertEquals(order.get(0), order.get(words.size()));
	}

	@Test
	public void practiceAnswerCheckNeedsAPickAndIgnoresCaseButNotSpaces() throws Exception {
		signIn();
		Book book = book("10000000000000000001");
		List<BookContent> pages = pages(book);
		// type 1: submitting without a pick is wrong, also right after next cleared the last pick
		BookPracticeActivity tiles = practice(book, pages.get(0));
		List<BookContentImportant> words = pages.get(0).getListImportant();
		TextView question = tiles.findViewById(R.id.wordText), submit = tiles.findViewById(R.id.submitText);
		submit.performClick();
		assertEquals(R.drawable.icon_wrong, icon(tiles.findViewById(R.id.resultImg)));
		// Right pick, submit (right), submit (next, which clears the pick), then submit again with
		// nothing picked: the check must fail, not reuse the cleared pick.
		tile(tiles, t -> t.equals(first(asked(words, question)))).performClick();
		submit.performClick();
		submit.performClick();
		submit.performClick();
		assertEquals(R.drawable.icon_wrong, icon(tiles.findViewById(R.id.resultImg)));
		// type 2: the typed word in any case is right, with a trailing space it is wrong
		BookPracticeActivity typed = practice(book, pages.get(1));
		List<BookContentImportant> typedWords = pages.get(1).getListImportant();
		TextView typedQuestion = typed.findViewById(R.id.wordText), typedSubmit = typed.findViewById(R.id.submitText);
		EditText edit = typed.findViewById(R.id.englishAnswerEdit);
		assertEquals(View.GONE, typed.findViewById(R.id.chineseLayout).getVisibility());
		String word = asked(typedWords, typedQuestion).getWord();
		// Upper-casing alone is accepted, but the trailing space makes the answer wrong. For a
		// word "cat", "CAT " is wrong and "CAT" is right.
		edit.setText(word.toUpperCase() + " ");
		typedSubmit.performClick();
		assertEquals(R.drawable.icon_wrong, icon(typed.findViewById(R.id.resultImg)));
		assertTrue(sounds(typed).wasResourcePlayed(R.raw.no));
		edit.setText(word.toUpperCase());
		typedSubmit.performClick();
		assertEquals(R.drawable.icon_right, icon(typed.findViewById(R.id.resultImg)));
		assertTrue(sounds(typed).wasResourcePlayed(R.raw.yes));
		// After a right answer this click is "next": the edit box is emptied and a different word
		// is asked, so the page must hold more than one word.
		typedSubmit.performClick();
		assertEquals("", edit.getText().toString());
		assertNotEquals(word, asked(typedWords, typedQuestion).getWord());
	}

	@Test
	public void practiceTilesShowTheAnswerAndOtherWordsFirstCharacters() throws Exception {
		signIn();
		// Both seed books' first pages are checked the same way, so the tile rule holds for either
		// pack.
		for (String id : new String[] {"10000000000000000001", "10000000000000000002"}) {
			Book book = book(id);
			BookContent page = pages(book).get(0);
			List<BookContentImportant> words = page.getListImportant();
			BookPracticeActivity a = practice(book, page);
			TextView question = a.findViewById(R.id.wordText), submit = a.findViewById(R.id.submitText);
			// all holds the distinct first characters of every word on the page; it is the set the
			// visible tiles must match.
			Set<String> all = new HashSet<String>();
			for (BookContentImportant w : words) {
				all.add(first(w));
			}
			for (int i = 0; i < words.size(); i++) {
				// up to four tiles, each a different word's first character, one of them the answer's
				List<String> shown = new ArrayList<String>(tiles(a));
				assertTrue(shown.contains(first(asked(words, question))));
				// Empty slots are dropped before counting. With 3 words, one slot is empty and
				// three remain, equal to min(4, 3). The set equality then also requires that the
				// page has no more distinct first characters than there are slots.
				shown.removeAll(Collections.singleton(""));
				assertEquals(Math.min(4, words.size()), shown.size());
				assertEquals(all, new HashSet<String>(shown));
				// Right pick, submit, then next, so each loop turn checks the tiles of a fresh
				// question.
				tile(a, t -> t.equals(first(asked(words, question)))).performClick();
				submit.performClick();
				submit.performClick();
			}
		}
	}

	// ---- 2. my records

	@Test
	public void myRecordsPageRefreshPlayAndDelete() throws Exception {
		signIn();
		List<String> taken = new ArrayList<String>();
		// Each new id goes to the front, so taken runs newest first, as the list shows it; after
		// 11 uploads taken.get(0) is the last one.
		for (int i = 0; i < 11; i++) {
			taken.add(0, upload(i));
		}
		MainRecordActivity a = Robolectric.buildActivity(MainRecordActivity.class).setup().get();
		XListView list = a.findViewById(R.id.listView);
		// XListView wraps its adapter in a HeaderViewListAdapter for the header and footer, so the
		// row adapter is reached by unwrapping.
		MainRecordAdapter rows = (MainRecordAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The first page shows 10 of the 11 takes; the oldest only comes with load-more.
		waitFor(() -> rows.getCount() == 10);
		assertEquals(taken.get(0), rows.getItem(0).getId());
		// the newest take's row: its book, its sentence and its time
		View row = row(list, 0);
		JSONObject newest = take(taken.get(0));
		assertEquals(newest.getString("bookName"), ((TextView) row.findViewById(R.id.bookText)).getText().toString());
		assertEquals(newest.getString("sentenceOriginal"), ((TextView) row.findViewById(R.id.sentenceText)).getText().toString());
		assertEquals(newest.getString("createTime"), ((TextView) row.findViewById(R.id.timeText)).getText().toString());
		// load more by the footer, pull to refresh with a new take on the server
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> rows.getCount() == 11);
		// A twelfth take is added on the server; the pull reloads from the first page, so the
		// count falls back to 10 and the new take leads.
		taken.add(0, upload(11));
		pull(list);
		waitFor(() -> rows.getCount() == 10 && taken.get(0).equals(rows.getItem(0).getId()));
		// play the newest take: downloaded into the cache and played, the row animates
		row(list, 0).findViewById(R.id.playImg).performClick();
		// The cached file is the external storage root plus the app folder plus the row's audio
		// path.
		String cached = Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory) + rows.getItem(0).getAudio();
		waitFor(() -> playing(cached));
		// While a take plays, its play button shows an AnimationDrawable instead of a plain icon.
		assertTrue(((ImageView) row(list, 0).findViewById(R.id.playImg)).getDrawable() instanceof AnimationDrawable);
		// delete mode: the confirm deletes the take on the server and drops its row
		ImageView other = a.findViewById(R.id.otherImg);
		// Toggles delete mode: the header icon and every row's play button switch to delete
		// drawables.
		other.performClick();
		assertEquals(R.drawable.book_record_delete_open, icon(other));
		assertEquals(R.drawable.book_record_delete, icon(row(list, 0).findViewById(R.id.playImg)));
		// Deleting the newest leaves 9 rows led by the next newest, and the server no longer lists
		// the deleted take.
		confirmDelete(list, 0);
		waitFor(() -> rows.getCount() == 9);
		assertEquals(taken.get(1), rows.getItem(0).getId());
		assertEquals(null, take(taken.get(0)));
		// a take already gone on the server: the delete fails with its toast and the row stays
		Map<String, Object> params = new HashMap<String, Object>();
		// The service call removes the take behind the app's back, so the app's own delete of that
		// row gets a failing reply.
		params.put("recordID", taken.get(1));
		new MainService().post(context(), "/data/moli/deleteUserRecord", params);
		confirmDelete(list, 0);
		waitForToast(R.string.bookRecorDeleteFailed);
		// A failed delete keeps the row, so the count stays at 9.
		assertEquals(9, rows.getCount());
		// A second tap leaves delete mode and shows the closed icon.
		other.performClick();
		assertEquals(R.drawable.book_record_delete_close, icon(other));
	}

	@Test
	public void twoDeletesConfirmedBeforeTheFirstReplyDropBothRows() throws Exception {
		signIn();
		List<String> taken = new ArrayList<String>();
		// Three takes, newest first in taken, so rows 0, 1 and 2 are taken.get(0), get(1) and
		// get(2).
		for (int i = 0; i < 3; i++) {
			taken.add(0, upload(i));
		}
		MainRecordActivity a = Robolectric.buildActivity(MainRecordActivity.class).setup().get();
		XListView list = a.findViewById(R.id.listView);
		MainRecordAdapter rows = (MainRecordAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(() -> rows.getCount() == 3);
		// Delete mode has to be on for a row's play button to open the delete confirmation.
		a.findViewById(R.id.otherImg).performClick();
		// the first delete is answered before the second is confirmed, but the list has not taken it yet
		confirmDelete(list, 0);
		// Polls the server until the first take is gone, then waits 200 ms more so that its reply
		// has reached the app before the second confirmation.
		while (take(taken.get(0)) != null) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		// Position 1 is taken.get(1) here. In the end both deletes must have landed: one row, the
		// oldest take, which the server still lists.
		confirmDelete(list, 1);
		waitFor(() -> take(taken.get(1)) == null && rows.getCount() == 1);
		assertEquals(taken.get(2), rows.getItem(0).getId());
		assertEquals(taken.get(2), take(taken.get(2)).getString("id"));
	}

	// ---- 3. stroke practice

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void strokeFetchesAndPlaysTheVideoThenPractisesOnTheCanvas() throws Exception {
		// Native graphics mode makes drawing onto a Bitmap produce real pixels, which inked()
		// reads to tell a written canvas from a cleared one.
		signIn();
		// Only a word and its pinyin are given, so the screen has to look up and download the
		// stroke video itself.
		Intent intent = new Intent(context(), StrokeActivity.class).putExtra("word", "人").putExtra("pinyin", "rén");
		StrokeActivity a = Robolectric.buildActivity(StrokeActivity.class, intent).setup().get();
		TextView model = a.findViewById(R.id.wordText);
		waitFor(() -> "人".equals(model.getText().toString()));
		assertEquals(context().getString(R.string.writeChinese, "人"), ((TextView) a.findViewById(R.id.tvCharName)).getText().toString());
		assertEquals(context().getString(R.string.writePinyin, "rén"), ((TextView) a.findViewById(R.id.tvPinyin)).getText().toString());
		// The downloaded video must sit at this path under the app folder and be non-empty.
		String video = Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory) + "/voice/mp4/70000000000000000001.mp4";
		assertTrue(new File(video).length() > 0);
		VideoView videoView = a.findViewById(R.id.videoView);
		// The VideoView plays the local file, and its shadow reports it as started.
		assertEquals(video, shadowOf(videoView).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
		// exercise stops the video and clears what was written on the canvas
		StrokeView canvas = a.findViewById(R.id.strokeView);
		// The stroke must leave ink first, so that the later check can prove exercise cleared it.
		write(canvas);
		assertTrue(inked(canvas));
		// Exercise hides and stops the video and clears the canvas in a single click.
		a.findViewById(R.id.exerciseText).performClick();
		assertEquals(View.GONE, videoView.getVisibility());
		assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());
		assertFalse(inked(canvas));
		// the switch hides the model character and shows it again; show replays the video
		a.findViewById(R.id.showSwitch).performClick();
		assertEquals(View.GONE, model.getVisibility());
		a.findViewById(R.id.showSwitch).performClick();
		assertEquals(View.VISIBLE, model.getVisibility());
		// Show brings the video back and starts it again.
		a.findViewById(R.id.showText).performClick();
		assertEquals(View.VISIBLE, videoView.getVisibility());
		assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
		// a given path plays as it is, without pinyin the pinyin line is hidden
		StrokeActivity given = Robolectric.buildActivity(StrokeActivity.class,
				new Intent(context(), StrokeActivity.class).putExtra("word", "大").putExtra("path", video)).setup().get();
		// The model character is still awaited when a path is given. The video URI must be that
		// path unchanged, and a missing pinyin extra hides the pinyin line.
		waitFor(() -> "大".equals(((TextView) given.findViewById(R.id.wordText)).getText().toString()));
		assertEquals(video, shadowOf((VideoView) given.findViewById(R.id.videoView)).getVideoURIString());
		assertEquals(View.GONE, given.findViewById(R.id.tvPinyin).getVisibility());
	}

	@Test
	public void strokeOfAnUnknownWordShowsWriteNoneAndOkCloses() throws Exception {
		signIn();
		// A character the lookup does not know ends in an AlertDialog instead of a video.
		StrokeActivity a = Robolectric.buildActivity(StrokeActivity.class,
				new Intent(context(), StrokeActivity.class).putExtra("word", "龘")).setup().get();
		// The dialog appears after the failed lookup returns, so it is polled for.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(context().getString(R.string.writeNone), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		// The dialog has only an OK button; the no button is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.noBtn).getVisibility());
		dialog.findViewById(R.id.okBtn).performClick();
		assertFalse(dialog.isShowing());
		// OK both dismisses the dialog and finishes the screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void aLookupThatFailsAfterTheScreenTurnedShowsWriteNoneOnTheNewScreenOnly() throws Exception {
		signIn();
		// The stock handler is kept so the wrapper can pass each call on to it after the hold.
		StubServer.Handler lookup = routes().get("/data/voice/getIDByWord");
		AtomicInteger asked = new AtomicInteger();
		CountDownLatch release = new CountDownLatch(1);
		// The first screen's lookup is held until the screen has turned; both lookups then fail.
		server.route("/data/voice/getIDByWord", call -> {
			// Counts lookups and holds each one until the latch opens, then answers as the stock
			// handler would.
			asked.incrementAndGet();
			release.await();
			return lookup.handle(call);
		});
		StrokeActivity turned;
		try {
			ActivityController<StrokeActivity> screen = Robolectric.buildActivity(StrokeActivity.class,
					new Intent(context(), StrokeActivity.class).putExtra("word", "龘")).setup();
			// Recreating only after the first lookup reached the server ensures that its reply
			// arrives after the screen has turned.
			waitFor(() -> asked.get() == 1);
			// recreate() destroys the first instance and returns a new one, whose own lookup is
			// also held on the same latch.
			turned = screen.recreate().get();
		} finally {
			// Released in finally, so that held handler threads never stay blocked when an
			// assertion above fails.
			release.countDown();
		}
		// Lets both failed replies be delivered before the dialogs are counted.
		idleAfter();
		// Only dialogs still showing count; the first screen's failure must not leave a second
		// visible write-none dialog.
		List<Dialog> writeNone = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) {
				writeNone.add(d);
			}
		}
		assertEquals(1, writeNone.size());
		writeNone.get(0).findViewById(R.id.okBtn).performClick();
		assertTrue(turned.isFinishing());
	}

	// ---- helpers

	private interface Cond {
		/**
		 * Test on a tile's text, used by tile() to pick a matching tile.
		 */
		boolean test(String s);
	}

	/** The seed book as the app fetches it, its pack downloaded and unzipped with the app's DownloadUtil. */
	private static Book book(String bookId) throws Exception {
		// Fetches the book record by id and maps its msg field into a Book.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("moliID", bookId);
		String reply = new MainService().post(context(), "/data/moli/getMoLiBookByMoliID", params);
		Book book = new JsonToModel().analyze(JSONObject.parseObject(reply).getString("msg"), Book.class);
		// The download and unzip must return 0; a new RoundProgressBar receives the progress.
		assertEquals(0, new DownloadUtil().downAndUnZipPackBookWithCacheAndCancel(context(), book, new RoundProgressBar(context())));
		return book;
	}

	/** The pages of the downloaded pack, read as BookActivity reads them. */
	private static List<BookContent> pages(Book book) {
		// Reads <pack dir>/<book id>.txt with TxtUtil and maps its contentJsonList into pages;
		// tests index pages in that array's order.
		String txt = new TxtUtil().readSdCardFile(context(), new BookUtil(context()).getDir(book.getPack()) + File.separator + book.getId() + ".txt");
		return new JsonToModelList().analyze(JSONObject.parseObject(txt).getString("contentJsonList"), BookContent.class);
	}

	/** BookActivity's page folder: external storage + appDirectory + the pack without its extension + separator. */
	private static String dirStr(Book book) {
		// The trailing separator lets callers append a resource name directly.
		return Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory)
				+ new BookUtil(context()).getDir(book.getPack()) + File.separator;
	}

	/** Starts the practice of one page of a downloaded pack with the extras BookActivity holds for that page. */
	private static BookPracticeActivity practice(Book book, BookContent page) {
		// The page's practice map and word list are passed as JSON strings, the form the screen
		// reads from its extras.
		Intent intent = new Intent(context(), BookPracticeActivity.class);
		intent.putExtra("dirStr", dirStr(book));
		intent.putExtra("mapPractise", JSON.toJSONString(page.getMapPractise()));
		intent.putExtra("listImportant", JSON.toJSONString(page.getListImportant()));
		return Robolectric.buildActivity(BookPracticeActivity.class, intent).setup().get();
	}

	/** Uploads a take of the n-th seed page through the app's own upload call; returns its id. */
	private static String upload(int n) throws Exception {
		// Flattens every page of every seed book into one list in seed order, tagging each page
		// with its book's id, so n counts across books; an n past the total throws
		// IndexOutOfBoundsException.
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (Object b : server.seedArray("books.json")) {
			for (Object p : ((JSONObject) b).getJSONArray("contentJsonList")) {
				((JSONObject) p).put("moliID", ((JSONObject) b).getString("id"));
				all.add((JSONObject) p);
			}
		}
		// A three-byte temp file is the uploaded audio; tests use only the id returned for it.
		File take = File.createTempFile("take", ".mp3");
		Files.write(take.toPath(), new byte[] {1, 2, 3});
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("moliID", all.get(n).getString("moliID"));
		params.put("contentID", all.get(n).getString("id"));
		String reply = new MainFileService().post(context(), "/data/moli/addUserContentAudioUpload", take.getPath(), params);
		// The reply's msg field carries the new record's id.
		return JSONObject.parseObject(reply).getString("msg");
	}

	/** The user's take as the server lists it now, or null. */
	private static JSONObject take(String id) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		// Only the first 100 records are searched, so a take beyond them reads as null.
		params.put("offset", 0);
		params.put("length", 100);
		String reply = new MainService().post(context(), "/data/moli/getUserHistoryRecord", params);
		for (Object o : JSONObject.parseObject(reply).getJSONArray("msg")) {
			if (id.equals(((JSONObject) o).getString("id"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/** The laid-out row view of an adapter position. */
	private static View row(XListView list, int position) {
		// Measuring and laying out at 480×800 creates the visible children, so getChildAt can
		// return one.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Children are indexed from the first visible position and include headers. With one
		// header and the first visible position at 0, adapter position 0 is child 1.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** Drags the list down and lets go, as a pull to refresh. */
	private static void pull(XListView list) {
		// Down at y=10, moves from 60 to 1000 in steps of 50, then up at 1000: a long drag past
		// the header so that release triggers a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 1000; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
	}

	private static void confirmDelete(XListView list, int position) {
		// In delete mode the row's play button opens the confirmation, whose title is checked
		// before OK.
		row(list, position).findViewById(R.id.playImg).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(context().getString(R.string.bookRecorDeleteTitle), ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		dialog.findViewById(R.id.okBtn).performClick();
	}

	/** Writes one stroke across the canvas with the finger. */
	private static void write(StrokeView canvas) {
		// Down, move and up give one diagonal stroke from (20,20) to (150,150), so the canvas must
		// be at least that large for all of it to land.
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 80, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 150, 0));
	}

	/** Whether the canvas shows any ink. */
	private static boolean inked(StrokeView canvas) {
		// Renders the view into a fresh transparent bitmap; createBitmap throws if the view has
		// not been laid out to a non-zero size.
		Bitmap shot = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(shot));
		// Every second pixel in each direction is sampled; any non-zero alpha counts as ink.
		for (int x = 0; x < shot.getWidth(); x += 2) {
			for (int y = 0; y < shot.getHeight(); y += 2) {
				if (Color.alpha(shot.getPixel(x, y)) != 0) {
					return true;
				}
			}
		}
		return false;
	}

	private static BookContentImportant asked(List<BookContentImportant> words, TextView question) {
		for (BookContentImportant w : words) {
			// Matches on the exact translation text; the first matching word wins.
			if (w.getTranslation().equals(question.getText().toString())) {
				return w;
			}
		}
		// Fails the test when the shown question matches no word on the page.
		throw new AssertionError("no word for " + question.getText());
	}

	private static String first(BookContentImportant w) {
		// The first char of the word is what a tile shows; an empty word throws
		// StringIndexOutOfBoundsException.
		return w.getWord().substring(0, 1);
	}

	/**
	 * The four tile slots, each holding its own wordText view.
	 */
	private static final int[] TILES = {R.id.characterLayout1, R.id.characterLayout2, R.id.characterLayout3, R.id.characterLayout4};

	private static List<String> tiles(Activity a) {
		List<String> list = new ArrayList<String>();
		for (int id : TILES) {
			// Looked up inside each slot, because the slots reuse the wordText id.
			list.add(((TextView) a.findViewById(id).findViewById(R.id.wordText)).getText().toString());
		}
		return list;
	}

	private static TextView tile(Activity a, Cond cond) {
		for (int id : TILES) {
			TextView t = a.findViewById(id).findViewById(R.id.wordText);
			// Empty tiles are skipped, and the first slot whose text passes the test is returned.
			if (t.getText().length() > 0 && cond.test(t.getText().toString())) {
				return t;
			}
		}
		throw new AssertionError("no such tile in " + tiles(a));
	}

	/** Whether one of the screens' players is playing the given file or URL. */
	private boolean playing(String source) {
		// Iterating a synchronized list needs its lock held, or a player created meanwhile could
		// throw ConcurrentModificationException.
		synchronized (players) {
			for (ShadowMediaPlayer p : players) {
				// The source is compared in DataSource form, as setDataSource recorded it;
				// isReallyPlaying is false once the player is paused or stopped.
				if (p.getDataSource() != null && p.getDataSource().equals(DataSource.toDataSource(source)) && p.isReallyPlaying()) {
					return true;
				}
			}
		}
		return false;
	}

	/** The drawable resource an image view shows. */
	private static int icon(ImageView v) {
		// The shadow drawable records the resource id it was loaded from, which lets tests compare
		// icons by id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** The shadow of the SoundPool inside the screen's JudgeSoundPool. */
	private static ShadowSoundPool sounds(Object screen) throws Exception {
		// Reflection reaches the screen's private pool field and that object's soundPool field.
		Object pool = field(screen, "pool");
		return shadowOf((SoundPool) field(pool, "soundPool"));
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's runtime class, so the field must be declared
		// there and not on a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
