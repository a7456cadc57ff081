/*
 * Exercises the home and member tabs end to end against the StubServer. It covers the city choice
 * that other screens then show, the department grid and the pages a server answer unlocks, and the
 * tool tiles. It also covers the new-reply badge and its polling, the consult history with paging,
 * and the chat with older pages, sending and the keyboard. Most tests start the app, log in
 * through UserLogin, open tabs through AppTestBase, and then wait on conditions because answers
 * arrive from request threads. Lists are read through the wrapped adapter so loading rows are not
 * counted, and pulls here are real touch drags. Requests are made to fail by pointing
 * healthdoctor.server at a path under /unreachable, then restoring it.
 */
package com.tq.healthdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tq.healthdoctor.activity.ChatActivity;
import com.tq.healthdoctor.activity.ConsultDoctorActivity;
import com.tq.healthdoctor.activity.HealthToolsActivity;
import com.tq.healthdoctor.activity.MainTabActivity;
import com.tq.healthdoctor.activity.MemberActivity;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.eventtype.KeyboardVisibilityChangedEvent;
import com.tq.healthdoctor.fragment.ConsultDoctorMainFragment;
import com.tq.healthdoctor.fragment.DepartmentsFragment;
import com.tq.healthdoctor.fragment.MyConsultHistoryFragment;
import com.tq.healthdoctor.utils.UserLogin;
import com.tq.healthdoctor.widget.CityListFragment;
import com.tq.healthdoctor.widget.WebViewFragment;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home tab: city, departments, tool pages, new-reply badge, consult history, chat. */
public class ConsultTest extends AppTestBase {

	/**
	 * Prefix of every address on the StubServer; the port differs per test and is read from
	 * server.getPort().
	 */
	private static final String LOCAL = "http://127.0.0.1:";

	@Test
	public void homePicksACityThatEveryScreenShowsAndOpensTheDepartments() throws Exception {
		MainTabActivity main = startApp();
		ConsultDoctorActivity home = openTab(main, "home");
		// Both tabs are open before the choice, so the tools screen must pick up the new city
		// while already shown.
		HealthToolsActivity tools = openTab(main, "health_tools");
		assertEquals(home.getString(R.string.app_name), text(current(home).getView(), R.id.top_bar_center_title_textview));
		assertEquals("厦门市", cityButton(home));

		click(current(home).getView(), R.id.top_bar_right_button);
		idleFor(400);
		// Picking a city leaves the city list for the departments screen and stores both names in
		// UserData.
		pickCity(home, "福建省", "泉州市");
		assertTrue(current(home) instanceof DepartmentsFragment);
		assertEquals("福建省", UserData.getProvince(home));
		assertEquals("泉州市", UserData.getCity(home));
		// The tools screen's first visible text is its city label.
		assertTrue(screenText(tools.getWindow().getDecorView()).startsWith("泉州市 | "));
		// Back returns to the main home screen, whose right button names the city.
		home.onBackPressed();
		assertEquals("泉州市", cityButton(home));
	}

	@Test
	public void departmentsShowTheirIconsAndOpenTheirPages() throws Exception {
		final ConsultDoctorActivity home = openTab(startApp(), "home");
		click(current(home).getView(), R.id.consult_doctor);
		idleFor(400);
		assertEquals("科室", text(current(home).getView(), R.id.top_bar_center_title_textview));
		// Cells are checked by the resource their icon was created from; position 8 uses icon 18,
		// so icons do not follow grid order.
		GridView grid = grid(home);
		assertEquals(24, grid.getAdapter().getCount());
		assertCell(grid, 0, "妇产科", R.drawable.icon_department_1);
		assertCell(grid, 8, "皮肤科", R.drawable.icon_department_18);
		assertCell(grid, 23, "脑瘫科", R.drawable.icon_department_24);

		waitFor(() -> tapDepartment(home, 13) instanceof WebViewFragment); // 耳鼻喉科, once 036 has answered
		assertEquals("耳鼻喉科", text(current(home).getView(), R.id.top_bar_center_title_textview));
		// Position 13 opens the page the server gave for it, on this test's port.
		assertEquals(LOCAL + server.getPort() + "/dept/14.html", loadedUrl(home));
		home.onBackPressed();
		assertTrue(tapDepartment(home, 5) instanceof DepartmentsFragment); // 肛肠科: no page on the server
		assertEquals("暂无该科室数据", lastToast());
	}

	@Test
	public void toolTilesOpenTheServersPages() throws Exception {
		ConsultDoctorActivity home = openTab(startApp(), "home");
		String base = LOCAL + server.getPort() + "/tools/";
		// Each tile opens a page under the server's /tools/ path, under the tile's own title.
		assertEquals(base + "jbk.html", openToolPage(home, R.id.jibingku, "疾病库"));
		assertEquals(base + "dzxy.html", openToolPage(home, R.id.find_medicine, "对症找药"));
		assertEquals(base + "jcjg.html", openToolPage(home, R.id.inspect_result, "检查结果"));
	}

	@Test
	public void newRepliesShowAsABadgeOnHomeAndMemberPages() throws Exception {
		MainTabActivity main = startApp();
		// Logged in before the tabs open, so their first badge requests already carry a user.
		logIn(main);
		final ConsultDoctorActivity home = openTab(main, "home");
		final MemberActivity member = openTab(main, "member");
		waitFor(() -> badge(home).isShown() && badge(member).isShown());
		// The server holds one consultation with a new reply, shown as 1 on both pages.
		assertEquals("1", badge(home).getText().toString());
		assertEquals("1", badge(member).getText().toString());
	}

	@Test
	public void consultHistoryMarksNewRepliesAndATapOpensTheChat() throws Exception {
		MainTabActivity main = startApp();
		logIn(main);
		ConsultDoctorActivity home = openTab(main, "home");
		final PullToRefreshListView list = openHistory(home);
		assertEquals("我的咨询历史", text(current(home).getView(), R.id.top_bar_center_title_textview));
		// The history fills from a request, so the test waits for both consultations before
		// reading texts.
		waitFor(() -> rows(list).getCount() == 2);
		idleFor(100);
		String shown = screenText(list);
		// The row with the new reply comes first, with its 新回复 mark between age and question.
		assertTrue(shown, shown.startsWith("慢性胃炎 | 男 | 32 | 新回复 | 最近饭后总是胃胀"));
		assertTrue(shown, shown.contains("2024-06-10 09:00 | 鼻炎 | 男 | 32 | 每天早上"));

		// Row positions include the header views, so the header count is the first consultation's
		// position.
		list.getRefreshableView().performItemClick(null, list.getRefreshableView().getHeaderViewsCount(), 0);
		idleFor(100);
		// Opening the consultation clears its mark right away.
		assertFalse(screenText(list).contains("新回复"));
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", chat.getStringExtra("ask_id"));
		assertEquals("慢性胃炎", chat.getStringExtra("jibing"));
	}

	@Test
	public void chatShowsPagesSendsAndFollowsTheKeyboard() throws Exception {
		final ChatActivity chat = openChat();
		final PullToRefreshListView list = chatList(chat);
		assertEquals("慢性胃炎", text(current(chat).getView(), R.id.top_bar_center_title_textview));
		List<String> shown = messages(list);
		// The chat opens with its newest 10 messages, oldest at the top.
		assertEquals(10, shown.size());
		assertEquals("R 大概两个月了，没有明显胃痛，体重没变。", shown.get(0));
		assertEquals("L 不客气，检查结果出来后可以在这里继续咨询。", shown.get(9));

		idleFor(400); // the scroll to the newest message is done
		// Scrolled to the top so that a downward drag reaches the pull-to-refresh header.
		list.getRefreshableView().setSelection(0);
		idleFor(100);
		String reachable = System.getProperty("healthdoctor.server");
		System.setProperty("healthdoctor.server", reachable + "/unreachable"); // the older page fails
		pull(list, true);
		idleFor(400); // the header settles, then the page is asked for
		waitFor(() -> "网络出错".equals(lastToast()));
		// A failed page must end the refresh, so that the header can be pulled again.
		assertFalse(list.isRefreshing());
		System.setProperty("healthdoctor.server", reachable);
		list.getRefreshableView().setSelection(0);
		idleFor(100);
		pull(list, true);
		idleFor(400);
		// The older page adds 2 messages above the 10, making 12 in all.
		waitFor(() -> rows(list).getCount() == 12);
		assertEquals("R 最近饭后总是胃胀，偶尔反酸，需要做胃镜吗？", messages(list).get(0));
		assertEquals("L 您好，这种情况持续多久了？有没有胃痛或者体重下降？", messages(list).get(1));

		final View v = current(chat).getView();
		type(v, R.id.msg_edit, "胃镜结果正常");
		click(v, R.id.send);
		// The edit box empties only when the send succeeds (a failed send keeps the text, as
		// checked below). The next poll, within the 2000 ms idled, brings the sent message as row
		// 13.
		waitFor(() -> text(v, R.id.msg_edit).isEmpty());
		idleFor(2000);
		waitFor(() -> rows(list).getCount() == 13);
		assertEquals("R 胃镜结果正常", messages(list).get(12));

		// Subscribed before the layout change, so the visibility event is recorded.
		KeyboardEvents events = new KeyboardEvents();
		EventBus.getDefault().register(events);
		idleFor(400); // the scroll that followed the new message is done
		list.getRefreshableView().setSelection(0);
		idleFor(100);
		RuntimeEnvironment.setQualifiers("+h300dp"); // the keyboard takes the lower part of the window
		chat.getWindow().getDecorView().requestLayout();
		idleFor(400);
		// Exactly one event, reporting the keyboard as shown.
		assertEquals("[true]", events.visible.toString());
		// The list scrolled back to the newest message. Positions here include the header row, so
		// reaching the wrapped item count means the last message is in view.
		assertTrue(list.getRefreshableView().getLastVisiblePosition() >= rows(list).getCount()); // the newest in view

		System.setProperty("healthdoctor.server", LOCAL + server.getPort() + "/unreachable"); // the send fails
		type(v, R.id.msg_edit, "还需要复查吗？");
		click(v, R.id.send);
		waitFor(() -> "网络出错".equals(lastToast()));
		// A failed send keeps the typed text for another try.
		assertEquals("还需要复查吗？", text(v, R.id.msg_edit));
	}

	@Test
	public void cityChoiceTakesWholeProvincesAndIgnoresACancelledPicker() throws Exception {
		ConsultDoctorActivity home = openTab(startApp(), "home");
		click(current(home).getView(), R.id.top_bar_right_button);
		idleFor(400);
		// 全省范围 picks the whole province, so the province name is stored as the city too.
		pickCity(home, "广东省", "全省范围");
		assertEquals("广东省", UserData.getProvince(home));
		assertEquals("广东省", UserData.getCity(home));
		home.onBackPressed();
		assertEquals("广东省", cityButton(home));

		click(current(home).getView(), R.id.top_bar_right_button);
		idleFor(400);
		pickCity(home, "北京市", "北京市");
		home.onBackPressed();
		click(current(home).getView(), R.id.top_bar_right_button); // opened, then left without a choice
		idleFor(400);
		home.onBackPressed();
		idleFor(400);
		assertTrue(current(home) instanceof ConsultDoctorMainFragment);
		// A fresh app start reads the stored choice, so the cancelled picker must not have
		// overwritten 北京市.
		assertEquals("北京市", cityButton(openTab(startApp(), "home")));
	}

	@Test
	public void departmentPagesComeOnlyFromThisScreensServerAnswer() throws Exception {
		final ConsultDoctorActivity home = openTab(startApp(), "home");
		click(current(home).getView(), R.id.consult_doctor);
		idleFor(400);
		// Once the 036 answer has arrived, every department is tried; 14 of the 24 open pages,
		// collected in grid order.
		waitFor(() -> tapDepartment(home, 13) instanceof WebViewFragment);
		home.onBackPressed();
		StringBuilder pages = new StringBuilder();
		for (int i = 0; i < 24; i++) {
			if (tapDepartment(home, i) instanceof WebViewFragment) {
				pages.append(text(current(home).getView(), R.id.top_bar_center_title_textview)).append(' ');
				home.onBackPressed();
			}
		}
		assertEquals("妇产科 男科 儿科 消化内科 中医科 呼吸内科 皮肤科 孕育科 耳鼻喉科 口腔科 眼科 骨科 肝病科 心理健康科 ",
				pages.toString());

		home.onBackPressed();
		click(current(home).getView(), R.id.consult_doctor); // again: no page before its own answer
		// There is no idling between opening and tapping, so this new screen's own answer has not
		// yet arrived.
		assertTrue(tapDepartment(home, 13) instanceof DepartmentsFragment);
		assertEquals("暂无该科室数据", lastToast());
	}

	@Test
	public void badgeIsPolledEvery30sAndHidesWhenRepliesAreRead() throws Exception {
		MainTabActivity main = startApp();
		final ConsultDoctorActivity home = openTab(main, "home");
		// Not logged in, so no badge is shown.
		idleFor(400);
		assertFalse(badge(home).isShown());
		logIn(home);
		// Advances the main looper's clock by one 30 s poll period, so the first poll after login
		// goes out.
		idleFor(30000);
		Thread.sleep(1000); // the answer waits for the main thread through a garbage collection
		System.gc();
		waitFor(() -> badge(home).isShown());
		assertEquals("1", badge(home).getText().toString());

		final MemberActivity member = openTab(main, "member");
		waitFor(() -> badge(member).isShown());
		click(current(member).getView(), R.id.consult_history);
		final PullToRefreshListView list = openedHistory(member);
		waitFor(() -> rows(list).getCount() == 2);
		list.getRefreshableView().performItemClick(null, list.getRefreshableView().getHeaderViewsCount(), 0);
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(member).getNextStartedActivity())
				.setup().get();
		waitFor(() -> rows(chatList(chat)).getCount() == 10);
		// Reading the chat does not hide the badge at once; only the count from a later poll does.
		assertTrue(badge(home).isShown());
		// Each turn is the next 30 s poll; a poll still on its way may answer with the old count.
		waitFor(() -> {
			idleFor(30000);
			return !badge(home).isShown();
		});
	}

	@Test
	public void badgePollsStopWhileTheirPagesAreLeftAndStartAgainOnReturn() throws Exception {
		MainTabActivity main = startApp();
		logIn(main);
		ConsultDoctorActivity home = openTab(main, "home");
		MemberActivity member = openTab(main, "member");
		waitForRequests();
		idleFor(30000); // both pages poll again, and are left while the answers are on their way
		click(current(home).getView(), R.id.jibingku);
		click(current(member).getView(), R.id.point_rule);
		// current runs the pending fragment transactions, so both pages are really left before the
		// answers are awaited.
		current(home);
		current(member);
		waitForRequests();
		long sent = requestCount();
		// Two more poll periods pass with both pages away, and the request count must not move.
		idleFor(60000);
		waitForRequests();
		assertEquals(sent, requestCount());
		home.onBackPressed();
		member.onBackPressed();
		idleFor(400);
		assertEquals(sent + 3, requestCount()); // 015 and 016 from home, 016 from the member page
	}

	@Test
	public void consultHistoryPagesOnWhenPulledUp() throws Exception {
		// Sixteen consultations are added straight on the server, with form-encoded department and
		// sex values and descriptions question 1 to question 16.
		for (int i = 1; i <= 16; i++) {
			serverPost("cmdid=018&userid=1&keshi=%E5%86%85%E7%A7%91&sex=%E5%A5%B3&age=30&desc=question+" + i);
		}
		MainTabActivity main = startApp();
		logIn(main);
		final PullToRefreshListView list = openHistory(openTab(main, "home"));
		// The first page holds 15 of the 18 consultations: the 16 added plus the 2 already there.
		waitFor(() -> rows(list).getCount() == 15);
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
		assertTrue(screenText(list).contains("question 16"));
		// A pull up from the bottom loads the remaining 3 and leaves only the refresh pull
		// offered.
		pull(list, false);
		waitFor(() -> rows(list).getCount() == 18);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
		// The last row is one of the two consultations the server held before this test.
		assertEquals("鼻炎", text(rows(list).getView(17, null, list), R.id.department));
	}

	@Test
	public void chatPagesSkipMessagesAlreadyShown() throws Exception {
		final ChatActivity chat = openChat();
		final PullToRefreshListView list = chatList(chat);
		final View v = current(chat).getView();
		type(v, R.id.msg_edit, "胃镜结果正常");
		click(v, R.id.send);
		waitFor(() -> text(v, R.id.msg_edit).isEmpty());
		// The server now holds 13 messages: the older page overlaps the oldest one shown.
		list.getRefreshableView().setSelection(0);
		idleFor(100);
		pull(list, true);
		idleFor(2000); // the next poll brings the new message
		waitFor(() -> rows(list).getCount() >= 13 && !list.isRefreshing());
		// Extra idle time lets any later poll arrive, so a count of exactly 13 shows that no
		// message was added twice.
		idleFor(2000);
		idleFor(2000);
		List<String> shown = messages(list);
		assertEquals(13, shown.size());
		assertEquals("R 最近饭后总是胃胀，偶尔反酸，需要做胃镜吗？", shown.get(0));
		assertEquals("L 您好，这种情况持续多久了？有没有胃痛或者体重下降？", shown.get(1));
		assertEquals("R 大概两个月了，没有明显胃痛，体重没变。", shown.get(2));
		assertEquals("L 平时饮食规律吗？喝酒、喝咖啡多不多？", shown.get(3));
		assertEquals("R 胃镜结果正常", shown.get(12));
		assertEquals(PullToRefreshBase.Mode.DISABLED, list.getMode()); // a short page: nothing older is left
	}

	// ---- helpers ----

	public static class KeyboardEvents {
		/**
		 * Each keyboard visibility the event bus delivers, in order.
		 */
		final List<Boolean> visible = new ArrayList<Boolean>();

		/**
		 * greenrobot EventBus 2 finds subscriber methods by the public onEvent name and its one
		 * event parameter, so this signature must stay as it is.
		 */
		public void onEvent(KeyboardVisibilityChangedEvent event) {
			visible.add(event.visible);
		}
	}

	/**
	 * The callback writes success into an array that the wait condition reads; a failed login
	 * times out after 30 s.
	 */
	private static void logIn(Activity activity) throws Exception {
		final boolean[] done = {false};
		new UserLogin(activity).start("13800000000", "123456", false, null, null,
				(success, message) -> done[0] = success);
		waitFor(() -> done[0]);
	}

	private void serverPost(String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(LOCAL + server.getPort() + "/site/data.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Success is checked by finding "errorcode":0 in the raw answer text, without parsing it.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"errorcode\":0"));
	}

	private static String cityButton(ConsultDoctorActivity home) {
		return text(current(home).getView(), R.id.top_bar_right_button);
	}

	/** Opens the province's group and taps the city, as a user does in the city list. */
	private static void pickCity(ConsultDoctorActivity home, String province, String city) {
		ExpandableListView list = (ExpandableListView) current(home).getView().findViewById(R.id.expandable_list_view);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Groups and children are matched by the text their views show. Clicking the group expands
		// it, then the matching child is clicked.
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (!province.equals(label(adapter.getGroupView(g, false, null, list)))) {
				continue;
			}
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), 0);
			assertTrue(list.isGroupExpanded(g));
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (city.equals(label(adapter.getChildView(g, c, false, null, list)))) {
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					// Runs the pending transaction that leaves the city list.
					current(home);
					idleFor(400);
					return;
				}
			}
		}
		// Reached only when the list has no such province or no such city under it.
		throw new AssertionError(province + " " + city);
	}

	private static String label(View v) {
		return ((TextView) v).getText().toString();
	}

	private static GridView grid(ConsultDoctorActivity home) {
		return (GridView) current(home).getView().findViewById(R.id.grid_view);
	}

	private static void assertCell(GridView grid, int position, String name, int icon) {
		View cell = grid.getAdapter().getView(position, null, grid);
		assertEquals(name, text(cell, R.id.name));
		// Compares the resource id the cell's drawable was created from.
		assertEquals(icon, shadowOf(((ImageView) cell.findViewById(R.id.image_view)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Clicks a grid cell and returns whichever fragment is shown once the pending transactions
	 * have run.
	 */
	private static android.support.v4.app.Fragment tapDepartment(ConsultDoctorActivity home, int position) {
		grid(home).performItemClick(null, position, 0);
		return current(home);
	}

	private static String loadedUrl(ConsultDoctorActivity home) {
		return shadowOf((WebView) current(home).getView().findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	/** Taps a tool tile (again, as a user would, until 015 has given its address) and gives the page's address. */
	private static String openToolPage(final ConsultDoctorActivity home, final int tile, String title) throws Exception {
		// Each turn backs out of a page opened earlier, taps the tile again, and stops once the
		// web view has loaded a non-empty address.
		waitFor(() -> {
			if (current(home) instanceof WebViewFragment) {
				home.onBackPressed();
			}
			click(current(home).getView(), tile);
			return !loadedUrl(home).isEmpty();
		});
		assertEquals(title, text(current(home).getView(), R.id.top_bar_center_title_textview));
		String url = loadedUrl(home);
		home.onBackPressed();
		return url;
	}

	private static TextView badge(android.support.v4.app.FragmentActivity activity) {
		return (TextView) current(activity).getView().findViewById(R.id.new_response_num);
	}

	private static PullToRefreshListView openHistory(ConsultDoctorActivity home) {
		click(current(home).getView(), R.id.consult_history);
		return openedHistory(home);
	}

	private static PullToRefreshListView openedHistory(android.support.v4.app.FragmentActivity activity) {
		idleFor(400);
		assertTrue(current(activity) instanceof MyConsultHistoryFragment);
		return (PullToRefreshListView) current(activity).getView().findViewById(R.id.pull_refresh_list);
	}

	/** Logs in, opens the consult history from the home tab and taps the consultation with the new reply. */
	private static ChatActivity openChat() throws Exception {
		MainTabActivity main = startApp();
		logIn(main);
		ConsultDoctorActivity home = openTab(main, "home");
		final PullToRefreshListView history = openHistory(home);
		waitFor(() -> rows(history).getCount() == 2);
		history.getRefreshableView().performItemClick(null, history.getRefreshableView().getHeaderViewsCount(), 0);
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		idleFor(400);
		waitFor(() -> rows(chatList(chat)).getCount() == 10);
		return chat;
	}

	private static PullToRefreshListView chatList(ChatActivity chat) {
		return (PullToRefreshListView) current(chat).getView().findViewById(R.id.chat_list);
	}

	/** The app's own rows, without the pull-to-refresh loading rows. */
	private static ListAdapter rows(PullToRefreshListView list) {
		// The ListView wraps the app's adapter in a HeaderViewListAdapter that adds the loading
		// rows; unwrapping gives only the app's rows.
		return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
	}

	/** Each message as the chat shows it: "L" on the left (the doctor), "R" on the right (the user). */
	private static List<String> messages(PullToRefreshListView list) {
		List<String> shown = new ArrayList<String>();
		ListAdapter rows = rows(list);
		for (int i = 0; i < rows.getCount(); i++) {
			TextView text = (TextView) rows.getView(i, null, list.getRefreshableView()).findViewById(R.id.text);
			int gravity = ((LinearLayout.LayoutParams) text.getLayoutParams()).gravity;
			shown.add((gravity == Gravity.LEFT ? "L " : gravity == Gravity.RIGHT ? "R " : "? ") + text.getText());
		}
		return shown;
	}

	/** A finger dragging the list down from its top (older items) or up from its bottom (more items). */
	private static void pull(PullToRefreshListView view, boolean down) {
		// For a pull up, the list is first scrolled to its last row so that the drag starts at the
		// bottom edge.
		if (!down) {
			view.getRefreshableView().setSelection(view.getRefreshableView().getHeaderViewsCount() + rows(view).getCount() - 1);
			idleFor(100);
		}
		long t = SystemClock.uptimeMillis();
		// The drag covers 600 px in ten 60 px moves, 10 ms apart, starting 10 px inside the top
		// edge (down) or the bottom edge (up). Down runs y = 10, 70, …, 610 and is released at 610
		// after 120 ms.
		float x = view.getWidth() / 2f, y = down ? 10 : view.getHeight() - 10, dy = down ? 600 : -600;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
	}
}
