// Stands in for the app's own web server, which cannot be had: a small working replacement on the
// JDK's HTTP server that keeps accounts, sessions, uploads, manuscripts and comments in memory and
// the uploaded files in a data folder. Seed data is read from stubs/server/seed.txt.
//
// Start: java -cp target/classes server.PaikeServer [port] [data folder]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class PaikeServer {
	public static final int DEFAULT_PORT = 8090;
	private static final String COOKIE = "PAIKESID";

	private final String base;
	private final File dataDir;
	private final Seed seed;
	private HttpServer http;

	private int nextId = 1;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final List<Message> messages = new ArrayList<Message>();
	private final Map<Integer, Attach> attaches = new HashMap<Integer, Attach>();
	private final Map<Integer, Manuscript> manuscripts = new LinkedHashMap<Integer, Manuscript>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final Map<String, Integer> installs = new HashMap<String, Integer>();
	// an api whose next call gets an error reply
	private String busy;

	public PaikeServer(int port, File dataDir, File seedFile) throws IOException {
		this.base = "http://127.0.0.1:" + port;
		this.dataDir = dataDir;
		dataDir.mkdirs();
		this.seed = new Seed(seedFile);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File data = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("paike-server").toFile();
		new PaikeServer(port, data, new File("stubs/server/seed.txt")).start();
		System.out.println("paike server on http://127.0.0.1:" + port + ", files in " + data);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/* ------------------------------ routing ------------------------------ */

	private synchronized void handle(HttpExchange ex) throws IOException {
		Request req = new Request(ex);
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/files/")) {
			File f = new File(dataDir, path.substring("/files/".length()).replace("/", ""));
			if (!f.isFile()) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
			}
			return;
		}
		if (path.startsWith("/notice/")) {
			html(ex, "<html><body><h1>" + esc(seed.noticeTitle) + "</h1></body></html>");
			return;
		}
		if (path.equals("/download")) {
			html(ex, "<html><body><h1>拍客 " + esc(seed.versionName) + "</h1><p>" + esc(seed.updateNotes)
					+ "</p></body></html>");
			return;
		}
		if (path.startsWith("/admin/")) {
			json(ex, admin(path.substring("/admin/".length()), req));
			return;
		}
		if (!path.startsWith("/api/")) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String api = path.substring("/api/".length());
		if (api.equals(busy)) {
			busy = null;
			json(ex, obj("code", 0, "value", obj("msg", "服务器忙")));
			return;
		}
		if (api.startsWith("register/")) {
			json(ex, register(api.substring("register/".length()), req));
		} else if (api.equals("login")) {
			login(ex, req);
		} else if (api.equals("install")) {
			installs.put(req.get("uid"), installs.containsKey(req.get("uid")) ? installs.get(req.get("uid")) + 1 : 1);
			send(ex, 200, "text/plain", req.get("uid").getBytes(StandardCharsets.UTF_8));
		} else if (api.equals("square")) {
			json(ex, square(req));
		} else if (api.equals("manuscript")) {
			json(ex, manuscript(req.getInt("id")));
		} else if (api.equals("comment/count")) {
			json(ex, obj("code", 1, "value", commentsOf(req.getInt("tid")).size()));
		} else if (api.equals("comment/list")) {
			json(ex, commentList(req));
		} else if (api.equals("cities")) {
			json(ex, obj("cites", seed.cities));
		} else if (api.equals("types")) {
			json(ex, obj("code", 1, "value", seed.types));
		} else if (api.equals("notice")) {
			json(ex, obj("code", 1, "value", obj("id", seed.noticeId, "thumb", base + "/files/" + noticeImage(),
					"url", base + "/notice/" + seed.noticeId)));
		} else if (api.equals("version")) {
			// no version published: code 0
			json(ex, seed.versionCode <= 0 ? obj("code", 0) : obj("code", 1, "value", obj("versionCode",
					seed.versionCode, "versionName", seed.versionName, "updateNotes", seed.updateNotes)));
		} else {
			User user = sessionUser(ex);
			if (user == null) {
				// no session: login needed
				if (api.equals("avatar")) {
					send(ex, 200, "text/plain", new byte[0]);
				} else {
					json(ex, obj("code", -1, "value", obj("msg", "请先登录")));
				}
				return;
			}
			userApi(ex, api, req, user);
		}
	}

	private void userApi(HttpExchange ex, String api, Request req, User user) throws IOException {
		if (api.equals("userinfo")) {
			json(ex, obj("code", 1, "value", obj("field2", user.field2, "realname", user.realname, "gender",
					user.gender, "medals", user.medals, "company", user.company, "lanmu", user.lanmu, "qq",
					user.qq, "mobile", user.mobile, "sightml", URLEncoder.encode(user.sightml, "utf-8"))));
		} else if (api.equals("userinfo/update")) {
			user.realname = req.get("realname");
			user.qq = req.get("qq");
			user.mobile = req.get("mobile");
			user.sightml = req.get("sightml");
			json(ex, obj("code", 1, "value", obj()));
		} else if (api.equals("messages")) {
			json(ex, messageList(user, req.getInt("from")));
		} else if (api.equals("avatar")) {
			send(ex, 200, "text/plain", user.avatar.getBytes(StandardCharsets.UTF_8));
		} else if (api.equals("avatar/upload")) {
			Attach file = store(user, req);
			if (file == null) {
				json(ex, obj("code", 0, "value", "没有文件"));
			} else {
				user.avatar = base + "/files/" + file.file;
				json(ex, obj("code", 1, "value", obj("id", file.id)));
			}
		} else if (api.equals("upload")) {
			Attach file = store(user, req);
			json(ex, file == null ? obj("code", 0, "value", "没有文件") : obj("code", 1, "value", obj("id", file.id)));
		} else if (api.equals("submit")) {
			json(ex, submit(user, req));
		} else if (api.equals("states")) {
			json(ex, states(user, req.get("ids")));
		} else if (api.equals("manuscript/delete")) {
			Manuscript m = manuscripts.get(req.getInt("id"));
			if (m == null || m.uid != user.id) {
				json(ex, obj("code", -2, "value", obj("msg", "稿件不存在")));
			} else {
				manuscripts.remove(m.id);
				json(ex, obj("code", 1, "value", obj()));
			}
		} else if (api.equals("comment/submit")) {
			json(ex, submitComment(user, req));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/* ------------------------------ accounts ------------------------------ */

	private Map<String, Object> register(String args, Request req) throws IOException {
		String[] parts = args.split("/");
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i + 1 < parts.length; i += 2) {
			values.put(parts[i], URLDecoder.decode(parts[i + 1], "utf-8"));
		}
		String name = values.get("username");
		String password = req.get("password");
		String email = values.get("email");
		if (name == null || name.length() == 0 || password == null || password.length() == 0) {
			return obj("code", 0, "value", obj("msg", "参数错误"));
		}
		if (findUser(name) != null) {
			return obj("code", -3, "value", obj("msg", "用户名已存在"));
		}
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return obj("code", -4, "value", obj("msg", "邮箱格式不正确"));
		}
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) {
				return obj("code", -6, "value", obj("msg", "邮箱已存在"));
			}
		}
		User user = new User();
		user.id = nextId++;
		user.name = name;
		user.password = password;
		user.email = email;
		users.put(user.id, user);
		message(user.id, "系统消息", "欢迎加入拍客，" + name + "！");
		return obj("code", 1, "value", obj("uid", user.id));
	}

	private void login(HttpExchange ex, Request req) throws IOException {
		User user;
		if (req.has("appkey")) {
			user = null;
			for (User u : users.values()) {
				if (req.get("appkey").equals(u.appkey)) {
					user = u;
				}
			}
			if (user == null) {
				json(ex, obj("code", -1, "value", obj("msg", "appkey已失效，请重新登录")));
				return;
			}
		} else {
			user = findUser(req.get("username"));
			if (user == null) {
				json(ex, obj("code", 0, "value", obj("msg", "用户不存在")));
				return;
			}
			if (!user.password.equals(req.get("password"))) {
				json(ex, obj("code", 0, "value", obj("msg", "密码错误")));
				return;
			}
		}
		// each login opens a session and replaces the appkey
		user.appkey = UUID.randomUUID().toString().replace("-", "");
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, user.id);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
		json(ex, obj("code", 1, "value", obj("uid", user.id, "account", user.name, "appkey", user.appkey)));
	}

	private User findUser(String name) {
		for (User u : users.values()) {
			if (u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	private User sessionUser(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String c : header.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.containsKey(kv[1])) {
						return users.get(sessions.get(kv[1]));
					}
				}
			}
		}
		return null;
	}

	private void message(int uid, String from, String text) {
		Message m = new Message();
		m.id = nextId++;
		m.uid = uid;
		m.from = from;
		m.text = text;
		m.dateline = now();
		messages.add(m);
	}

	/**
	 * The user's messages, newest first, ten at a time; from = older than that id.
	 */
	private Map<String, Object> messageList(User user, int from) {
		List<Object> list = new ArrayList<Object>();
		for (int i = messages.size() - 1; i >= 0 && list.size() < 10; i--) {
			Message m = messages.get(i);
			if (m.uid == user.id && (from <= 0 || m.id < from)) {
				list.add(obj("id", m.id, "message", m.text, "msgfrom", m.from, "dateline", m.dateline));
			}
		}
		return obj("code", 1, "value", obj("messages", list));
	}

	/* ------------------------------ files and manuscripts ------------------------------ */

	private Attach store(User user, Request req) throws IOException {
		if (req.file == null) {
			return null;
		}
		Attach a = new Attach();
		a.id = nextId++;
		a.uid = user.id;
		String ext = req.fileName.contains(".") ? req.fileName.substring(req.fileName.lastIndexOf('.')) : "";
		a.file = a.id + ext.toLowerCase();
		Files.write(new File(dataDir, a.file).toPath(), req.file);
		a.type = req.has("type") ? req.get("type") : ext;
		a.description = req.get("description");
		a.creatTime = req.has("creat_time") ? Long.parseLong(req.get("creat_time")) : now();
		a.latitude = req.getInt("latitude");
		a.longitude = req.getInt("longitude");
		a.thumb = a.file;
		try {
			BufferedImage image = ImageIO.read(new File(dataDir, a.file));
			if (image != null) {
				a.width = image.getWidth();
				a.height = image.getHeight();
				int w = Math.min(200, a.width);
				int h = Math.max(1, a.height * w / a.width);
				BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				small.getGraphics().drawImage(image.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
				a.thumb = "t" + a.id + ".jpg";
				ImageIO.write(small, "jpg", new File(dataDir, a.thumb));
			}
		} catch (Exception e) {
			// not a picture: the file stands for its own thumbnail
		}
		attaches.put(a.id, a);
		return a;
	}

	private Map<String, Object> submit(User user, Request req) {
		Manuscript m = new Manuscript();
		m.id = nextId++;
		m.uid = user.id;
		m.title = req.get("title");
		m.content = req.get("content");
		m.city = req.get("city");
		m.town = req.get("town");
		m.typeid = req.getInt("typeid");
		m.anonymous = req.getInt("anonymous");
		m.latitude = req.getInt("latitude");
		m.longitude = req.getInt("longitude");
		m.adddate = req.has("date") ? Long.parseLong(req.get("date")) : now();
		for (String rid : req.get("annex").split(",")) {
			Attach a = rid.trim().length() > 0 ? attaches.get(Integer.parseInt(rid.trim())) : null;
			if (a != null && a.uid == user.id) {
				m.annex.add(a.id);
			}
		}
		if (m.title.length() == 0 || (m.content.length() == 0 && m.annex.isEmpty())) {
			return obj("code", 0, "value", obj("msg", "稿件不完整"));
		}
		m.status = 1;
		manuscripts.put(m.id, m);
		return obj("code", 1, "value", obj("id", m.id));
	}

	private Map<String, Object> states(User user, String ids) {
		List<Object> list = new ArrayList<Object>();
		for (String id : ids.split(",")) {
			Manuscript m = id.trim().length() > 0 ? manuscripts.get(Integer.parseInt(id.trim())) : null;
			if (m == null || m.uid != user.id) {
				continue;
			}
			List<Object> files = new ArrayList<Object>();
			int fileStatus = m.status == -1 ? -1 : m.status >= 2 ? 3 : 2;
			for (int rid : m.annex) {
				files.add(obj("id", rid, "status", fileStatus, "msg", m.status == -1 ? m.msg : ""));
			}
			list.add(obj("id", m.id, "status", m.status, "content", files));
		}
		return obj("code", 1, "values", obj("statues", list));
	}

	/**
	 * Recommended manuscripts, newest first; after_id = older than that id; typeid 0 = all.
	 */
	private Map<String, Object> square(Request req) {
		int after = req.getInt("after_id");
		int num = req.has("num") ? req.getInt("num") : 20;
		int type = req.getInt("typeid");
		List<Manuscript> all = new ArrayList<Manuscript>(manuscripts.values());
		List<Object> list = new ArrayList<Object>();
		for (int i = all.size() - 1; i >= 0 && list.size() < num; i--) {
			Manuscript m = all.get(i);
			if (m.status == 3 && (after <= 0 || m.id < after) && (type == 0 || m.typeid == type)) {
				Attach cover = null;
				for (int rid : m.annex) {
					Attach a = attaches.get(rid);
					if (cover == null && a.width > 0) {
						cover = a;
					}
				}
				list.add(obj("id", "" + m.id, "title", m.title, "username", author(m), "adddate", "" + m.adddate,
						"imgsrc", cover == null ? "" : base + "/files/" + cover.thumb, "comments",
						"" + commentsOf(m.id).size(), "width", "" + (cover == null ? 0 : cover.width), "height",
						"" + (cover == null ? 0 : cover.height)));
			}
		}
		return obj("code", 1, "value", obj("content", list));
	}

	private Map<String, Object> manuscript(int id) {
		Manuscript m = manuscripts.get(id);
		if (m == null) {
			return obj("code", 0, "value", obj("msg", "稿件不存在"));
		}
		List<Object> attach = new ArrayList<Object>();
		for (int rid : m.annex) {
			Attach a = attaches.get(rid);
			attach.add(obj("type", a.type, "filesrc", base + "/files/" + a.file, "thumb", base + "/files/" + a.thumb,
					"description", a.description, "address", m.city + m.town, "creat_time", a.creatTime));
		}
		return obj("code", 1, "value", obj("content", obj("id", m.id, "username", author(m), "title", m.title,
				"cityname", m.city, "townname", m.town, "content", m.content, "adddate", m.adddate, "comments",
				"" + commentsOf(m.id).size()), "attach", attach));
	}

	private String author(Manuscript m) {
		return m.anonymous == 1 ? "匿名" : users.get(m.uid).name;
	}

	/* ------------------------------ comments ------------------------------ */

	private List<Comment> commentsOf(int tid) {
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments) {
			if (c.tid == tid) {
				list.add(c);
			}
		}
		return list;
	}

	private Map<String, Object> submitComment(User user, Request req) {
		Manuscript m = manuscripts.get(req.getInt("tid"));
		if (m == null || req.get("content").trim().length() == 0) {
			return obj("code", 0, "value", obj("msg", "评论失败"));
		}
		Comment c = new Comment();
		c.id = nextId++;
		c.tid = m.id;
		c.uid = user.id;
		c.toid = req.getInt("toid");
		c.content = req.get("content");
		c.dateline = now();
		comments.add(c);
		return obj("code", 1, "value", obj("id", c.id));
	}

	/**
	 * Newest first. refreshid: all newer than it; from: num older than it; else the newest num.
	 */
	private Map<String, Object> commentList(Request req) {
		List<Comment> all = commentsOf(req.getInt("tid"));
		int num = req.has("num") ? req.getInt("num") : Integer.MAX_VALUE;
		int refresh = req.getInt("refreshid");
		int from = req.getInt("from");
		List<Object> list = new ArrayList<Object>();
		for (int i = all.size() - 1; i >= 0 && list.size() < num; i--) {
			Comment c = all.get(i);
			if ((req.has("refreshid") && c.id <= refresh) || (from > 0 && c.id >= from)) {
				continue;
			}
			User u = users.get(c.uid);
			User to = users.get(c.toid);
			list.add(obj("id", c.id, "tid", c.tid, "content", c.content, "uid", c.uid, "username", u.name, "avatar", u.avatar,
					"toid", c.toid, "tousername", to == null ? "" : to.name, "toavatar", to == null ? "" : to.avatar,
					"dateline", c.dateline));
		}
		return obj("code", 1, "value", list);
	}

	/* ------------------------------ admin, for tests and tries ------------------------------ */

	/**
	 * review?id=&status=2|-1|3[&msg=]: pass, reject or recommend a manuscript, telling its author;
	 * message?username=&text=: send a message; user?username=&field2=: set an identity;
	 * version?code=&name=&notes=: publish an app version; installs?uid=: how often that install
	 * was reported; busy?api=: that api's next call gets an error reply.
	 */
	private Map<String, Object> admin(String action, Request req) {
		if (action.equals("review")) {
			Manuscript m = manuscripts.get(req.getInt("id"));
			if (m == null) {
				return obj("code", 0);
			}
			m.status = req.getInt("status");
			m.msg = req.get("msg");
			String state = m.status == -1 ? "被驳回：" + m.msg : m.status == 3 ? "已推荐到广场" : "已通过审核";
			message(m.uid, "审核", "你的稿件《" + m.title + "》" + state);
			return obj("code", 1);
		} else if (action.equals("message")) {
			User u = findUser(req.get("username"));
			if (u == null) {
				return obj("code", 0);
			}
			message(u.id, req.has("from") ? req.get("from") : "系统消息", req.get("text"));
			return obj("code", 1);
		} else if (action.equals("user")) {
			User u = findUser(req.get("username"));
			if (u == null) {
				return obj("code", 0);
			}
			u.field2 = req.get("field2");
			return obj("code", 1);
		} else if (action.equals("installs")) {
			Integer count = installs.get(req.get("uid"));
			return obj("code", 1, "value", count == null ? 0 : count);
		} else if (action.equals("busy")) {
			busy = req.get("api");
			return obj("code", 1);
		} else if (action.equals("version")) {
			seed.versionCode = req.getInt("code");
			seed.versionName = req.get("name");
			seed.updateNotes = req.get("notes");
			return obj("code", 1);
		}
		return obj("code", 0);
	}

	/* ------------------------------ helpers ------------------------------ */

	private String noticeImage() throws IOException {
		File f = new File(dataDir, "notice.png");
		if (!f.exists()) {
			// a plain banner in the notice's colour
			BufferedImage image = new BufferedImage(480, 120, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics g = image.getGraphics();
			g.setColor(new java.awt.Color(seed.noticeColor));
			g.fillRect(0, 0, 480, 120);
			ImageIO.write(image, "png", f);
		}
		return f.getName();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
				: n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	static String toJson(Object o) {
		if (o == null) {
			return "null";
		} else if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append(toJson(e.getKey())).append(':').append(toJson(e.getValue()));
			}
			return sb.append('}').toString();
		} else if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) o) {
				sb.append(sb.length() > 1 ? "," : "").append(toJson(item));
			}
			return sb.append(']').toString();
		} else if (o instanceof Number || o instanceof Boolean) {
			return o.toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char c : o.toString().toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	private static void json(HttpExchange ex, Map<String, Object> body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/* ------------------------------ state ------------------------------ */

	static class User {
		int id;
		String name, password, email, appkey = "";
		String field2 = "拍客", realname = "", medals = "新手", company = "", lanmu = "", qq = "", mobile = "",
				sightml = "", avatar = "";
		int gender;
	}

	static class Message {
		int id, uid;
		String from, text;
		long dateline;
	}

	static class Attach {
		int id, uid, latitude, longitude, width, height;
		String type, file, thumb, description;
		long creatTime;
	}

	static class Manuscript {
		int id, uid, typeid, anonymous, status, latitude, longitude;
		String title, content, city, town, msg = "";
		long adddate;
		List<Integer> annex = new ArrayList<Integer>();
	}

	static class Comment {
		int id, tid, uid, toid;
		String content;
		long dateline;
	}

	/**
	 * The query, a form body or multipart parts: texts by name, one file.
	 */
	static class Request {
		final Map<String, String> params = new HashMap<String, String>();
		byte[] file;
		String fileName = "";

		Request(HttpExchange ex) throws IOException {
			parse(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = readAll(ex.getRequestBody());
			if (type == null || body.length == 0) {
				return;
			}
			if (type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.ISO_8859_1));
			} else if (type.startsWith("multipart/form-data")) {
				multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]);
			}
		}

		boolean has(String name) {
			return params.containsKey(name);
		}

		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		int getInt(String name) {
			try {
				return Integer.parseInt(get(name).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		private void parse(String s) throws IOException {
			if (s == null || s.length() == 0) {
				return;
			}
			for (String pair : s.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "utf-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
			}
		}

		private void multipart(byte[] body, String boundary) {
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delimiter, 0);
			while (pos >= 0) {
				int start = pos + delimiter.length + 2; // after CRLF
				int next = indexOf(body, delimiter, start);
				if (next < 0) {
					break;
				}
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
				String name = attribute(headers, "name");
				String fileName = attribute(headers, "filename");
				if (fileName != null) {
					file = content;
					this.fileName = fileName;
				} else if (name != null) {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next;
			}
		}

		private static String attribute(String headers, String key) {
			int i = headers.indexOf(" " + key + "=\"");
			if (i < 0) {
				i = headers.indexOf(";" + key + "=\"");
			}
			if (i < 0) {
				return null;
			}
			int start = i + key.length() + 3;
			return headers.substring(start, headers.indexOf('"', start));
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
