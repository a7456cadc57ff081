/*
 * Drives appointment booking, the nearby-places lists and the map through the app's own screens,
 * against the StubServer that AppTestBase starts for each test. Each test opens the app from its
 * launcher and reaches the health tools or home tab. It logs in through the login screen or
 * directly through UserLogin, then fills, taps and pulls as a user would. The static helpers
 * fillForm, pickDate and assertBooked share one fixed booking: the same name, age, phone, date and
 * department, checked against the hospital the server answers with. The healthdoctor.location
 * system property moves the searched position between pulls and is cleared after each test.
 */
package com.tq.healthdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tq.healthdoctor.activity.ConsultDoctorActivity;
import com.tq.healthdoctor.activity.HealthToolsActivity;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.fragment.AppointmentFragment;
import com.tq.healthdoctor.fragment.AppointmentResultFragment;
import com.tq.healthdoctor.fragment.LoginFragment;
import com.tq.healthdoctor.utils.UserLogin;
import com.tq.healthdoctor.widget.MapActivity;
import com.tq.healthdoctor.widget.MapPopupView;
import com.tq.healthdoctor.widget.NearByFragment;
import com.tq.healthdoctor.widget.TopBarFragment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Appointment (form, 006, result), nearby places (location, POI search, paging) and the map. */
@Config(qualifiers = "zh-rCN")
public class AppointmentNearbyTest extends AppTestBase {

	/**
	 * Zero-based positions: FUJIAN and GUANGDONG are group indices in the city picker, XIAMEN and
	 * GUANGZHOU are child indices within them, and PEDIATRICS is the department spinner position.
	 * fillForm(FUJIAN, XIAMEN) yields 厦门市, as the booking test checks.
	 */
	static final int FUJIAN = 7, XIAMEN = 2, GUANGDONG = 2, GUANGZHOU = 1, PEDIATRICS = 2;

	@After
	public void defaultLocation() {
		// Tests set this property to move the position the nearby lists search from. Clearing it
		// keeps one test's position out of the next, since the base class resets only the server
		// and the event bus.
		System.clearProperty("healthdoctor.location");
	}

	@Test
	public void bookingBehindLoginOpensTheResult() throws Exception {
		// Not logged in yet, so the appointment tile leads to the login screen first.
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		click(current(tools).getView(), R.id.appointment);
		idleFor(400);
		View login = current(tools).getView();
		assertTrue(current(tools) instanceof LoginFragment);
		type(login, R.id.account_number, "13800000000");
		type(login, R.id.passwd, "123456");
		click(login, R.id.login);
		waitFor(() -> UserData.isLogin(tools));
		idleFor(2000); // the login answers 1500 ms later, and the appointment opens
		assertTrue(current(tools) instanceof AppointmentFragment);

		View form = fillForm(tools, FUJIAN, XIAMEN, "13912345678");
		assertEquals("厦门市", text(form, R.id.city_name));
		// The phone field shows the typed 11 digits grouped 3-4-4, so 13912345678 reads back as
		// 139 1234 5678.
		assertEquals("139 1234 5678", text(form, R.id.phone));
		assertEquals("2030-05-06", text(form, R.id.date));
		assertEquals(24, ((Spinner) form.findViewById(R.id.department)).getCount());
		click(form, R.id.submit);
		AlertDialog dialog = waitForDialog();
		assertEquals("预约成功", shadowOf(dialog).getTitle().toString());
		// Points go from 20 to 10 after this one booking; the refusal test still holds 20 because
		// no booking was made there.
		assertEquals(10, UserData.getPoints(tools));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(400);
		assertTrue(current(tools) instanceof AppointmentResultFragment);
		assertBooked(server, screenText(current(tools).getView()));
	}

	/** The booking that fillForm makes, with the hospital that 006 gives, as a screen shows it. */
	static void assertBooked(StubServer server, String screen) {
		for (String s : new String[] {"厦门天使妇产医院", "张三", "女", "30", "13912345678", "儿科", "2030-05-06",
				"思明区妇幼路12号", "0592-5550114", "http://127.0.0.1:" + server.getPort() + "/hospital/14.html"}) {
			// screenText ends every text with " | ", and the space prepended here marks the first
			// text's start, so each value must be one view's whole text: "30" matches "30 | " but
			// not "130 | ".
			assertTrue(s + " in " + screen, (" " + screen).contains(" " + s + " |"));
		}
	}

	@Test
	public void appointmentFormChecksAndPhoneRule() throws Exception {
		HealthToolsActivity tools = openForm();
		View form = current(tools).getView();
		// Each step types one field (null means none) and submits. The toast names the first check
		// still failing, so the rows follow the form's check order: name, age, phone present,
		// phone shape (5 digits, a leading 2, a letter), then date.
		String[][] steps = {{null, null, "名字不能为空"}, {"name", "张三", "年龄不能为空"}, {"age", "30", "手机号不能为空"},
				{"phone", "12345", "请填写正确的手机号"}, {"phone", "21234567890", "请填写正确的手机号"},
				{"phone", "1391234567a", "请填写正确的手机号"}, {"phone", "13912345678", "请选择就诊日期"}};
		for (String[] step : steps) {
			if (step[0] != null) {
				type(form, step[0].equals("name") ? R.id.name : step[0].equals("age") ? R.id.age : R.id.phone, step[1]);
			}
			click(form, R.id.submit);
			assertEquals(step[2], lastToast());
		}
		// Only the description is left empty now, so its toast is the last check before any
		// booking dialog.
		pickDate(form);
		click(form, R.id.submit);
		assertEquals("请填写描述信息", lastToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof DatePickerDialog); // no booking dialog
	}

	@Test
	public void appointmentRefusedWhereNoHospitalOrTooFewPoints() throws Exception {
		HealthToolsActivity tools = openForm();
		// Guangzhou has no hospital for this department, so the booking is refused and no points
		// are taken.
		View form = fillForm(tools, GUANGDONG, GUANGZHOU, "13912345678");
		assertEquals("广州市", text(form, R.id.city_name));
		click(form, R.id.submit);
		waitFor(() -> "该地区暂无开设此科室的医院，请选择其他城市或科室".equals(lastToast()));
		assertEquals(20, UserData.getPoints(tools));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof DatePickerDialog); // no booking dialog

		// The other 20 points spent elsewhere; the next login shows 0.
		for (int i = 0; i < 2; i++) {
			// Two bookings sent straight to the server for user id 1. At 10 points each they take
			// the balance from 20 to 0, which the app sees only after the next login.
			assertEquals(0, post(server, "cmdid", "006", "userid", "1", "province", "福建", "city", "厦门", "keshi", "儿科")
					.getInt("errorcode"));
		}
		login(tools);
		assertEquals(0, UserData.getPoints(tools));
		click(form, R.id.submit);
		// With 0 points the form refuses with a toast, and idling 500 ms confirms that no booking
		// dialog follows.
		assertEquals("积分不足10分，无法预约", lastToast());
		idleFor(500);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof DatePickerDialog); // no booking dialog
	}

	@Test
	public void nearbyHospitalsNearestFirstPagedAndRefreshed() throws Exception {
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		click(current(tools).getView(), R.id.hospital);
		idleFor(400);
		View screen = current(tools).getView();
		assertEquals("附近医院", text(screen, R.id.top_bar_center_title_textview));
		PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.pull_refresh_list);
		// The first page holds 15 rows, the nearest 627 m away. Distances of 1000 m or more show
		// in kilometres with two decimals, as in 1.31公里.
		List<String> rows = rows(list, R.id.name, R.id.address, R.id.distance);
		assertEquals(15, rows.size());
		assertEquals("筼筜街道社区卫生服务中心 | 厦门市思明区湖滨北路36号 | 627米", rows.get(0));
		assertTrue(rows.get(2), rows.get(2).endsWith(" | 1.31公里"));
		assertNearestFirst(rows);
		// BOTH means the list offers a pull up for the next page as well as a pull down to
		// refresh.
		assertEquals(PullToRefreshBase.Mode.BOTH, list.getMode());

		pull(list, true);
		idleFor(100);
		rows = rows(list, R.id.name, R.id.address, R.id.distance);
		assertEquals(18, rows.size()); // the two beyond 10 km are left out
		assertNearestFirst(rows);
		// After the last page, only the refresh pull is offered.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		// The new position is read at the next refresh; the hospital at exactly this point comes
		// first at 0米.
		System.setProperty("healthdoctor.location", "24.5350,118.1260");
		pull(list, false);
		idleFor(100);
		rows = rows(list, R.id.name, R.id.distance);
		assertEquals(15, rows.size());
		assertEquals("厦门弘爱医院 | 0米", rows.get(0));
	}

	@Test
	public void distancesAndNoMatch() throws Exception {
		// On the meridian of two places, 8990 microdegrees south of one and 14010 north of the other.
		System.setProperty("healthdoctor.location", "24.4760103,118.0870");
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		click(current(tools).getView(), R.id.hospital);
		idleFor(400);
		PullToRefreshListView list = (PullToRefreshListView) current(tools).getView().findViewById(R.id.pull_refresh_list);
		List<String> found = rows(list, R.id.name, R.id.distance);
		// From the position set above, 8990 microdegrees of latitude is about 999.6 m and shows in
		// metres as 999米, just under the switch to kilometres. 14010 microdegrees is about 1557.8
		// m and shows as 1.56公里.
		assertTrue(found.toString(), found.contains("筼筜街道社区卫生服务中心 | 999米"));
		assertTrue(found.toString(), found.contains("开元社区卫生服务中心 | 1.56公里"));

		// A position far north of every listed place, so the refresh finds nothing and shows a
		// toast instead of rows.
		System.setProperty("healthdoctor.location", "39.9087,116.3975");
		pull(list, false);
		idleFor(100);
		assertEquals("抱歉，未找到结果", lastToast());
	}

	@Test
	public void mapShowsMarkersAndPopup() throws Exception {
		ConsultDoctorActivity home = openTab(startApp(), "home");
		click(current(home).getView(), R.id.store);
		idleFor(400);
		TopBarFragment nearby = (TopBarFragment) current(home);
		assertTrue(nearby instanceof NearByFragment);
		assertEquals("附近药店", text(nearby.getView(), R.id.top_bar_center_title_textview));
		List<String> rows = rows((PullToRefreshListView) nearby.getView().findViewById(R.id.pull_refresh_list), R.id.name,
				R.id.address);
		assertEquals(5, rows.size());
		// The top bar's right button starts MapActivity, which is built here from the intent the
		// home activity tried to start.
		nearby.getRightButton().performClick();
		MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		assertEquals("附近药店", text(map.getWindow().getDecorView(), R.id.top_bar_center_title_textview));
		MapView mapView = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapView();
		// Two overlays: the markers at index 0, one per listed row, and the location overlay at
		// index 1.
		assertEquals(2, mapView.getOverlays().size());
		assertTrue(mapView.getOverlays().get(1) instanceof MyLocationOverlay);
		ItemizedOverlay markers = (ItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals(5, count(markers));

		// Tapping marker 3 adds one popup view to the map, showing that row's name and address.
		// screenText appends " | " after its last text too.
		assertTrue(markers.onTap(3));
		assertEquals(1, mapView.getChildCount());
		MapPopupView popup = (MapPopupView) mapView.getChildAt(0);
		assertEquals(rows.get(3) + " | ", screenText(popup));
		// A tap on a map point away from any marker is not consumed, and it closes the popup.
		assertFalse(markers.onTap(new GeoPoint(24480000, 118090000), mapView));
		assertEquals(0, mapView.getChildCount());

		click(map.getWindow().getDecorView(), R.id.top_bar_left_image_button);
		assertTrue(map.isFinishing());
	}

	// ---- helpers ----

	/** Logs in through the app's UserLogin, then opens the appointment form from the health tools tab. */
	private HealthToolsActivity openForm() throws Exception {
		HealthToolsActivity tools = openTab(startApp(), "health_tools");
		login(tools);
		click(current(tools).getView(), R.id.appointment);
		idleFor(400);
		assertTrue(current(tools) instanceof AppointmentFragment);
		return tools;
	}

	static void login(Activity activity) throws Exception {
		// A one-element array lets the callback lambda write the result that the waitFor condition
		// reads. A failed login leaves it false until waitFor times out after 30 s.
		final boolean[] done = {false};
		new UserLogin(activity).start("13800000000", "123456", false, null, null, (ok, msg) -> done[0] = ok);
		waitFor(() -> done[0]);
	}

	/** Fills every field of the appointment form (city through the city picker, department 儿科). */
	static View fillForm(HealthToolsActivity a, int province, int city, String phone) {
		click(current(a).getView(), R.id.change_city);
		idleFor(400);
		ExpandableListView cities = (ExpandableListView) current(a).getView().findViewById(R.id.expandable_list_view);
		// The group must be expanded before its child has a flat list position to click.
		cities.expandGroup(province);
		cities.performItemClick(null,
				cities.getFlatListPosition(ExpandableListView.getPackedPositionForChild(province, city)), 0);
		idleFor(400);
		View form = current(a).getView();
		type(form, R.id.name, "张三");
		type(form, R.id.age, "30");
		((Spinner) form.findViewById(R.id.sex)).setSelection(1);
		type(form, R.id.phone, phone);
		pickDate(form);
		((Spinner) form.findViewById(R.id.department)).setSelection(PEDIATRICS);
		type(form, R.id.desc, "发烧三天");
		return form;
	}

	static void pickDate(View form) {
		click(form, R.id.change_date);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so (2030, 4, 6) is 6 May 2030, shown as 2030-05-06.
		picker.updateDate(2030, 4, 6);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
	}

	static AlertDialog waitForDialog() throws Exception {
		// pickDate leaves its DatePickerDialog as the latest dialog, so only a different dialog
		// counts as the answer to submitting.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof DatePickerDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The listed items, each as the texts of the given views joined by " | ". */
	static List<String> rows(PullToRefreshListView list, int... ids) {
		ListView lv = list.getRefreshableView();
		List<String> rows = new ArrayList<String>();
		// Adapter positions include the ListView's header and footer views, so only the positions
		// between them are the app's items.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			View item = lv.getAdapter().getView(i, null, lv);
			StringBuilder row = new StringBuilder();
			for (int id : ids) {
				row.append(row.length() == 0 ? "" : " | ").append(text(item, id));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	private static void assertNearestFirst(List<String> rows) {
		double last = 0;
		java.util.Set<String> names = new java.util.HashSet<String>();
		for (String line : rows) {
			String[] row = line.split(" \\| ");
			// Kilometre texts become metres, so 1.31公里 is compared as 1310 against the previous
			// row.
			double metres = row[2].endsWith("公里") ? Double.parseDouble(row[2].replace("公里", "")) * 1000
					: Double.parseDouble(row[2].replace("米", ""));
			// Rows must not get nearer, must stay within 10 km, must have no name containing 药,
			// and must name no place twice; HashSet.add returns false on a repeat.
			assertTrue(row[0], metres >= last && metres <= 10000 && !row[0].contains("药") && names.add(row[0]));
			last = metres;
		}
	}

	private static int count(ItemizedOverlay overlay) {
		int n = 0;
		// getItem past the last marker throws IndexOutOfBoundsException, which ends the count.
		// With 5 markers, indices 0 to 4 succeed and n is 5.
		try {
			while (true) {
				overlay.getItem(n);
				n++;
			}
		} catch (IndexOutOfBoundsException e) {
			return n;
		}
	}

	/** A user's pull on the list: only in a direction its mode offers, handled by its refresh listener. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static void pull(PullToRefreshBase list, boolean up) throws Exception {
		// A pull up needs a mode that shows the footer loading layout, and a pull down one that
		// shows the header. After the last page, PULL_FROM_START fails the pull-up check.
		assertTrue("pull " + (up ? "up" : "down") + " offered",
				up ? list.getMode().showFooterLoadingLayout() : list.getMode().showHeaderLoadingLayout());
		// The refresh listener is read from the library's private field and called directly, with
		// no touch events or scrolling.
		java.lang.reflect.Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2 listener = (PullToRefreshBase.OnRefreshListener2) f.get(list);
		if (up) {
			listener.onPullUpToRefresh(list);
		} else {
			listener.onPullDownToRefresh(list);
		}
	}

	/** A request straight to the stand-in server, as another device of the user would send it. */
	static JSONObject post(StubServer server, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// Arguments are key, value pairs; keys go in as written and values are UTF-8
			// form-encoded. An odd count throws on the missing value.
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/site/data.php")
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The answer body is parsed as one JSON object, and callers read its errorcode.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
