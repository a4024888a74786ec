/*
 * Exercises MainActivity's settings tab and what it opens: profile, password, portrait, feedback,
 * about, more settings, the help web page, share and cache clearing, plus losing and renewing the
 * session. signIn returns the user record the server keeps; tests edit it to set up screens and
 * read it to see what the app saved. Screens are reached with settingsTab(), modifyScreen() and
 * next(), and background work is polled with waitFor and waitForToast. PostingWebView is installed
 * for the whole class so the help page's posts can be read, and http() queries the server directly
 * for session state and logins.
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.activity.LoginActivity;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.activity.MainSettingAboutActivity;
import com.talneza.molishuwu.activity.MainSettingFeedbackActivity;
import com.talneza.molishuwu.activity.MainSettingMoreActivity;
import com.talneza.molishuwu.activity.ModifyActivity;
import com.talneza.molishuwu.activity.ModifyUserInfoActivity;
import com.talneza.molishuwu.activity.ModifyUserPasswordActivity;
import com.talneza.molishuwu.activity.ModifyUserPortraitActivity;
import com.talneza.molishuwu.activity.WebviewActivity;
import com.talneza.molishuwu.activity.WelcomeActivity;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.yixiaobu.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** The settings tab, the account screens, the web pages and the session handling, from MainActivity. */
@Config(shadows = SettingsTest.PostingWebView.class)
public class SettingsTest extends AppTest {

	/** Robolectric's WebView drops postUrl; this one keeps what was posted. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Only the last postUrl call is kept; each call overwrites both fields.
		 */
		String postedUrl;
		byte[] postedData;

		/**
		 * Replaces WebView.postUrl in the shadow, so nothing is loaded and the call's arguments
		 * are recorded.
		 */
		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}
	}

	@Test
	public void settingsTabShowsUserPortraitAndLevelProgress() throws Exception {
		// The server's user record is changed before the tab opens, so the tab loads the new score
		// and portrait.
		JSONObject user = signIn();
		user.put("matchWordTotalScore", 160);
		user.put("portraitUser", "/item/1.png");
		// The controller is kept so the test can pause and resume the tab, which makes it load the
		// user again.
		ActivityController<MainActivity> controller = settingsTab();
		MainActivity main = controller.get();
		// The text, the bar's max and its progress all show the score against the second number:
		// 160 against 300 here.
		waitFor(() -> "160/300".equals(text(main, R.id.progressText)));
		assertEquals(user.getString("nickname"), text(main, R.id.nickText));
		assertEquals("3级 捕鱼手", text(main, R.id.levelText1));
		assertEquals("4级 渔夫", text(main, R.id.levelText2));
		ProgressBar bar = (ProgressBar) main.findViewById(R.id.progressBar);
		assertEquals(300, bar.getMax());
		assertEquals(160, bar.getProgress());
		// The portrait URL is the upload prefix plus the stored path.
		waitFor(() -> showing(main.findViewById(R.id.portraitImg), upload("/item/1.png")));

		// above every level's floor: the last level is the user's, and no level comes after it
		user.put("matchWordTotalScore", 1250);
		// Pausing and resuming reloads the user; with 1250 the text reads 1250/1000 and both level
		// lines name the same last level.
		controller.pause().resume();
		waitFor(() -> "1250/1000".equals(text(main, R.id.progressText)));
		assertEquals("6级 海王", text(main, R.id.levelText1));
		assertEquals("6级 海王", text(main, R.id.levelText2));
	}

	@Test
	public void rateWithoutAStoreAppSaysItFailed() throws Exception {
		signIn();
		MainActivity main = settingsTab().get();
		// Makes startActivity throw when no activity resolves the intent, so rating fails with a
		// toast instead of leaving the app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.findViewById(R.id.rateImg).performClick();
		assertEquals(context().getString(R.string.toastFailed), toast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void aGuestLeavingBeforeTheLevelsArriveIsNoError() throws Exception {
		String path = "/data/matchWord/getUserLevelList";
		// asked opens when the levels request reaches the server; release lets it answer.
		CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		StubServer.Handler levels = routes().get(path);
		// Holds the levels reply so that the tab can be destroyed while its request is still open.
		server.route(path, call -> {
			asked.countDown();
			release.await();
			return levels.handle(call);
		});
		try {
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			welcome.findViewById(R.id.guestText).performClick();
			waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
			main.get().findViewById(R.id.settingsLayout).performClick();
			waitFor(() -> asked.getCount() == 0);
			// The screen is destroyed before the reply is released. The test passes if idleAfter()
			// then runs without an exception.
			main.pause().stop().destroy();
			release.countDown();
			idleAfter();
		} finally {
			// Releases again and restores the stock route, so a failure above leaves no handler
			// blocked or wrapped.
			release.countDown();
			server.route(path, levels);
		}
	}

	@Test
	public void editProfileSavesOnServerAndShowsNewNickname() throws Exception {
		// The first account only supplies a nickname that is already taken; the second signIn is
		// the active user.
		JSONObject other = signIn();
		JSONObject user = signIn();
		MainActivity main = settingsTab().get();
		ActivityController<ModifyActivity> modify = modifyScreen(main);
		modify.get().findViewById(R.id.modify_userinfo_rrl).performClick();
		ModifyUserInfoActivity info = next(modify.get(), ModifyUserInfoActivity.class);
		// The hub is paused while the edit screen is in front and resumed later so it reloads the
		// nickname.
		modify.pause();

		// A nickname another account holds is refused by the server.
		type(info, R.id.nick_editText, other.getString("nickname"));
		info.findViewById(R.id.submit).performClick();
		waitForToast(R.string.SignUpToastFailNick);

		type(info, R.id.nick_editText, "小明");
		type(info, R.id.age_editText, "7");
		type(info, R.id.address_editText, "北京");
		type(info, R.id.description_editText, "爱读书");
		info.findViewById(R.id.sex_rrl).performClick();
		// The sex choice comes from a dialog; picking female updates the label right away.
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.female).performClick();
		assertEquals(context().getString(R.string.female), text(info, R.id.sex_textView));
		info.findViewById(R.id.submit).performClick();
		waitForToast(R.string.toast_info_success);
		assertTrue(info.isFinishing());
		// The server record must hold every field as typed, with female stored as sex 1.
		assertEquals("小明|1|7|北京|爱读书", user.getString("nickname") + "|" + user.getString("sex") + "|"
				+ user.getIntValue("age") + "|" + user.getString("address") + "|" + user.getString("description"));
		// Resuming the hub makes it show the saved nickname.
		modify.resume();
		assertEquals("小明", text(modify.get(), R.id.user_nick));
	}

	@Test
	public void passwordChangeChecksInputThenLogsOutAndNewPasswordLogsIn() throws Exception {
		JSONObject user = signIn();
		MainActivity main = settingsTab().get();
		ModifyActivity modify = modifyScreen(main).get();
		modify.findViewById(R.id.modify_user_password_rrl).performClick();
		ModifyUserPasswordActivity screen = next(modify, ModifyUserPasswordActivity.class);

		// A wrong old password is refused by the server, so its toast is awaited.
		changePassword(screen, "wrong", "new1", "new1");
		waitForToast(R.string.toast_password_old);
		// Mismatched new passwords are read from the toast at once, so they are caught before any
		// server call.
		changePassword(screen, "secret", "new1", "new2");
		assertEquals(context().getString(R.string.toast_password_error), toast());
		// The session is read before the change so the old cookie can be checked afterwards.
		String session = ApplicationAttrs.getInstance().getSessionId();
		changePassword(screen, "secret", "new1", "new1");
		waitForToast(R.string.toast_password_success);
		WelcomeActivity welcome = next(screen, WelcomeActivity.class);
		assertTrue(main.isFinishing() && modify.isFinishing() && screen.isFinishing());
		assertSavedLoginCleared();
		// The old cookie now gets state 404, and the server holds the new password.
		assertEquals(404, stateOf(session));
		assertEquals("new1", user.getString("password"));

		// Signing in again from the welcome screen with the new password must reach MainActivity
		// as the same user.
		welcome.findViewById(R.id.btn_login1).performClick();
		LoginActivity login = next(welcome, LoginActivity.class);
		type(login, R.id.emailEdit, user.getString("email"));
		type(login, R.id.passwordEdit, "new1");
		login.findViewById(R.id.signUpBtn).performClick();
		next(login, MainActivity.class);
		assertEquals(user.getString("id"), ApplicationAttrs.getInstance().getUserInfo().getId());
	}

	@Test
	public void pickedPortraitIsUploadedAndShownOnTheSettingsTab() throws Exception {
		// Submitting before picking anything only shows a toast.
		JSONObject user = signIn();
		ActivityController<MainActivity> main = settingsTab();
		ModifyActivity modify = modifyScreen(main.get()).get();
		modify.findViewById(R.id.modify_user_portrait_rrl).performClick();
		ModifyUserPortraitActivity screen = next(modify, ModifyUserPortraitActivity.class);
		screen.findViewById(R.id.submit).performClick();
		assertEquals(context().getString(R.string.toast_portrait_none), toast());

		screen.findViewById(R.id.head_shot).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.albumText).performClick();
		// The album intent is started for a result and carries an EXTRA_OUTPUT file URI.
		Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		Uri output = album.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The image bytes are written to the output file as the picker would, then a result
		// without data is delivered, so the screen reads the file.
		Files.write(Paths.get(output.getPath()), Files.readAllBytes(Paths.get("stubs/server/data/upload/item/3.png")));
		shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent());
		screen.findViewById(R.id.submit).performClick();
		waitForToast(R.string.toast_portrait_success);
		assertTrue(screen.isFinishing());
		String portrait = user.getString("portraitUser");
		assertTrue(portrait.startsWith("/portrait/"));

		// The stored portrait path starts with /portrait/ and, after a resume, is the one the tab
		// loads.
		main.pause().resume();
		waitFor(() -> showing(main.get().findViewById(R.id.portraitImg), upload(portrait)));
	}

	@Test
	public void aPortraitThePickerReturnsAsDataIsUploaded() throws Exception {
		JSONObject user = signIn();
		ModifyActivity modify = modifyScreen(settingsTab().get()).get();
		modify.findViewById(R.id.modify_user_portrait_rrl).performClick();
		ModifyUserPortraitActivity screen = next(modify, ModifyUserPortraitActivity.class);
		screen.findViewById(R.id.head_shot).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.albumText).performClick();
		Intent album = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Here the picker answers with a content URI instead of writing the output file.
		Uri picked = Uri.parse("content://media/external/images/media/8");
		// The shadow resolver serves the image bytes for that URI, so the screen can read it.
		shadowOf(context().getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/server/data/upload/item/3.png"))));
		shadowOf(screen).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		screen.findViewById(R.id.submit).performClick();
		waitForToast(R.string.toast_portrait_success);
		assertTrue(user.getString("portraitUser").startsWith("/portrait/"));
	}

	@Test
	public void feedbackNeedsTextAndIsStored() throws Exception {
		JSONObject user = signIn();
		MainActivity main = settingsTab().get();
		main.findViewById(R.id.feedbackImg).performClick();
		MainSettingFeedbackActivity screen = next(main, MainSettingFeedbackActivity.class);
		// Empty content is refused locally with a toast.
		screen.findViewById(R.id.btnSumbit).performClick();
		assertEquals(context().getString(R.string.feedbackContentNone), toast());

		// Contact and content are both stored on the user's first feedback entry, and the content
		// box is emptied on success.
		type(screen, R.id.concactEdit, "13800000000");
		type(screen, R.id.contentEdit, "希望多一些绘本");
		screen.findViewById(R.id.btnSumbit).performClick();
		waitForToast(R.string.feedbackContentSuccessful);
		assertEquals("", text(screen, R.id.contentEdit));
		JSONObject stored = user.getJSONArray("accountFeedback").getJSONObject(0);
		assertEquals("希望多一些绘本|13800000000", stored.getString("feedbackMsg") + "|" + stored.getString("contactInfo"));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		signIn();
		MainActivity main = settingsTab().get();
		main.findViewById(R.id.aboutImg).performClick();
		MainSettingAboutActivity about = next(main, MainSettingAboutActivity.class);
		// The title reads "版本" followed by the version name.
		assertEquals("版本 1.6.2", text(about, R.id.aboutTitleText));
	}

	@Test
	public void moreSettingsSwitchesPersistAndLogoutEndsTheSession() throws Exception {
		signIn();
		MainActivity main = settingsTab().get();
		main.findViewById(R.id.settingImg).performClick();
		MainSettingMoreActivity more = next(main, MainSettingMoreActivity.class);
		CompoundButton lock = (CompoundButton) more.findViewById(R.id.lockSwitch);
		// The lock switch starts checked.
		assertTrue(lock.isChecked());
		lock.performClick();
		more.findViewById(R.id.bgSoundSwitch).performClick();
		// Both switches write false into the "Settings" preferences right away.
		SharedPreferences settings = context().getSharedPreferences("Settings", Context.MODE_PRIVATE);
		assertFalse(settings.getBoolean("isLock", true) || settings.getBoolean("isBgSound", true));
		// A new instance reads the stored value, and clicking it writes true back.
		MainSettingMoreActivity again = Robolectric.buildActivity(MainSettingMoreActivity.class).setup().get();
		assertFalse(((CompoundButton) again.findViewById(R.id.bgSoundSwitch)).isChecked());
		again.findViewById(R.id.bgSoundSwitch).performClick();
		assertTrue(settings.getBoolean("isBgSound", false));

		// Logout asks for confirmation; OK opens IndexActivity, clears the saved login and user,
		// ends the server session, and finishes both screens.
		String session = ApplicationAttrs.getInstance().getSessionId();
		more.findViewById(R.id.logouText).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.okBtn).performClick();
		assertStarted(more, IndexActivity.class);
		assertSavedLoginCleared();
		assertEquals(404, stateOf(session));
		assertNull(ApplicationAttrs.getInstance().getUserInfo());
		assertTrue(main.isFinishing() && more.isFinishing());
	}

	@Test
	public void helpPostsUserIdAndItsShareRewardsAnItem() throws Exception {
		JSONObject user = signIn();
		MainActivity main = settingsTab().get();
		main.findViewById(R.id.helpImg).performClick();
		WebviewActivity web = next(main, WebviewActivity.class);
		assertEquals(context().getString(R.string.help), text(web, R.id.titleText));
		// The view's shadow is the PostingWebView installed by @Config, so the posted URL and body
		// can be read.
		PostingWebView view = Shadow.extract(web.findViewById(R.id.webView));
		assertEquals(context().getString(R.string.website) + "/help/YiXiaoBuMatchWord", view.postedUrl);
		String data = new String(view.postedData, StandardCharsets.UTF_8);
		// The body starts with isApp=1 and the user's id and has more fields after them.
		assertTrue(data, data.startsWith("isApp=1&userID=" + user.getString("id") + "&"));
		// Posting the same body to the server must return an HTML page.
		assertTrue(http(view.postedUrl, data, null).contains("</html>"));
		// a link to another site opens without the user's id; a link within the app's site posts it again
		String elsewhere = "http://elsewhere.example/page";
		// The client handles both links itself: a foreign link is loaded plainly, so postedUrl
		// keeps the help URL.
		assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(web.findViewById(R.id.webView), elsewhere));
		assertEquals(elsewhere, view.getLastLoadedUrl());
		assertEquals(context().getString(R.string.website) + "/help/YiXiaoBuMatchWord", view.postedUrl);
		String match = context().getString(R.string.website) + "/match";
		// A link on the app's site is posted again with the same body prefix.
		assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(web.findViewById(R.id.webView), match));
		assertEquals(match, view.postedUrl);
		assertTrue(new String(view.postedData, StandardCharsets.UTF_8).startsWith("isApp=1&userID=" + user.getString("id") + "&"));

		// The page offers a share with an item reward through the "app" bridge.
		String itemId = "00000000000000000002";
		// The reward item is read from the stub server's items, and the user's count of it is
		// recorded before the share.
		JSONObject item = server.items.get(itemId);
		int before = user.getJSONObject("items").getIntValue(itemId);
		// The page calls the bridge registered as "app", so the test calls isShare on it the same
		// way.
		Object bridge = view.getJavascriptInterface("app");
		Method isShare = bridge.getClass().getMethod("isShare", String.class);
		// getMethod finds only public methods; setAccessible allows the call when the bridge's
		// class itself is not public.
		isShare.setAccessible(true);
		// The argument is a "##"-joined share description: the item's image URL, three text fields
		// and a JSON object with the item's id, saveType, imagePath and itemName.
		isShare.invoke(bridge, upload(item.getString("imagePath")) + "##一笑布##一起读##朋友圈##{\"id\":\"" + itemId
				+ "\",\"saveType\":1,\"imagePath\":\"" + item.getString("imagePath") + "\",\"itemName\":\"" + item.getString("itemName") + "\"}");
		// The share button appears once the bridge call has been handled.
		waitFor(() -> web.findViewById(R.id.otherImg).getVisibility() == View.VISIBLE);
		web.findViewById(R.id.otherImg).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// Picking a platform closes the popup and, through the share callback, adds one of the
		// item to the user.
		pop.getContentView().findViewById(R.id.wechat).performClick();
		assertFalse(pop.isShowing());
		waitFor(() -> user.getJSONObject("items").getIntValue(itemId) == before + 1);
		Dialog reward = ShadowDialog.getLatestDialog();
		// The reward dialog names the item through the resource's format string.
		assertEquals(String.format(context().getString(R.string.bookWDJEndUploadFinishAlertWithGood2), item.getString("itemName")),
				((TextView) reward.getWindow().findViewById(R.id.imageText)).getText().toString());
	}

	@Test
	public void shareOpensThePlatformsAndClearCacheDeletesTheAppFolder() throws Exception {
		signIn();
		MainActivity main = settingsTab().get();
		// Share opens a popup of platforms, which cancel closes.
		main.findViewById(R.id.shareImg).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.cancelBtn).performClick();
		assertFalse(pop.isShowing());

		// A file under the app folder makes sure the folder exists before clearing.
		File folder = new File(Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory));
		File file = new File(folder, "book/1/page.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		// After the confirmation, a toast says clearing started; the folder is removed later, so
		// it is polled for.
		main.findViewById(R.id.clearImg).performClick();
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.okBtn).performClick();
		assertEquals(context().getString(R.string.clearStart), toast());
		waitFor(() -> !folder.exists());
	}

	@Test
	public void loginElsewhereShowsTheDialogWhoseCountdownReturnsToWelcome() throws Exception {
		JSONObject user = signIn();
		ActivityController<MainActivity> main = settingsTab();
		// The tab's first load must finish before the session is taken over.
		waitFor(() -> !text(main.get(), R.id.progressText).isEmpty());
		// A second login for the same account ends this device's session on the server.
		loginElsewhere(user);
		// Resuming makes the tab check its session, which shows the other-login dialog.
		main.pause().resume();
		Dialog alert = waitForOtherLoginDialog();
		// The OK button carries a countdown that starts at 5.
		assertEquals(String.format(context().getString(R.string.alertOtherLoginExit), 5),
				((TextView) alert.getWindow().findViewById(R.id.okBtn)).getText().toString());
		// Six seconds of main-looper time let the countdown run out: the dialog closes, the
		// welcome screen starts, and the saved login and session are cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(alert.isShowing());
		assertStarted(main.get(), WelcomeActivity.class);
		assertSavedLoginCleared();
		assertTrue(main.get().isFinishing());
		assertNull(ApplicationAttrs.getInstance().getSessionId());
	}

	@Test
	public void expiredSessionSignsInAgainByTheSavedLoginType() throws Exception {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Signs in as a guest through the welcome screen, so the saved login type is the guest's.
		welcome.findViewById(R.id.guestText).performClick();
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
		main.get().findViewById(R.id.settingsLayout).performClick();
		waitFor(() -> !text(main.get(), R.id.progressText).isEmpty());
		String id = ApplicationAttrs.getInstance().getUserInfo().getId();
		assertEquals(context().getString(R.string.MainSettingGuest) + ": " + id, text(main.get(), R.id.nickText));

		String session = ApplicationAttrs.getInstance().getSessionId();
		// Dropping every server session makes the next check fail, as an expired session would.
		server.sessions.clear();
		main.pause().resume();
		waitFor(() -> !session.equals(ApplicationAttrs.getInstance().getSessionId()));
		String cookie = ApplicationAttrs.getInstance().getSessionId();
		// The new cookie has the form name=value; its value must map to the same guest id on the
		// server.
		assertEquals(id, server.sessions.get(cookie.substring(cookie.indexOf('=') + 1)));
		// The saved login type stays 3, the type this guest sign-in stored, and the screen stays
		// open.
		assertEquals(3, ApplicationAttrs.getInstance().getLoginType());
		assertFalse(main.get().isFinishing());
	}

	/** MainActivity as it opens after login, with its settings tab tapped. */
	private static ActivityController<MainActivity> settingsTab() throws Exception {
		// Opens MainActivity with no intent extras, the way it starts after a login.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.settingsLayout).performClick();
		// The tab's views exist only after the tab is shown, hence the wait for nickText.
		waitFor(() -> main.get().findViewById(R.id.nickText) != null);
		return main;
	}

	/** The profile hub, opened by tapping the portrait on the settings tab. */
	private static ActivityController<ModifyActivity> modifyScreen(MainActivity main) throws Exception {
		// The tab's worker thread refreshes the user meanwhile, so tap until the hub starts.
		waitFor(() -> {
			// Only taps while nothing has started, so at most one start of the hub is pending.
			if (shadowOf(main).peekNextStartedActivity() == null) {
				main.findViewById(R.id.portraitImg).performClick();
			}
			return shadowOf(main).peekNextStartedActivity() != null;
		});
		// The hub is built from the intent MainActivity started, which also takes it off the
		// started queue.
		return Robolectric.buildActivity(ModifyActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	private static void changePassword(Activity screen, String old, String new1, String new2) {
		type(screen, R.id.old_password_editText, old);
		type(screen, R.id.new_password_editText, new1);
		type(screen, R.id.new_password_confrim_editText, new2);
		screen.findViewById(R.id.submit).performClick();
	}

	private static Dialog waitForOtherLoginDialog() throws Exception {
		// Scans every shown dialog and keeps the last one that is showing with the other-login
		// sentence.
		String sentence = context().getString(R.string.alertOtherLogin);
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only showing dialogs are searched, so a dismissed one never matches.
				View v = d.isShowing() ? d.getWindow().findViewById(R.id.sentenceText) : null;
				if (v != null && sentence.equals(((TextView) v).getText().toString())) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static void assertStarted(Activity from, Class<? extends Activity> type) throws Exception {
		// Polls because the start can come from a callback; getNextStartedActivity also removes
		// the intent from the queue.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertSavedLoginCleared() {
		// A cleared login has no saved password and a loginType of -1.
		SharedPreferences prefs = context().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		assertNull(prefs.getString("password", null));
		assertEquals(-1, prefs.getInt("loginType", 0));
	}

	/** Whether the image loader was asked to show the URL in the view: still loading it there, or loaded. */
	private static boolean showing(View view, String url) {
		// Universal Image Loader keys a view's pending load as the URI plus "_" and the target
		// size. If nothing is pending, a loaded image is found through the memory cache keys for
		// the URI.
		ImageLoader loader = ImageLoader.getInstance();
		String key = loader.getLoadingUriForView((ImageView) view);
		// An empty cache lookup and no pending load mean the URL was never requested for this
		// view.
		return key != null ? key.startsWith(url + "_") : !MemoryCacheUtils.findCacheKeysForImageUri(url, loader.getMemoryCache()).isEmpty();
	}

	private static String upload(String path) {
		// Full URL of an uploaded file: the upload prefix plus its path.
		return context().getString(R.string.appIpUpload) + path;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setText works without focus or a keyboard, so the screen's click handler reads what was
	 * typed.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The same account signs in on another device. */
	private static void loginElsewhere(JSONObject user) throws Exception {
		// Logs in with the stored email and password; state 0 is required.
		String body = "accountName=" + user.getString("email") + "&password=" + user.getString("password");
		assertEquals(0, JSON.parseObject(http(context().getString(R.string.appIp) + "/data/loginV_2", body, null)).getIntValue("state"));
	}

	/** The state the server answers for a call made with the session cookie. */
	private static int stateOf(String cookie) throws Exception {
		// The cookie string is sent as the Cookie header, and the state comes from the JSON body.
		return JSON.parseObject(http(context().getString(R.string.appIp) + "/data/user/checkLogin", "pushID=null", cookie)).getIntValue("state");
	}

	private static String http(String url, String form, String cookie) throws Exception {
		// Posts the form UTF-8 encoded as application/x-www-form-urlencoded.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Without a cookie the request carries no session.
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// getInputStream throws IOException for an HTTP error status, so callers expect a 2xx
		// reply with the state in its body.
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[4096];
			// Copies until read returns -1 at end of stream.
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
		}
		return body.toString("UTF-8");
	}
}
