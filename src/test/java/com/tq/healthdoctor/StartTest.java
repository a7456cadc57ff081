/*
 * Checks how the app starts. The splash activity first saves a start-up image URL on the test
 * server and a share text, and starts nothing yet. After 3 seconds of idle time it starts
 * MainTabActivity and finishes. Then each of the four tabs opens on its main fragment, and the
 * member tab shows login.
 */
package com.tq.healthdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tq.healthdoctor.activity.ConsultDoctorActivity;
import com.tq.healthdoctor.activity.DiscoverActivity;
import com.tq.healthdoctor.activity.HealthToolsActivity;
import com.tq.healthdoctor.activity.MainTabActivity;
import com.tq.healthdoctor.activity.MemberActivity;
import com.tq.healthdoctor.activity.StartUpActivity;
import com.tq.healthdoctor.fragment.ConsultDoctorMainFragment;
import com.tq.healthdoctor.fragment.DiscoverMainFragment;
import com.tq.healthdoctor.fragment.HealthToolsMainFragment;
import com.tq.healthdoctor.fragment.LoginFragment;
import com.tq.healthdoctor.utils.SpHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void splashSavesTheNextImageAndOpensTheFourTabs() throws Exception {
		final StartUpActivity splash = Robolectric.buildActivity(StartUpActivity.class).setup().get();
		// The image URL is saved asynchronously once the server answers, so the test waits for it.
		waitFor(() -> SpHelper.getString(splash, "start_up_image_url", null) != null);
		assertTrue(SpHelper.getString(splash, "start_up_image_url", null)
				.startsWith("http://127.0.0.1:" + server.getPort() + "/"));
		assertNotNull(SpHelper.getString(splash, "share_text", null));
		// Nothing is started while the splash is still showing.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());

		// The start of MainTabActivity is delayed, so the main looper is idled long enough for it
		// to fire.
		idleFor(3000);
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainTabActivity main = startApp();
		assertTrue(current(AppTestBase.<ConsultDoctorActivity>openTab(main, "home")) instanceof ConsultDoctorMainFragment);
		assertTrue(current(AppTestBase.<DiscoverActivity>openTab(main, "discover")) instanceof DiscoverMainFragment);
		assertTrue(current(AppTestBase.<HealthToolsActivity>openTab(main, "health_tools")) instanceof HealthToolsMainFragment);
		// Here the member tab opens on LoginFragment instead of a member page.
		assertTrue(current(AppTestBase.<MemberActivity>openTab(main, "member")) instanceof LoginFragment);
	}
}
