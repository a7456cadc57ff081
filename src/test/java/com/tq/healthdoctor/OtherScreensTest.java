/*
 * Drives screens hosted inside HealthToolsActivity against the test server: a department's paged
 * hospital list, a hospital's consult page with its phone, web and written consults, the
 * interaction text and the appointment list. Each test builds the activity and places a fragment
 * through FragmentManagerUtil.gotoFragment, by way of host or hospitalList. It then waits with
 * waitFor for the server's data to show, acts through tap, click, type and pull, and checks screen
 * text, list modes and started intents. Effects on the server side are read back by posting
 * commands to that same server, so the expected counts depend on the data it holds.
 */
package com.tq.healthdoctor;

import static com.tq.healthdoctor.AppointmentNearbyTest.assertBooked;
import static com.tq.healthdoctor.AppointmentNearbyTest.fillForm;
import static com.tq.healthdoctor.AppointmentNearbyTest.login;
import static com.tq.healthdoctor.AppointmentNearbyTest.post;
import static com.tq.healthdoctor.AppointmentNearbyTest.pull;
import static com.tq.healthdoctor.AppointmentNearbyTest.rows;
import static com.tq.healthdoctor.AppointmentNearbyTest.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tq.healthdoctor.activity.ChatActivity;
import com.tq.healthdoctor.activity.ConsultDoctorActivity;
import com.tq.healthdoctor.activity.HealthToolsActivity;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.fragment.AppointmentListFragment;
import com.tq.healthdoctor.fragment.HospitalListFragment;
import com.tq.healthdoctor.fragment.InteractionFragment;
import com.tq.healthdoctor.fragment.LoginFragment;
import com.tq.healthdoctor.fragment.MyConsultHistoryFragment;
import com.tq.healthdoctor.fragment.UserConsultFragment;
import com.tq.healthdoctor.utils.FragmentManagerUtil;
import com.tq.healthdoctor.widget.Fragment;
import com.tq.healthdoctor.widget.WebViewFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Screens that this version does not open, hosted as the app hosts its fragments. */
public class OtherScreensTest extends AppTestBase {

	@Test
	public void hospitalListPagesAndOpensTheHospital() throws Exception {
		// hospitalList returns only once the first page of rows has arrived, so the row checks
		// below need no extra wait.
		HealthToolsActivity a = hospitalList("儿科");
		assertEquals("儿科", text(current(a).getView(), R.id.top_bar_center_title_textview));
		PullToRefreshListView list = (PullToRefreshListView) current(a).getView().findViewById(R.id.pull_refresh_list);
		List<String> rows = hospitals(list);
		// The first page holds 16 hospitals, and the pull below adds 2 more for 18 in all.
		assertEquals(16, rows.size());
		assertEquals("鹭江人民医院 | 三级甲等 | 是 | 男科、甲状腺外科", rows.get(0));
		assertEquals("鼓浪屿康复医院 | 二级乙等 | 否 | 耳鼻喉科、康复医学", rows.get(7));
		ListView lv = list.getRefreshableView();
		// The child index is offset by the header count so that it lands on the first hospital
		// row; that row's image loads after the text does, so the test waits for it.
		View first = lv.getChildAt(lv.getHeaderViewsCount());
		waitFor(() -> ((ImageView) first.findViewById(R.id.image_view)).getDrawable() != null);
		// BOTH lets the user pull from the end for another page; once the last page arrives, the
		// mode drops to PULL_FROM_START.
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());

		// The pull from the end fetches the next page, which is appended after the first 16 rows.
		pull(list, true);
		waitFor(() -> hospitals(list).size() > 16);
		rows = hospitals(list);
		assertEquals(18, rows.size());
		assertTrue(rows.get(17), rows.get(17).startsWith("厦门五缘医院 | "));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		// Index 7 is 鼓浪屿康复医院, as asserted above, so the consult page that opens must describe that
		// hospital.
		tap(list, 7);
		assertTrue(current(a) instanceof UserConsultFragment);
		waitFor(() -> current(a).getView().findViewById(R.id.consult).isShown());
		// screenText joins the texts it finds with " | ", and the hospital name appears twice at
		// the top of the page.
		assertTrue(screenText(current(a).getView()).startsWith("鼓浪屿康复医院 | 鼓浪屿康复医院 | 等级： | 二级乙等 | 医保： | 否 | "));
	}

	@Test
	public void consultWithAHospitalByPhoneOnlineAndInWriting() throws Exception {
		HealthToolsActivity a = hospitalList("儿科");
		// The test logs in first, so the written consult below is sent to the server instead of
		// leading to the login page.
		login(a);
		tap((PullToRefreshListView) current(a).getView().findViewById(R.id.pull_refresh_list), 13);
		waitFor(() -> current(a).getView().findViewById(R.id.consult).isShown());
		View v = current(a).getView();
		String url = "http://127.0.0.1:" + server.getPort() + "/hospital/14.html";
		// Only the text before the gender label "男 | " is compared, leaving out the rest of the
		// form.
		assertEquals("厦门天使妇产医院 | 厦门天使妇产医院 | 等级： | 二级甲等 | 医保： | 是 | 擅长： | 产科、妇科、不孕不育 | 地址： | "
				+ "思明区妇幼路12号 | 网址： | " + url + " | 妇产专科医院。 | 电话咨询 | 在线咨询 | ",
				screenText(v).substring(0, screenText(v).indexOf("男 | ")));
		Spinner diseases = (Spinner) v.findViewById(R.id.jibing_spinner);
		// The disease spinner holds 3 entries, and the one at position 1 is later chosen and
		// passed on to the chat.
		assertEquals(3, diseases.getCount());
		assertEquals("小儿腹泻", diseases.getItemAtPosition(1));

		click(v, R.id.phone_consult);
		// The phone consult only opens the dialer with the hospital's number (ACTION_DIAL); it
		// does not place the call.
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0592-5550114", dial.getDataString());

		click(v, R.id.online_consult);
		assertTrue(current(a) instanceof WebViewFragment);
		assertEquals(url, shadowOf((WebView) current(a).getView().findViewById(R.id.web_view)).getLastLoadedUrl());
		// Going back from the web page returns to the consult page, and idleFor lets that
		// transaction finish.
		FragmentManagerUtil.goBack(a.getSupportFragmentManager());
		idleFor(400);

		// The view is fetched again after going back, since the old v may no longer be the one on
		// screen.
		v = current(a).getView();
		type(v, R.id.details, "孩子腹泻两天");
		((RadioButton) v.findViewById(R.id.female)).setChecked(true);
		type(v, R.id.age, "5");
		((Spinner) v.findViewById(R.id.jibing_spinner)).setSelection(1);
		click(v, R.id.consult);
		// The consult is sent to the server asynchronously, so the test waits until the chat
		// activity has been started.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("小儿腹泻", chat.getStringExtra("jibing"));
		// ChatActivity is built from the started intent to check that the written details show up
		// in the chat.
		ChatActivity chatActivity = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();
		waitFor(() -> screenText(chatActivity.getWindow().getDecorView()).contains("孩子腹泻两天"));
		// Both consults were reported (027) before: this report is the second of each kind.
		assertEquals(2, post(server, "cmdid", "027", "id", "14", "type", "1").getInt("count"));
		assertEquals(2, post(server, "cmdid", "027", "id", "14", "type", "2").getInt("count"));

		// The same consult must also be listed in the history reached from the home tab of a
		// freshly started app.
		ConsultDoctorActivity home = openTab(startApp(), "home");
		click(current(home).getView(), R.id.consult_history);
		idleFor(400);
		assertTrue(current(home) instanceof MyConsultHistoryFragment);
		waitFor(() -> screenText(current(home).getView()).contains("小儿腹泻"));
		String history = screenText(current(home).getView());
		// In the history entry, the disease name comes before the written details.
		assertTrue(history, history.indexOf("小儿腹泻 | ") < history.indexOf("孩子腹泻两天"));
	}

	@Test
	public void consultChecksAsWritten() throws Exception {
		HealthToolsActivity a = hospitalList("康复科"); // served by the general hospitals, no disease list
		tap((PullToRefreshListView) current(a).getView().findViewById(R.id.pull_refresh_list), 2);
		waitFor(() -> current(a).getView().findViewById(R.id.consult).isShown());
		View v = current(a).getView();
		assertEquals("预约挂号", text(v, R.id.online_consult)); // 湖里协和医院 takes bookings
		click(v, R.id.online_consult);
		assertTrue(current(a) instanceof WebViewFragment);
		// Because this hospital takes bookings, its page is loaded with the #guahao anchor instead
		// of the plain URL.
		assertEquals("http://127.0.0.1:" + server.getPort() + "/hospital/3.html#guahao",
				shadowOf((WebView) current(a).getView().findViewById(R.id.web_view)).getLastLoadedUrl());
		FragmentManagerUtil.goBack(a.getSupportFragmentManager());
		idleFor(400);

		v = current(a).getView();
		// When nobody is logged in, the consult shows a toast and moves to LoginFragment instead
		// of sending anything.
		click(v, R.id.consult);
		assertEquals("请先登录", lastToast());
		idleFor(400);
		assertTrue(current(a) instanceof LoginFragment);
		View login = current(a).getView();
		type(login, R.id.account_number, "13800000000");
		type(login, R.id.passwd, "123456");
		click(login, R.id.login);
		waitFor(() -> UserData.isLogin(a));
		// After login is saved, the extra idle time lets the app return from the login page to the
		// consult page.
		idleFor(2000);
		assertTrue(current(a) instanceof UserConsultFragment);

		v = current(a).getView();
		// The checks run in a fixed order (details, gender, age), and each click stops at the
		// first missing field, so the fields are filled one at a time in that order.
		click(v, R.id.consult);
		assertEquals("请描述您的症状", lastToast());
		type(v, R.id.details, "腰痛");
		click(v, R.id.consult);
		assertEquals("请选择你的性别", lastToast());
		((RadioButton) v.findViewById(R.id.male)).setChecked(true);
		click(v, R.id.consult);
		assertEquals("请填写您的年龄", lastToast());
		type(v, R.id.age, "40");
		click(v, R.id.consult);
		// The fourth click passes every check, but the request fails, so only the toast appears
		// and no chat is started.
		assertEquals("获取数据失败", lastToast());
		idleFor(500);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(1, post(server, "cmdid", "027", "id", "3", "type", "2").getInt("count")); // booking: no report
	}

	@Test
	public void consultLeftWhileItIsSentOpensNoChat() throws Exception {
		HealthToolsActivity a = hospitalList("儿科");
		login(a);
		tap((PullToRefreshListView) current(a).getView().findViewById(R.id.pull_refresh_list), 13);
		waitFor(() -> current(a).getView().findViewById(R.id.consult).isShown());
		View v = current(a).getView();
		// The test waits for the disease list to fill before it types into the form.
		waitFor(() -> ((Spinner) v.findViewById(R.id.jibing_spinner)).getCount() == 3);
		type(v, R.id.details, "孩子腹泻两天");
		((RadioButton) v.findViewById(R.id.female)).setChecked(true);
		type(v, R.id.age, "5");
		synchronized (server) { // the server answers once the page is gone
			// The click sends the consult and goBack leaves the page while the server's answer is
			// held back; the answer can only arrive after this block ends.
			click(v, R.id.consult);
			FragmentManagerUtil.goBack(a.getSupportFragmentManager());
			current(a);
			idleFor(400);
		}
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the answer closes the progress dialog
		// The late answer leaves the user on the hospital list and starts no ChatActivity.
		assertTrue(current(a) instanceof HospitalListFragment);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void interactionShowsTheFeaturedText() throws Exception {
		HealthToolsActivity a = host(new InteractionFragment(), null);
		// The expected content is fetched straight from the server with the same command the
		// screen uses.
		String expected = post(server, "cmdid", "009").getString("content");
		waitFor(() -> text(current(a).getView(), R.id.content).length() > 0);
		// The screen shows only its title followed by that content.
		assertEquals("互动中心 | " + expected + " | ", screenText(current(a).getView()));
	}

	@Test
	public void appointmentListShowsTheBooking() throws Exception {
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		login(tools);
		click(current(tools).getView(), R.id.appointment);
		idleFor(400);
		// A booking is made through the form on the health tools tab, and the confirm dialog is
		// accepted with its positive button.
		click(fillForm(tools, AppointmentNearbyTest.FUJIAN, AppointmentNearbyTest.XIAMEN, "13912345678"), R.id.submit);
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(400);

		FragmentManagerUtil.gotoFragment(tools.getSupportFragmentManager(), new AppointmentListFragment());
		idleFor(400);
		assertEquals("挂号查询", text(current(tools).getView(), R.id.top_bar_center_title_textview));
		PullToRefreshListView list = (PullToRefreshListView) current(tools).getView().findViewById(R.id.pull_refresh_list);
		// Exactly one row is expected, the booking that was just made.
		waitFor(() -> rows(list, R.id.name).size() == 1);
		ListView lv = list.getRefreshableView();
		// The first data row is rendered through the adapter, and assertBooked compares its text
		// with the server's record.
		assertBooked(server, screenText(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv)));
		// A single page leaves the list in PULL_FROM_START, so it offers no pull from the end.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
	}

	@Test
	public void appointmentListPages() throws Exception {
		for (int i = 0; i < 18; i++) { // 18 shares (031, +5 each): 110 points, 11 bookings
			post(server, "cmdid", "031", "userid", "1");
		}
		// Eleven bookings for user 1 are created, named 病人1 to 病人11 in order.
		for (int i = 1; i <= 11; i++) {
			post(server, "cmdid", "006", "userid", "1", "yuyuename", "病人" + i, "sex", "男", "province", "福建", "city",
					"厦门", "keshi", "儿科");
		}
		HealthToolsActivity a = Robolectric.buildActivity(HealthToolsActivity.class).setup().get();
		login(a);
		host(a, new AppointmentListFragment(), null);
		PullToRefreshListView list = (PullToRefreshListView) current(a).getView().findViewById(R.id.pull_refresh_list);
		waitFor(() -> rows(list, R.id.name).size() == 10);
		// The first page holds 10 rows with the newest booking, 病人11, on top; the pull then
		// appends the remaining one, 病人1, as row 10.
		assertEquals("病人11", rows(list, R.id.name).get(0));
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());
		pull(list, true);
		waitFor(() -> rows(list, R.id.name).size() > 10);
		assertEquals(11, rows(list, R.id.name).size());
		assertEquals("病人1", rows(list, R.id.name).get(10));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());
	}

	// ---- helpers ----

	/** Opens the fragment in the health tools activity as the app opens its screens. */
	private static HealthToolsActivity host(Fragment f, Bundle args) {
		// Builds a new activity for each call, so tests that use this overload share no screen
		// state.
		return host(Robolectric.buildActivity(HealthToolsActivity.class).setup().get(), f, args);
	}

	private static HealthToolsActivity host(HealthToolsActivity a, Fragment f, Bundle args) {
		// The arguments are set before the fragment is placed; InteractionFragment is hosted with
		// null arguments.
		f.setArguments(args);
		FragmentManagerUtil.gotoFragment(a.getSupportFragmentManager(), f);
		current(a);
		// The idle time lets the fragment transaction and view creation finish before the caller
		// reads current(a).
		idleFor(400);
		return a;
	}

	/** The hospital list of a department for the saved 福建省 / 厦门市, its first page loaded. */
	private static HealthToolsActivity hospitalList(String department) throws Exception {
		HealthToolsActivity a = Robolectric.buildActivity(HealthToolsActivity.class).setup().get();
		// Province and city are saved before the fragment is hosted, so the list is shown for 福建省
		// / 厦门市.
		UserData.setProvince(a, "福建省");
		UserData.setCity(a, "厦门市");
		Bundle args = new Bundle();
		args.putString(HospitalListFragment.KEY_DEPARTMENT_NAME, department);
		host(a, new HospitalListFragment(), args);
		PullToRefreshListView list = (PullToRefreshListView) current(a).getView().findViewById(R.id.pull_refresh_list);
		waitFor(() -> hospitals(list).size() > 0);
		return a;
	}

	private static List<String> hospitals(PullToRefreshListView list) {
		// Each row becomes its four fields joined, for example "鹭江人民医院 | 三级甲等 | 是 | 男科、甲状腺外科".
		return rows(list, R.id.hospital_name, R.id.dengji, R.id.yibao, R.id.good);
	}

	/** A tap on the index-th listed item. */
	private static void tap(PullToRefreshListView list, int index) {
		ListView lv = list.getRefreshableView();
		// index counts hospital rows only; with one header view, index 7 becomes list position 8.
		int position = index + lv.getHeaderViewsCount();
		// The adapter builds a fresh view for the row, and this click is passed to the list's
		// item-click handling with id 0.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
		idleFor(400);
	}
}
