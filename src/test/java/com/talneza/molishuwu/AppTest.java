package com.talneza.molishuwu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.talneza.molishuwu.server.MainFileNoSessionService;
import com.talneza.molishuwu.server.MainLoginService;
import com.talneza.molishuwu.server.UserService;
import com.talneza.molishuwu.util.ApplicationAttrs;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Base of the app's tests: a fresh stub server per test class, a fresh app state per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StubServer server;
	private static int accounts;
	private Set<Thread> before;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshApp() throws Exception {
		Field instance = ApplicationAttrs.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		before = Thread.getAllStackTraces().keySet();
	}

	/** Lets the worker threads this test started end (5 s at most), so that none posts into the next test. */
	@After
	public void idleAfter() throws Exception {
		long end = System.currentTimeMillis() + 5000;
		boolean running = true;
		while (running && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			running = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				running |= !before.contains(t.getKey()) && Arrays.toString(t.getValue()).contains("com.talneza");
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stub server's handlers by path, for a test to wrap one and put it back. */
	@SuppressWarnings("unchecked")
	protected static Map<String, StubServer.Handler> routes() throws Exception {
		Field f = StubServer.class.getDeclaredField("routes");
		f.setAccessible(true);
		return (Map<String, StubServer.Handler>) f.get(server);
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until cond holds, letting the app's worker threads run (10 s at most). */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(cond.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with the text of the given string resource. */
	protected static void waitForToast(final int resId, final Object... args) throws Exception {
		waitFor(() -> context().getString(resId, args).equals(toast()));
	}

	/** The next activity the given one started, created and resumed. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** Registers a new e-mail account on the server and signs the app in with it, as LoginActivity does. */
	protected static JSONObject signIn() throws Exception {
		String email = "user" + (++accounts) + "@example.com";
		Map<String, Object> register = new HashMap<String, Object>();
		register.put("type", "1");
		register.put("nickname", "读者" + accounts);
		register.put("email", email);
		register.put("password", "secret");
		register.put("languageID", "00000000000000000001");
		register.put("deviceType", "73");
		register.put("deviceMac", "test");
		new MainFileNoSessionService().post(context(), "/data/appuser/registerNew", null, register);
		JSONObject user = null;
		for (JSONObject u : server.users.values()) {
			if (email.equals(u.getString("email"))) {
				user = u;
			}
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("accountName", email);
		params.put("password", "secret");
		new MainLoginService().post(context(), "/data/loginV_2", params);
		context().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("email", email)
				.putString("password", "secret").putInt("loginType", 2).commit();
		new UserService().getMyself(context());
		ApplicationAttrs.getInstance().setLoginType(2);
		return user;
	}
}
