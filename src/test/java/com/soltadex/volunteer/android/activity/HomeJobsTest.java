/*
 * Robolectric tests of the home screen and the screens reached from it. They cover sign-in through
 * the real login activity, the daily points sign-in, avatar changes, learning pages that award
 * points, the points page with its paged and filtered detail, and the image viewer. Activities are
 * built through open, which records each controller, and closeActivities tears them all down after
 * every test. Results are checked both on screen and in what the inherited server object records,
 * such as points, position and head photo. waitFor is used wherever the app works in the
 * background.
 */
package com.soltadex.volunteer.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.AppTestBase;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.bean.InterrgralDetailedItem;
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.webview.HTML5WebView;
import com.soltadex.volunteer.android.widget.wheel.WheelView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/** Home, daily sign-in, avatar, learning materials, points and detail, viewers. */
public class HomeJobsTest extends AppTestBase {
	private static final String USER = "13800000002";
	/**
	 * Controllers from open in creation order; after each test, every one is paused, stopped and
	 * destroyed.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@After
	public void closeActivities() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
	}

	/**
	 * Fully sets up the activity and records its controller for teardown.
	 */
	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Signs in on the login screen (the seed's approved volunteer) and returns the home intent it starts. */
	private Intent signIn() throws Exception {
		// The login activity is torn down in this method, so it is not added to opened.
		ActivityController<UserLoginActivity> c = Robolectric.buildActivity(UserLoginActivity.class).setup();
		final UserLoginActivity login = c.get();
		((EditText) login.findViewById(R.id.et_user)).setText(USER);
		((EditText) login.findViewById(R.id.et_pwd)).setText("123456");
		login.findViewById(R.id.bt_login).performClick();
		final Intent[] next = new Intent[1];
		// getNextStartedActivity consumes each recorded start. Starts of other activities are
		// skipped, and only one whose component is HomeActivity2 ends the wait.
		waitFor(() -> {
			Intent started = shadowOf(login).getNextStartedActivity();
			if (started != null && new ComponentName(login, HomeActivity2.class).equals(started.getComponent())) {
				next[0] = started;
			}
			return next[0] != null;
		});
		c.pause().stop().destroy();
		return next[0];
	}

	/**
	 * A filled points label shows that the home data request has returned.
	 */
	private HomeActivity2 home() throws Exception {
		final HomeActivity2 home = open(HomeActivity2.class, signIn());
		waitFor(() -> !"".equals(text(home, R.id.home_integral)));
		return home;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static SharePreferenceUtil prefs() {
		return AppContext.getInstance().getSpUtil();
	}

	/**
	 * Writes a 64 x 48 JPEG of one colour at quality 90; the viewer test checks the 64 px width.
	 */
	private static File jpeg(File file, int color) throws Exception {
		Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	// ---- Home ----

	@Test
	public void homeShowsUserBadgeAndReportsPosition() throws Exception {
		final HomeActivity2 home = home();
		assertEquals("小张", text(home, R.id.home_nickname));
		assertEquals(String.valueOf(server.points(USER)), text(home, R.id.home_integral));
		// A fix stamped with the current time; the app reports it to the service as
		// latitude,longitude.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2304);
		here.setLongitude(121.4737);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		waitFor(() -> "31.2304,121.4737".equals(server.position(USER)));
		waitFor(() -> home.findViewById(R.id.homepage_unreadmsg).getVisibility() == View.VISIBLE);
		assertFalse(home.isFinishing());
	}

	@Test
	public void disabledVolunteerIsLoggedOut() throws Exception {
		Intent intent = signIn();
		// The status changes after login but before home opens, so home sees it when it loads its
		// data.
		server.setStatus(USER, "000");
		final HomeActivity2 home = open(HomeActivity2.class, intent);
		waitFor(() -> home.isFinishing());
		assertEquals("账号已被禁用", latestToast());
		// The disabled account is signed out: the stored Users row is deleted, the examine
		// preference is cleared and push is stopped.
		assertTrue(AppContext.getInstance().getfDb().findAll(Users.class).isEmpty());
		assertEquals("", prefs().getExamine());
		assertTrue(JPushInterface.isPushStopped(home));
	}

	// ---- Daily sign-in ----

	@Test
	public void signInOncePerDay() throws Exception {
		final HomeActivity2 home = home();
		final int before = server.points(USER);
		home.findViewById(R.id.home_getintergral).performClick();
		waitForToast("签到成功");
		// A successful sign-in adds 5 points, shown both on home and on the points page.
		waitFor(() -> String.valueOf(before + 5).equals(text(home, R.id.home_integral)));
		home.findViewById(R.id.home_jifen).performClick();
		waitFor(() -> String.valueOf(before + 5).equals(text(home, R.id.integral_point)));
		// A second sign-in on the same day, from the points page, is refused, and the service
		// total stays at before + 5.
		home.findViewById(R.id.bt_getIntergral).performClick();
		waitForToast("请勿重复签到");
		assertEquals(before + 5, server.points(USER));
	}

	// ---- Avatar ----

	@Test
	public void avatarFromCameraAndGalleryIsUploadedAndDownloaded() throws Exception {
		File picked = new File(folder.newFolder("DCIM"), "picked.jpg");
		mediaStore(picked);
		final HomeActivity2 home = home();
		ShadowActivity shadow = shadowOf(home);
		home.findViewById(R.id.home_detil_iv).performClick();
		// Item 0 of the avatar dialog is the camera and item 1 the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The test plays the camera by writing a red JPEG at the EXTRA_OUTPUT path before
		// returning RESULT_OK.
		File shot = jpeg(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.RED);
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitForToast("上传成功");
		// The avatar is uploaded under its own file name, and the preference keeps the camera
		// file's path as the local copy.
		assertEquals("upload/" + shot.getName(), server.headphoto(USER));
		assertEquals(shot.getPath(), prefs().getHeadPhotoLocal());
		assertNotNull(((BitmapDrawable) ((ImageView) home.findViewById(R.id.home_detil_iv)).getDrawable()).getBitmap());

		home.findViewById(R.id.home_detil_iv).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		byte[] original = Files.readAllBytes(jpeg(picked, Color.BLUE).toPath());
		// The gallery result is a MediaStore row Uri rather than a file path; the upload that
		// follows is named picked.jpg.
		Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
		// Clears the first success toast, so the wait needs a second one.
		ShadowToast.reset();
		shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(row));
		waitForToast("上传成功");
		assertEquals("upload/picked.jpg", server.headphoto(USER));
		// the downscaled copy is the app's; the gallery picture stays as it was
		assertEquals(new File(AppContext.VOLUNTEER_PATH, "picked.jpg").getPath(), prefs().getHeadPhotoLocal());
		assertArrayEquals(original, Files.readAllBytes(picked.toPath()));

		// logged out (Setting deletes the stored user); signing in again stores the server's avatar path
		AppContext.getInstance().getfDb().deleteByWhere(Users.class, "");
		final HomeActivity2 again = open(HomeActivity2.class, signIn());
		// After the new sign-in, the service's avatar is downloaded as img_head.jpg and its path
		// is stored; length > 0 rules out an empty file.
		final File head = new File(AppContext.VOLUNTEER_PATH, "img_head.jpg");
		waitFor(() -> head.getPath().equals(prefs().getHeadPhotoLocal()));
		assertTrue(head.length() > 0);
		assertNotNull(((ImageView) again.findViewById(R.id.home_detil_iv)).getDrawable());
	}

	// ---- Learning materials and Html5Activity study points ----

	private static HTML5WebView webView(Html5Activity a) {
		return (HTML5WebView) ((ViewGroup) a.findViewById(R.id.html5_content)).getChildAt(0);
	}

	/** Gives a request the app may have sent time to be answered. */
	private static void settle() throws Exception {
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the page halfway down, and to where its content ends (content height * scale - view height). */
	private static void scroll(Html5Activity a, boolean toBottom) {
		HTML5WebView web = webView(a);
		// Example: a content height of 2000, a scale of 1.5 and a view height of 800 give bottom =
		// 2200, and the first scroll goes to 1101, just past half.
		int bottom = (int) (web.getContentHeight() * web.getScale()) - web.getHeight();
		web.scrollTo(0, bottom / 2 + 1);
		if (toBottom) {
			web.scrollTo(0, bottom);
		}
	}

	@Test
	public void studyPointsAfterReadingToTheBottomFor30s() throws Exception {
		final HomeActivity2 home = home();
		home.findViewById(R.id.home_xuexiziliao).performClick();
		final ListView list = (ListView) home.findViewById(R.id.notice_listView);
		// Three materials are listed, and row 1 is picked.
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("志愿者服务规范", ((TextView) list.getChildAt(1).findViewById(R.id.xuexi_title)).getText().toString());
		list.getChildAt(1).performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		// The page URL carries the uuid as a query parameter, and value 3 is the points the page
		// is worth.
		assertEquals("http://portal.example:8080/app/learn/2.html?uuid=" + prefs().getmUuid(), page.getStringExtra("url"));
		assertEquals("3", page.getStringExtra("value"));
		int before = server.points(USER);
		// Four copies of one page: one closed early, one scrolled only halfway, one read to the
		// bottom for 30 s, and one read the same way after the points were given.
		Html5Activity early = open(Html5Activity.class, page);
		Html5Activity half = open(Html5Activity.class, page);
		Html5Activity read = open(Html5Activity.class, page);
		Html5Activity again = open(Html5Activity.class, page);
		long start = System.currentTimeMillis();
		assertEquals("志愿者服务规范", text(read, R.id.title));
		assertEquals(page.getStringExtra("url"), shadowOf(webView(read)).getLastLoadedUrl());
		scroll(early, true);
		scroll(half, false);
		scroll(read, true);
		scroll(again, true);
		// early is closed right away, well before 30 s have passed.
		early.findViewById(R.id.title_left).performClick();
		// At least 31 s of real time go by while the main looper advances 1 s per 0.5 s of sleep,
		// so a 30 s span has passed on either clock.
		while (System.currentTimeMillis() - start < 31000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(500);
		}
		half.findViewById(R.id.title_left).performClick();
		settle();
		// Neither the early exit nor the half reading earns points.
		assertEquals(before, server.points(USER));
		read.findViewById(R.id.title_left).performClick();
		waitForToast("学习完成");
		assertEquals(before + 3, server.points(USER));
		assertTrue(early.isFinishing() && half.isFinishing() && read.isFinishing());
		ShadowToast.reset();
		// The back key ends the fourth page; a second full reading of the same page shows no toast
		// and earns nothing.
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		assertEquals(null, latestToast());
		assertEquals(before + 3, server.points(USER));
	}

	// ---- Points page, rules page and points detail ----

	private static List<String> rows(IntergralDetailedActivity a) {
		// Skips adapter items of other types. Each row becomes its date (the first 10 characters
		// of the time) followed by the action text, for example 2024-08-03+5.
		ListAdapter adapter = ((ListView) a.findViewById(R.id.intergral_listView)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof InterrgralDetailedItem) {
				View row = adapter.getView(i, null, null);
				rows.add(((TextView) row.findViewById(R.id.intergral_detailed_time)).getText().toString().substring(0, 10)
						+ ((TextView) row.findViewById(R.id.intergral_detailed_action)).getText());
			}
		}
		return rows;
	}

	@Test
	public void pointsPageWithRulesAndDetail() throws Exception {
		final HomeActivity2 home = home();
		home.findViewById(R.id.home_jifen).performClick();
		// 60 is the total the service reports for this account.
		waitFor(() -> "60".equals(text(home, R.id.integral_point)));
		home.findViewById(R.id.integral_jfgz).performClick();
		Html5Activity rules = open(Html5Activity.class, shadowOf(home).getNextStartedActivity());
		assertEquals("积分规则", text(rules, R.id.title));
		// The rules page is a bundled asset, loaded without a request.
		assertEquals("file:///android_asset/zyzjfgz.htm", shadowOf(webView(rules)).getLastLoadedUrl());
		home.findViewById(R.id.integral_jfmx).performClick();
		final IntergralDetailedActivity detail = open(IntergralDetailedActivity.class, shadowOf(home).getNextStartedActivity());
		// Six rows per page: pages 1/3, 2/3 and 3/3 hold 6, 6 and 1 of the 13 entries.
		waitFor(() -> "当前第1/3页".equals(text(detail, R.id.detailed_page)));
		assertEquals("[2024-08-03+5, 2024-07-20-5, 2024-07-06+20, 2024-06-15+5, 2024-06-01+5, 2024-05-18-2]",
				rows(detail).toString());
	}

	/**
	 * A null shown skips the row check, for page moves where only the label matters.
	 */
	private static void show(IntergralDetailedActivity d, int button, String page, String shown) {
		d.findViewById(button).performClick();
		assertEquals("当前第" + page + "页", text(d, R.id.detailed_page));
		if (shown != null) {
			assertEquals(shown, rows(d).toString());
		}
	}

	/** Picks a date on the wheels of the date popup opened from the given field; returns the day wheel. */
	private static WheelView pickDate(IntergralDetailedActivity d, int field, String year, int month, int day) {
		d.findViewById(field).performClick();
		View pop = shadowOf(d.getApplication()).getLatestPopupWindow().getContentView();
		WheelView years = (WheelView) pop.findViewById(R.id.lv_1);
		// each year from 1931 on, once
		assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1930, years.getAdapter().getItemsCount());
		// The index counts from 1931, so 2024 is index 93; the month and day wheels are zero-based
		// too.
		years.setCurrentItem(Integer.parseInt(year) - 1931);
		((WheelView) pop.findViewById(R.id.lv_2)).setCurrentItem(month - 1);
		WheelView days = (WheelView) pop.findViewById(R.id.lv_3);
		days.setCurrentItem(day - 1);
		// Confirming writes the picked date into the field and reloads the list for the new range.
		pop.findViewById(R.id.iv_sure).performClick();
		return days;
	}

	@Test
	public void detailFiltersPagesAndDateRange() throws Exception {
		signIn();
		final IntergralDetailedActivity d = open(IntergralDetailedActivity.class, new Intent());
		waitFor(() -> "当前第1/3页".equals(text(d, R.id.detailed_page)));
		show(d, R.id.detailed_down, "2/3", "[2024-05-04+10, 2024-04-30+3, 2024-04-06+5, 2024-03-28-3, 2024-03-16+10, 2024-03-09+2]");
		show(d, R.id.detailed_last, "3/3", "[2024-03-02+5]");
		// Moving down from the last page wraps to the first, and moving up from the first wraps to
		// the last.
		show(d, R.id.detailed_down, "1/3", null);
		show(d, R.id.detailed_up, "3/3", null);
		show(d, R.id.detailed_first, "1/3", null);
		// The out filter shows only the three negative entries; the in filter shows the other ten
		// over two pages, 6 and 4.
		show(d, R.id.intergral_out, "1/1", "[2024-07-20-5, 2024-05-18-2, 2024-03-28-3]");
		show(d, R.id.intergral_in, "1/2", null);
		show(d, R.id.detailed_last, "2/2", "[2024-04-06+5, 2024-03-16+10, 2024-03-09+2, 2024-03-02+5]");

		// The day wheel has 29 days for February 2024 and 28 for February 2023. A start of
		// 2024-02-29 keeps every income entry, so the page stays 2/2.
		assertEquals(29, pickDate(d, R.id.intergral_start_date, "2024", 2, 29).getAdapter().getItemsCount());
		assertEquals("2024-02-29", text(d, R.id.intergral_start_date));
		assertEquals("当前第2/2页", text(d, R.id.detailed_page));
		assertEquals(28, pickDate(d, R.id.intergral_end_date, "2023", 2, 1).getAdapter().getItemsCount());
		// An end date before the start date gives an empty list on a single page.
		assertEquals("当前第1/1页", text(d, R.id.detailed_page));
		assertEquals("[]", rows(d).toString());
		// An end of 2024-04-30 keeps the five income entries up to that day; the all filter then
		// adds the -3 entry within the range.
		pickDate(d, R.id.intergral_end_date, "2024", 4, 30);
		assertEquals("当前第1/1页", text(d, R.id.detailed_page));
		assertEquals("[2024-04-30+3, 2024-04-06+5, 2024-03-16+10, 2024-03-09+2, 2024-03-02+5]", rows(d).toString());
		show(d, R.id.intergral_all, "1/1", "[2024-04-30+3, 2024-04-06+5, 2024-03-28-3, 2024-03-16+10, 2024-03-09+2, 2024-03-02+5]");
		// three openings and their wheel turns leave one listener on each wheel
		View pop = shadowOf(d.getApplication()).getLatestPopupWindow().getContentView();
		// changingListeners is private, so it is read through reflection.
		Field listeners = WheelView.class.getDeclaredField("changingListeners");
		listeners.setAccessible(true);
		for (int wheel : new int[] { R.id.lv_1, R.id.lv_2, R.id.lv_3 }) {
			assertEquals(1, ((List<?>) listeners.get(pop.findViewById(wheel))).size());
		}

		// With the service stopped, a new detail screen reports the connection failure.
		server.stop();
		open(IntergralDetailedActivity.class, new Intent());
		waitForToast("与服务器连接请求失败");
	}

	// ---- ImageViewActivity ----

	@Test
	public void imageViewerShowsAPictureFile() throws Exception {
		File picture = jpeg(new File(AppContext.VOLUNTEER_PATH, "event.jpg"), Color.GREEN);
		ImageViewActivity viewer = open(ImageViewActivity.class, new Intent().putExtra("url", picture.getPath()));
		final ImageView image = (ImageView) ((ViewGroup) viewer.findViewById(R.id.viewer)).getChildAt(0);
		// The image stays hidden until the file is decoded, and its 64 px width matches the
		// file's.
		waitFor(() -> image.getVisibility() == View.VISIBLE);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		// A path ending in help.png is shown with FIT_XY scaling, checked right after creation.
		ImageViewActivity help = open(ImageViewActivity.class, new Intent().putExtra("url", AppContext.VOLUNTEER_PATH + "/help.png"));
		assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) ((ViewGroup) help.findViewById(R.id.viewer)).getChildAt(0)).getScaleType());
	}
}
