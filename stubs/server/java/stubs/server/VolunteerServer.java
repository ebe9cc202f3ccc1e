// Stand-in for the app's server: HTTP (the mobile/... calls under /volunteer/ and /app/, uploads, saved files, learning pages)
// and the chat socket (ChatServer), state in memory, seeded from stubs/server/seed.txt.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static stubs.server.Json.map;

public class VolunteerServer implements HttpHandler {
	public static final File SEED = new File("stubs/server/seed.txt");
	/** Status an admin gives a disabled account: login and getVolunteerDetail refuse it. */
	public static final String DISABLED = "000";
	private static final String JSON_TYPE = "application/json;charset=UTF-8";
	private static final int SIGN_POINTS = 5;

	private static final class Volunteer {
		String username, password, status, name, nickname, sex, birthday, email, line, lineStart, lineEnd, headphoto;
		String latitude, longitude, lastSign = "";
		int points;
		final List<Map<String, Object>> pointLog = new ArrayList<Map<String, Object>>();
		final Set<String> studied = new HashSet<String>();
	}

	private static final class Event {
		String id, username, status, submitTime, attachments;
		Map<String, String> params;
	}

	private final File dataDir;
	private final Map<String, Volunteer> volunteers = new LinkedHashMap<String, Volunteer>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Set<String> invites = new HashSet<String>();
	private final List<Object> lines = new ArrayList<Object>();
	private final List<Object> types = new ArrayList<Object>();
	private final List<Object> notices = new ArrayList<Object>();
	private final List<Map<String, Object>> materials = new ArrayList<Map<String, Object>>();
	private Map<String, Object> version;
	private final List<Event> events = new ArrayList<Event>();
	private int nextEventId = 1;
	private final Map<String, List<Map<String, Object>>> chatLogs = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, Integer> readMarks = new HashMap<String, Integer>();
	private final List<String> feedback = new ArrayList<String>();
	private final Random random = new Random();
	private HttpServer http;
	private ChatServer chat;
	private ExecutorService pool;

	private VolunteerServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public static VolunteerServer start(int httpPort, int chatPort, File dataDir) throws IOException {
		return start(httpPort, chatPort, dataDir, SEED);
	}

	public static VolunteerServer start(int httpPort, int chatPort, File dataDir, File seed) throws IOException {
		VolunteerServer s = new VolunteerServer(dataDir);
		s.load(seed);
		s.pool = Executors.newCachedThreadPool();
		InetAddress local = InetAddress.getByName("127.0.0.1");
		s.http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
		s.http.createContext("/", s);
		s.http.setExecutor(s.pool);
		s.http.start();
		s.chat = new ChatServer(s, new ServerSocket(chatPort, 50, local), s.pool);
		return s;
	}

	public void stop() {
		http.stop(0);
		chat.close();
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		File data = new File("target/stubserver-data");
		VolunteerServer s = start(8080, 8083, data);
		System.out.println("Server stand-in: HTTP on 127.0.0.1:8080 (/volunteer/..., /app/...), chat on 127.0.0.1:8083");
		System.out.println("Seed " + SEED + ", uploads and the apk under " + data);
		for (Volunteer v : s.volunteers.values()) {
			System.out.println("  account " + v.username + " / " + v.password + " status " + v.status);
		}
		System.out.println("Review: curl 'http://127.0.0.1:8080/admin/setStatus?username=<phone>&status=002' (000 disables);"
				+ " events: /admin/setEventStatus?eventId=<id>&status=002");
	}

	private void load(File seed) throws IOException {
		for (String row : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
			if (row.trim().isEmpty() || row.startsWith("#")) {
				continue;
			}
			String[] f = row.split("\\|", -1);
			if (f[0].equals("volunteer")) {
				Volunteer v = new Volunteer();
				v.username = f[1];
				v.password = f[2];
				v.status = f[3];
				v.name = f[4];
				v.nickname = f[5];
				v.sex = f[6];
				v.birthday = f[7];
				v.email = f[8];
				v.line = f[9];
				v.lineStart = f[10];
				v.lineEnd = f[11];
				v.headphoto = f[12];
				volunteers.put(v.username, v);
			} else if (f[0].equals("line")) {
				List<Object> stations = new ArrayList<Object>();
				for (String e : f[3].split(",")) {
					String[] a = e.split(":");
					stations.add(map("stationCode", a[0], "stationName", a[1]));
				}
				lines.add(map("lineName", f[2], "lineId", f[1], "stations", stations));
			} else if (f[0].equals("type")) {
				List<Object> list = new ArrayList<Object>();
				for (String e : f[3].split(",")) {
					String[] a = e.split(":");
					list.add(map("gradeName", a[3], "gradeId", a[2], "typeName", a[1], "typeId", a[0]));
				}
				types.add(map("typeName", f[2], "typeId", f[1], "list", list));
			} else if (f[0].equals("notice")) {
				notices.add(map("content", f[3], "createdAt", f[2], "id", f[1]));
			} else if (f[0].equals("material")) {
				materials.add(map("title", f[1], "content", f[2], "value", f[3]));
			} else if (f[0].equals("version")) {
				version = map("versionCode", Integer.valueOf(f[1]), "versionName", f[2], "url", f[3], "description", f[4]);
				File apk = new File(dataDir, f[3]);
				if (!apk.exists()) {
					// the released package is not at hand: an empty zip archive stands in for it
					apk.getParentFile().mkdirs();
					byte[] emptyZip = new byte[22];
					emptyZip[0] = 'P';
					emptyZip[1] = 'K';
					emptyZip[2] = 5;
					emptyZip[3] = 6;
					Files.write(apk.toPath(), emptyZip);
				}
			} else if (f[0].equals("point")) {
				Volunteer v = volunteers.get(f[1]);
				int n = Integer.parseInt(f[3]);
				v.points += "1".equals(f[4]) ? -n : n;
				v.pointLog.add(map("reason", f[6], "createdAt", f[2], "point", n, "type", f[5], "isDeduct", f[4]));
			} else if (f[0].equals("invite")) {
				invites.add(f[1]);
			}
		}
	}

	// ---- HTTP ----

	public void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, String> p = form(x.getRequestURI().getRawQuery());
			byte[] body = readAll(x.getRequestBody());
			System.out.println("[server] " + x.getRequestMethod() + " " + path);
			if (path.startsWith("/admin/")) {
				send(x, 200, JSON_TYPE, admin(path.substring(7), p));
			} else if (path.startsWith("/volunteer/mobile/") || path.startsWith("/app/mobile/")) {
				String name = path.substring(path.indexOf("/mobile/") + 8);
				if (name.equals("upload") || name.equals("uploadChatImage")) {
					send(x, 200, "text/plain;charset=UTF-8", upload(name, p, body));
				} else {
					p.putAll(form(new String(body, StandardCharsets.UTF_8)));
					send(x, 200, JSON_TYPE, api(name, p));
				}
			} else if (path.startsWith("/volunteer/") && !path.contains("..")
					&& new File(dataDir, path.substring(11)).isFile()) {
				File f = new File(dataDir, path.substring(11));
				send(x, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
			} else if (path.startsWith("/app/") && page(path.substring(5)) != null) {
				send(x, 200, "text/html;charset=UTF-8", page(path.substring(5)));
			} else {
				send(x, 404, "text/plain;charset=UTF-8", "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, JSON_TYPE, err("服务器错误"));
		} finally {
			x.close();
		}
	}

	private synchronized String api(String name, Map<String, String> p) {
		String username = get(p, "username");
		Volunteer v = volunteers.get(username);
		if (name.equals("login")) {
			if (v == null || !v.password.equals(p.get("password"))) {
				return err("用户名或密码错误");
			}
			if (DISABLED.equals(v.status)) {
				return err("账号已被禁用");
			}
			String uuid = UUID.randomUUID().toString();
			sessions.put(uuid, username);
			return ok(map("uuid", uuid, "volunteer", profile(v)));
		} else if (name.equals("getVerifyCode")) {
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(username, code);
			System.out.println("[server] SMS code for " + username + ": " + code);
			return ok("");
		} else if (name.equals("registerVolunteer")) {
			String code = get(p, "verifyCode");
			if (v != null) {
				return err("该手机号已注册");
			}
			if (code.isEmpty() || !(code.equals(codes.get(username)) || invites.contains(code))) {
				return err("验证码错误");
			}
			codes.remove(username);
			v = new Volunteer();
			v.username = username;
			v.password = get(p, "password");
			v.status = "004";
			v.name = v.nickname = v.sex = v.birthday = v.email = v.line = v.lineStart = v.lineEnd = v.headphoto = "";
			volunteers.put(username, v);
			System.out.println("[server] registered " + username);
			return ok("");
		} else if (name.equals("modifyPassword")) {
			if (v == null) {
				return err("用户不存在");
			}
			if ("1".equals(p.get("type")) && !v.password.equals(p.get("oldPassword"))) {
				return err("原密码错误");
			}
			if ("2".equals(p.get("type"))) {
				if (!get(p, "verifyCode").equals(codes.get(username))) {
					return err("验证码错误");
				}
				codes.remove(username);
			}
			v.password = get(p, "newPassword");
			return ok("");
		} else if (name.equals("getNoticeList")) {
			return ok(notices);
		} else if (name.equals("getlineStation")) {
			return ok(lines);
		} else if (name.equals("getEventType")) {
			return ok(types);
		} else if (name.equals("getLearningMaterial")) {
			return ok(materials);
		} else if (name.equals("versionDetection")) {
			return ok(version);
		}

		Volunteer me = volunteers.get(sessions.get(p.get("uuid")));
		if (me == null) {
			return err("请重新登录");
		}
		if (name.equals("getVolunteerDetail")) {
			return DISABLED.equals(me.status) ? err("账号已被禁用") : ok(profile(me));
		} else if (name.equals("getPoints")) {
			return ok(map("points", me.points));
		} else if (name.equals("getPointDetail")) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(me.pointLog);
			Collections.reverse(list);
			return ok(list);
		} else if (name.equals("getIntergral")) {
			String day = now().substring(0, 10);
			String value = get(p, "value");
			if ("002".equals(p.get("type"))) {
				if (day.equals(me.lastSign)) {
					return err("今天已经签到");
				}
				me.lastSign = day;
				addPoints(me, SIGN_POINTS, "002", "每日签到");
			} else if ("005".equals(p.get("type")) && value.matches("\\d+")) {
				if (!me.studied.add(day + "|" + value)) {
					return err("今天已获得该学习积分");
				}
				addPoints(me, Integer.parseInt(value), "005", "学习资料");
			} else {
				return err("积分类型错误");
			}
			return ok(map("points", me.points));
		} else if (name.equals("submitPostion")) {
			me.latitude = p.get("latitude");
			me.longitude = p.get("longitude");
			System.out.println("[server] position of " + me.username + ": " + me.latitude + ", " + me.longitude);
			return ok("");
		} else if (name.equals("submitContactUs")) {
			if (get(p, "content").trim().isEmpty()) {
				return err("请输入反馈内容");
			}
			feedback.add(me.username + ": " + get(p, "content"));
			System.out.println("[server] feedback from " + me.username + ": " + get(p, "content"));
			return ok("");
		} else if (name.equals("submitVerify") || name.equals("modifyVolunteer")) {
			me.name = get(p, "name");
			me.sex = get(p, "sex");
			me.birthday = get(p, "birthday");
			me.email = get(p, "email");
			me.nickname = get(p, "nickname");
			me.line = get(p, "line");
			me.lineStart = get(p, "lineStart");
			me.lineEnd = get(p, "lineEnd");
			if (name.equals("submitVerify")) {
				me.status = "001";
			}
			return ok("");
		} else if (name.equals("submitEvent")) {
			Event e = new Event();
			e.id = String.valueOf(nextEventId++);
			e.username = me.username;
			e.status = "001";
			e.submitTime = now();
			e.params = new HashMap<String, String>(p);
			StringBuilder at = new StringBuilder();
			for (String f : get(p, "appAttachementAddress").split(",")) {
				if (!f.isEmpty()) {
					at.append(at.length() > 0 ? "," : "").append("upload/").append(f);
				}
			}
			e.attachments = at.toString();
			events.add(0, e);
			System.out.println("[server] event " + e.id + " from " + me.username + ": " + get(p, "title"));
			return ok("");
		} else if (name.equals("getEventList")) {
			List<Object> list = new ArrayList<Object>();
			for (Event e : events) {
				if (e.username.equals(me.username)) {
					list.add(map("content", e.params.get("content"), "title", e.params.get("title"), "chatUrl", "",
							"submitTime", e.submitTime, "newChatNumber", unread(me.username, e.id), "appStatus", e.status,
							"eventId", e.id, "type1Name", e.params.get("type1Name"), "appAttachementAddress", e.attachments));
				}
			}
			return ok(list);
		} else if (name.equals("getUnreadChatlogList")) {
			String eventId = get(p, "eventId");
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> m : log(eventId)) {
				if (((String) m.get("createdAt")).compareTo(get(p, "searchDateTime")) > 0) {
					list.add(m);
				}
			}
			markRead(me.username, eventId);
			return ok(list);
		}
		return err("未知接口");
	}

	/** Body = the file. upload: "success" with the quotes (no type: the avatar); uploadChatImage: the bare path. */
	private String upload(String name, Map<String, String> p, byte[] body) throws IOException {
		String rel = (name.equals("upload") ? "upload/" : "upload/chat/") + new File(get(p, "filename")).getName();
		synchronized (this) {
			Volunteer me = volunteers.get(sessions.get(p.get("uuid")));
			if (me == null) {
				return "\"error\"";
			}
			if (name.equals("upload") && p.get("type") == null) {
				me.headphoto = rel;
			}
		}
		File f = new File(dataDir, rel);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body);
		System.out.println("[server] saved " + rel + " (" + body.length + " bytes)");
		return name.equals("upload") ? "\"success\"" : rel;
	}

	private synchronized String page(String path) {
		for (Map<String, Object> m : materials) {
			if (m.get("content").equals(path)) {
				return "<html><head><meta charset=\"utf-8\"><title>" + m.get("title") + "</title></head><body><h1>"
						+ m.get("title") + "</h1><p>学习资料《" + m.get("title") + "》。请认真阅读至页面底部，阅读满30秒后返回即可获得"
						+ m.get("value") + "学习积分。</p></body></html>";
			}
		}
		return null;
	}

	private String admin(String name, Map<String, String> p) {
		boolean done = name.equals("setStatus") ? setStatus(p.get("username"), p.get("status"))
				: name.equals("setEventStatus") && setEventStatus(p.get("eventId"), p.get("status"));
		return done ? ok("") : err("未找到");
	}

	// ---- for the admin and tests ----

	public synchronized boolean setStatus(String username, String status) {
		Volunteer v = volunteers.get(username);
		if (v != null) {
			v.status = status;
			System.out.println("[server] status of " + username + " set to " + status);
		}
		return v != null;
	}

	public synchronized boolean setEventStatus(String eventId, String status) {
		for (Event e : events) {
			if (e.id.equals(eventId)) {
				e.status = status;
				return true;
			}
		}
		return false;
	}

	public synchronized int points(String username) {
		return volunteers.get(username).points;
	}

	public synchronized String headphoto(String username) {
		return volunteers.get(username).headphoto;
	}

	/** The last position the user's app submitted, "latitude,longitude". */
	public synchronized String position(String username) {
		Volunteer v = volunteers.get(username);
		return v.latitude + "," + v.longitude;
	}

	/** What an event was submitted with, and its attachments as getEventList gives them; null if there is none. */
	public synchronized Map<String, String> event(String eventId) {
		for (Event e : events) {
			if (e.id.equals(eventId)) {
				Map<String, String> m = new HashMap<String, String>(e.params);
				m.put("attachments", e.attachments);
				return m;
			}
		}
		return null;
	}

	/** The last SMS code made for this user (the real server sends it by SMS; here it is printed). */
	public synchronized String verifyCode(String username) {
		return codes.get(username);
	}

	// ---- chat state, used by ChatServer ----

	synchronized Map<String, Object> logChat(String eventId, String user, String msgType, String headPhoto, String content) {
		Map<String, Object> m = map("username", user, "msgType", msgType, "createdAt", now(), "eventId", eventId,
				"headPhoto", headPhoto, "content", content);
		log(eventId).add(m);
		return m;
	}

	synchronized void markRead(String user, String eventId) {
		readMarks.put(user + "|" + eventId, log(eventId).size());
	}

	private int unread(String user, String eventId) {
		List<Map<String, Object>> log = log(eventId);
		Integer from = readMarks.get(user + "|" + eventId);
		int n = 0;
		for (int i = from == null ? 0 : from; i < log.size(); i++) {
			n += user.equals(log.get(i).get("username")) ? 0 : 1;
		}
		return n;
	}

	private List<Map<String, Object>> log(String eventId) {
		List<Map<String, Object>> log = chatLogs.get(eventId);
		if (log == null) {
			log = new ArrayList<Map<String, Object>>();
			chatLogs.put(eventId, log);
		}
		return log;
	}

	// ---- helpers ----

	private static Map<String, Object> profile(Volunteer v) {
		return map("nickname", v.nickname, "username", v.username, "line", v.line, "lineStart", v.lineStart,
				"lineEnd", v.lineEnd, "status", v.status, "email", v.email, "headphoto", v.headphoto,
				"birthday", v.birthday, "sex", v.sex, "name", v.name);
	}

	private static void addPoints(Volunteer v, int n, String type, String reason) {
		v.points += n;
		v.pointLog.add(map("reason", reason, "createdAt", now(), "point", n, "type", type, "isDeduct", "0"));
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String ok(Object content) {
		return Json.write(map("status", "success", "content", content), false);
	}

	private static String err(String msg) {
		return Json.write(map("status", "error", "errormsg", msg), false);
	}

	private static String get(Map<String, String> p, String key) {
		return p.get(key) == null ? "" : p.get(key);
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (s != null && !s.isEmpty()) {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				p.put(URLDecoder.decode(k, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
				: n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
	}

	private static void send(HttpExchange x, int code, String type, String body) throws IOException {
		send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length);
		x.getResponseBody().write(body);
	}
}
