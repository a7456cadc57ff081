// Stand-in for the app's server (the data endpoint /site/data.php and the pages and images its replies
// point to): JDK only, content from the files in stubs/server/data, state in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

public class StubServer {

	/** The subscription keys of data/ClassFeedItem, in its order. */
	private static final String[] FEEDS = {"nanke", "nvke", "jianfei", "baojian", "yangsheng", "meirong",
			"xinli", "yuer", "zhengxing", "yinshi"};
	private static final int APPOINTMENT_POINTS = 10, BIND_POINTS = 50, SHARE_POINTS = 5;

	private final File dataDir;
	private final Properties site = new Properties();
	private final List<Map<String, String>> users, articles, hospitals, departments, diseases, consults, messages;
	private final List<Map<String, String>> appointments = new ArrayList<Map<String, String>>();
	private final Map<String, String> captchas = new HashMap<String, String>();  // captcha file -> code
	private final Map<String, String> smsCodes = new HashMap<String, String>();  // phone -> code from 035
	private final Map<String, String> lastSms = new HashMap<String, String>();   // phone -> last code "sent"
	private final Map<String, Integer> hospitalCalls = new HashMap<String, Integer>(); // "id:type" -> count (027)
	private final Random random = new Random();
	private HttpServer server;

	private StubServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		try (Reader r = new InputStreamReader(Files.newInputStream(new File(dataDir, "site.properties").toPath()),
				StandardCharsets.UTF_8)) {
			site.load(r);
		}
		users = tsv("users.tsv");
		articles = tsv("articles.tsv");
		hospitals = tsv("hospitals.tsv");
		departments = tsv("departments.tsv");
		diseases = tsv("diseases.tsv");
		consults = tsv("consults.tsv");
		messages = tsv("messages.tsv");
	}

	public static StubServer start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		final StubServer s = new StubServer(new File(System.getProperty("stubserver.data", "stubs/server/data")));
		s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.server.createContext("/", exchange -> s.serve(exchange));
		s.server.start();
		return s;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The last SMS code (035) or reset password (022) "sent" to this phone; for tests. */
	public synchronized String lastSmsCode(String phone) {
		return lastSms.get(phone);
	}

	/** The code drawn on a captcha image (034); for tests, which can't read the picture. */
	public synchronized String captchaCode(String file) {
		return captchas.get(file);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in server at http://127.0.0.1:" + s.getPort() + "/site/data.php");
	}

	// ---- HTTP ----

	private synchronized void serve(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
			String path = ex.getRequestURI().getPath();
			if (path.equals("/site/data.php")) {
				Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String q = ex.getRequestURI().getRawQuery();
				if (q != null) p.putAll(form(q));
				send(ex, 200, "application/json; charset=utf-8", json(command(p, base)).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/captcha/") && path.endsWith(".png")) {
				String code = captchas.get(path.substring(9, path.length() - 4));
				if (code == null) send(ex, 404, "text/plain", "not found".getBytes());
				else send(ex, 200, "image/png", captchaPng(code));
			} else if (path.matches("/dept/\\d+\\.html")) {
				Map<String, String> d = find(departments, "id", path.substring(6, path.length() - 5));
				if (d == null || d.get("intro").isEmpty()) send(ex, 404, "text/plain", "not found".getBytes());
				else send(ex, 200, "text/html; charset=utf-8", html(d.get("keshi"), d.get("intro") + "<br>电话："
						+ d.get("tel")));
			} else if (path.matches("/hospital/\\d+\\.html")) {
				Map<String, String> h = find(hospitals, "id", path.substring(10, path.length() - 5));
				if (h == null) send(ex, 404, "text/plain", "not found".getBytes());
				else send(ex, 200, "text/html; charset=utf-8", html(h.get("name"), h.get("dengji") + "<br>" + h.get("des")
						+ "<br>地址：" + h.get("address") + "<br>电话：" + h.get("tel") + "<br>在线咨询与预约挂号"));
			} else {
				File f = new File(new File(dataDir, "www"), path);
				if (path.contains("..") || !f.isFile()) send(ex, 404, "text/plain", "not found".getBytes());
				else send(ex, 200, path.endsWith(".png") ? "image/png" : "text/html; charset=utf-8",
						Files.readAllBytes(f.toPath()));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static byte[] html(String title, String body) {
		return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body><h1>"
				+ title + "</h1><p>" + body + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	// ---- commands ----

	private Map<String, Object> command(Map<String, String> p, String base) {
		String cmd = p.containsKey("cmdid") ? p.get("cmdid") : "";
		Map<String, String> u = find(users, "id", p.get("userid"));
		switch (cmd) {
		case "001": { // register
			String account = p.get("username"), passwd = p.get("password"), code = p.get("validcode");
			if (empty(account) || empty(passwd)) return reply(cmd, 2, "账号和密码不能为空");
			if (find(users, "account", account) != null) return reply(cmd, 1, "该账号已注册");
			if (!"1".equals(p.get("qqreg"))) {
				if (empty(code) || !code.equals(smsCodes.get(account))) return reply(cmd, 3, "短信验证码错误");
				smsCodes.remove(account);
			}
			Map<String, String> nu = row("id", nextId(users), "account", account, "password", passwd, "nickname", "",
					"phone", "", "points", "0", "feeds", String.join(",", FEEDS));
			users.add(nu);
			return reply(cmd, 0, "注册成功", "userid", nu.get("id"));
		}
		case "002": { // login
			u = find(users, "account", p.get("username"));
			if (u == null || !u.get("password").equals(p.get("password"))) return reply(cmd, 1, "账号或密码错误");
			Map<String, Object> r = reply(cmd, 0, "登录成功", "userid", u.get("id"), "nickname", u.get("nickname"),
					"phone", u.get("phone"), "points", points(u));
			List<String> feeds = Arrays.asList(u.get("feeds").split(","));
			for (String key : FEEDS) r.put(key, feeds.contains(key) ? "y" : "n");
			return r;
		}
		case "004": { // article list of one category, newest first
			List<Map<String, String>> all = new ArrayList<Map<String, String>>();
			for (Map<String, String> a : articles) if (a.get("category").equals(p.get("newsname"))) all.add(a);
			all.sort((a, b) -> b.get("date").compareTo(a.get("date")));
			List<Object> records = new ArrayList<Object>();
			for (Map<String, String> a : page(all, p)) records.add(article(a));
			return reply(cmd, 0, "", "urlhead", base + "/img", "totalcount", all.size(), "records", records);
		}
		case "006": { // appointment
			if (u == null) return reply(cmd, 3, "请先登录");
			if (points(u) < APPOINTMENT_POINTS) return reply(cmd, 2, "积分不足，预约需要" + APPOINTMENT_POINTS + "积分");
			List<Map<String, String>> found = hospitals(p.get("province"), p.get("city"), p.get("keshi"));
			if (found.isEmpty()) return reply(cmd, 1, "该地区暂无开设此科室的医院，请选择其他城市或科室");
			Map<String, String> h = found.get(0); // a hospital of that department rather than a general one
			for (Map<String, String> f : found) if (!f.get("departments").equals("*")) { h = f; break; }
			String date = p.get("yuyuedate") == null ? "" : p.get("yuyuedate");
			if (date.length() == 8) date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
			String orderId = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"))
					+ String.format("%04d", appointments.size() + 1);
			appointments.add(0, row("orderid", orderId, "userid", u.get("id"), "name", p.get("yuyuename"), "sex",
					p.get("sex"), "age", p.get("age"), "tel", p.get("tel"), "description", p.get("desc"), "keshi",
					p.get("keshi"), "hospital", h.get("name"), "orderdate", date, "hospitalTel", h.get("tel"),
					"hospitalAddr", h.get("address"), "hospitalUrl", base + "/hospital/" + h.get("id") + ".html"));
			u.put("points", String.valueOf(points(u) - APPOINTMENT_POINTS));
			return reply(cmd, 0, "预约成功", "hospital", h.get("name"), "addr", h.get("address"), "tel", h.get("tel"),
					"yuyueid", orderId, "url", base + "/hospital/" + h.get("id") + ".html");
		}
		case "007": { // the user's appointments, newest first
			List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
			for (Map<String, String> a : appointments) if (a.get("userid").equals(p.get("userid"))) mine.add(a);
			List<Object> records = new ArrayList<Object>();
			for (Map<String, String> a : page(mine, p)) {
				Map<String, Object> r = new LinkedHashMap<String, Object>(a);
				r.remove("userid");
				records.add(r);
			}
			return reply(cmd, 0, "", "totalcount", mine.size(), "records", records);
		}
		case "009": { // the featured article
			Map<String, String> a = find(articles, "id", site.getProperty("interaction"));
			Map<String, Object> r = reply(cmd, 0, "", "urlhead", base + "/img");
			r.putAll(article(a));
			return r;
		}
		case "010": { // save subscriptions
			if (u == null) return reply(cmd, 1, "请先登录");
			List<String> feeds = new ArrayList<String>(Arrays.asList(u.get("feeds").split(",")));
			for (String key : FEEDS) {
				if ("y".equals(p.get(key)) && !feeds.contains(key)) feeds.add(key);
				if ("n".equals(p.get(key))) feeds.remove(key);
			}
			u.put("feeds", String.join(",", feeds));
			return reply(cmd, 0, "保存成功");
		}
		case "011": { // a read or a like
			Map<String, String> a = find(articles, "id", p.get("newsid"));
			String key = p.get("type");
			if (a == null) return reply(cmd, 1, "资讯不存在");
			if (!"read".equals(key) && !"like".equals(key)) return reply(cmd, 2, "参数错误");
			a.put(key, String.valueOf(Integer.parseInt(a.get(key)) + 1));
			return reply(cmd, 0, "", "newsid", a.get("id"), "type", key, "count", a.get(key));
		}
		case "013": { // change password
			if (u == null) return reply(cmd, 2, "请先登录");
			if (!u.get("password").equals(p.get("oldpass"))) return reply(cmd, 1, "原密码错误");
			if (empty(p.get("newpass"))) return reply(cmd, 3, "新密码不能为空");
			u.put("password", p.get("newpass"));
			return reply(cmd, 0, "修改成功");
		}
		case "014":
			return reply(cmd, 0, "", "latestver", site.getProperty("latestver"), "latesturl",
					base + site.getProperty("latesturl"));
		case "015":
			return reply(cmd, 0, "", "hospitalnum", hospitals.size(), "asknum", consults.size(), "jbkurl",
					base + "/tools/jbk.html", "dzxyurl", base + "/tools/dzxy.html", "jcjgurl", base + "/tools/jcjg.html");
		case "016": { // number of the user's consultations with unseen doctor replies
			int n = 0;
			for (Map<String, String> c : consults) if (c.get("userid").equals(p.get("userid")) && hasUnseen(c)) n++;
			return reply(cmd, 0, "", "userid", p.get("userid"), "updatenum", n);
		}
		case "017": { // the user's consultations, newest first; newflag 0 = unseen doctor reply
			List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
			for (Map<String, String> c : consults) if (c.get("userid").equals(p.get("userid"))) mine.add(0, c);
			List<Object> records = new ArrayList<Object>();
			for (Map<String, String> c : page(mine, p)) {
				records.add(obj("id", c.get("id"), "date", c.get("date"), "jibing", c.get("jibing"), "desc",
						c.get("desc"), "newflag", hasUnseen(c) ? 0 : 1, "sex", c.get("sex"), "age", num(c.get("age"))));
			}
			return reply(cmd, 0, "", "userid", p.get("userid"), "returncount", records.size(), "records", records);
		}
		case "018": { // new consultation, holding the user's first message
			if (u == null) return reply(cmd, 1, "请先登录");
			if (empty(p.get("desc"))) return reply(cmd, 2, "请描述您的症状");
			Map<String, String> d = find(diseases, "id", p.get("jibingid"));
			Map<String, String> c = row("id", nextId(consults), "userid", u.get("id"), "hospitalid",
					p.getOrDefault("hosdataid", ""), "keshi", p.getOrDefault("keshi", ""), "jibing",
					d != null ? d.get("name") : p.getOrDefault("keshi", ""), "sex", p.getOrDefault("sex", ""),
					"age", String.valueOf(num(p.get("age"))), "date", now(), "desc", p.get("desc"));
			consults.add(c);
			messages.add(row("id", nextId(messages), "askid", c.get("id"), "type", "0", "date", c.get("date"),
					"seen", "1", "desc", c.get("desc")));
			return reply(cmd, 0, "提交成功", "askid", c.get("id"));
		}
		case "019": { // chat page counted from the newest, in time order; marks doctor replies seen
			Map<String, String> c = find(consults, "id", p.get("askid"));
			if (c == null) return reply(cmd, 1, "咨询不存在");
			Map<String, String> h = find(hospitals, "id", c.get("hospitalid"));
			List<Map<String, String>> chat = chat(c);
			int count = num(p.getOrDefault("count", "10")), start = num(p.getOrDefault("startPos", "0"));
			int to = Math.max(0, chat.size() - start), from = Math.max(0, to - count);
			List<Object> records = new ArrayList<Object>();
			for (Map<String, String> m : chat.subList(from, to)) {
				records.add(obj("id", m.get("id"), "date", m.get("date"), "desc", m.get("desc"), "hospital",
						m.get("type").equals("1") && h != null ? h.get("name") : "", "type", num(m.get("type"))));
			}
			for (Map<String, String> m : chat) m.put("seen", "1");
			return reply(cmd, 0, "", "askid", num(c.get("id")), "records", records, "returncount", records.size());
		}
		case "020": { // the user's message in a consultation
			Map<String, String> c = find(consults, "id", p.get("askid"));
			if (c == null) return reply(cmd, 1, "咨询不存在");
			if (empty(p.get("content"))) return reply(cmd, 2, "消息内容不能为空");
			messages.add(row("id", nextId(messages), "askid", c.get("id"), "type", "0", "date", now(), "seen", "1",
					"desc", p.get("content")));
			return reply(cmd, 0, "发送成功");
		}
		case "021": { // diseases of a department
			Map<String, String> d = find(departments, "keshi", p.get("keshi"));
			List<Object> records = new ArrayList<Object>();
			for (Map<String, String> j : diseases) {
				if (j.get("keshi").equals(p.get("keshi"))) {
					records.add(obj("id", j.get("id"), "keshiid", d != null ? d.get("id") : "", "name", j.get("name")));
				}
			}
			return reply(cmd, 0, "", "keshi", p.get("keshi"), "returncount", records.size(), "records", records);
		}
		case "022": { // forgot password: a new password by SMS
			String phone = p.get("username");
			u = find(users, "account", phone);
			if (u == null) u = find(users, "phone", phone);
			if (empty(phone) || u == null) return reply(cmd, 1, "查无此用户");
			u.put("password", sms(phone));
			return reply(cmd, 0, "新密码已通过短信发送");
		}
		case "025":
			return reply(cmd, 0, "", "url", base + "/img/" + site.getProperty("startup"), "sharetext",
					site.getProperty("sharetext"));
		case "026": { // hospitals of a city (or a whole province) serving a department; "0": no booking page
			List<Map<String, String>> found = hospitals(p.get("province"), p.get("city"), p.get("keshi"));
			List<Object> records = new ArrayList<Object>();
			for (Map<String, String> h : page(found, p)) {
				String url = base + "/hospital/" + h.get("id") + ".html";
				records.add(obj("yyid", h.get("id"), "name", h.get("name"), "dengji", h.get("dengji"), "yibao",
						h.get("yibao"), "good", h.get("good"), "address", h.get("address"), "tel", h.get("tel"), "image",
						h.get("image"), "des", h.get("des"), "site", url, "askUrl", url, "guahaourl",
						"0".equals(h.get("guahaourl")) ? "0" : url + "#guahao"));
			}
			return reply(cmd, 0, "", "cityid", found.isEmpty() ? "" : found.get(0).get("cityid"), "urlhead",
					base + "/img/", "returncount", found.size(), "records", records);
		}
		case "027": { // a phone (type 1) or online (type 2) consult with a hospital
			if (find(hospitals, "id", p.get("id")) == null) return reply(cmd, 1, "医院不存在");
			String key = p.get("id") + ":" + p.get("type");
			hospitalCalls.put(key, hospitalCalls.getOrDefault(key, 0) + 1);
			return reply(cmd, 0, "", "count", hospitalCalls.get(key));
		}
		case "028": { // bind phone
			if (u == null) return reply(cmd, 3, "请先登录");
			String phone = p.get("phone"), code = p.get("validcode");
			if (empty(phone) || empty(code) || !code.equals(smsCodes.get(phone))) return reply(cmd, 2, "短信验证码错误");
			smsCodes.remove(phone);
			u.put("phone", phone);
			u.put("points", String.valueOf(points(u) + BIND_POINTS));
			return reply(cmd, 0, "绑定成功", "points", points(u));
		}
		case "030":
			return reply(cmd, 0, "注销成功");
		case "031": { // a share reported
			if (u == null) return reply(cmd, 1, "请先登录");
			u.put("points", String.valueOf(points(u) + SHARE_POINTS));
			return reply(cmd, 0, "分享成功，积分+" + SHARE_POINTS, "points", points(u));
		}
		case "034": { // captcha image
			String file = "c" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			captchas.put(file, String.format("%04d", random.nextInt(10000)));
			System.out.println("Captcha " + file + ": " + captchas.get(file)); // the server's log, for tests
			return reply(cmd, 0, "", "path", base + "/captcha/", "file", file);
		}
		case "035": { // SMS code, after the captcha
			String phone = p.get("phonenum"), code = captchas.get(p.getOrDefault("checkname", ""));
			if (empty(phone) || !phone.matches("1\\d{10}")) return reply(cmd, 1, "手机号不正确");
			if (code == null || !code.equals(p.get("checkcode"))) return reply(cmd, 2, "图像验证码错误");
			smsCodes.put(phone, sms(phone));
			return reply(cmd, 0, "验证码已发送");
		}
		case "003": // departments (an older command, same reply as 036)
		case "036": {
			List<Object> records = new ArrayList<Object>();
			for (Map<String, String> d : departments) {
				Map<String, String> h = find(hospitals, "id", d.get("hospitalid"));
				records.add(obj("id", d.get("id"), "hospitalid", d.get("hospitalid"), "tel", d.get("tel"), "keshi",
						d.get("keshi"), "url", d.get("intro").isEmpty() ? "" : base + "/dept/" + d.get("id") + ".html",
						"hosname", h != null ? h.get("name") : "", "hosaddr", h != null ? h.get("address") : ""));
			}
			return reply(cmd, 0, "", "returncount", records.size(), "records", records);
		}
		default:
			return reply(cmd, 99, "未知命令");
		}
	}

	// ---- helpers ----

	private Map<String, Object> article(Map<String, String> a) {
		return obj("id", a.get("id"), "title", a.get("title"), "image", a.get("image"), "content", a.get("content"),
				"date", a.get("date"), "read", a.get("read"), "like", a.get("like"));
	}

	private List<Map<String, String>> hospitals(String province, String city, String keshi) {
		String pv = strip(province), ct = strip(city);
		boolean wholeProvince = ct.isEmpty() || ct.equals("全省范围") || ct.equals(pv);
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> h : hospitals) {
			boolean place = wholeProvince ? !pv.isEmpty() && pv.equals(strip(h.get("province")))
					: ct.equals(strip(h.get("city"))) && (pv.isEmpty() || pv.equals(strip(h.get("province"))));
			boolean dept = empty(keshi) || h.get("departments").equals("*")
					|| Arrays.asList(h.get("departments").split(",")).contains(keshi);
			if (place && dept) found.add(h);
		}
		return found;
	}

	private List<Map<String, String>> chat(Map<String, String> consult) {
		List<Map<String, String>> chat = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : messages) if (m.get("askid").equals(consult.get("id"))) chat.add(m);
		return chat;
	}

	private boolean hasUnseen(Map<String, String> consult) {
		for (Map<String, String> m : chat(consult)) if (m.get("type").equals("1") && m.get("seen").equals("0")) return true;
		return false;
	}

	/** Makes a 6-digit code and "sends" it: one line on System.out. */
	private String sms(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		lastSms.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return code;
	}

	/** The captcha: the code's digits drawn as seven-segment figures with some noise lines. */
	private byte[] captchaPng(String code) throws IOException {
		int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
		BufferedImage img = new BufferedImage(90, 36, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(235, 240, 245));
		g.fillRect(0, 0, 90, 36);
		for (int i = 0; i < 5; i++) {
			g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			g.drawLine(random.nextInt(90), random.nextInt(36), random.nextInt(90), random.nextInt(36));
		}
		for (int i = 0; i < code.length(); i++) {
			int s = segments[code.charAt(i) - '0'], x = 8 + i * 20, y = 6 + random.nextInt(5), w = 13, h = 24, t = 3;
			g.setColor(new Color(random.nextInt(120), random.nextInt(120), 80 + random.nextInt(120)));
			int[][] rects = {{x, y, w, t}, {x + w - t, y, t, h / 2}, {x + w - t, y + h / 2, t, h / 2},
					{x, y + h - t, w, t}, {x, y + h / 2, t, h / 2}, {x, y, t, h / 2}, {x, y + h / 2 - 1, w, t}};
			for (int k = 0; k < 7; k++) if ((s & (1 << k)) != 0) g.fillRect(rects[k][0], rects[k][1], rects[k][2], rects[k][3]);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private List<Map<String, String>> page(List<Map<String, String>> all, Map<String, String> p) {
		int from = Math.min(all.size(), Math.max(0, num(p.getOrDefault("startPos", "0"))));
		return all.subList(from, Math.min(all.size(), from + Math.max(0, num(p.getOrDefault("count", "10")))));
	}

	private List<Map<String, String>> tsv(String name) throws IOException {
		List<String> lines = Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8);
		String[] header = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isEmpty()) continue;
			String[] cells = line.split("\t", -1);
			Map<String, String> r = new LinkedHashMap<String, String>();
			for (int i = 0; i < header.length; i++) r.put(header[i], i < cells.length ? cells[i] : "");
			rows.add(r);
		}
		return rows;
	}

	private static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
		for (Map<String, String> r : rows) if (r.get(key).equals(value)) return r;
		return null;
	}

	private static String nextId(List<Map<String, String>> rows) {
		int max = 0;
		for (Map<String, String> r : rows) max = Math.max(max, num(r.get("id")));
		return String.valueOf(max + 1);
	}

	private static int points(Map<String, String> user) {
		return num(user.get("points"));
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** Drops one trailing 省 or 市: "厦门市" and "厦门" are the same city. */
	private static String strip(String s) {
		s = s == null ? "" : s.trim();
		return s.endsWith("省") || s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
	}

	private static Map<String, String> row(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, Object> reply(String cmd, int code, String msg, Object... kv) {
		Map<String, Object> m = obj("cmdid", cmd, "errorcode", code, "errormsg", msg);
		m.putAll(obj(kv));
		return m;
	}

	// ---- a tiny JSON writer: maps, collections, numbers, booleans, strings, null ----

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				write(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object item : (Collection<?>) o) {
				sb.append(sep);
				write(sb, item);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c == '\n') sb.append("\\n");
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}
}
