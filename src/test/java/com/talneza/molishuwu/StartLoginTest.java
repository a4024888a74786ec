/*
 * Drives the app's pre-login flows under Robolectric. Each test clicks through activities and then
 * compares two things: the app's state, in ApplicationAttrs and the UserInfo preferences, and the
 * stub server's users and sessions maps. Social identities are supplied through system properties,
 * which the @After hook removes so none leaks into a later test. The helpers work as a chain:
 * launch starts from the manifest launcher, opened checks and builds the activity just started,
 * fill types into EditTexts, and register, byEmail and socialUser create or find server accounts.
 * Tests that call freshApp and launch again check a second start against the accounts the server
 * still holds.
 */
package com.talneza.molishuwu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.activity.ForgetActivity;
import com.talneza.molishuwu.activity.IndexActivity;
import com.talneza.molishuwu.activity.LoginActivity;
import com.talneza.molishuwu.activity.MainActivity;
import com.talneza.molishuwu.activity.SignUpActivity;
import com.talneza.molishuwu.activity.WelcomeActivity;
import com.talneza.molishuwu.model.YxbImage;
import com.talneza.molishuwu.model.YxbImageItem;
import com.talneza.molishuwu.server.BaseException;
import com.talneza.molishuwu.server.MainFileNoSessionService;
import com.talneza.molishuwu.server.MainFileService;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.MainService;
import com.talneza.molishuwu.util.ApplicationAttrs;
import com.talneza.molishuwu.util.MacUtil;
import com.talneza.yixiaobu.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The jobs before login, from the launcher against the stub server, and MainService's 404/405 rules. */
public class StartLoginTest extends AppTest {
	private static final String[] SOCIAL = {"umeng.qq.uid", "umeng.qq.screen_name", "umeng.qq.profile_image_url",
			"umeng.weixin.unionid", "umeng.weixin.nickname", "umeng.weixin.headimgurl"};

	/**
	 * Runs after every test, failing ones included, so a property set mid-test cannot turn a later
	 * test's QQ click into a successful login.
	 */
	@After
	public void clearSocialIdentity() {
		for (String key : SOCIAL) {
			System.clearProperty(key);
		}
	}

	@Test
	public void startWithoutSavedLoginLoadsSkinsAndShowsWelcome() throws Exception {
		opened(launch(), WelcomeActivity.class);
		ApplicationAttrs attrs = ApplicationAttrs.getInstance();
		// The skin list must match the server's seed. Every pack file and item file must exist
		// under external storage plus the appDirectory string.
		assertEquals(server.seedArray("yxb.json").size(), attrs.getImageList().size());
		String appDir = Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory);
		for (YxbImage image : attrs.getImageList()) {
			assertTrue(new File(appDir + image.getPackAndroid()).isFile());
			for (YxbImageItem item : image.getItemList()) {
				assertTrue(item.getPathAndroid(), new File(appDir + item.getPathAndroid()).isFile());
			}
		}
		assertEquals(server.seedObject("yxbSwitch.json").getString("lucky_description"), attrs.getYxbSwitch().getLucky_description());
		// -1 is the loginType meaning no one is signed in. It is also the default the tests use
		// when reading preferences.
		assertEquals(-1, attrs.getLoginType());
	}

	@Test
	public void startWithSavedLoginSignsInAgain() throws Exception {
		JSONObject user = register("saved@example.com", "存着", "pw1");
		// loginType 2 marks an email and password login, which the saved email and password let
		// the launcher repeat.
		prefs().edit().putString("email", "saved@example.com").putString("password", "pw1").putInt("loginType", 2).commit();
		opened(launch(), MainActivity.class);
		assertSignedInAs(user, 2);

		// register returns the server's own record, so changing its password here makes the saved
		// credentials stale. The next start must then fall back to WelcomeActivity and reset
		// loginType to -1.
		user.put("password", "changed");
		freshApp();
		opened(launch(), WelcomeActivity.class);
		assertEquals(-1, ApplicationAttrs.getInstance().getLoginType());
	}

	@Test
	public void guestLoginAndASecondStartSignTheSameGuestIn() throws Exception {
		WelcomeActivity welcome = opened(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.guestText).performClick();
		opened(welcome, MainActivity.class);
		// A guest login is stored as loginType 3. The guest record is then found by the user id
		// the app now holds.
		assertEquals(3, prefs().getInt("loginType", -1));
		JSONObject guest = server.users.get(ApplicationAttrs.getInstance().getUserInfo().getId());
		assertSignedInAs(guest, 3);

		// The user count taken before the second start shows that the relaunch reused the guest
		// instead of creating another account.
		int users = server.users.size();
		freshApp();
		opened(launch(), MainActivity.class);
		assertSignedInAs(guest, 3);
		assertEquals(users, server.users.size());
	}

	@Test
	public void qqAndWeChatLoginCreateAndSignInTheSocialAccount() throws Exception {
		WelcomeActivity welcome = opened(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.qqImage).performClick();
		// With no QQ properties set, the click only shows the failure toast and starts nothing.
		waitForToast(R.string.umengToastLoginFail);
		assertNull(shadowOf(welcome).peekNextStartedActivity());

		System.setProperty("umeng.qq.uid", "qq-42");
		System.setProperty("umeng.qq.screen_name", "企鹅");
		System.setProperty("umeng.qq.profile_image_url", "http://127.0.0.1:18089/upload/item/1.png");
		welcome.findViewById(R.id.qqImage).performClick();
		opened(welcome, MainActivity.class);
		// The server keys social accounts by login type and social id: QQ (loginType 0) gives
		// 0:qq-42, and WeChat (loginType 4) gives 4:wx-7.
		JSONObject qq = socialUser("0:qq-42");
		assertEquals("企鹅", qq.getString("nickname"));
		assertSignedInAs(qq, 0);
		assertEquals("qq-42", prefs().getString("socialID", null));

		freshApp();
		opened(launch(), MainActivity.class);
		assertSignedInAs(qq, 0);

		System.setProperty("umeng.weixin.unionid", "wx-7");
		System.setProperty("umeng.weixin.nickname", "微信读者");
		System.setProperty("umeng.weixin.headimgurl", "http://127.0.0.1:18089/upload/item/2.png");
		// Preferences are cleared so the saved QQ login does not sign in again, and the start
		// lands on WelcomeActivity.
		prefs().edit().clear().commit();
		freshApp();
		welcome = opened(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.weixinImage).performClick();
		opened(welcome, MainActivity.class);
		JSONObject wx = socialUser("4:wx-7");
		assertEquals("微信读者", wx.getString("nickname"));
		assertSignedInAs(wx, 4);
	}

	@Test
	public void registerWithPortraitSignsIn() throws Exception {
		WelcomeActivity welcome = opened(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.btn_regist1).performClick();
		SignUpActivity signUp = next(welcome, SignUpActivity.class);
		signUp.findViewById(R.id.shotImg).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(R.id.albumText).performClick();
		Intent album = shadowOf(signUp).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		Uri output = album.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] png = Files.readAllBytes(new File(server.dataDir, "upload/item/3.png").toPath());
		// The album intent asks for output at EXTRA_OUTPUT, so the PNG is written to that Uri's
		// file path and the result comes back with null data. The byte comparison below shows the
		// upload came from that file.
		Files.write(new File(output.getPath()).toPath(), png);
		shadowOf(signUp).receiveResult(album, Activity.RESULT_OK, null);

		fill(signUp, R.id.emailEdit, "new@example.com", R.id.nickEdit, "新读者", R.id.passwordEdit, "pw2");
		signUp.findViewById(R.id.signUpBtn).performClick();
		waitForToast(R.string.SignUpToastSuccess);
		opened(signUp, MainActivity.class);
		JSONObject user = byEmail("new@example.com");
		assertEquals("新读者", user.getString("nickname"));
		assertTrue(Arrays.equals(png, Files.readAllBytes(new File(server.dataDir, "upload" + user.getString("portraitUser")).toPath())));
		// Sign-up stores the plain password in preferences and signs in with loginType 2.
		assertEquals("pw2", prefs().getString("password", null));
		assertSignedInAs(user, 2);
	}

	@Test
	public void registerWithAPortraitThePickerReturnsAsData() throws Exception {
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		ImageView portrait = signUp.findViewById(R.id.portraitImg);
		Drawable empty = portrait.getDrawable();
		signUp.findViewById(R.id.shotImg).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(R.id.albumText).performClick();
		Intent album = shadowOf(signUp).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Here the picked image comes back as the result intent's data Uri instead. The content
		// resolver shadow serves the PNG bytes for that Uri.
		shadowOf(context().getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(Files.readAllBytes(new File(server.dataDir, "upload/item/3.png").toPath())));
		shadowOf(signUp).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		// A different Drawable object shows the picked image was put into the portrait view.
		assertNotSame(empty, portrait.getDrawable());

		fill(signUp, R.id.emailEdit, "picked@example.com", R.id.nickEdit, "选图", R.id.passwordEdit, "pw3");
		signUp.findViewById(R.id.signUpBtn).performClick();
		waitForToast(R.string.SignUpToastSuccess);
		JSONObject user = byEmail("picked@example.com");
		assertTrue(new File(server.dataDir, "upload" + user.getString("portraitUser")).isFile());
	}

	@Test
	public void fileUploadsKeepChineseFormValues() throws Exception {
		signIn();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", "1");
		params.put("nickname", "上传者");
		params.put("email", "upload@example.com");
		params.put("password", "pw");
		// Sent through the session-carrying MainFileService after signIn. The check below shows
		// the Chinese nickname survives the file service's form encoding.
		new MainFileService().post(context(), "/data/appuser/registerNew", null, params);
		assertEquals("上传者", byEmail("upload@example.com").getString("nickname"));
	}

	@Test
	public void aSkinPackThatFailsToDownloadIsFetchedOnTheNextStart() throws Exception {
		// The reply's msg field holds the skin list as a JSON string, so it is parsed a second
		// time to read the first skin's packAndroid path.
		String skins = JSON.parseObject(new MainLoginService().post(context(), "/data/yxb/getYxbImageList", null)).getString("msg");
		String pack = JSON.parseArray(skins).getJSONObject(0).getString("packAndroid");
		String appDir = Environment.getExternalStorageDirectory() + context().getString(R.string.appDirectory);
		File local = new File(appDir + pack);
		// A throwing handler makes that pack's download fail. The later route call with null lets
		// the next start fetch it.
		server.route("/upload" + pack, call -> {
			throw new IllegalStateException("pack unavailable");
		});
		opened(launch(), WelcomeActivity.class);
		// The failed download leaves no file behind, and the start still reaches WelcomeActivity.
		assertFalse(local.exists());

		server.route("/upload" + pack, null);
		freshApp();
		opened(launch(), WelcomeActivity.class);
		for (YxbImage image : ApplicationAttrs.getInstance().getImageList()) {
			for (YxbImageItem item : image.getItemList()) {
				assertTrue(item.getPathAndroid(), new File(appDir + item.getPathAndroid()).isFile());
			}
		}
	}

	@Test
	public void registerShowsWhatIsWrong() throws Exception {
		register("taken@example.com", "占用", "pw");
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		// toasts and inputs are parallel arrays. Each row of email, nickname and password must
		// produce the toast at the same index: empty nickname, malformed email, email already
		// taken, nickname already taken.
		int[] toasts = {R.string.SignUpToastNone, R.string.SignUpToastEmail, R.string.SignUpToastFailEmail, R.string.SignUpToastFailNick};
		String[][] inputs = {{"a@example.com", "", "pw"}, {"not-an-email", "某人", "pw"},
				{"taken@example.com", "某人", "pw"}, {"other@example.com", "占用", "pw"}};
		for (int i = 0; i < toasts.length; i++) {
			fill(signUp, R.id.emailEdit, inputs[i][0], R.id.nickEdit, inputs[i][1], R.id.passwordEdit, inputs[i][2]);
			signUp.findViewById(R.id.signUpBtn).performClick();
			waitForToast(toasts[i]);
		}
		// The last row used a fresh email, so the missing account shows that the taken nickname
		// alone blocked registration.
		assertNull(byEmail("other@example.com"));
		assertNull(shadowOf(signUp).peekNextStartedActivity());
	}

	@Test
	public void logInWithEmailAndPassword() throws Exception {
		// The password mixes &, =, a space and %20, so it only matches if the login sends these
		// characters unchanged.
		JSONObject user = register("login@example.com", "登录者", "r&ght=1 %20");
		WelcomeActivity welcome = opened(launch(), WelcomeActivity.class);
		welcome.findViewById(R.id.btn_login1).performClick();
		LoginActivity login = next(welcome, LoginActivity.class);

		fill(login, R.id.emailEdit, "login@example.com", R.id.passwordEdit, "wrong");
		login.findViewById(R.id.signUpBtn).performClick();
		waitForToast(R.string.loginFail);
		// A failed login leaves loginType unset, read as the -1 default.
		assertEquals(-1, prefs().getInt("loginType", -1));

		fill(login, R.id.emailEdit, "login@example.com", R.id.passwordEdit, "r&ght=1 %20");
		login.findViewById(R.id.signUpBtn).performClick();
		opened(login, MainActivity.class);
		assertEquals("login@example.com", prefs().getString("email", null));
		assertEquals("r&ght=1 %20", prefs().getString("password", null));
		assertEquals(2, prefs().getInt("loginType", -1));
		assertSignedInAs(user, 2);
	}

	@Test
	public void forgotPasswordSetsANewOneToLogInWith() throws Exception {
		JSONObject user = register("forgot@example.com", "健忘", "old");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgetText).performClick();
		ForgetActivity forget = next(login, ForgetActivity.class);

		fill(forget, R.id.emailEdit, "forgot@example.com");
		forget.findViewById(R.id.getCodeText).performClick();
		waitForToast(R.string.forgetCodeSend);
		// The verification code is read straight from the server's user record, from the
		// accountForgotCode field.
		fill(forget, R.id.codeEdit, user.getString("accountForgotCode"));
		forget.findViewById(R.id.verifyText).performClick();
		waitForToast(R.string.forgetCodeSuccess);
		assertTrue(forget.findViewById(R.id.confirmBtn).isClickable());
		fill(forget, R.id.newPasswordEdit, "new", R.id.passwordConfirmEdit, "new");
		forget.findViewById(R.id.confirmBtn).performClick();
		waitForToast(R.string.forgetPasswordSuccess);
		// ForgetActivity finishes after the reset. The LoginActivity built earlier is then reused
		// to sign in with the new password.
		assertTrue(forget.isFinishing());

		fill(login, R.id.emailEdit, "forgot@example.com", R.id.passwordEdit, "new");
		login.findViewById(R.id.signUpBtn).performClick();
		opened(login, MainActivity.class);
		assertSignedInAs(user, 2);
	}

	@Test
	public void loggedInElsewhereShowsTheDialogWhoseReloginSignsInAgain() throws Exception {
		JSONObject user = signIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Signing the same user in again on the server is what makes the app count as logged in
		// elsewhere. checkLogin then answers with the 405 case, and MainService throws
		// BaseException.
		server.login(user.getString("id"));
		try {
			new MainService().post(main, "/data/user/checkLogin", null);
			fail("405 must throw");
		} catch (BaseException expected) {
		}
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(context().getString(R.string.alertOtherLogin), ((TextView) dialog.findViewById(R.id.sentenceText)).getText().toString());

		// noBtn performs the relogin here. The wait ends once the server maps the app's cookie
		// back to this user; the dialog is closed, and MainActivity is not finishing.
		dialog.findViewById(R.id.noBtn).performClick();
		waitFor(() -> user.getString("id").equals(server.sessions.get(cookie())));
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void expiredSessionLogsInAgainBySavedType() throws Exception {
		// Each phase sets loginType in ApplicationAttrs and drops all sessions, so MainService
		// must log in again by that type. Type 2 uses the saved email and password, type 3 the
		// guest for this device's MAC, and type 4 the saved socialID, which creates a 4:wx-404
		// account.
		JSONObject user = signIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		expireAndPost(main);
		assertEquals(user.getString("id"), server.sessions.get(cookie()));

		Map<String, Object> guest = new HashMap<String, Object>();
		guest.put("mac", new MacUtil().getAddress(context()));
		guest.put("deviceType", "75");
		// The guest login is done directly first, so its id is known and can be compared with the
		// session the relogin produces.
		String guestId = JSON.parseObject(new MainLoginService().post(context(), "/data/visitorLogin", guest)).getString("id");
		ApplicationAttrs.getInstance().setLoginType(3);
		expireAndPost(main);
		assertEquals(guestId, server.sessions.get(cookie()));

		prefs().edit().putString("socialID", "wx-404").putString("socialNickName", "续登").putInt("loginType", 4).commit();
		ApplicationAttrs.getInstance().setLoginType(4);
		expireAndPost(main);
		assertEquals("4:wx-404", server.users.get(server.sessions.get(cookie())).getString("accountSocialKey"));

		ApplicationAttrs.getInstance().setLoginType(2);
		// With type 2 and a changed server password the relogin fails. MainService throws, clears
		// the session id and loginType, finishes the activity and starts IndexActivity.
		user.put("password", "changed");
		server.sessions.clear();
		try {
			new MainService().post(main, "/data/user/checkLogin", null);
			fail("a failed relogin must throw");
		} catch (BaseException expected) {
		}
		assertNull(ApplicationAttrs.getInstance().getSessionId());
		assertEquals(-1, ApplicationAttrs.getInstance().getLoginType());
		assertTrue(main.isFinishing());
		assertEquals(IndexActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Drops every session, posts through MainService and checks it logged in again and sent the call once more. */
	private static void expireAndPost(Activity context) throws Exception {
		server.sessions.clear();
		// state 0 is the success value the retried call must return. A session for the app's
		// cookie shows that the relogin created one.
		String reply = new MainService().post(context, "/data/user/checkLogin", null);
		assertEquals(0, JSON.parseObject(reply).getIntValue("state"));
		assertNotNull(server.sessions.get(cookie()));
	}

	/** The app's session cookie value, as the server keys it. */
	private static String cookie() {
		String id = ApplicationAttrs.getInstance().getSessionId();
		// The stored id has name=value form, and the server keys sessions by the part after the
		// first '='. Without '=', indexOf gives -1 and the whole string is returned; a null id
		// gives null.
		return id == null ? null : id.substring(id.indexOf('=') + 1);
	}

	/** Launches the manifest's launcher activity, as a device would. */
	private static IndexActivity launch() {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		return Robolectric.buildActivity(IndexActivity.class, launch).setup().get();
	}

	/** The activity the given one started, checked to be of the given type, created and resumed. */
	private static <T extends Activity> T opened(Activity from, Class<T> type) throws Exception {
		// The peek leaves the intent queued, so next can still consume it after the type check.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		assertEquals(type.getName(), shadowOf(from).peekNextStartedActivity().getComponent().getClassName());
		return next(from, type);
	}

	/**
	 * Signed in means three things agree: the app's loginType, the app's user id, and the server's
	 * session for the app's cookie.
	 */
	private static void assertSignedInAs(JSONObject user, int loginType) {
		ApplicationAttrs attrs = ApplicationAttrs.getInstance();
		assertEquals(loginType, attrs.getLoginType());
		assertEquals(user.getString("id"), attrs.getUserInfo().getId());
		assertEquals(user.getString("id"), server.sessions.get(cookie()));
	}

	private static SharedPreferences prefs() {
		return context().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	private static void fill(Activity activity, Object... idsAndTexts) {
		// The arguments alternate view id and text. An odd count throws
		// ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
		}
	}

	/** Registers an account through the app's registration service, without signing in. */
	private static JSONObject register(String email, String nickname, String password) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", "1");
		params.put("nickname", nickname);
		params.put("email", email);
		params.put("password", password);
		// Posts the sign-up form through the no-session file service, so the account exists on the
		// server while the app holds no session for it.
		new MainFileNoSessionService().post(context(), "/data/appuser/registerNew", null, params);
		// Returns the server's own record, so a test that edits it, for example its password,
		// changes what the server checks.
		return byEmail(email);
	}

	private static JSONObject byEmail(String email) {
		// A linear scan over all users: the first matching email wins, and null means there is no
		// such account.
		for (JSONObject u : server.users.values()) {
			if (email.equals(u.getString("email"))) {
				return u;
			}
		}
		return null;
	}

	private static JSONObject socialUser(String key) {
		for (JSONObject u : server.users.values()) {
			if (key.equals(u.getString("accountSocialKey"))) {
				return u;
			}
		}
		// Unlike byEmail, a missing social account fails the test at once.
		throw new AssertionError("no social account " + key);
	}
}
