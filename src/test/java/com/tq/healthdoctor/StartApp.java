package com.tq.healthdoctor;

import com.tq.healthdoctor.activity.MainTabActivity;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host, against the stand-in server: the splash, then
 * MainTabActivity and each tab's activity, printing what each screen shows. Not part of the test
 * run: `mvn -q test -Dtest=StartApp`.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainTabActivity main = startApp();
		for (String tag : new String[] {"home", "discover", "health_tools", "member"}) {
			android.app.Activity tab = openTab(main, tag);
			for (int i = 0; i < 40; i++) { // lets the server's answers arrive and show
				idleFor(50);
				Thread.sleep(25);
			}
			System.out.println("[" + tag + "] " + tab.getClass().getSimpleName() + ": "
					+ screenText(tab.getWindow().getDecorView()));
		}
	}
}
