/*
 * Robolectric tests that drive the real activities against the stub server. They open a tab of
 * MainActivity, wait for rows, tap views, and then check row text, toasts, started intents, the
 * server's stored data and files under external storage. Helpers at the end find the laid-out
 * rows, tap the load-more footer or fake a pull gesture, wrap a server route to record or block
 * its calls, and build zip files.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.talneza.molishuwu.activity.BookActivity;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.activity.MainBookActivity;
import com.talneza.molishuwu.activity.WebviewActivity;
import com.talneza.molishuwu.activity.WelcomeActivity;
import com.talneza.molishuwu.fragment.MainBookFragment;
import com.talneza.molishuwu.fragment.WebviewFragment;
import com.talneza.molishuwu.model.Book;
import com.talneza.molishuwu.model.BookContentUserRecord;
import com.talneza.molishuwu.util.DecompressZip;
import com.talneza.molishuwu.util.DownloadUtil;
import com.talneza.molishuwu.weidgets.DownLoadingDialog;
import com.talneza.molishuwu.weidgets.DownLoadingDialogWithCancel;
import com.talneza.molishuwu.weidgets.RoundProgressBar;
import com.talneza.yixiaobu.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.BookApi;
import stubserver.StubServer;

/** The collection and creators tabs, a creator's book list, and opening, downloading and updating book packs. */
public class BookListTest extends AppTest {
	/**
	 * Book ids the stub server holds. B1 is the first book of the collection, B3 is the left book
	 * of its second row, and B2 is opened from a web link and used with checkBookPack.
	 */
	private static final String B1 = "10000000000000000001", B2 = "10000000000000000002", B3 = "10000000000000000003";
	/**
	 * The creator in the second row of the creators tab, who receives the friend request.
	 */
	private static final String C2 = "90000000000000000002";

	@Test
	public void collectionTabListsTwoBooksPerRowAndPages() throws Exception {
		signIn();
		ListView list = collection(start());
		// The first page's ten books, two per row, make five rows in the wrapped adapter; the
		// header and footer are not counted.
		assertEquals(5, adapterOf(list).getCount());
		View row = rows(list).get(0);
		assertEquals("小猫钓鱼", text(row, R.id.nameText1));
		assertEquals("大树和小鸟", text(row, R.id.nameText2));
		// The count follows the resource's prefix directly, with no separator.
		assertEquals(context().getString(R.string.bookRead) + 36, text(row, R.id.readText1));
		assertEquals(context().getString(R.string.bookLike) + 12, text(row, R.id.likeText1));
		// the collection hides the author when isMoLi is "false"
		assertEquals("林老师", text(row, R.id.nickText1));
		// The author's visibility depends on the build's isMoLi string resource.
		boolean moLi = context().getString(R.string.isMoLi).equals("true");
		assertEquals(moLi ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.nickText1).getVisibility());
		// a cover without coverPath is stretched for landscape books (type 1) on either side of a row
		assertEquals(ScaleType.FIT_CENTER, ((ImageView) row.findViewById(R.id.coverImg2)).getScaleType());
		// The first row's right cover keeps FIT_CENTER, while the second row's right cover is
		// stretched.
		assertEquals(ScaleType.FIT_XY, ((ImageView) rows(list).get(1).findViewById(R.id.coverImg2)).getScaleType());

		String cover = context().getString(R.string.appIpUpload) + "/book/media/c1_270x270.png";
		// Waits until this cover's URL is in the image loader's memory cache, which shows that the
		// row's image was really loaded from the upload address.
		waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(cover, ImageLoader.getInstance().getMemoryCache()).isEmpty());
		loadMore(list);
		// The second page adds one book, eleven in all, so a sixth row appears with its right half
		// hidden.
		assertEquals(6, adapterOf(list).getCount());
		assertEquals(View.INVISIBLE, lastRow(list).findViewById(R.id.layout2).getVisibility());
		pull(list);
		// A pull reloads from the start and replaces the list, so it returns to five rows.
		assertEquals(5, adapterOf(list).getCount());
	}

	@Test
	public void pagingSendsOffsetsOfTen() throws Exception {
		// The route is wrapped before sign-in and start, so the first page's request is recorded
		// too.
		List<Map<String, String>> calls = record("/data/moli/getUserMoliCollect");
		signIn();
		ListView list = collection(start());
		loadMore(list);
		loadMore(list);
		pull(list);
		List<String> offsets = new ArrayList<String>();
		for (Map<String, String> c : calls) {
			offsets.add(c.get("offset"));
			assertEquals("10", c.get("length"));
			assertEquals("/data/moli/getUserMoliCollect", c.get("url"));
		}
		// Each load-more advances the offset by the page length of ten; the pull refresh starts
		// again at 0 instead of continuing.
		assertEquals("[0, 10, 20, 0]", offsets.toString());
	}

	@Test
	public void deleteModeRemovesSelectedBooksFromTheCollection() throws Exception {
		JSONObject me = signIn();
		MainActivity main = start();
		ListView list = collection(main);
		MainBookFragment f = (MainBookFragment) main.getSupportFragmentManager().findFragmentByTag("collect");
		// The first tap enters delete mode; the tap after the selections asks for confirmation.
		main.findViewById(R.id.collectEditText).performClick();
		idle();
		// Marks B1, the left book of row 0, and then the right book of row 1. Idling between taps
		// lets the rows redraw.
		rows(list).get(0).findViewById(R.id.deleteImg1).performClick();
		idle();
		rows(list).get(1).findViewById(R.id.deleteImg2).performClick();
		idle();
		main.findViewById(R.id.collectEditText).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context().getString(R.string.MainCollectDelete), ((TextView) confirm.findViewById(R.id.titleText)).getText().toString());
		confirm.findViewById(R.id.okBtn).performClick();
		waitForToast(R.string.bookCollectNo);
		List<Object> left = me.getJSONArray("bookCollect");
		assertFalse(left.contains(B1));
		assertFalse(left.contains("10000000000000000004"));
		// The server's collection drops from eleven to nine, without the two selected ids.
		assertEquals(9, left.size());
		// Locally only the first page of ten was loaded, so eight books remain.
		assertEquals(8, f.getAdapter().getDataList().size());
		// The book that was on the right of the first row moves up to the first place.
		assertEquals("大树和小鸟", text(rows(list).get(0), R.id.nameText1));
	}

	@Test
	public void aRemovalThatFailsHalfwayRedrawsTheRowsAndDropsTheSelection() throws Exception {
		String path = "/data/moli/addOrCancleUserMoliCollect";
		// The original handler is kept both for delegating the other books and for restoring the
		// route in finally.
		StubServer.Handler h = routes().get(path);
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		// B1 goes last (lowest index); its request waits, then gets no JSON back
		server.route(path, call -> {
			// Other books go to the normal handler. B1's request signals that it arrived, waits
			// for the release, and then answers with text that is not JSON.
			if (!B1.equals(call.params.get("moliID"))) {
				return h.handle(call);
			}
			asked.countDown();
			release.await();
			return "busy";
		});
		try {
			signIn();
			MainActivity main = start();
			ListView list = collection(main);
			MainBookFragment f = (MainBookFragment) main.getSupportFragmentManager().findFragmentByTag("collect");
			main.findViewById(R.id.collectEditText).performClick();
			idle();
			// Selects three books: B1 and both books of the second row.
			rows(list).get(0).findViewById(R.id.deleteImg1).performClick();
			idle();
			rows(list).get(1).findViewById(R.id.deleteImg1).performClick();
			idle();
			rows(list).get(1).findViewById(R.id.deleteImg2).performClick();
			idle();
			main.findViewById(R.id.collectEditText).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
			// By now the other two removals have finished on the server, and the test thread holds
			// the last request open.
			asked.await();
			// two books are out on the server, yet the rows on screen stay as they are until the reply
			assertEquals(10, f.getAdapter().getDataList().size());
			// The list is laid out at 480x800 while the request is blocked and again after the
			// failure. Each layout rebuilds the rows from the data the adapter holds at that
			// moment.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			release.countDown();
			waitForToast(R.string.toastFailed);
			// After the failed reply the two removed books are gone, and B1, whose removal failed,
			// stays first.
			assertEquals(8, f.getAdapter().getDataList().size());
			assertEquals(B1, f.getAdapter().getItem(0).getId());
			list.layout(0, 0, 480, 800);
			// the selection went with the removed books: leaving delete mode again asks nothing
			Dialog last = ShadowDialog.getLatestDialog();
			// Entering and leaving delete mode with nothing selected must show no dialog, which
			// assertSame checks by identity.
			main.findViewById(R.id.collectEditText).performClick();
			idle();
			main.findViewById(R.id.collectEditText).performClick();
			idle();
			assertSame(last, ShadowDialog.getLatestDialog());
		} finally {
			// Released again here so that a failed assertion cannot leave the server thread
			// waiting.
			release.countDown();
			server.route(path, h);
		}
	}

	@Test
	public void tappingABookDownloadsOpensAndAsksToUpdate() throws Exception {
		signIn();
		MainActivity main = start();
		ListView list = collection(main);
		rows(list).get(0).findViewById(R.id.layout1).performClick();
		// A book with no local pack shows the progress dialog while it downloads.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		RoundProgressBar bar = (RoundProgressBar) progress.findViewById(R.id.progressBar);
		BookActivity book = next(main, BookActivity.class);
		assertFalse(progress.isShowing());
		File zip = local("/book/" + B1 + "/book.zip");
		// Progress counts bytes, so a finished download leaves it equal to the zip's size.
		assertEquals(zip.length(), bar.getProgress());
		assertEquals(1, JSON.parseObject(read(local("/book/" + B1 + "/book/" + B1 + ".txt"))).getIntValue("version"));
		assertTrue(book.getIntent().getStringExtra("book").contains(B1));

		// Zeroing the zip's modification time shows whether a later tap writes the file again.
		zip.setLastModified(0);
		rows(list).get(0).findViewById(R.id.layout1).performClick();
		assertEquals(B1, JSON.parseObject(startedBook(main)).getString("id"));
		// The unchanged time shows the second tap opened the stored book without downloading.
		assertEquals(0, zip.lastModified());

		// Raises the book's version on the server to 2, which the pull then brings into the list.
		BookApi.raiseVersion(server, B1);
		pull(list);
		assertEquals(2, ((Book) adapterOf(list).getItem(0)).getVersion());
		rows(list).get(0).findViewById(R.id.layout1).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(context().getString(R.string.bookUpdateTitle), ((TextView) ask.findViewById(R.id.titleText)).getText().toString());
		// Declining the update opens the stored version 1 and leaves the zip and its text file as
		// they were.
		ask.findViewById(R.id.noBtn).performClick();
		assertEquals(B1, JSON.parseObject(startedBook(main)).getString("id"));
		assertEquals(0, zip.lastModified());
		assertEquals(1, JSON.parseObject(read(local("/book/" + B1 + "/book/" + B1 + ".txt"))).getIntValue("version"));
	}

	@Test
	public void cancellingTheDownloadStopsIt() throws Exception {
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		// The pack request blocks until released, so the cancel arrives in the middle of the
		// download.
		server.route("/package/book/" + B3 + "/book.zip", call -> {
			asked.countDown();
			release.await();
			return "partial";
		});
		signIn();
		MainActivity main = start();
		ListView list = collection(main);
		rows(list).get(1).findViewById(R.id.layout1).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		asked.await();
		progress.findViewById(R.id.cancelText).performClick();
		// Released only after the cancel, so the server thread finishes and sends its short reply
		// into a cancelled download.
		release.countDown();
		waitForToast(R.string.downloadingCanceled);
		assertFalse(progress.isShowing());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Nothing was unpacked, so the book's text file does not exist.
		assertFalse(local("/book/" + B3 + "/book/" + B3 + ".txt").exists());
	}

	@Test
	public void aPackThatIsNoZipFailsAndOpensNothing() throws Exception {
		// The pack answers plain text, so unpacking fails, the bookPack toast shows and no
		// activity starts.
		server.route("/package/book/" + B3 + "/book.zip", call -> "this is not a zip");
		signIn();
		MainActivity main = start();
		rows(collection(main)).get(1).findViewById(R.id.layout1).performClick();
		waitForToast(R.string.bookPack);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void creatorsTabViewsBooksAndSendsFriendRequests() throws Exception {
		List<Map<String, String>> asks = record("/data/friend/askAddFriend");
		JSONObject me = signIn();
		MainActivity main = start();
		ListView list = creators(main);
		View first = rows(list).get(0), second = rows(list).get(1);
		assertEquals("林老师", text(first, R.id.nameText));
		// The resource is formatted with the creator's book count of 4.
		assertEquals(context().getString(R.string.MainCreaterTotal, 4), text(first, R.id.sumText));
		assertEquals(context().getString(R.string.MainCreaterView), text(first, R.id.btnText));

		first.findViewById(R.id.btnText).performClick();
		MainBookActivity books = next(main, MainBookActivity.class);
		assertEquals(context().getString(R.string.creater, "林老师", 4), ((TextView) books.findViewById(R.id.titleText)).getText().toString());
		MainBookFragment f = (MainBookFragment) books.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
		ListView bookList = (ListView) f.getView().findViewById(R.id.listView);
		// The creator's book list loads its rows asynchronously as well, so the test waits for
		// them.
		waitFor(() -> rows(bookList).size() == 2);
		assertEquals("小兔拔萝卜", text(rows(bookList).get(0), R.id.nameText2));
		assertEquals("林老师", text(rows(bookList).get(0), R.id.nickText2));
		// Unlike the collection, this list is asserted to show the author whatever isMoLi says.
		assertEquals(View.VISIBLE, rows(bookList).get(0).findViewById(R.id.nickText2).getVisibility());

		assertEquals(context().getString(R.string.MainCreaterAdd), text(second, R.id.btnText));
		second.findViewById(R.id.btnText).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.msgEdit)).setText("一起读书吧");
		ask.findViewById(R.id.okBtn).performClick();
		// The button switches to its "adding" text once the request has been answered.
		waitFor(() -> context().getString(R.string.MainCreaterAdding).equals(text(rows(list).get(1), R.id.btnText)));
		assertEquals(1, asks.size());
		// askUserID is the signed-in user's id as the server stored it at registration.
		assertEquals(me.getString("id"), asks.get(0).get("askUserID"));
		assertEquals(C2, asks.get(0).get("otherUserID"));
		assertEquals("一起读书吧", asks.get(0).get("message"));
	}

	@Test
	public void aGuestIsAskedToLogInBeforeAddingACreator() throws Exception {
		// A guest enters from the welcome screen without calling signIn.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.guestText).performClick();
		MainActivity main = next(welcome, MainActivity.class);
		ListView list = creators(main);
		rows(list).get(1).findViewById(R.id.btnText).performClick();
		waitForToast(R.string.toastLogin);
		// The refused attempt leaves the button with its add text.
		assertEquals(context().getString(R.string.MainCreaterAdd), text(rows(list).get(1), R.id.btnText));
	}

	@Test
	public void aBookLinkInAWebPageOpensTheBook() throws Exception {
		signIn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = new Intent(context(), WebviewActivity.class);
		intent.putExtra("title", "web");
		intent.putExtra("url", context().getString(R.string.website) + "/index");
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		WebviewFragment f = (WebviewFragment) web.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
		WebView view = f.getWebView();
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "book://" + B2));
		BookActivity book = next(web, BookActivity.class);
		assertEquals(B2, JSON.parseObject(book.getIntent().getStringExtra("book")).getString("id"));
		// The pack was downloaded and unpacked before the book activity started.
		assertTrue(local("/book/" + B2 + "/book/" + B2 + ".txt").exists());
	}

	@Test
	public void checkBookPackTellsNoPackMissingCurrentAndOutdated() throws Exception {
		DownloadUtil util = new DownloadUtil();
		Book book = new Book();
		// From the sequence below: 1 for a book without a pack, 2 when the pack is missing
		// locally, 0 when it is current, and 3 when the server's version is newer.
		assertEquals(1, util.checkBookPack(context(), book));
		book.setId(B2);
		book.setPack("/book/" + B2 + "/book.zip");
		book.setVersion(1);
		assertEquals(2, util.checkBookPack(context(), book));
		// A successful download and unpack returns 0.
		assertEquals(0, util.downAndUnZipPackBookWithCacheAndCancel(context(), book, new RoundProgressBar(context())));
		assertEquals(0, util.checkBookPack(context(), book));
		book.setVersion(2);
		assertEquals(3, util.checkBookPack(context(), book));
		// Without the unpacked text file the pack counts as missing again.
		local("/book/" + B2 + "/book/" + B2 + ".txt").delete();
		assertEquals(2, util.checkBookPack(context(), book));
	}

	@Test
	public void unzipExtractsNextToTheZipAndRejectsEscapes() throws Exception {
		File dir = Files.createTempDirectory("unzip").toFile();
		File zip = zip(new File(dir, "p/pack.zip"), "pack/1.txt", "pack/media/a.png");
		// Extracts into the zip's own folder, so entry pack/1.txt ends up at p/pack/1.txt.
		assertTrue(new DecompressZip().unZipFileToSelf(zip.getPath()));
		assertEquals("pack/1.txt", read(new File(dir, "p/pack/1.txt")));
		assertEquals("pack/media/a.png", read(new File(dir, "p/pack/media/a.png")));
		// The zip itself is kept after extraction.
		assertTrue(zip.exists());
		File bad = zip(new File(dir, "q/bad.zip"), "../evil.txt");
		// An entry whose path climbs out with ".." makes the call return false, and no file
		// appears outside the folder.
		assertFalse(new DecompressZip().unZipFileToFirstLine(bad.getPath()));
		assertFalse(new File(dir, "evil.txt").exists());
	}

	@Test
	public void aFileCutOffPartwayIsFetchedAgainOnTheNextCall() throws Exception {
		String path = "/book/media/s1.mp3";
		// The bytes the stub server would serve for this path, used to check the final download.
		byte[] whole = Files.readAllBytes(new File(server.dataDir, "upload" + path).toPath());
		// The stub server is stopped so the raw socket can take its port.
		server.stop();
		try (ServerSocket cut = new ServerSocket()) {
			// Stands in for the server while the connection drops halfway through the file.
			cut.setReuseAddress(true);
			// accept gives up after 10 s, so the thread cannot hang if no request arrives.
			cut.setSoTimeout(10000);
			cut.bind(new InetSocketAddress("127.0.0.1", StubServer.PORT));
			Thread half = new Thread(() -> {
				try (Socket s = cut.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					// Reads and discards the request headers up to the blank line.
					while (!in.readLine().isEmpty()) {
					}
					OutputStream out = s.getOutputStream();
					// Announces a single chunk as long as the whole file but sends only half of
					// it. Leaving the try block closes the socket, so the client sees the stream
					// end early.
					out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(whole.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					out.write(whole, 0, whole.length / 2);
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			half.start();
			// A cut-off download returns null instead of a local path.
			assertNull(new DownloadUtil().DownloadFileWithCache(context(), path));
			half.join();
		} finally {
			// The stub server listens on its port again whatever happened above.
			server.listen(StubServer.PORT);
		}
		// The second call fetches the file again instead of using the partial one, and gets every
		// byte.
		String local = new DownloadUtil().DownloadFileWithCache(context(), path);
		assertTrue(Arrays.equals(whole, Files.readAllBytes(new File(local).toPath())));
	}

	@Test
	public void recordPacksSharingAFolderEachUnpack() throws Exception {
		// Both packs sit in the same server folder, which the test removes in finally.
		File dir = new File(server.dataDir, "package/recordtest");
		zip(new File(dir, "r1.zip"), "r1/a!1.mp3");
		zip(new File(dir, "r2.zip"), "r2/b!2.mp3");
		try {
			for (String id : new String[] {"r1", "r2"}) {
				BookContentUserRecord record = new BookContentUserRecord();
				record.setId(id);
				record.setPackPath("/recordtest/" + id + ".zip");
				record.setVersion(1);
				// Each record pack unpacks, although the two share a folder.
				assertTrue(id, new DownloadUtil().downAndUnZipPackUserRecordWithCache(context(), record, new RoundProgressBar(context())));
			}
			// Entry r1/a!1.mp3 ends up as r1/1.mp3 under the local folder, as this assertion
			// shows.
			assertEquals("r1/a!1.mp3", read(local("/recordtest/r1/1.mp3")));
			assertEquals("r2/b!2.mp3", read(local("/recordtest/r2/2.mp3")));
		} finally {
			new File(dir, "r1.zip").delete();
			new File(dir, "r2.zip").delete();
			dir.delete();
		}
	}

	@Test
	public void downloadDialogsTellTheirCallerWhenCancelledWithBack() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		List<DialogInterface> cancelled = new ArrayList<DialogInterface>();
		// Both dialog types are built with a listener that records each cancellation.
		Dialog[] dialogs = {new DownLoadingDialog(host, true, cancelled::add), new DownLoadingDialogWithCancel(host, true, cancelled::add)};
		for (Dialog d : dialogs) {
			d.show();
			// Back is pressed on the dialog that is actually on screen, the latest one shown.
			ShadowDialog.getLatestDialog().onBackPressed();
			idle();
		}
		// Each of the two dialogs reported exactly one cancellation.
		assertEquals(2, cancelled.size());
	}

	// ---- helpers

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ListView collection(MainActivity main) throws Exception {
		return tab(main, R.id.collectLayout, "collect");
	}

	private static ListView creators(MainActivity main) throws Exception {
		return tab(main, R.id.createrLayout, "creater");
	}

	/**
	 * Taps the tab and waits for more than one row, so that the first page has arrived and been
	 * laid out.
	 */
	private static ListView tab(MainActivity main, int layout, String tag) throws Exception {
		main.findViewById(layout).performClick();
		idle();
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.listView);
		waitFor(() -> rows(list).size() > 1);
		return list;
	}

	private static void idle() throws Exception {
		// A condition that is already true makes waitFor idle the main looper once and return.
		waitFor(() -> true);
	}

	private static ListAdapter adapterOf(ListView list) {
		// Unwraps the header and footer adapter so that counts and items cover data rows only.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The list's laid-out rows (headers and footer left out). */
	private static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// Book rows are recognised by layout1 and creator rows by btnText; the header and
			// footer have neither.
			if (v.findViewById(R.id.layout1) != null || v.findViewById(R.id.btnText) != null) {
				rows.add(v);
			}
		}
		return rows;
	}

	private static View lastRow(ListView list) throws Exception {
		// The footer is the last position in getCount(), so count - 2 is the last data row.
		list.setSelection(list.getCount() - 2);
		idle();
		List<View> rows = rows(list);
		return rows.get(rows.size() - 1);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the footer ("load more") and waits until the list has taken the reply. */
	private static void loadMore(ListView list) throws Exception {
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		// The last position of the adapter is the footer, so getView returns the list's own footer
		// view, which carries the click listener.
		View footer = a.getView(a.getCount() - 1, null, list);
		footer.performClick();
		// The hint is hidden while loading, so seeing it again means the load was stopped.
		waitFor(() -> footer.findViewById(R.id.footer_hint_text).getVisibility() == View.VISIBLE);
	}

	/** Pulls the list down past its header, lets go and waits until the list has taken the reply. */
	private static void pull(ListView list) throws Exception {
		list.setSelection(0);
		idle();
		long t = SystemClock.uptimeMillis();
		// The touch starts at y 10. Eight moves follow, from 60 to 410 in 50 px steps, and each
		// adds int(50 / 1.8) = 27 px, so the header reaches 216 px; the hint check right after
		// release shows this passed the refresh threshold.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 60; y <= 410; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 410, 0));
		TextView hint = (TextView) list.findViewById(R.id.header_hint_text);
		assertEquals(context().getString(R.string.header_hint_refresh_loading), hint.getText().toString());
		// Waits for the success text that the list shows once the reply has been taken.
		waitFor(() -> context().getString(R.string.header_hint_refresh_finish_success).equals(hint.getText().toString()));
	}

	private static String startedBook(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(BookActivity.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra("book");
	}

	/** A file under the app's folder in external storage. */
	private static File local(String path) {
		// The app's folder name comes from the appDirectory resource, placed under the external
		// storage root.
		return new File(Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory) + path);
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** A zip whose entries hold their own names. */
	private static File zip(File zip, String... entries) throws Exception {
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String e : entries) {
				out.putNextEntry(new ZipEntry(e));
				// Each entry holds its own name, so reading a file shows which entry landed there.
				out.write(e.getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	/** Wraps the server's handler of path so that every call's params are kept (in order). */
	private static List<Map<String, String>> record(String path) throws Exception {
		StubServer.Handler h = routes().get(path);
		// A thread-safe list, because server threads add to it while the test thread reads it.
		List<Map<String, String>> calls = new CopyOnWriteArrayList<Map<String, String>>();
		server.route(path, call -> {
			// A copy of each call's params is kept, then the call goes on to the original handler.
			calls.add(new HashMap<String, String>(call.params));
			return h.handle(call);
		});
		return calls;
	}
}
