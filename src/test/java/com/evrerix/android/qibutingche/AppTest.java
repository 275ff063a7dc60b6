package com.evrerix.android.qibutingche;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrerix.android.qibutingche.util.SharedPreferencesUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Host for the job tests: the backend replacement on port 80 (reached through the hosts file in
 * surefire's argLine), the manifest's permissions granted, and the looper run while Volley's
 * threads talk to the server.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {
	static final String API = "http://api.server.example/rtpi-service/";

	protected MyApplication app;

	/**
	 * Loads the backend replacement outside Robolectric's sandboxes, so that test classes with
	 * their own shadows (another sandbox) share the one server and its state.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("stubserver").build();
		}
	}

	@Before
	public void setUpHost() throws Exception {
		BackendServer.start(80);
		BackendServer.reset();
		app = (MyApplication) RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	/** Runs the main looper, 20 ms of clock at a time, until the condition holds (10 s at most). */
	protected void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(20);
			Thread.sleep(20);
		}
	}

	protected void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(app, type));
	}

	/** Waits for the next activity the app starts and asserts its class. */
	protected Intent nextStarted(Class<?> expected) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertTrue(next[0].toString(), next[0].getComponent().getClassName().equals(expected.getName()));
		return next[0];
	}

	/** A key from misc/token.do, as the splash screen keeps it. */
	protected void withKey() throws Exception {
		JSONObject token = new JSONObject(post("misc/token.do", "deviceId=test&app=" + app.getPackageName()
				+ "&version=1"));
		SharedPreferencesUtil.saveString(app, "key", token.getString("key"));
		app.http_key = token.getString("key");
	}

	/** Logs a member in through member/register.do + member/activate.do and saves it as the app does. */
	protected JSONObject loggedIn(String tel) throws Exception {
		withKey();
		post("member/register.do", "tel=" + tel + "&key=" + app.http_key);
		JSONObject member = new JSONObject(post("member/activate.do", "tel=" + tel + "&code="
				+ BackendServer.lastCode(tel) + "&key=" + app.http_key));
		SharedPreferencesUtil.saveString(app, "memberId", member.getString("id"));
		SharedPreferencesUtil.saveString(app, "tel", tel);
		SharedPreferencesUtil.saveString(app, "carNo", member.optString("carNo"));
		return member;
	}

	/** A call to the replacement outside the app (a test's own set-up). */
	protected static String post(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString("UTF-8");
		}
	}

	protected static String enc(String text) throws Exception {
		return URLEncoder.encode(text, "UTF-8");
	}

	/** Every visible text under the view, joined by newlines. */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected void waitText(Activity activity, String text) throws Exception {
		waitUntil(() -> texts(activity).contains(text));
	}

	protected static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/**
	 * The default EventBus is static: a fresh one for each test, as in a new process, so neither
	 * sticky events nor the screens of an earlier test receive this test's events.
	 */
	@org.junit.After
	public void newEventBus() throws Exception {
		java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
		bus.setAccessible(true);
		bus.set(null, null);
	}
}
