/*
 * Drives the login screen's account flows end to end against the VolunteerServer, from sign-in and
 * registration to password changes, the review pages, notices, settings, the update download and
 * logout. Each test builds a UserLoginActivity through start(), types into fields and clicks by id
 * or by shown text, then runs the main looper with waitFor until a toast, an opened or closed
 * SlidingLayer or a started activity appears. Results are checked on three sides: the toast text,
 * the local FinalDb and SharePreferenceUtil, and the server's own record through volunteer().
 * Stopping the server mid-test is how the failure paths are reached.
 */
package com.soltadex.volunteer.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.AppTestBase;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.bean.PromptItem;
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.db.FinalDb;
import com.soltadex.volunteer.android.net.PostRequest;
import com.soltadex.volunteer.android.receiver.MyReceiver;
import com.soltadex.volunteer.android.service.DownloadService;
import com.soltadex.volunteer.android.view.SlidingLayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Every login and form post goes to the server AppTestBase starts before each test.
 */
public class AccountJobsTest extends AppTestBase {
	/**
	 * Holds the one live login activity; start() and destroy() end it, so two never run at once.
	 */
	private ActivityController<UserLoginActivity> controller;
	private UserLoginActivity act;
	private SharePreferenceUtil sp;
	private FinalDb db;

	@After
	public void destroy() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	private void start() {
		// Taken from the running AppContext, so the checks read what the app itself stored.
		sp = AppContext.getInstance().getSpUtil();
		db = AppContext.getInstance().getfDb();
		// A second start() in one test ends the previous activity first and gives a fresh login
		// screen.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// setup() runs create, start, resume and makes the window visible, so the views are ready
		// to click.
		controller = Robolectric.buildActivity(UserLoginActivity.class).setup();
		act = controller.get();
	}

	private View root() {
		return act.getWindow().getDecorView();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	/** The shown view whose text is the given one (rows of lists included). */
	private static View find(View v, String text) {
		// Hidden views and their children are skipped, so text on a closed layer or a GONE button
		// never matches.
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		// For a view that is not a group the loop ends at once; the search is depth first and
		// returns the first match in child order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private void clickText(final View root, final String text) throws Exception {
		// Waits because list rows appear only after their adapter loads, then looks the view up
		// again to click it.
		waitFor(() -> find(root, text) != null);
		find(root, text).performClick();
	}

	private SlidingLayer layer(View root, int id) {
		return (SlidingLayer) root.findViewById(id);
	}

	/** The page shown in the layer once it is open. */
	private View page(final SlidingLayer layer) throws Exception {
		// Being open is not enough: the layer may still be empty, so it also waits for its first
		// child.
		waitFor(() -> layer.isOpened() && layer.getChildCount() > 0);
		return layer.getChildAt(0);
	}

	private View loginPage() throws Exception {
		return page(layer(root(), R.id.right_sliding_layer));
	}

	private void waitClosed(final SlidingLayer layer) throws Exception {
		waitFor(() -> !layer.isOpened() && layer.getVisibility() == View.GONE);
	}

	private void login(String user, String pwd) {
		type(root(), R.id.et_user, user);
		type(root(), R.id.et_pwd, pwd);
		click(root(), R.id.bt_login);
	}

	private void waitStarted(Class<?> cls) throws Exception {
		waitFor(() -> {
			// Each call pops one started intent from the application's queue, so earlier unrelated
			// starts are used up until the wanted class shows.
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return i != null && cls.getName().equals(i.getComponent().getClassName());
		});
	}

	/** The volunteer as the server's login gives it, or null when the login is refused. */
	private static JSONObject volunteer(String user, String pwd) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		p.put("username", user);
		p.put("password", pwd);
		// Runs on the test thread and reads the server's answer directly, past the app's screens
		// and storage.
		JSONObject o = new JSONObject(new PostRequest(null, false).newDoReq(
				"http://volunteer.example:8080/volunteer/mobile/login", p));
		return "success".equals(o.getString("status")) ? o.getJSONObject("content").getJSONObject("volunteer") : null;
	}

	@Test
	public void signInStoresApprovedUserAndOpensHome() throws Exception {
		start();
		// An account the server holds as approved, status 002, which is what sends the app on to
		// HomeActivity2.
		login("13800000002", "123456");
		waitForToast("登陆成功");
		waitStarted(HomeActivity2.class);
		Users u = db.findAll(Users.class).get(0);
		assertEquals("13800000002", u.getUsername());
		assertEquals("002", u.getStatus());
		assertEquals("张伟", u.getName());
		assertEquals("13800000002", sp.getUserName());
		assertEquals("002", sp.getExamine());
		assertEquals(u.getUuid(), sp.getmUuid());
		// back on the login screen, a stored approved user goes straight home
		controller.pause().resume();
		waitStarted(HomeActivity2.class);
	}

	@Test
	public void signInRefusals() throws Exception {
		start();
		// Empty fields fail before any request, so the toast is read at once without waiting.
		click(root(), R.id.bt_login);
		assertEquals("用户名不能为空", latestToast());
		type(root(), R.id.et_user, "13800000002");
		click(root(), R.id.bt_login);
		assertEquals("密码不能为空", latestToast());
		login("13800000002", "654321");
		waitForToast("用户名或密码错误");
		assertTrue(db.findAll(Users.class).isEmpty());
		// With the server gone a valid login must end in the failure toast and start nothing.
		server.stop();
		login("13800000002", "123456");
		waitForToast("登陆失败");
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void examinePagesPerStatus() throws Exception {
		start();
		login("13800000001", "123456");
		View p = loginPage();
		assertEquals("等待审核", text(p, R.id.title));
		// Each row pairs a button's id name with the asset page it opens in Html5Activity; opening
		// the asset throws if the page is absent from the app.
		String[][] rules = { { "examine_shenqing", "zhaomujianzhang.htm" }, { "examine_guanli", "zyzglbf.htm" },
				{ "examine_chengnuoshu", "zyzcns.htm" } };
		for (String[] r : rules) {
			// getIdentifier resolves the id by name from the package's resources at run time.
			p.findViewById(act.getResources().getIdentifier(r[0], "id", act.getPackageName())).performClick();
			Intent i = shadowOf(act).getNextStartedActivity();
			assertEquals(Html5Activity.class.getName(), i.getComponent().getClassName());
			assertEquals("file:///android_asset/" + r[1], i.getStringExtra("url"));
			act.getAssets().open(r[1]).close();
		}
		// Each row holds an account, the title of its review page and the button that leads on to
		// the application form.
		String[][] other = { { "13800000003", "审核未通过", "examine_registration" },
				{ "13800000004", "完善申请表", "add_form" } };
		for (String[] o : other) {
			// Restarted so each account begins on a fresh login screen.
			start();
			login(o[0], "123456");
			p = loginPage();
			assertEquals(o[1], text(p, R.id.title));
			p.findViewById(act.getResources().getIdentifier(o[2], "id", act.getPackageName())).performClick();
			assertEquals("志愿者申请表", text(loginPage(), R.id.title));
		}
	}

	@Test
	public void applicationFormApplies() throws Exception {
		start();
		login("13800000004", "123456");
		click(loginPage(), R.id.add_form);
		View form = loginPage();
		// Each submit with one more field filled checks the next required-field toast in order:
		// name, sex, birthday.
		click(form, R.id.form_submit);
		assertEquals("姓名不能为空", latestToast());
		type(form, R.id.form_name, "陈晨");
		click(form, R.id.form_submit);
		assertEquals("性别不能为空", latestToast());
		type(form, R.id.form_sex, "女");
		click(form, R.id.form_submit);
		assertEquals("出生日期不能为空", latestToast());
		type(form, R.id.form_birthday, "1995-02-03");
		// The line and both station pickers all open in this one nested layer.
		SlidingLayer select = layer(form, R.id.right_sliding_layer8);
		String[][] picks = { { "form_line", "13号线" }, { "form_line_start", "丰庄" }, { "form_line_end", "真北路" } };
		for (String[] pick : picks) {
			int id = act.getResources().getIdentifier(pick[0], "id", act.getPackageName());
			click(form, id);
			// The choice is clicked by its shown text once the list loads; the layer must then
			// close and the field show the same text.
			clickText(page(select), pick[1]);
			waitClosed(select);
			assertEquals(pick[1], text(form, id));
		}
		// A successful submit moves the status to 001 in the prefs, the local Users row and the
		// server alike.
		click(form, R.id.form_submit);
		waitForToast("提交成功，请等待审核");
		waitClosed(layer(root(), R.id.right_sliding_layer));
		assertEquals("001", sp.getExamine());
		assertEquals("001", db.findAll(Users.class).get(0).getStatus());
		JSONObject v = volunteer("13800000004", "123456");
		assertEquals("001", v.getString("status"));
		assertEquals("陈晨", v.getString("name"));
		assertEquals("丰庄", v.getString("lineStart"));
		assertEquals("真北路", v.getString("lineEnd"));
	}

	@Test
	public void approvedUserWithoutProfileEditsTheForm() throws Exception {
		// Set on the server before login, so the account is approved but has no filled profile.
		server.setStatus("13800000004", "002");
		start();
		login("13800000004", "123456");
		View form = loginPage();
		assertEquals("修改申请表", text(form, R.id.title));
		// Instead of going home, the app keeps this user on the login screen with the form open
		// for editing.
		assertNull(shadowOf(act).getNextStartedActivity());
		type(form, R.id.form_name, "陈晨");
		type(form, R.id.form_sex, "女");
		type(form, R.id.form_birthday, "1995-02-03");
		click(form, R.id.form_submit);
		waitForToast("修改成功");
		JSONObject v = volunteer("13800000004", "123456");
		assertEquals("陈晨", v.getString("name"));
		assertEquals("002", v.getString("status"));
		assertEquals("陈晨", db.findAll(Users.class).get(0).getName());
	}

	@Test
	public void registerWithSmsCode() throws Exception {
		start();
		click(root(), R.id.bt_registration);
		View p = loginPage();
		click(p, R.id.regist_get_code);
		assertEquals("手机不能为空", latestToast());
		type(p, R.id.regist_user, "13900000009");
		click(p, R.id.regist_get_code);
		waitForToast("短信已发送");
		final TextView code = (TextView) p.findViewById(R.id.regist_get_code);
		// The countdown text appears as soon as the code is sent; waiting for the 59 second text
		// shows the timer ticks on the looper.
		assertEquals("60秒后，可重新发送", code.getText().toString());
		waitFor(() -> "59秒后，可重新发送".equals(code.getText().toString()));
		type(p, R.id.regist_code, "x");
		type(p, R.id.regist_pwd, "654321");
		click(p, R.id.regist_registration);
		waitForToast("验证码错误");
		// verifyCode gives back the code the server issued for this number.
		type(p, R.id.regist_code, server.verifyCode("13900000009"));
		click(p, R.id.regist_registration);
		waitForToast("注册成功");
		waitClosed(layer(root(), R.id.right_sliding_layer));
		// After registering, the login fields hold the new number and password.
		assertEquals("13900000009", text(root(), R.id.et_user));
		assertEquals("654321", text(root(), R.id.et_pwd));
		click(root(), R.id.bt_login);
		// A brand-new user's login leads to the fill-in-form page.
		waitFor(() -> find(root(), "完善申请表") != null);
	}

	@Test
	public void registerWithInvitationCode() throws Exception {
		start();
		click(root(), R.id.bt_havecode);
		View p = loginPage();
		// The invitation path hides the send-code button; the typed code is checked by the server.
		assertEquals(View.GONE, p.findViewById(R.id.regist_get_code).getVisibility());
		type(p, R.id.regist_user, "13900000008");
		type(p, R.id.regist_code, "ZY2024");
		type(p, R.id.regist_pwd, "654321");
		click(p, R.id.regist_registration);
		waitForToast("注册成功");
		// A registration by invitation code gets status 004 on the server.
		assertEquals("004", volunteer("13900000008", "654321").getString("status"));
	}

	@Test
	public void forgottenPassword() throws Exception {
		start();
		click(root(), R.id.bt_forgetpwd);
		View p = loginPage();
		type(p, R.id.forget_phone, "13800000002");
		click(p, R.id.get_code);
		// The button's text changes once the server has sent the reset code.
		waitFor(() -> "已发送".equals(text(p, R.id.get_code)));
		type(p, R.id.forget_code, server.verifyCode("13800000002"));
		type(p, R.id.forget_pwd3, "abcdef");
		type(p, R.id.forget_pwd4, "abcdeg");
		click(p, R.id.forget_config);
		// The mismatch is caught on the device, so the toast is there without waiting.
		assertEquals("两次密码必须相同", latestToast());
		type(p, R.id.forget_pwd4, "abcdef");
		click(p, R.id.forget_config);
		waitForToast("修改成功");
		waitClosed(layer(root(), R.id.right_sliding_layer));
		// The old password is refused and the new one logs in, so the reset reached the server.
		login("13800000002", "123456");
		waitForToast("用户名或密码错误");
		login("13800000002", "abcdef");
		waitStarted(HomeActivity2.class);
	}

	@Test
	public void changePassword() throws Exception {
		start();
		click(root(), R.id.bt_updatepwd);
		View p = loginPage();
		click(p, R.id.update_config);
		assertEquals("手机不能为空", latestToast());
		type(p, R.id.update_phone, "13800000002");
		type(p, R.id.update_pwd2, "000000");
		type(p, R.id.update_pwd3, "abcdef");
		type(p, R.id.update_pwd4, "abcdef");
		click(p, R.id.update_config);
		waitForToast("原密码错误");
		type(p, R.id.update_pwd2, "123456");
		click(p, R.id.update_config);
		waitForToast("修改成功");
		waitClosed(layer(root(), R.id.right_sliding_layer));
		// volunteer() returns null on a refused login, so the old password no longer works.
		assertNull(volunteer("13800000002", "123456"));
		assertEquals("张伟", volunteer("13800000002", "abcdef").getString("name"));
	}

	@Test
	public void reviewPushReopensLogin() throws Exception {
		start();
		login("13800000001", "123456");
		assertEquals("等待审核", text(loginPage(), R.id.title));
		// the push reaches MyReceiver through the manifest's receiver entry
		Application app = RuntimeEnvironment.getApplication();
		// First checks that the manifest routes the push action to MyReceiver, then delivers a
		// message whose body is the new status.
		Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(app.getPackageName());
		assertEquals(MyReceiver.class, shadowOf(app).getReceiversForIntent(push).get(0).getClass());
		JPushInterface.deliverMessage(act, "002");
		// The receiver stores the pushed status, reopens UserLoginActivity and closes the review
		// layer.
		waitFor(() -> "002".equals(sp.getExamine()));
		waitStarted(UserLoginActivity.class);
		waitClosed(layer(root(), R.id.right_sliding_layer));
	}

	@Test
	public void noticesFromExaminePage() throws Exception {
		start();
		login("13800000001", "123456");
		View p = loginPage();
		click(p, R.id.examine_notice);
		View notice = page(layer(p, R.id.right_sliding_layer4));
		assertEquals("通知", text(notice, R.id.title));
		waitFor(() -> find(notice, "本周六上午在金沙江路站开展安全宣传活动，请报名参加。") != null);
		// The two notices are also cached locally as PromptItem rows.
		assertEquals(2, db.findAll(PromptItem.class).size());
		click(notice, R.id.title_left);
		waitClosed(layer(p, R.id.right_sliding_layer4));
		// opened again over the cached notices: the reload changes the list only with its notification
		click(p, R.id.examine_notice);
		// Taken at once rather than through page(), so the check runs while the reload may still
		// be going.
		View reload = layer(p, R.id.right_sliding_layer4).getChildAt(0);
		ListView shown = (ListView) reload.findViewById(R.id.notice_listView);
		// After two seconds the ListView's count must equal its adapter's; a gap would mean the
		// adapter's data changed without the list being told.
		Thread.sleep(2000);
		assertEquals(shown.getCount(), shown.getAdapter().getCount());
		click(reload, R.id.title_left);
		waitClosed(layer(p, R.id.right_sliding_layer4));
		// With the server stopped the page shows the failure toast yet still lists the two cached
		// notices.
		server.stop();
		click(p, R.id.examine_notice);
		View again = page(layer(p, R.id.right_sliding_layer4));
		waitForToast("与服务器连接请求失败");
		assertEquals(2, ((ListView) again.findViewById(R.id.notice_listView)).getAdapter().getCount());
	}

	/**
	 * Shared setup: a pending account's review page with the settings layer open.
	 */
	private View examineSettings() throws Exception {
		start();
		login("13800000001", "123456");
		View p = loginPage();
		click(p, R.id.examine_setting);
		View s = page(layer(p, R.id.right_sliding_layer4));
		assertEquals("设置", text(s, R.id.title));
		return s;
	}

	@Test
	public void settingsAboutFeedbackHelp() throws Exception {
		View s = examineSettings();
		SlidingLayer sub = layer(s, R.id.right_sliding_layer5);
		click(s, R.id.setting_with_us);
		View about = page(sub);
		assertEquals("志愿者", text(about, R.id.withus_name));
		assertEquals("版本 1.0", text(about, R.id.withus_version));
		click(about, R.id.title_left);
		waitClosed(sub);
		click(s, R.id.setting_feedback);
		View fb = page(sub);
		click(fb, R.id.feedback_us_bt);
		waitForToast("请输入反馈内容");
		type(fb, R.id.feedback_us_content, "站台广播太小声");
		click(fb, R.id.feedback_us_bt);
		waitForToast("提交成功");
		waitClosed(sub);
		click(s, R.id.setting_help);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), i.getComponent().getClassName());
		// The help image is a file under VOLUNTEER_PATH that must exist with content, shown
		// through ImageViewActivity.
		assertEquals(AppContext.VOLUNTEER_PATH + "/help.png", i.getStringExtra("url"));
		assertTrue(new File(i.getStringExtra("url")).length() > 0);
	}

	@Test
	public void settingsUpdateDownloadsAndInstalls() throws Exception {
		View s = examineSettings();
		click(s, R.id.setting_update);
		// The update check answers asynchronously, so the dialog is waited for.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1", shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// loading_process is the progress AppContext shares with the service; 100 marks the
		// download done.
		waitFor(() -> AppContext.loading_process == 100);
		File apk = new File(AppContext.VOLUNTEER_PATH, "volunteer-1.1.apk");
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertEquals(22, apk.length());
		Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), svc.getComponent().getClassName());
		// the notification the service shows, then its end when the download is complete
		AppContext.loading_process = 50;
		// Progress set before create is what the notification's text shows, here 50%.
		ServiceController<DownloadService> sc = Robolectric.buildService(DownloadService.class, svc).create();
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		View nv = shadowOf(nm).getNotification(0).contentView.apply(act, null);
		assertEquals("当前进度：50% ", text(nv, R.id.n_text));
		AppContext.loading_process = 100;
		// With progress at 100, a start command stops the service and removes its notification.
		DownloadService service = sc.startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, shadowOf(nm).size());
		// started mid-download it follows the progress without holding the main thread
		AppContext.loading_process = 50;
		service = Robolectric.buildService(DownloadService.class, svc).create().get();
		// onStartCommand is timed: it must return within 200 ms and still stop itself once
		// progress reaches 100 during the 300 ms the looper runs.
		long held = System.currentTimeMillis();
		service.onStartCommand(svc, 0, 1);
		held = System.currentTimeMillis() - held;
		AppContext.loading_process = 100;
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue("main thread held " + held + " ms", held < 200);
		// a sticky restart after the process was killed brings no intent
		AppContext.loading_process = 0;
		// A null intent, as after a sticky restart; the service must stop at once and leave no
		// notification.
		service = Robolectric.buildService(DownloadService.class).create().get();
		service.onStartCommand(null, 0, 2);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void settingsLogOut() throws Exception {
		View s = examineSettings();
		click(s, R.id.bt_logout);
		// Confirms through the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitClosed(layer(root(), R.id.right_sliding_layer));
		// Logout clears the review status and the Users rows and stops push.
		assertEquals("", sp.getExamine());
		assertTrue(db.findAll(Users.class).isEmpty());
		assertTrue(JPushInterface.isPushStopped(act));
		// from home, log out closes it
		start();
		// A fresh login screen and an approved account, to reach home this time.
		login("13800000002", "123456");
		waitStarted(HomeActivity2.class);
		// Built by hand, since Robolectric records the started intent without launching
		// HomeActivity2.
		ActivityController<HomeActivity2> home = Robolectric.buildActivity(HomeActivity2.class).setup();
		click(home.get().getWindow().getDecorView(), R.id.title_right);
		View hs = page(layer(home.get().getWindow().getDecorView(), R.id.right_sliding_layer6));
		click(hs, R.id.bt_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Logout from home finishes the activity instead of closing a layer.
		waitFor(() -> home.get().isFinishing());
		assertTrue(db.findAll(Users.class).isEmpty());
		home.pause().stop().destroy();
	}
}
