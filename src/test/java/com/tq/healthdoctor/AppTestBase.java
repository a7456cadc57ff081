package com.tq.healthdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.tq.healthdoctor.activity.MainTabActivity;
import com.tq.healthdoctor.activity.StartUpActivity;
import com.tq.healthdoctor.http.HttpClient;

import com.loopj.android.http.AsyncHttpClient;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the stand-in server for each test and drives the app as a user does: from the launcher,
 * through the tabs of MainTabActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("healthdoctor.server", "http://127.0.0.1:" + server.getPort());
	}

	@After
	public void stopServer() throws Exception {
		// This test's requests answer here, not into the next test's activities and preferences.
		waitForRequests();
		server.stop();
		// Subscribers of this test's activities must not receive the next test's events.
		Field f = EventBus.class.getDeclaredField("defaultInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static ThreadPoolExecutor requestPool() throws Exception {
		Field client = HttpClient.class.getDeclaredField("client");
		client.setAccessible(true);
		Field threadPool = AsyncHttpClient.class.getDeclaredField("threadPool");
		threadPool.setAccessible(true);
		return (ThreadPoolExecutor) threadPool.get(client.get(null));
	}

	/** Waits until no request is running or queued, and delivers their answers. */
	public static void waitForRequests() throws Exception {
		ThreadPoolExecutor pool = requestPool();
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many requests the app has sent so far. */
	public static long requestCount() throws Exception {
		return requestPool().getTaskCount();
	}

	/** Runs the main looper, with short sleeps, until the condition holds (HTTP answers come from other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Lets posted and delayed work (first-in hooks, animations, timers) run. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The launcher's splash, then MainTabActivity 3 s later. */
	public static MainTabActivity startApp() {
		StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		idleFor(3000);
		Intent next = shadowOf(splash).getNextStartedActivity();
		return (MainTabActivity) Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
	}

	/** Starts a tab's activity as the tab would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openTab(MainTabActivity main, String tag) {
		ShadowTabHost host = Shadow.extract(main.getTabHost());
		TabHost.TabSpec spec = host.getSpecByTag(tag);
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		Class<T> cls;
		try {
			cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idleFor(500);
		return activity;
	}

	/** The fragment now in the activity's fragment_container. */
	public static android.support.v4.app.Fragment current(FragmentActivity activity) {
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	/** Every text a screen shows, in view order. */
	public static String screenText(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), sb);
			}
		}
	}
}
