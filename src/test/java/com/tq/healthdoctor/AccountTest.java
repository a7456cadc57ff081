/*
 * Drives the me tab end to end under Robolectric against a local stub server. It covers login,
 * registration with captcha and SMS code, password reset and change, phone binding, QQ and WeChat
 * login, the member page and logout. Helpers type into and click the current fragment's view, then
 * poll with idle time until the expected screen or toast appears, since server answers and
 * fragment swaps arrive later. The seeded account starts with 20 points, a nickname and no phone,
 * which is why its logins land on the bind-phone screen.
 */
package com.tq.healthdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.tq.healthdoctor.activity.MemberActivity;
import com.tq.healthdoctor.data.UserData;
import com.tq.healthdoctor.fragment.BindPhoneFragment;
import com.tq.healthdoctor.fragment.ChangedPasswdFragment;
import com.tq.healthdoctor.fragment.ForgetPasswdFragment;
import com.tq.healthdoctor.fragment.LoginFragment;
import com.tq.healthdoctor.fragment.MemberMainFragment;
import com.tq.healthdoctor.fragment.PointRuleFragment;
import com.tq.healthdoctor.fragment.RegisterFragment;
import com.tq.healthdoctor.widget.TopBarFragment;
import com.tq.healthdoctor.widget.WebViewFragment;

import java.lang.reflect.Field;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The "me" tab: login, register, passwords, phone, QQ/WeChat, member page, logout. */
public class AccountTest extends AppTestBase {

	/**
	 * The seeded account is an 11-digit mobile number starting 13, so it passes the form's phone
	 * check.
	 */
	private static final String ACCOUNT = "13800000000", PASSWD = "123456";

	/** Like waitFor, but lets delayed work run too (LoginFragment answers 1500 ms after the server). */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Idling before each check lets timed posts fire; without it a condition that depends on a
		// delayed post would never become true.
		waitFor(() -> {
			idleFor(100);
			return condition.call();
		});
	}

	/** Waits for a toast; the toasts before it are forgotten. */
	private static void awaitToast(String text) throws Exception {
		await(() -> text.equals(lastToast()));
		// Resetting after the match means a later wait for the same text needs a new toast, not
		// this one.
		ShadowToast.reset();
	}

	/**
	 * Re-read after every screen change: the container's current fragment, and with it the view,
	 * is replaced on navigation.
	 */
	private static View screen(MemberActivity me) {
		return current(me).getView();
	}

	private static MemberActivity meTab() {
		// Starts the app afresh and switches to the tab tagged member.
		return AppTestBase.<MemberActivity>openTab(startApp(), "member");
	}

	/** Logs in through the login form shown on the tab; ends on the screen the tab shows next. */
	private static void login(MemberActivity me, String account, String passwd) throws Exception {
		type(screen(me), R.id.account_number, account);
		type(screen(me), R.id.passwd, passwd);
		click(screen(me), R.id.login);
		// Leaving the login form marks the end, on the bind-phone or member page; a refused login
		// never leaves it, so use this only for logins meant to succeed.
		await(() -> !(current(me) instanceof LoginFragment));
		// Gives the new fragment's transaction time to settle before the next screen is used.
		idleFor(400);
	}

	/** The seeded user logged in; back from the bind-phone screen that opens for a user without a phone. */
	private static MemberActivity memberPage() throws Exception {
		MemberActivity me = meTab();
		login(me, ACCOUNT, PASSWD);
		// Backs out of the bind-phone screen; the pop reveals the member page underneath.
		me.onBackPressed();
		idleFor(400);
		assertTrue(current(me) instanceof MemberMainFragment);
		return me;
	}

	private static void logout(MemberActivity me) throws Exception {
		click(screen(me), R.id.logout);
		await(() -> current(me) instanceof LoginFragment);
		idleFor(400);
	}

	/** The captcha file whose picture the screen shows (the user reads the code off it; the test asks the server). */
	private static String captchaShown(View screen) {
		// The captcha's id is found by matching the shown bitmap instance against the image
		// loader's memory cache, whose keys hold the image URL.
		ImageView image = (ImageView) screen.findViewById(R.id.verify_image);
		// Null until the loader has put a bitmap into the view; callers poll for that.
		if (!(image.getDrawable() instanceof BitmapDrawable)) {
			return null;
		}
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		var cache = ImageLoader.getInstance().getMemoryCache();
		for (String key : cache.keys()) {
			if (cache.get(key) == shown) {
				// Keeps only the file name between /captcha/ and .png; for example, a key like
				// .../captcha/ab12.png_480x800 yields ab12.
				return key.replaceAll(".*/captcha/(\\w+)\\.png.*", "$1");
			}
		}
		return null;
	}

	/** Types the captcha shown and the phone, asks for the SMS code; returns the code "sent". */
	private String requestSmsCode(View screen, String phone) throws Exception {
		// The form loads its own captcha, so wait for one to show before reading it.
		await(() -> captchaShown(screen) != null);
		// The stub server maps a captcha id to its code, standing in for a user reading the
		// picture.
		type(screen, R.id.verify_image_text, server.captchaCode(captchaShown(screen)));
		type(screen, R.id.account_number, phone);
		click(screen, R.id.get_verify_code);
		awaitToast("验证码发送成功");
		// The stub server records the code it would have texted to that phone.
		return server.lastSmsCode(phone);
	}

	private static String title(View screen) {
		return text(screen, R.id.top_bar_center_title_textview);
	}

	/**
	 * The tab swaps between login and member page on login and logout, and the login form, being
	 * the tab root, hides its back button.
	 */
	@Test
	public void meTabShowsLoginThenMemberPageThenLoginAgainAfterLogout() throws Exception {
		MemberActivity me = meTab();
		LoginFragment loginPage = (LoginFragment) current(me);
		assertEquals(View.GONE, loginPage.getLeftImageButton().getVisibility());

		login(me, ACCOUNT, PASSWD);
		assertTrue(current(me) instanceof BindPhoneFragment); // the user has no phone yet
		me.onBackPressed();
		idleFor(400);
		assertTrue(current(me) instanceof MemberMainFragment);

		logout(me);
		assertEquals("注销成功", lastToast());
		assertFalse(UserData.isLogin(me));
		// After logout, the last normal account is filled into the login form again.
		assertEquals(ACCOUNT, text(screen(me), R.id.account_number));
		assertEquals(View.GONE, ((TopBarFragment) current(me)).getLeftImageButton().getVisibility());
	}

	/**
	 * Remember me starts checked. The stored name, points and subscription flags come from the
	 * stub server's login answer, with one category subscribed and one not.
	 */
	@Test
	public void loginStoresTheUserPointsSubscriptionsAndRememberMe() throws Exception {
		MemberActivity me = meTab();
		assertTrue(((CheckBox) screen(me).findViewById(R.id.remember_me)).isChecked());
		login(me, ACCOUNT, PASSWD);
		assertEquals("登录成功", lastToast());
		assertTrue(UserData.isLogin(me));
		assertEquals("小明", UserData.getUserNickName(me));
		assertEquals(20, UserData.getPoints(me));
		assertTrue(UserData.getUserRememberMeEnabled(me));
		assertFalse(UserData.isThirdPartyLogin(me));
		assertEquals("y", UserData.getClassFeedsJson(me).getString("nanke"));
		assertEquals("n", UserData.getClassFeedsJson(me).getString("nvke"));
	}

	/**
	 * Clicking the captcha loads a new one. The SMS button counts down once a second while
	 * disabled, and a successful registration logs in and lands on the bind-phone screen.
	 */
	@Test
	public void registerWithCaptchaAndSmsCodeThenLogsIn() throws Exception {
		MemberActivity me = meTab();
		((LoginFragment) current(me)).getRightButton().performClick();
		idleFor(400);
		View form = screen(me);
		assertTrue(current(me) instanceof RegisterFragment);
		await(() -> captchaShown(form) != null);
		String first = captchaShown(form);
		click(form, R.id.verify_image);
		await(() -> !first.equals(captchaShown(form)));

		String code = requestSmsCode(form, "13912345678");
		// The countdown reads 60 right after sending and 59 after 1000 ms of idle time.
		assertEquals("重新获取60", text(form, R.id.get_verify_code));
		idleFor(1000);
		assertEquals("重新获取59", text(form, R.id.get_verify_code));
		assertFalse(form.findViewById(R.id.get_verify_code).isEnabled());

		type(form, R.id.verify_code, code);
		type(form, R.id.passwd, "abc123");
		// The id is spelt with a full-width ２, exactly as the generated R field is named.
		type(form, R.id.passwd２, "abc123");
		click(form, R.id.register);
		await(() -> current(me) instanceof BindPhoneFragment);
		assertEquals("13912345678", UserData.getUserAccountNumber(me));
		assertEquals("abc123", UserData.getUserPasswd(me));
		assertTrue(UserData.isLogin(me));
		me.onBackPressed();
		idleFor(400);
		assertEquals("13912345678", text(screen(me), R.id.name)); // no nickname: the account
	}

	/**
	 * Password reset by SMS: a known account gets a code recorded by the server, and an unknown
	 * one is refused with its own toast.
	 */
	@Test
	public void forgotPasswordAnswersKnownAndUnknownAccounts() throws Exception {
		MemberActivity me = meTab();
		click(screen(me), R.id.forget_passwd);
		idleFor(400);
		assertTrue(current(me) instanceof ForgetPasswdFragment);
		type(screen(me), R.id.account_number, ACCOUNT);
		click(screen(me), R.id.confirm);
		awaitToast("注意查收短信");
		assertNotNull(server.lastSmsCode(ACCOUNT));
		type(screen(me), R.id.account_number, "13900000000");
		click(screen(me), R.id.confirm);
		awaitToast("查无此用户，请重新注册");
	}

	/**
	 * After a change, the stored password is the new one, the screen is back on the member page,
	 * and a fresh login with the new password succeeds.
	 */
	@Test
	public void changePasswordThenLoginWithTheNewOne() throws Exception {
		MemberActivity me = memberPage();
		click(screen(me), R.id.change_passwd);
		idleFor(400);
		assertTrue(current(me) instanceof ChangedPasswdFragment);
		type(screen(me), R.id.current_passwd, PASSWD);
		type(screen(me), R.id.new_passwd, "654321");
		type(screen(me), R.id.new_passwd2, "654321");
		click(screen(me), R.id.confirm);
		awaitToast("修改成功");
		assertEquals("654321", UserData.getUserPasswd(me));
		assertTrue(current(me) instanceof MemberMainFragment);

		logout(me);
		login(me, ACCOUNT, "654321");
		assertTrue(UserData.isLogin(me));
	}

	/**
	 * Binding by SMS code raises the points from 20 to 70 and turns the bind row into a disabled
	 * label showing the number.
	 */
	@Test
	public void bindPhoneAddsFiftyPointsShownOnTheMemberPage() throws Exception {
		MemberActivity me = meTab();
		login(me, ACCOUNT, PASSWD);
		View form = screen(me);
		type(form, R.id.verify_code, requestSmsCode(form, "13911112222"));
		click(form, R.id.bind_phone);
		await(() -> current(me) instanceof MemberMainFragment);
		assertEquals("绑定成功", lastToast());
		assertEquals("13911112222", UserData.getPhone(me));
		// The member page puts three spaces between label and number; the rules page puts one.
		assertEquals("我的积分   70", text(screen(me), R.id.points));
		assertEquals("手机号：13911112222", text(screen(me), R.id.bind_phone));
		assertFalse(screen(me).findViewById(R.id.bind_phone).isEnabled());
	}

	/**
	 * Each third-party way logs in with the account and nickname the stub gives it and an empty
	 * header URL. The repeated QQ round hits an account that already exists and must still log in.
	 */
	@Test
	public void qqAndWechatLoginRegisterTheStandInUserAndLogIn() throws Exception {
		MemberActivity me = meTab();
		for (String[] way : new String[][] {{"qq", "QQ用户", "qq_standin_openid"}, {"wx", "微信用户", "wx_standin_user"},
				{"qq", "QQ用户", "qq_standin_openid"}}) { // the last: the QQ account exists already
			click(screen(me), way[0].equals("qq") ? R.id.qq_login : R.id.wx_login);
			await(() -> !(current(me) instanceof LoginFragment));
			idleFor(400);
			assertTrue(UserData.isLogin(me));
			assertTrue(UserData.isThirdPartyLogin(me));
			assertEquals(way[2], UserData.getUserAccountNumber(me));
			assertEquals(way[1], UserData.getUserNickName(me));
			assertEquals("", UserData.getUserHeaderUrl(me));
			me.onBackPressed();
			idleFor(400);
			// The member page shows the third-party nickname as the name.
			assertEquals(way[1], text(screen(me), R.id.name));
			logout(me);
			assertEquals("", text(screen(me), R.id.account_number)); // a third-party account isn't offered
		}
	}

	/**
	 * The member page shows name, points and an unbound phone, and the rules page repeats name and
	 * points. Rate-us opens a web view whose URL carries the package name. The update check
	 * compares versions, and about loads the server's page.
	 */
	@Test
	public void memberPageShowsNameAndPointsAndOpensRulesUpdateAndAbout() throws Exception {
		MemberActivity me = memberPage();
		assertEquals("小明", text(screen(me), R.id.name));
		assertEquals("我的积分   20", text(screen(me), R.id.points));
		assertEquals("手机号：未绑定", text(screen(me), R.id.bind_phone));

		click(screen(me), R.id.point_rule);
		idleFor(400);
		assertTrue(current(me) instanceof PointRuleFragment);
		assertEquals("小明", text(screen(me), R.id.name));
		assertEquals("我的积分 20", text(screen(me), R.id.points));
		click(screen(me), R.id.mark_me);
		idleFor(400);
		assertTrue(current(me) instanceof WebViewFragment);
		assertEquals("为我们打分", title(screen(me)));
		assertTrue(shadowOf((WebView) screen(me).findViewById(R.id.web_view)).getLastLoadedUrl()
				.contains("apkName=com.tq.healthdoctor"));
		me.onBackPressed();
		me.onBackPressed();
		idleFor(400);

		click(screen(me), R.id.check_update);
		// A progress dialog shows while the check runs; the result dialog replaces it when the
		// answer arrives.
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本：1.1", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// With the installed version set equal to the server's latest, no update is offered.
		shadowOf(me.getPackageManager()).getInternalMutablePackageInfo(me.getPackageName()).versionName = "1.1";
		click(screen(me), R.id.check_update);
		awaitToast("当前版本是最新的");
		// 1.10 against 1.9 must count as newer, which a plain string comparison gets wrong because
		// "1.10" sorts before "1.9". The server's site properties are private, so reflection sets
		// latestver.
		shadowOf(me.getPackageManager()).getInternalMutablePackageInfo(me.getPackageName()).versionName = "1.9";
		Field site = StubServer.class.getDeclaredField("site");
		site.setAccessible(true);
		((Properties) site.get(server)).setProperty("latestver", "1.10");
		click(screen(me), R.id.check_update);
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("发现新版本：1.10", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		click(screen(me), R.id.about);
		idleFor(400);
		assertEquals("关于我们", title(screen(me)));
		assertEquals("http://127.0.0.1:" + server.getPort() + "/app/about.html",
				shadowOf((WebView) screen(me).findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	/**
	 * Each form check toasts before any request goes out; then a wrong password is refused by the
	 * server and the user stays logged out on the login form.
	 */
	@Test
	public void loginChecksTheFormAndShowsTheServersRefusal() throws Exception {
		MemberActivity me = meTab();
		// 1380000000 has 10 digits, one short of a valid number.
		String[][] cases = {{"", PASSWD, "手机号不能为空"}, {"1380000000", PASSWD, "手机号不正确"},
				{ACCOUNT, "", "密码不能为空"}};
		for (String[] c : cases) {
			ShadowToast.reset();
			type(screen(me), R.id.account_number, c[0]);
			type(screen(me), R.id.passwd, c[1]);
			click(screen(me), R.id.login);
			assertEquals(c[2], lastToast());
		}
		type(screen(me), R.id.passwd, "wrong");
		click(screen(me), R.id.login);
		awaitToast("账号或密码错误");
		assertFalse(UserData.isLogin(me));
		assertTrue(current(me) instanceof LoginFragment);
	}

	/**
	 * Captcha checks come first: no captcha, then a wrong one that leaves the SMS button enabled.
	 * Then come the register form's own checks, and last the server refuses a wrong SMS code and
	 * an existing account.
	 */
	@Test
	public void registerChecksTheFormAndShowsTheServersRefusals() throws Exception {
		MemberActivity me = meTab();
		((LoginFragment) current(me)).getRightButton().performClick();
		idleFor(400);
		View form = screen(me);
		click(form, R.id.get_verify_code);
		assertEquals("图像验证码不能为空", lastToast());
		await(() -> captchaShown(form) != null);
		type(form, R.id.verify_image_text, "x");
		type(form, R.id.account_number, "13912345678");
		click(form, R.id.get_verify_code);
		awaitToast("图像验证码错误");
		assertTrue(form.findViewById(R.id.get_verify_code).isEnabled());

		// Each row holds SMS code, password, repeated password and the expected toast; an empty
		// repeat is reported as an empty password too.
		String[][] cases = {{"", "abc", "abc", "验证码不能为空"}, {"123456", "", "abc", "密码不能为空"},
				{"123456", "abc", "", "密码不能为空"}, {"123456", "abc", "abd", "填写的密码不相同"}};
		for (String[] c : cases) {
			ShadowToast.reset();
			type(form, R.id.verify_code, c[0]);
			type(form, R.id.passwd, c[1]);
			type(form, R.id.passwd２, c[2]);
			click(form, R.id.register);
			assertEquals(c[3], lastToast());
		}
		// Both passwords now read abc, so the request goes out and the server judges the code
		// 123456 wrong.
		type(form, R.id.passwd２, "abc");
		click(form, R.id.register);
		awaitToast("短信验证码错误");
		// With the seeded account typed in, the server answers that the account is already
		// registered.
		type(form, R.id.account_number, ACCOUNT);
		click(form, R.id.register);
		awaitToast("该账号已注册");
		assertTrue(current(me) instanceof RegisterFragment);
		assertFalse(UserData.isLogin(me));
	}

	/**
	 * Checks an empty current password, an empty new one and mismatched repeats. Then the server
	 * refuses a wrong current password, leaving the stored password unchanged.
	 */
	@Test
	public void changePasswordChecksTheFormAndTheOldPassword() throws Exception {
		MemberActivity me = memberPage();
		click(screen(me), R.id.change_passwd);
		idleFor(400);
		String[][] cases = {{"", "a", "a", "请输入当前密码"}, {PASSWD, "", "", "请输入新密码"},
				{PASSWD, "a", "b", "输入的新密码不一致"}};
		for (String[] c : cases) {
			ShadowToast.reset();
			type(screen(me), R.id.current_passwd, c[0]);
			type(screen(me), R.id.new_passwd, c[1]);
			type(screen(me), R.id.new_passwd2, c[2]);
			click(screen(me), R.id.confirm);
			assertEquals(c[3], lastToast());
		}
		type(screen(me), R.id.current_passwd, "wrong");
		// new_passwd still holds a from the last case, so both new fields now read a.
		type(screen(me), R.id.new_passwd2, "a");
		click(screen(me), R.id.confirm);
		awaitToast("原密码错误");
		assertEquals(PASSWD, UserData.getUserPasswd(me));
		assertTrue(current(me) instanceof ChangedPasswdFragment);
	}

	/**
	 * Checks an empty phone, a 10-digit phone and an empty code. Then a wrong code is refused,
	 * leaving the phone empty and the points at 20.
	 */
	@Test
	public void bindPhoneChecksTheFormAndRefusesAWrongCode() throws Exception {
		MemberActivity me = meTab();
		login(me, ACCOUNT, PASSWD);
		View form = screen(me);
		String[][] cases = {{"", "1", "手机号不能为空"}, {"1391111222", "1", "手机号不正确"}, {"13911112222", "", "验证码不能为空"}};
		for (String[] c : cases) {
			ShadowToast.reset();
			type(form, R.id.account_number, c[0]);
			type(form, R.id.verify_code, c[1]);
			click(form, R.id.bind_phone);
			assertEquals(c[2], lastToast());
		}
		// Appending 0 turns the real code into a wrong one.
		type(form, R.id.verify_code, requestSmsCode(form, "13911112222") + "0");
		click(form, R.id.bind_phone);
		awaitToast("短信验证码错误");
		assertEquals("", UserData.getPhone(me));
		assertEquals(20, UserData.getPoints(me));
	}

	/**
	 * UserData.addPoints updates whichever page is showing without a reload. 25 minus 30 is stored
	 * as 0, not -5.
	 */
	@Test
	public void pointChangesReachTheMemberAndRulePagesAndNeverGoBelowZero() throws Exception {
		MemberActivity me = memberPage();
		UserData.addPoints(me, 5);
		assertEquals("我的积分   25", text(screen(me), R.id.points));
		click(screen(me), R.id.point_rule);
		idleFor(400);
		UserData.addPoints(me, -30);
		assertEquals("我的积分 0", text(screen(me), R.id.points));
		assertEquals(0, UserData.getPoints(me));
		me.onBackPressed();
		idleFor(400);
		// Back on the member page, the points read 0 there too.
		assertEquals("我的积分   0", text(screen(me), R.id.points));
	}
}
