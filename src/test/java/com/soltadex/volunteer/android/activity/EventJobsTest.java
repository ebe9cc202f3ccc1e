/*
 * Robolectric tests that drive the volunteer app's event report form, its event list and its
 * per-event chat, checking both the screens and what the inherited server object records. Static
 * helpers do by hand what the app does over the network. signIn stores the Users row and
 * preferences the way the login screen leaves them, post and form send form-encoded requests to
 * port 8080, and submitEvent leaves an event with one uploaded picture. Peer joins an event's chat
 * on port 8083 as a second client, so messages can be sent and received outside the app. Only
 * setLocalHour changes the JVM's default time zone, and restoreZone puts the saved zone back after
 * each test.
 */
package com.soltadex.volunteer.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltadex.volunteer.android.AppContext;
import com.soltadex.volunteer.android.AppTestBase;
import com.soltadex.volunteer.android.R;
import com.soltadex.volunteer.android.SharePreferenceUtil;
import com.soltadex.volunteer.android.bean.EventTypeItem;
import com.soltadex.volunteer.android.bean.Users;
import com.soltadex.volunteer.android.view.SlidingLayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/** The event report and the event list and chat, with the rules they rest on. */
public class EventJobsTest extends AppTestBase {
	/**
	 * The account signIn uses; the event's contact and the chat's fromUsername are compared
	 * against it.
	 */
	static final String USER = "13800000002";
	/**
	 * Field initializers run when JUnit creates the instance for each test, so this holds the zone
	 * from before setLocalHour replaces the JVM-wide default.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/**
	 * Runs after each test; without it, a zone set by one test would shift the local hour seen by
	 * the next.
	 */
	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Signs in as UserLoginActivity does: mobile/login, then the Users row and the SharePreferenceUtil values. */
	static String signIn() throws Exception {
		// getJSONObject throws JSONException if the reply has no content or volunteer object,
		// which fails the test before anything is stored.
		JSONObject c = new JSONObject(post("mobile/login", form("username", USER, "password", "123456")))
				.getJSONObject("content");
		JSONObject v = c.getJSONObject("volunteer");
		// The Users row is what the app reads as the signed-in user, and the preference values set
		// below mirror it, so screens reading either source see the same uuid and names.
		Users u = new Users();
		u.setUuid(c.getString("uuid"));
		u.setUsername(USER);
		u.setStatus(v.getString("status"));
		u.setName(v.getString("name"));
		u.setNickName(v.getString("nickname"));
		u.setSex(v.getString("sex"));
		u.setBirthday(v.getString("birthday"));
		u.setHeadPhoto(v.getString("headphoto"));
		AppContext.getInstance().getfDb().save(u);
		SharePreferenceUtil sp = AppContext.getInstance().getSpUtil();
		sp.setmUuid(u.getUuid());
		sp.setUserName(USER);
		sp.setName(u.getName());
		sp.setNickName(u.getNickName());
		sp.setHeadPhoto(u.getHeadPhoto());
		// The examine preference takes the volunteer's status string.
		sp.setExamine(u.getStatus());
		// The uuid is the session value later sent as the uuid parameter; tests overwrite it with
		// "expired" to make the service refuse calls.
		return u.getUuid();
	}

	/**
	 * Posts the raw body to the service under /volunteer/ and returns the whole reply as one
	 * string.
	 */
	static String post(String path, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://volunteer.example:8080/volunteer/" + path).openConnection();
		// With output enabled, HttpURLConnection sends a POST carrying the body once
		// getOutputStream is called.
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body);
		out.close();
		// getInputStream throws IOException for an error status, so a refused request fails the
		// caller rather than returning text.
		InputStream in = c.getInputStream();
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; an empty reply makes next() throw NoSuchElementException.
		String s = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return s;
	}

	/**
	 * Builds a form-urlencoded body from alternating keys and values: form("a", "1 2", "b", "x")
	 * gives a=1+2&b=x. Only values are URL-encoded, and an odd argument count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static byte[] form(String... kv) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			// An ampersand goes before every pair except the first.
			b.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return b.toString().getBytes("UTF-8");
	}

	/** A small picture, as a camera or the gallery leaves it. */
	static void writeJpeg(File f) throws IOException {
		// A new BufferedImage is all black. Its 320 x 240 size is what the chat thumbnail check
		// relies on: at 100 px wide it is 75 px high.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", f);
	}

	/** Sets the device's time zone so that the local time now is about the given hour (the clock itself stays). */
	private static void setLocalHour(int hour) {
		// One day in milliseconds: 86,400,000.
		long day = 24 * 3600000L;
		// This offset makes local time exactly hour:00 at this moment, folded into [-12 h, +12 h).
		// Example: at 20:00 UTC (now % day = 72,000,000) with hour 3, the difference is 10,800,000
		// - 72,000,000 = -61,200,000. Adding a day and a half gives 68,400,000, and % day keeps
		// it. Subtracting half a day gives +25,200,000, which is UTC+7, and 20:00 + 7 h is 03:00.
		// Adding the day first keeps Java's % from working on a negative number.
		long offset = ((hour * 3600000L - System.currentTimeMillis() % day) % day + day + day / 2) % day - day / 2;
		// The offset's magnitude is at most 43,200,000, so the int cast keeps its value; the zone
		// id is only a label.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "local"));
	}

	/**
	 * setup runs create, start, resume and visible. Callers must pause, stop and destroy the
	 * returned controller themselves.
	 */
	static ActivityController<HomeActivity2> home() throws Exception {
		return Robolectric.buildActivity(HomeActivity2.class).setup();
	}

	private ActivityController<EventEntryActivity> entry(Intent intent) throws Exception {
		ActivityController<EventEntryActivity> c = Robolectric.buildActivity(EventEntryActivity.class, intent).setup();
		final EventEntryActivity a = c.get();
		// Station and sub-type lists load in the background; waiting for 8 and 3 entries makes
		// later selections land on loaded data.
		waitFor(() -> spinner(a, R.id.event_classify_2).getCount() == 8 && spinner(a, R.id.event_classify_4).getCount() == 3);
		return c;
	}

	private static Spinner spinner(Activity a, int id) {
		return (Spinner) a.findViewById(id);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void eventReport() throws Exception {
		mediaStore(null);
		signIn();
		ActivityController<HomeActivity2> home = home();
		// The report button is accepted only between 6 and 23 o'clock (see eventReportRules), so
		// noon keeps the test independent of when it runs.
		setLocalHour(12);
		// The click only records the start of EventEntryActivity; the test builds that activity
		// itself from the recorded intent.
		home.get().findViewById(R.id.home_ruru).performClick();
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(EventEntryActivity.class.getName(), next.getComponent().getClassName());
		final EventEntryActivity a = entry(next).get();
		assertEquals("13号线", spinner(a, R.id.event_classify_1).getItemAtPosition(0));
		assertEquals("金运路", spinner(a, R.id.event_classify_2).getItemAtPosition(1));
		assertEquals("设施设备", spinner(a, R.id.event_classify_3).getItemAtPosition(0));
		// Changing the line and the event type reloads the station and sub-type spinners, so the
		// test waits for their new contents before choosing from them.
		spinner(a, R.id.event_classify_1).setSelection(1);
		spinner(a, R.id.event_classify_3).setSelection(1);
		waitFor(() -> "虹桥火车站".equals(spinner(a, R.id.event_classify_2).getItemAtPosition(2))
				&& "打架斗殴".equals(spinner(a, R.id.event_classify_4).getItemAtPosition(1)));
		spinner(a, R.id.event_classify_2).setSelection(2);
		spinner(a, R.id.event_classify_4).setSelection(1);

		// Item 0 of the picture dialog is the camera. Its intent names the file to write through
		// EXTRA_OUTPUT, and the test plays the camera by writing a JPEG there before returning
		// RESULT_OK.
		a.findViewById(R.id.image_update).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writeJpeg(photo);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// The service stores an upload under server/upload in the temporary folder, named after
		// the photo's own file. The upload runs in the background, so the test waits for a nonzero
		// length.
		final File uploaded = new File(folder.getRoot(), "server/upload/" + photo.getName());
		waitFor(() -> uploaded.length() > 0);
		// This is one child more than after a refused upload (eventReportPhotoNotUploaded sees 1),
		// so the photo's view was added.
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.ll_horizontal)).getChildCount());

		type(a, R.id.event_title, "站台有人打架");
		type(a, R.id.event_content, "两名乘客在站台推搡");
		a.findViewById(R.id.bt_commit).performClick();
		waitForToast("提交成功");
		assertTrue(a.isFinishing());
		Map<String, String> e = server.event("1");
		assertEquals("2", e.get("lineId"));
		assertEquals("2号线", e.get("lineName"));
		assertEquals("0202", e.get("stationCode"));
		assertEquals("虹桥火车站", e.get("stationName"));
		assertEquals("02", e.get("type1Id"));
		assertEquals("治安秩序", e.get("type1Name"));
		assertEquals("0202", e.get("type2Id"));
		assertEquals("打架斗殴", e.get("type2Name"));
		assertEquals("1", e.get("gradeId"));
		assertEquals("站台有人打架", e.get("title"));
		assertEquals("张伟", e.get("name"));
		assertEquals(USER, e.get("contact"));
		// attachments holds the service-side path of the upload, and the stored bytes equal the
		// camera file.
		assertEquals("upload/" + photo.getName(), e.get("attachments"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(uploaded.toPath()));
		home.pause().stop().destroy();
	}

	@Test
	public void eventReportRules() throws Exception {
		signIn();
		ActivityController<HomeActivity2> home = home();
		// At 03:00 the button shows the time-window toast and starts nothing.
		setLocalHour(3);
		home.get().findViewById(R.id.home_ruru).performClick();
		assertEquals("只能在6点23点间提交事件", latestToast());
		assertNull(shadowOf(home.get()).getNextStartedActivity());
		home.pause().stop().destroy();

		// An empty intent is enough to open the form directly.
		ActivityController<EventEntryActivity> ca = entry(new Intent());
		EventEntryActivity a = ca.get();
		// Validation runs in this order: title, then description, then carriage number. The
		// carriage check applies while the station spinner's default selection is the carriage
		// entry, and each failure shows its own toast and sends nothing.
		a.findViewById(R.id.bt_commit).performClick();
		assertEquals("事件标题不能为空", latestToast());
		type(a, R.id.event_title, "电梯停运");
		a.findViewById(R.id.bt_commit).performClick();
		assertEquals("事件描述不能为空", latestToast());
		type(a, R.id.event_content, "扶梯不动");
		assertEquals("车厢", spinner(a, R.id.event_classify_2).getSelectedItem());
		a.findViewById(R.id.bt_commit).performClick();
		assertEquals("选择列车车厢时，车厢号不能为空", latestToast());
		type(a, R.id.carriage_number, "0312");
		// With an uuid the service rejects, the app asks the user to sign in again and keeps the
		// form open.
		AppContext.getInstance().getSpUtil().setmUuid("expired");
		a.findViewById(R.id.bt_commit).performClick();
		waitForToast("请重新登录");
		assertFalse(a.isFinishing());
		// With the service stopped, the commit fails with the connection toast; event 1 is absent
		// because none of the attempts was accepted.
		server.stop();
		a.findViewById(R.id.bt_commit).performClick();
		waitForToast("与服务器连接请求失败");
		assertNull(server.event("1"));

		// offline: lines and stations come from the FinalDb cache; event types, no longer cached, fail
		AppContext.getInstance().getfDb().deleteByWhere(EventTypeItem.class, "");
		// Clears the toasts shown so far, so the wait below needs one from the new activity.
		ShadowToast.reset();
		ActivityController<EventEntryActivity> cb = Robolectric.buildActivity(EventEntryActivity.class).setup();
		final EventEntryActivity b = cb.get();
		waitForToast("与服务器连接请求失败");
		waitFor(() -> spinner(b, R.id.event_classify_2).getCount() == 8);
		// The stations still load from the cache (8 entries), while the type spinner stays empty.
		assertEquals(0, spinner(b, R.id.event_classify_3).getCount());
		// with no event types, or no stations either, to choose from, a report is refused and not sent
		type(b, R.id.event_title, "电梯停运");
		type(b, R.id.event_content, "扶梯不动");
		type(b, R.id.carriage_number, "0312");
		// An empty type spinner fails the type check even though the title, description and
		// carriage number are filled.
		b.findViewById(R.id.bt_commit).performClick();
		assertEquals("事件类型不能为空", latestToast());
		cb.pause().stop().destroy();
		// With the cached stations removed as well, no station can be chosen; the station check
		// fires even though no carriage number is typed.
		AppContext.getInstance().getfDb().deleteByWhere(com.soltadex.volunteer.android.bean.StationItem.class, "");
		ShadowToast.reset();
		ActivityController<EventEntryActivity> cc = Robolectric.buildActivity(EventEntryActivity.class).setup();
		waitForToast("与服务器连接请求失败");
		type(cc.get(), R.id.event_title, "电梯停运");
		type(cc.get(), R.id.event_content, "扶梯不动");
		cc.get().findViewById(R.id.bt_commit).performClick();
		assertEquals("站点不能为空", latestToast());
		cc.pause().stop().destroy();
		ca.pause().stop().destroy();
	}

	@Test
	public void eventReportPhotoNotUploaded() throws Exception {
		mediaStore(null);
		// The real uuid is kept so it can be restored before committing.
		String uuid = signIn();
		ActivityController<EventEntryActivity> c = entry(new Intent());
		EventEntryActivity a = c.get();
		// the server refuses the upload (the session has expired meanwhile): the photo is dropped, so the event names no missing file
		AppContext.getInstance().getSpUtil().setmUuid("expired");
		a.findViewById(R.id.image_update).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		// After the refused upload, ll_horizontal keeps 1 child, one fewer than after an accepted
		// photo.
		waitForToast("上传失败");
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.ll_horizontal)).getChildCount());
		// The session is restored, so the commit itself is accepted.
		AppContext.getInstance().getSpUtil().setmUuid(uuid);
		type(a, R.id.event_title, "电梯停运");
		type(a, R.id.event_content, "扶梯不动");
		type(a, R.id.carriage_number, "0312");
		a.findViewById(R.id.bt_commit).performClick();
		waitForToast("提交成功");
		// attachments is empty rather than naming the dropped file.
		assertEquals("", server.event("1").get("attachments"));
		c.pause().stop().destroy();
	}

	/** Another client of the chat server: a raw socket speaking its protocol (JSON objects with no delimiter). */
	static final class Peer {
		/**
		 * One socket per peer, open until close; every message is written to and read from it
		 * directly.
		 */
		private final Socket s;
		private final String user, eventId;
		/**
		 * Bytes received but not yet parsed. They persist between receive calls, so a message
		 * split over several reads is joined.
		 */
		private final ByteArrayOutputStream got = new ByteArrayOutputStream();

		/**
		 * Sends Open first, so the server adds this client to the event's room before any Chat.
		 */
		Peer(String eventId, String user) throws Exception {
			s = new Socket("volunteer.example", 8083);
			this.user = user;
			this.eventId = eventId;
			write(message("Open"));
			Thread.sleep(1000); // the server joins it to the event's room on its own thread
		}

		/**
		 * Every message carries action, eventId and fromUsername, plus a fixed displayName and a
		 * usertype of 1; chat adds msgType, headPhoto and content.
		 */
		private JSONObject message(String action) throws JSONException {
			return new JSONObject().put("action", action).put("eventId", eventId).put("fromUsername", user)
					.put("displayName", "李娜").put("usertype", "1");
		}

		private void write(JSONObject o) throws IOException {
			// No separator or length prefix is written, so the reader must find where each JSON
			// object ends.
			s.getOutputStream().write(o.toString().getBytes("UTF-8"));
		}

		void chat(String text) throws Exception {
			write(message("Chat").put("msgType", "Text").put("headPhoto", "").put("content", text));
		}

		/**
		 * Polls until the bytes gathered so far parse as one JSON object. A partial object fails
		 * to parse and returns false, and its bytes stay in got for the next poll. On success got
		 * is emptied for the next message.
		 */
		JSONObject receive() throws Exception {
			// A one-element array lets the lambda hand out the parsed object, since captured
			// locals must be effectively final.
			final JSONObject[] o = new JSONObject[1];
			waitFor(() -> {
				InputStream in = s.getInputStream();
				// available() counts bytes readable without blocking, so a poll never waits on the
				// socket.
				while (in.available() > 0) {
					got.write(in.read());
				}
				try {
					o[0] = new JSONObject(got.toString("UTF-8"));
				} catch (JSONException e) {
					return false;
				}
				got.reset();
				return true;
			});
			return o[0];
		}

		void close() throws IOException {
			s.close();
		}
	}

	/** An event of the signed-in user with one picture, as EventEntryActivity leaves it on the server. */
	static void submitEvent(String uuid) throws Exception {
		// The picture is written into the app's folder only to get bytes to upload, then deleted.
		// The app must therefore download a.jpg itself when it shows the event.
		File pic = new File(AppContext.VOLUNTEER_PATH, "upload.jpg");
		writeJpeg(pic);
		// The upload is filed as a.jpg with type Event, and appAttachementAddress a.jpg in the
		// submit ties it to the event.
		post("mobile/upload?filename=a.jpg&type=Event&uuid=" + uuid, Files.readAllBytes(pic.toPath()));
		// If the delete failed, the later check that a.jpg exists could pass on this leftover
		// file.
		assertTrue(pic.delete());
		post("mobile/submitEvent", form("uuid", uuid, "title", "站台有人打架", "content", "两名乘客在站台推搡",
				"type1Name", "治安秩序", "appAttachementAddress", "a.jpg"));
	}

	/** Opens the event list from home (home_shijian) and waits for its first row. */
	static View openEventList(HomeActivity2 home) throws Exception {
		home.findViewById(R.id.home_shijian).performClick();
		final ListView list = (ListView) home.findViewById(R.id.notice_listView);
		// Both conditions are needed: the list has rows, and the sliding layer holding it has
		// finished opening.
		waitFor(() -> list.getChildCount() > 0 && ((SlidingLayer) home.findViewById(R.id.right_sliding_layer6)).isOpened());
		return list.getChildAt(0);
	}

	/** Opens the event list and waits for the server's list to replace the stored one: the first row's unread count
	 * shown, or none shown for null. */
	static View openEventList(HomeActivity2 home, String unread) throws Exception {
		openEventList(home);
		final ListView list = (ListView) home.findViewById(R.id.notice_listView);
		// A null unread waits for the badge to be hidden; a string waits for it to be shown with
		// exactly that text.
		waitFor(() -> {
			TextView count = (TextView) list.getChildAt(0).findViewById(R.id.event_tacking_unreadmsg);
			return unread == null ? !count.isShown() : count.isShown() && unread.equals(count.getText().toString());
		});
		return list.getChildAt(0);
	}

	/** Whether a chat row on screen shows this text. */
	static boolean shows(Activity chat, String s) {
		// Only rows currently laid out as list children count, and only visible text views, so a
		// message scrolled away or a hidden text view in a picture row is not found.
		ListView list = (ListView) chat.findViewById(R.id.chatinfo_display);
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] {R.id.messagedetail_row_text, R.id.messagedetail_row_text_he}) {
				TextView t = (TextView) list.getChildAt(i).findViewById(id);
				if (t.isShown() && s.equals(t.getText().toString())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads every adapter item in adapter order, on screen or not; a ListView with no adapter yet
	 * gives an empty list.
	 */
	static List<String> messages(Activity chat) {
		ListAdapter adapter = ((ListView) chat.findViewById(R.id.chatinfo_display)).getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			texts.add(((ChatMsgEntity) adapter.getItem(i)).getText());
		}
		return texts;
	}

	@Test
	public void eventListAndChat() throws Exception {
		String uuid = signIn();
		submitEvent(uuid);
		// Status 002 is what the list shows as the in-progress label checked below.
		server.setEventStatus("1", "002");
		// Both messages are sent before the app opens the chat. The wait on newChatNumber 2 makes
		// sure the service has counted both before the list is fetched.
		Peer peer = new Peer("1", "13800000001");
		peer.chat("你好");
		peer.chat("在吗");
		waitFor(() -> post("mobile/getEventList", form("uuid", uuid)).contains("\"newChatNumber\":2"));

		ActivityController<HomeActivity2> home = home();
		View row = openEventList(home.get(), "2");
		assertEquals("站台有人打架", text(row, R.id.event_tacking_title));
		assertEquals("处理中", text(row, R.id.event_tacking_status));
		row.performClick();
		Intent open = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(ChatInfo.class.getName(), open.getComponent().getClassName());

		new Instrumentation().setInTouchMode(true);
		ActivityController<ChatInfo> c = Robolectric.buildActivity(ChatInfo.class, open).setup();
		final ChatInfo chat = c.get();
		// The heading is the event's type1Name in brackets, a space, then the title.
		assertEquals("【治安秩序】 站台有人打架", text(chat.getWindow().getDecorView(), R.id.event_tacking_content_title));
		// Clicking the title shows the event details. That downloads the event picture into the
		// app folder as a.jpg and fills the grid with one cell.
		chat.findViewById(R.id.titlename).performClick();
		final GridView grid = (GridView) chat.findViewById(R.id.event_gridview);
		final File local = new File(AppContext.VOLUNTEER_PATH, "a.jpg");
		waitFor(() -> local.exists() && grid.getChildCount() == 1);
		// the picture (320 x 240) is shown scaled to 100 px wide, in place of the 64 px placeholder
		waitFor(() -> ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.event_pic)).getDrawable())
				.getBitmap().getHeight() == 75);
		grid.getChildAt(0).performClick();
		Intent viewer = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer receives the local file path, not the service's path.
		assertEquals(local.getPath(), viewer.getStringExtra("url"));

		// the log from before the first open, then text both ways
		waitFor(() -> chat.isConnect && shows(chat, "在吗"));
		// Exactly the two earlier messages appear, in order, so the log fetch neither repeats nor
		// drops any.
		assertEquals(Arrays.asList("你好", "在吗"), messages(chat));
		type(chat, R.id.chatinfo_content, "收到，马上到");
		chat.findViewById(R.id.chatinfo_send).performClick();
		// The peer sees the text with the signed-in user as sender, and the success toast follows.
		JSONObject sent = peer.receive();
		assertEquals("Text", sent.getString("msgType"));
		assertEquals(USER, sent.getString("fromUsername"));
		assertEquals("收到，马上到", sent.getString("content"));
		waitForToast("发送成功");
		peer.chat("好的");
		waitFor(() -> shows(chat, "好的"));

		// a picture from the gallery: uploaded, then sent as an Image message
		chat.findViewById(R.id.message_plus_layout_picture).performClick();
		// The gallery result carries a file Uri as its data. The app uploads the file under
		// upload/chat/ by its name, then sends an Image message whose content is that path.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(Looper.getMainLooper()).idle(); // the gallery is on screen meanwhile
		File gallery = folder.newFile("g.jpg");
		writeJpeg(gallery);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		JSONObject image = peer.receive();
		assertEquals("Image", image.getString("msgType"));
		assertEquals("upload/chat/g.jpg", image.getString("content"));
		assertArrayEquals(Files.readAllBytes(gallery.toPath()),
				Files.readAllBytes(new File(folder.getRoot(), "server/upload/chat/g.jpg").toPath()));
		c.pause().stop().destroy();
		// After the activity is destroyed, FinalDb holds the messages of event 1. The set check
		// finds the five texts, and the size check rules out duplicates; the own picture is stored
		// by its local path.
		List<String> kept = new ArrayList<String>();
		for (ChatMsgEntity m : AppContext.getInstance().getfDb().findAllByWhere(ChatMsgEntity.class, "contactsId='1'")) {
			kept.add(m.getText());
		}
		assertEquals(new HashSet<String>(Arrays.asList("你好", "在吗", "收到，马上到", "好的", gallery.getPath())),
				new HashSet<String>(kept));
		assertEquals(5, kept.size());

		// reopened: the history from FinalDb, then the log of while it was closed
		Thread.sleep(1100);
		peer.chat("到了吗");
		peer.chat("请回复");
		c = Robolectric.buildActivity(ChatInfo.class, open).setup();
		final ChatInfo again = c.get();
		// Seven is the five stored messages plus the two sent while the chat was closed, and the
		// new ones come after the stored history.
		waitFor(() -> messages(again).size() == 7 && shows(again, "请回复"));
		assertEquals(Arrays.asList("到了吗", "请回复"), messages(again).subList(5, 7));
		c.pause().stop().destroy();
		home.pause().stop().destroy();
		peer.close();
	}

	static void closeEventList(HomeActivity2 home) {
		((View) home.findViewById(R.id.notice_listView).getParent()).findViewById(R.id.title_left).performClick();
		assertFalse(((SlidingLayer) home.findViewById(R.id.right_sliding_layer6)).isOpened());
	}

	@Test
	public void chatLogOrderAndUnreadCounts() throws Exception {
		final String uuid = signIn();
		submitEvent(uuid);
		// Stores 52 old messages in reverse order (m51 first) with times from 09:51 down to 09:00,
		// so the display order can come only from the dates.
		for (int i = 51; i >= 0; i--) {
			ChatMsgEntity m = new ChatMsgEntity();
			m.setDate(String.format("2024-05-01 09:%02d:00", i));
			m.setText("m" + i);
			m.setIsMe(1);
			m.setIsNewMessage(1);
			m.setContactsId("1");
			AppContext.getInstance().getfDb().save(m);
		}
		Peer other = new Peer("1", "13800000001");
		// A second connection under the user's own number, as if from another phone; its message
		// reaches the other peer.
		Peer self = new Peer("1", USER);
		self.chat("我在另一台手机上");
		assertEquals("我在另一台手机上", other.receive().getString("content"));
		other.chat("新消息一");
		other.chat("新消息二");
		// Only the other peer's two messages count as unread, not the one sent under the user's
		// own number.
		waitFor(() -> post("mobile/getEventList", form("uuid", uuid)).contains("\"newChatNumber\":2"));

		ActivityController<HomeActivity2> home = home();
		openEventList(home.get(), "2").performClick();
		new Instrumentation().setInTouchMode(true);
		ActivityController<ChatInfo> c = Robolectric.buildActivity(ChatInfo.class,
				shadowOf(home.get()).getNextStartedActivity()).setup();
		final ChatInfo chat = c.get();
		// 52 is the 50 latest stored messages (m2 to m51, with m0 and m1 left out) plus the two
		// new ones. The message from the user's other phone is not among them.
		waitFor(() -> messages(chat).size() == 52 && shows(chat, "新消息二"));
		List<String> shown = messages(chat);
		assertEquals("m2", shown.get(0));
		assertEquals("m51", shown.get(49));
		assertEquals(Arrays.asList("新消息一", "新消息二"), shown.subList(50, 52));

		ShadowToast.reset();
		// Whitespace-only input is refused with exactly one toast, and nothing is sent.
		type(chat, R.id.chatinfo_content, "  ");
		chat.findViewById(R.id.chatinfo_send).performClick();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("输一点点内容嘛！", latestToast());

		// a message longer than one read of the socket (1024 bytes), then another right after it: both come whole
		final String longText = new String(new char[400]).replace('\0', '好');
		other.chat(longText);
		other.chat("短消息");
		waitFor(() -> shows(chat, "短消息"));
		assertEquals(Arrays.asList(longText, "短消息"), messages(chat).subList(52, 54));
		c.pause().stop().destroy();

		// After the chat has been read, closing and reopening the list shows no badge; one further
		// message from the other peer then shows as 1.
		closeEventList(home.get());
		openEventList(home.get(), null);
		other.chat("还在吗");
		waitFor(() -> post("mobile/getEventList", form("uuid", uuid)).contains("\"newChatNumber\":1"));
		closeEventList(home.get());
		openEventList(home.get(), "1");
		home.pause().stop().destroy();
		other.close();
		self.close();
	}

	@Test
	public void eventListAndChatErrors() throws Exception {
		signIn();
		// The uuid read back from preferences is the one signIn stored.
		submitEvent(AppContext.getInstance().getSpUtil().getmUuid());
		ActivityController<HomeActivity2> home = home();
		// The first opening fills FinalDb with the list, and the later openings fall back on it.
		openEventList(home.get());
		closeEventList(home.get());
		// With the session refused, the list request fails, but the stored row still shows.
		AppContext.getInstance().getSpUtil().setmUuid("expired");
		View row = openEventList(home.get());
		waitForToast("请重新登录");
		assertEquals("站台有人打架", text(row, R.id.event_tacking_title));

		// no server: the list kept in FinalDb still shows, and its picture fails to download
		server.stop();
		closeEventList(home.get());
		ShadowToast.reset();
		row = openEventList(home.get());
		waitForToast("与服务器连接请求失败");
		assertEquals("站台有人打架", text(row, R.id.event_tacking_title));
		row.performClick();
		ActivityController<ChatInfo> c = Robolectric.buildActivity(ChatInfo.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		ShadowToast.reset();
		c.get().findViewById(R.id.titlename).performClick();
		waitForToast("与服务器连接请求失败");
		// The failed download does not create a.jpg.
		assertFalse(new File(AppContext.VOLUNTEER_PATH, "a.jpg").exists());

		// the chat server unreachable, the rest up: the connection and the send of an uploaded picture are tried again
		// after a pause (the clock moves 1.5 s here), not over and over; once the chat server is back the picture goes out
		server = stubs.server.VolunteerServer.start(8080, 0, folder.newFolder("server2"));
		signIn();
		// Counts the tasks handed to AsyncTask's shared pool from here on; the difference below
		// bounds how many background jobs the picture and the retries started.
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		long tasks = pool.getTaskCount();
		ChatInfo chat = c.get();
		chat.findViewById(R.id.message_plus_layout_picture).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		File gallery = folder.newFile("g2.jpg");
		writeJpeg(gallery);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		// Each of the 30 rounds sleeps 50 ms of real time and advances the main looper by 50 ms,
		// 1.5 s in all, so background work can finish between steps.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
		}
		assertTrue(new File(folder.getRoot(), "server2/upload/chat/g2.jpg").exists());
		assertTrue(pool.getTaskCount() - tasks <= 4); // the upload, a send, at most one reconnection and its log fetch
		server.stop();
		// This time the chat port is open. The peer joining event 1 receives the picture message
		// the app kept trying to send.
		server = stubs.server.VolunteerServer.start(8080, 8083, folder.newFolder("server3"));
		Peer peer = new Peer("1", "13800000001");
		JSONObject image = peer.receive();
		assertEquals("Image", image.getString("msgType"));
		assertEquals("upload/chat/g2.jpg", image.getString("content"));

		// the chat server goes away: the user is told
		server.stop();
		waitForToast("接受消息失败，请检查你的网络连接");
		peer.close();
		c.pause().stop().destroy();
		home.pause().stop().destroy();
	}

	/** A picture that cannot be uploaded is not sent; rows of the chat list are reused for other messages: each shows its
	 * own message, at once. */
	@Test
	public void chatRowsReused() throws Exception {
		// With the service stopped, any upload fails.
		server.stop();
		// A bare Activity serves as both Activity arguments of the adapter, so no chat screen is
		// involved.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		File pic = new File(AppContext.VOLUNTEER_PATH, "p.jpg");
		writeJpeg(pic);
		ArrayList<ChatMsgEntity> log = new ArrayList<ChatMsgEntity>();
		String[] texts = { pic.getPath(), "收到", new File(AppContext.VOLUNTEER_PATH, "gone.jpg").getPath() };
		for (int i = 0; i < 3; i++) { // an own picture still uploading, an own text, someone's picture whose file is gone
			ChatMsgEntity m = new ChatMsgEntity();
			m.setDate("2024-05-01 09:00:00");
			m.setText(texts[i]);
			// isPic is 1 for entries 0 and 2, and isMe is 1 only for entry 2.
			m.setIsPic(i == 1 ? 0 : 1);
			m.setIsMe(i == 2 ? 1 : 0);
			m.setContactsId("1");
			log.add(m);
		}
		ChatMsgViewAdapter adapter = new ChatMsgViewAdapter(a, log, a, new android.os.Handler());
		ListView parent = new ListView(a);
		// Entry 0 is a picture row, so its text view is gone; the send-failure toast follows the
		// binding because the service is down.
		View row = adapter.getView(0, null, parent);
		assertEquals(View.GONE, row.findViewById(R.id.messagedetail_row_text).getVisibility());
		waitForToast("图片发送失败");
		// When the row is reused for the text entry, its text view must be visible again and show
		// that entry's own text.
		row = adapter.getView(1, row, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.messagedetail_row_text).getVisibility());
		assertEquals("收到", text(row, R.id.messagedetail_row_text));
		// Binding the picture whose file is missing must return within 500 ms, so it does not wait
		// on the file or the network on the calling thread.
		long start = System.currentTimeMillis();
		adapter.getView(2, row, parent);
		assertTrue(System.currentTimeMillis() - start < 500);
	}

	@Test
	public void eventWithoutPictures() throws Exception {
		String uuid = signIn();
		// No appAttachementAddress is given, so the event has no pictures.
		post("mobile/submitEvent", form("uuid", uuid, "title", "闸机故障", "content", "进站闸机不开", "type1Name", "设施设备"));
		ActivityController<HomeActivity2> home = home();
		openEventList(home.get()).performClick();
		ActivityController<ChatInfo> c = Robolectric.buildActivity(ChatInfo.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		c.get().findViewById(R.id.titlename).performClick();
		// Once the chat is connected, the grid is empty and no toast has been shown, so an empty
		// picture list is not treated as a failed download.
		waitFor(() -> c.get().isConnect);
		assertEquals(0, ((GridView) c.get().findViewById(R.id.event_gridview)).getCount());
		assertNull(latestToast());
		c.pause().stop().destroy();
		home.pause().stop().destroy();
	}

	@Test
	public void recycledPictureCellIsNoDownloadFailure() throws Exception {
		String uuid = signIn();
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			File pic = folder.newFile(name);
			writeJpeg(pic);
			// Each picture is uploaded under its own name, and the event lists both, separated by
			// a comma.
			post("mobile/upload?filename=" + name + "&type=Event&uuid=" + uuid, Files.readAllBytes(pic.toPath()));
		}
		post("mobile/submitEvent", form("uuid", uuid, "title", "站台有人打架", "content", "两名乘客在站台推搡",
				"type1Name", "治安秩序", "appAttachementAddress", "a.jpg,b.jpg"));
		ActivityController<HomeActivity2> home = home();
		openEventList(home.get()).performClick();
		ActivityController<ChatInfo> c = Robolectric.buildActivity(ChatInfo.class, shadowOf(home.get()).getNextStartedActivity()).setup();
		final GridView grid = (GridView) c.get().findViewById(R.id.event_gridview);
		// the downloads start only after the grid has handed the first cell to the second picture, as when it scrolls
		final List<Runnable> held = new ArrayList<Runnable>();
		// From here on, AsyncTasks are only collected into held, not run, so the downloads for
		// both cells wait.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
		c.get().findViewById(R.id.titlename).performClick();
		waitFor(() -> grid.getChildCount() == 2);
		// The default executor is restored before the rebinding, so any task that starts later
		// runs normally.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
		// Rebinds the first child cell to picture 1, as a scrolling grid reuses a view.
		grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		ShadowToast.reset();
		// The held downloads run only now, after the cell they were started for has been
		// reassigned.
		for (Runnable r : held) {
			android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		}
		waitFor(() -> new File(AppContext.VOLUNTEER_PATH, "b.jpg").exists()
				&& held.stream().allMatch(r -> ((java.util.concurrent.Future<?>) r).isDone()));
		// Idling the main looper delivers the tasks' results on the UI thread before the toast
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		// No failure toast appears for the cell that was handed to another picture.
		assertNull(latestToast());
		// shown again, the first picture is downloaded
		grid.getAdapter().getView(0, grid.getChildAt(0), grid);
		waitFor(() -> new File(AppContext.VOLUNTEER_PATH, "a.jpg").exists());
		c.pause().stop().destroy();
		home.pause().stop().destroy();
	}
}
