/*
 * Drives the health-message screens end to end under Robolectric. Each test starts the app or an
 * activity, moves through it by clicking views, waits on the app's asynchronous loads with waitFor
 * and idleFor, then checks visible text, the current fragment's type and what UserData stored. The
 * expectations depend on the test server's seeded data: ten categories, an account subscribed to
 * four of them, 20 articles under 男性 and 3 under 女性. screenText puts " | " after each text it
 * finds, so every expected string ends with that separator. The private helpers at the end wrap
 * navigation, login and list gestures so each test reads as a user's path.
 */
package com.tq.healthdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tq.healthdoctor.activity.DiscoverActivity;
import com.tq.healthdoctor.activity.HealthToolsActivity;
import com.tq.healthdoctor.activity.MainTabActivity;
import com.tq.healthdoctor.activity.MessageDetailsActivity;
import com.tq.healthdoctor.data.ClassFeedItem;
import com.tq.healthdoctor.data.MessageItem;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.fragment.AppointmentFragment;
import com.tq.healthdoctor.fragment.DiscoverMainFragment;
import com.tq.healthdoctor.fragment.LoginFragment;
import com.tq.healthdoctor.fragment.MessageClassManagerFragment;
import com.tq.healthdoctor.fragment.MessageDetailsFragment;
import com.tq.healthdoctor.fragment.MessageListFragment;
import com.tq.healthdoctor.fragment.MessageMainFragment;
import com.tq.healthdoctor.utils.SpHelper;
import com.tq.healthdoctor.utils.UserLogin;
import com.tq.healthdoctor.widget.CityListFragment;
import com.tq.healthdoctor.widget.NearByFragment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Health messages: health tools tab, category grid, subscriptions, article list and details, discover. */
public class MessageTest extends AppTestBase {

	/**
	 * The ten categories in the order the grid shows them to a logged-out user; the trailing
	 * separator comes from screenText.
	 */
	private static final String ALL = "男性 | 女性 | 减肥 | 保健 | 养生 | 美容 | 心理 | 育儿 | 整形 | 饮食 | ";

	@Test
	public void healthToolsTabOpensCityPickerMessagesAppointmentAndNearby() throws Exception {
		// The tab opens on a home screen whose city label starts out as 厦门市.
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		assertEquals("厦门市", text(current(tools).getView(), R.id.city_name));

		// Tapping the city label replaces the current fragment with the CityListFragment picker.
		click(current(tools).getView(), R.id.city_name);
		ExpandableListView cities = (ExpandableListView) ((CityListFragment) current(tools)).getView()
				.findViewById(R.id.expandable_list_view);
		// A group must be expanded before its cities exist as rows that can be clicked.
		cities.expandGroup(7); // 福建省
		idleFor(100);
		// In the flat list, groups 0 to 7 take positions 0 to 7, so position 8 is the first city
		// of the expanded group and 9 is the second.
		cities.performItemClick(cities.getChildAt(9), 9, 0); // its second city
		// Gives the picker time to pop back to the home screen before its label is read.
		idleFor(400);
		assertEquals("福州市", text(current(tools).getView(), R.id.city_name));
		// The choice is stored as well as shown: the province is saved through UserData.
		assertEquals("福建省", UserData.getProvince(tools));

		click(current(tools).getView(), R.id.health_message);
		assertTrue(current(tools) instanceof MessageMainFragment);
		back(tools);
		click(current(tools).getView(), R.id.appointment);
		// Appointments need a login, so a logged-out tap shows the login screen instead.
		assertTrue(current(tools) instanceof LoginFragment);
		back(tools);
		click(current(tools).getView(), R.id.hospital);
		// Hospital and store share NearByFragment and differ only in the search word passed in its
		// arguments.
		assertEquals("医院", current(tools).getArguments().getString(NearByFragment.SEARCH_KEY));
		back(tools);
		click(current(tools).getView(), R.id.store);
		assertTrue(current(tools) instanceof NearByFragment);
		assertEquals("药店", current(tools).getArguments().getString(NearByFragment.SEARCH_KEY));
		back(tools);
		// This login goes through the API, not the screen, so the next appointment tap opens the
		// booking fragment directly.
		login(tools);
		click(current(tools).getView(), R.id.appointment);
		assertTrue(current(tools) instanceof AppointmentFragment);
	}

	@Test
	public void categoryGridShowsAllLoggedOutAndTheSubscribedOnesAfterLogin() throws Exception {
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		MessageMainFragment grid = openGrid(tools);
		assertEquals(ALL, screenText(gridView(grid)));

		click(grid.getView(), R.id.top_bar_right_button); // 添加订阅
		// Adding a subscription while logged out is refused with a toast and the login screen.
		assertEquals("请先登录", lastToast());
		// After the login screen returns, the same grid instance reloads with the account's own
		// subscriptions.
		loginOnScreen(tools);
		assertSame(grid, current(tools));
		// Waiting for four entries is not enough, because their views are laid out later; the
		// short idle lets that happen before the text is read.
		waitFor(() -> gridView(grid).getCount() == 4);
		idleFor(100);
		assertEquals("男性 | 保健 | 养生 | 饮食 | ", screenText(gridView(grid)));

		click(grid.getView(), R.id.top_bar_right_button);
		assertTrue(current(tools) instanceof MessageClassManagerFragment);
		back(tools);
		AdapterView<?> gv = gridView(grid);
		// In the subscribed order, position 1 is 保健, and the list it opens receives that name.
		gv.performItemClick(gv.getChildAt(1), 1, 0);
		assertEquals("保健", current(tools).getArguments().getString(MessageListFragment.KEY_NEWS_NAME));
	}

	@Test
	public void subscriptionManagerMovesItemsAndSavesForTheGridAndTheNextLogin() throws Exception {
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		login(tools);
		MessageMainFragment grid = openGrid(tools);
		MessageClassManagerFragment manager = openManager(tools, grid);
		// Rows run: added header, added items, unadded header, unadded items. Only the start is
		// checked.
		assertTrue(managerText(manager).startsWith("已添加板块 | 男性 | 保健 | 养生 | 饮食 | 未添加板块 | 女性 | 减肥 | 美容 | "));

		toggle(manager, "男性");
		toggle(manager, "女性");
		// Removing 男性 drops it from the added group, and the newly added 女性 joins the end of that
		// group.
		assertTrue(managerText(manager).startsWith("已添加板块 | 保健 | 养生 | 饮食 | 女性 | 未添加板块 | 减肥 | 美容 | "));
		// Saving posts the selection and pops back to the grid.
		click(manager.getView(), R.id.top_bar_right_button); // 保存
		waitFor(() -> current(tools) == grid);
		idleFor(400);
		// The grid lists subscriptions in category order, not in manager order, so 女性 comes before
		// 保健.
		assertEquals("女性 | 保健 | 养生 | 饮食 | ", screenText(gridView(grid)));

		// Emptying the stored subscriptions and logging in again reloads them from the server,
		// which proves the save reached it.
		UserData.setClassFeedsJson(tools, new JSONObject());
		login(tools);
		JSONObject feeds = UserData.getClassFeedsJson(tools);
		assertEquals("n", feeds.getString("nanke"));
		assertEquals("y", feeds.getString("nvke"));
	}

	@Test
	public void articleListShowsTheFirstPageLoadsMoreAndOpensDetailsWithGuessItems() throws Exception {
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		ListView lv = openList(tools, 0); // 男性, 20 articles
		// Only the first page of ten is shown at first, out of the 20 seeded articles.
		assertEquals(10, items(lv));
		assertNull(lv.getChildAt(1).findViewById(R.id.brief)); // the first item is the large one
		assertNotNull(lv.getChildAt(2).findViewById(R.id.brief));

		tapItem(lv, 0);
		// Robolectric records the started intent without running it, so its extras can be checked
		// directly.
		Intent intent = shadowOf(tools).getNextStartedActivity();
		assertEquals(MessageDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("男性", intent.getStringExtra(MessageDetailsFragment.KEY_TITLE));
		assertEquals("男性每天喝多少水才合适", ((MessageItem) intent.getParcelableExtra("message_item")).title);
		// The details screen gets its "guess" suggestions through the intent, not from a second
		// request.
		assertEquals(Arrays.asList("久坐办公族的腰椎保护指南", "中年男性体检必查的五个项目", "戒烟后身体会发生哪些变化"),
				titles(intent));

		// Pulling up at the end of the list loads the next page, bringing the count to all 20.
		pullUp(lv);
		waitFor(() -> items(lv) == 20);
	}

	@Test
	public void articleDetailsShowTheItemCountReadsAndLikesShareForPointsAndOpenGuessItems() throws Exception {
		MainTabActivity main = startApp();
		HealthToolsActivity tools = openTab(main, "health_tools");
		tapItem(openList(tools, 0), 0);
		// The recorded intent is replayed by hand to build the details activity, because it was
		// never actually started.
		MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class,
				shadowOf(tools).getNextStartedActivity()).setup().get();
		idleFor(400);
		View v = current(details).getView();
		// Opening an article counts a read on the server, so the count shown is one above the
		// list's.
		waitFor(() -> text(v, R.id.read_num).equals("353")); // the list showed 352
		assertEquals("男性", text(v, R.id.top_bar_center_title_textview));
		assertEquals("男性每天喝多少水才合适", text(v, R.id.title));
		assertEquals("2024-06-20", text(v, R.id.date));
		assertTrue(text(v, R.id.content).startsWith("成年男性每天宜饮水"));
		waitFor(() -> ((ImageView) v.findViewById(R.id.image_view)).getDrawable() != null);
		// A like is sent to the server, and the count shown then rises to 42.
		click(v, R.id.like_num_layout);
		waitFor(() -> text(v, R.id.like_num).equals("42"));

		click(v, R.id.share);
		// Sharing needs a login; the login screen pops back by itself, leaving the details
		// fragment on top.
		loginOnScreen(details);
		assertTrue(current(details) instanceof MessageDetailsFragment);
		// In this build sharing prints "Wechat share: " plus the stored share text to standard
		// output. The stream is captured in UTF-8 so the Chinese text compares correctly, and it
		// is restored in finally so that later tests print normally even if the wait fails.
		PrintStream out = System.out;
		ByteArrayOutputStream shared = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shared, true, "UTF-8"));
		try {
			click(current(details).getView(), R.id.share);
			// A successful share adds 5 points; 25 in total means the account held 20 before
			// sharing.
			waitFor(() -> UserData.getPoints(details) == 25);
		} finally {
			System.setOut(out);
		}
		assertTrue(shared.toString("UTF-8").contains("Wechat share: " + SpHelper.getString(details, "share_text", null)));
		assertEquals("分享成功，积分+5", lastToast());
		// The member tab reads the same stored points, shown in its own fixed-width label.
		assertTrue(screenText(current(openTab(main, "member")).getView()).contains("我的积分   25"));

		ViewGroup guess = (ViewGroup) current(details).getView().findViewById(R.id.guess_read_layout);
		// The first suggestion sits at child 1 of the section and matches the first guess title
		// passed in the intent.
		guess.getChildAt(1).performClick();
		MessageDetailsActivity next = Robolectric.buildActivity(MessageDetailsActivity.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		assertEquals("久坐办公族的腰椎保护指南", text(current(next).getView(), R.id.title));
	}

	@Test
	public void articleDetailsOpenedWithoutAnItemShowTheOneThatTheServerGives() throws Exception {
		// The intent carries only a title and no article, so the fragment has to fetch the article
		// itself.
		MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class,
				new Intent().putExtra(MessageDetailsFragment.KEY_TITLE, "互动")).setup().get();
		View v = current(details).getView();
		waitFor(() -> v.findViewById(R.id.title).isShown()); // hidden while 009 is asked
		assertEquals("男性每天喝多少水才合适", text(v, R.id.title));
		// Only the first ten characters of the date are shown, which drops the time of day.
		assertEquals("2024-06-20", text(v, R.id.date)); // the server gives "2024-06-20 09:10:00"
		waitFor(() -> text(v, R.id.read_num).equals("353"));

		MessageItem undated = new MessageItem(); // the list leaves out a date shorter than ten characters
		undated.id = "1";
		undated.title = "男性每天喝多少水才合适";
		MessageDetailsActivity opened = Robolectric.buildActivity(MessageDetailsActivity.class,
				new Intent().putExtra(MessageDetailsFragment.KEY_MESSAGE_ITEM, undated)).setup().get();
		// An item passed in is shown at once, with no request.
		assertEquals("男性每天喝多少水才合适", text(current(opened).getView(), R.id.title));
		// With no date on the item, the date label stays empty.
		assertEquals("", text(current(opened).getView(), R.id.date));
	}

	@Test
	public void discoverTabHasOneLazyArticleListPerCategory() throws Exception {
		DiscoverActivity discover = openTab(startApp(), "discover");
		DiscoverMainFragment main = (DiscoverMainFragment) current(discover);
		// The discover tab's indicator lists the same ten categories, one ViewPager page per
		// category.
		assertEquals(ALL, screenText(main.getView().findViewById(R.id.indicator)));
		List<Fragment> pages = main.getChildFragmentManager().getFragments();
		// The first page is visible, so its list loads its first ten articles right away.
		waitFor(() -> items(list(pages.get(0))) == 10);
		assertEquals("女性", pages.get(1).getArguments().getString(MessageListFragment.KEY_NEWS_NAME));
		// An unseen page already has its arguments, but its root stays empty until it is shown.
		assertEquals(0, ((ViewGroup) pages.get(1).getView()).getChildCount()); // not built while unseen

		((ViewPager) main.getView().findViewById(R.id.pager)).setCurrentItem(1);
		// Selecting page 1 makes it visible, which triggers its lazy build and load.
		idleFor(400);
		waitFor(() -> items(list(pages.get(1))) == 3);

		// A page loses its view when it goes far off-screen, and builds it once again when it comes back.
		main.getChildFragmentManager().beginTransaction().detach(pages.get(1)).commitNow();
		// Detaching and attaching again imitates the pager dropping a far page's view and
		// restoring it.
		main.getChildFragmentManager().beginTransaction().attach(pages.get(1)).commitNow();
		// A single child means the rebuilt page holds one list, not a second one stacked on the
		// first.
		assertEquals(1, ((ViewGroup) pages.get(1).getView()).getChildCount());
		// The rebuilt list loads again to its own three articles, not six.
		waitFor(() -> items(list(pages.get(1))) == 3);
	}

	@Test
	public void tabScreensStaySingleWhenTheirActivityIsRecreated() throws Exception {
		// recreate destroys the activity and builds it again from its saved state.
		HealthToolsActivity tools = Robolectric.buildActivity(HealthToolsActivity.class).setup().recreate().get();
		DiscoverActivity discover = Robolectric.buildActivity(DiscoverActivity.class).setup().recreate().get();
		idleFor(400);
		// One child per container means the restored screen is not joined by a fresh copy added on
		// top of it.
		assertEquals(1, ((ViewGroup) tools.findViewById(R.id.fragment_container)).getChildCount());
		assertEquals(1, ((ViewGroup) discover.findViewById(R.id.fragment_container)).getChildCount());
	}

	@Test
	public void listHoldsBackThreeOnlyWhileMoreRemainAndPassesThemOn() throws Exception {
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		// Three articles fit in one page, so the list allows only pull-to-refresh from the top.
		ListView women = openList(tools, 1); // 女性, 3 articles: nothing held back, no pull-up
		assertEquals(3, items(women));
		// The inner ListView sits two levels below its PullToRefreshListView.
		assertEquals(Mode.PULL_FROM_START, ((PullToRefreshListView) women.getParent().getParent()).getMode());
		back(tools);

		ListView lv = openList(tools, 0);
		// With more articles left to load, pulling up from the end is enabled as well.
		assertEquals(Mode.BOTH, ((PullToRefreshListView) lv.getParent().getParent()).getMode());
		tapItem(lv, 9); // the last shown: its guess items are the three held back
		// The guess items of the last shown article are the three that come next and are held back
		// from the first page.
		List<String> heldBack = titles(shadowOf(tools).getNextStartedActivity());
		pullUp(lv);
		waitFor(() -> items(lv) == 20);
		// Once all 20 are shown, nothing is left, so pulling up is turned off again.
		assertEquals(Mode.PULL_FROM_START, ((PullToRefreshListView) lv.getParent().getParent()).getMode());
		for (int i = 0; i < 3; i++) {
			// The three held-back titles come right after the first page of ten, in the same
			// order; the title is the first text of each row.
			assertEquals(heldBack.get(i), screenText(itemView(lv, 10 + i)).split(" \\| ")[0]);
		}

		// The last article has nothing after it, so its intent carries no guess items and the
		// section is hidden.
		tapItem(lv, 19); // the last of all: no guess items, no section
		MessageDetailsActivity details = Robolectric.buildActivity(MessageDetailsActivity.class,
				shadowOf(tools).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, current(details).getView().findViewById(R.id.guess_read_layout).getVisibility());
	}

	@Test
	public void categoryJsonSplitsTheTenCategoriesAndWritesYesOrNo() throws Exception {
		// Only the exact value "y" counts as added; "yes" does not.
		JSONObject json = new JSONObject("{\"nanke\":\"y\",\"nvke\":\"n\",\"meirong\":\"yes\"}");
		List<ClassFeedItem> added = ClassFeedItem.getAllAddedStatusClassFeedItemsFromJson(json);
		List<ClassFeedItem> unadded = ClassFeedItem.getAllUnAddedStatusClassFeedItemsFromJson(json);
		// Trace: only nanke is "y", so one category is added and the other nine are not.
		assertEquals(1, added.size());
		assertEquals("男性", added.get(0).name);
		assertEquals(9, unadded.size());
		assertEquals("女性", unadded.get(0).name);
		// Unadded keep category order (女性 0, 减肥 1, 保健 2, 养生 3, 美容 4), so index 4 is 美容.
		assertEquals(ClassFeedItem.CLASS_STATUS_UNADDED, unadded.get(4).classStatus); // 美容: only "y" adds
		// A null object yields an empty list rather than an error.
		assertEquals(0, ClassFeedItem.getAllAddedStatusClassFeedItemsFromJson(null).size());

		List<ClassFeedItem> items = new ArrayList<ClassFeedItem>(added);
		items.addAll(unadded);
		// Index 2 of the joined list is 减肥. Setting it to NONE still writes "n", so any status
		// other than added is written as "n".
		items.get(2).classStatus = ClassFeedItem.CLASS_STATUS_NONE;
		JSONObject written = ClassFeedItem.toJsonObject(items);
		Map<String, String> posted = ClassFeedItem.toMap(items);
		// Both the JSON and the posting map hold all ten keys, and their values match.
		assertEquals(10, written.length());
		assertEquals("y", written.getString("nanke"));
		assertEquals("n", written.getString("jianfei"));
		assertEquals(10, posted.size());
		for (String key : posted.keySet()) {
			assertEquals(written.getString(key), posted.get(key));
		}
	}

	@Test
	public void gridLogsInAgainOnlyOnce() throws Exception {
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		login(tools);
		// Emptying the stored set makes the grid log in again when it opens, which fills it back
		// to four.
		UserData.setClassFeedsJson(tools, new JSONObject()); // the login of the grid fills it again
		MessageMainFragment grid = openGrid(tools);
		waitFor(() -> gridView(grid).getCount() == 4);

		// The stored set is then changed by hand, so a second login would overwrite it again.
		UserData.setClassFeedsJson(tools, new JSONObject("{\"yinshi\":\"y\"}"));
		// Opening a list and coming back makes the grid rebuild from storage. Seeing only 饮食 shows
		// that it did not log in a second time.
		gridView(grid).performItemClick(gridView(grid).getChildAt(0), 0, 0);
		back(tools);
		assertEquals("饮食 | ", screenText(gridView(grid)));
	}

	@Test
	public void managerAsksToSaveOnlyAfterChangesAndStaysWhenTheSaveFails() throws Exception {
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		login(tools);
		MessageMainFragment grid = openGrid(tools);
		openManager(tools, grid);
		back(tools); // nothing changed: leaves at once
		assertSame(grid, current(tools));
		// No prompt was shown, since there was nothing to save.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		toggle(openManager(tools, grid), "男性");
		// With an unsaved change, back asks for confirmation instead of leaving.
		tools.onBackPressed();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否保存更改", shadowOf(prompt).getMessage().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 取消: leaves unsaved
		idleFor(400);
		assertSame(grid, current(tools));
		// The grid keeps its old four entries because nothing was saved.
		assertEquals("男性 | 保健 | 养生 | 饮食 | ", screenText(gridView(grid)));

		MessageClassManagerFragment manager = openManager(tools, grid);
		toggle(manager, "男性");
		// The top-left button leads to the same prompt as back.
		click(manager.getView(), R.id.top_bar_left_image_button);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Stopping the test server makes the save request fail.
		server.stop();
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 保存, but the server is gone
		waitFor(() -> "网络出错".equals(lastToast()));
		// A failed save keeps the manager open and leaves the stored subscriptions as they were.
		assertSame(manager, current(tools));
		assertEquals("y", UserData.getClassFeedsJson(tools).getString("nanke"));
	}

	// ---- helpers ----

	private static void back(Activity activity) {
		activity.onBackPressed();
		// Leaves time for the fragment transaction and its animation to finish.
		idleFor(400);
	}

	/** Logs the seeded account in through the app's own UserLogin. */
	private static void login(Activity activity) throws Exception {
		// A one-element array serves as a mutable flag the lambda can set; a failed login leaves
		// it false, so the wait goes on.
		final boolean[] done = new boolean[1];
		new UserLogin(activity).start("13800000000", "123456", false, null, null, (ok, message) -> done[0] = ok);
		waitFor(() -> done[0]);
	}

	/** Logs the seeded account in on the login screen now shown; it goes back 1.5 s after. */
	private static void loginOnScreen(android.support.v4.app.FragmentActivity activity) throws Exception {
		// The current fragment must be LoginFragment; any other screen fails with a
		// ClassCastException.
		View v = ((LoginFragment) current(activity)).getView();
		type(v, R.id.account_number, "13800000000");
		type(v, R.id.passwd, "123456");
		click(v, R.id.login);
		waitFor(() -> UserData.isLogin(activity));
		// 1.6 s covers the 1.5 s delay before the login screen pops back.
		idleFor(1600);
	}

	private static MessageMainFragment openGrid(HealthToolsActivity tools) {
		click(current(tools).getView(), R.id.health_message);
		MessageMainFragment grid = (MessageMainFragment) current(tools);
		// Lets the grid finish its transition before the caller uses it.
		idleFor(400);
		return grid;
	}

	private static MessageClassManagerFragment openManager(HealthToolsActivity tools, MessageMainFragment grid)
			throws Exception {
		// The manager is opened only once the grid has loaded, so it starts from the loaded
		// subscriptions.
		waitFor(() -> gridView(grid).getCount() > 0);
		click(grid.getView(), R.id.top_bar_right_button);
		MessageClassManagerFragment manager = (MessageClassManagerFragment) current(tools);
		idleFor(400);
		waitFor(() -> gridView(manager).getCount() > 6); // more than the two header rows
		idleFor(100);
		return manager;
	}

	private static AdapterView<?> gridView(Fragment f) {
		return (AdapterView<?>) f.getView().findViewById(R.id.grid_view);
	}

	/** What the subscription manager shows, its headers included, in grid order. */
	private static String managerText(Fragment f) {
		StickyGridHeadersGridView grid = (StickyGridHeadersGridView) gridView(f);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < grid.getChildCount(); i++) {
			// getHeaderAt returns null for ordinary cells; a header row's text replaces the cell
			// at that index.
			View header = grid.getHeaderAt(i);
			sb.append(screenText(header != null ? header : grid.getChildAt(i)));
		}
		return sb.toString();
	}

	/** Taps the add/delete icon of a category in the subscription manager. */
	private static void toggle(Fragment manager, String name) {
		ViewGroup grid = gridView(manager);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Matches the whole cell text, so a name cannot match a longer one that merely
			// contains it.
			if (screenText(grid.getChildAt(i)).equals(name + " | ")) {
				grid.getChildAt(i).findViewById(R.id.icon_image_view).performClick();
				idleFor(100);
				return;
			}
		}
		// Only cells currently laid out are searched; a name that is not visible fails the test
		// here.
		throw new AssertionError("no " + name);
	}

	/** Opens a category of the grid and waits for its first page. */
	private static ListView openList(HealthToolsActivity tools, int category) throws Exception {
		// Reuses the grid when it is already on top; otherwise it opens it from the home screen
		// first.
		MessageMainFragment grid = current(tools) instanceof MessageMainFragment ? (MessageMainFragment) current(tools)
				: openGrid(tools);
		// The index is a position in the grid as shown, so it depends on the logged-in user's
		// subscriptions.
		gridView(grid).performItemClick(gridView(grid).getChildAt(category), category, 0);
		Fragment f = current(tools);
		idleFor(400);
		ListView lv = list(f);
		waitFor(() -> items(lv) > 0);
		idleFor(100);
		return lv;
	}

	private static ListView list(Fragment page) {
		View ptr = page.getView().findViewById(R.id.pull_refresh_list);
		// Returns null when the page has no list view yet; items then gives -1, so a wait on it
		// keeps waiting.
		return ptr == null ? null : ((PullToRefreshListView) ptr).getRefreshableView();
	}

	/** The articles a list shows (its pull-to-refresh header and footer left out). */
	private static int items(ListView lv) {
		// For example, 10 articles with one header and one footer give 12 - 1 - 1 = 10.
		return lv == null ? -1 : lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static View itemView(ListView lv, int index) {
		int position = index + lv.getHeaderViewsCount();
		// Scrolls the row into view, since only laid-out rows exist as children.
		lv.setSelection(position);
		idleFor(100);
		// Child indexes start at the first visible row, so that offset is taken off.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static void tapItem(ListView lv, int index) {
		int position = index + lv.getHeaderViewsCount();
		// The click position includes the header offset, matching what the adapter view reports.
		lv.performItemClick(itemView(lv, index), position, 0);
	}

	private static List<String> titles(Intent intent) {
		List<String> titles = new ArrayList<String>();
		// The guess titles come from the intent's parcelable list, in the order the details screen
		// gets them.
		for (MessageItem item : intent.<MessageItem>getParcelableArrayListExtra("guess_read_items")) {
			titles.add(item.title);
		}
		return titles;
	}

	/** A user's pull-up at the end of the list: down, a slow move up past the footer, up. */
	private static void pullUp(ListView lv) {
		// Scrolls to the last article first, because the pull-up only starts at the end of the
		// list.
		itemView(lv, items(lv) - 1);
		View ptr = (View) lv.getParent().getParent();
		long t = SystemClock.uptimeMillis();
		// Starts 10 px above the bottom edge, in the middle of the view's width.
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 10;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twenty steps of 20 px each move up 400 px in total, slowly enough to count as a pull and
		// not a fling.
		for (int i = 1; i <= 20; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y - 20 * i, 0));
		}
		// Releases where the last move ended, so the gesture is complete.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y - 400, 0));
	}
}
