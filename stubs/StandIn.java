/*
 * StandIn: a stand-in for the platform's servers the app calls (sign-in, EAP, mail, 3g service,
 * ai upload), for tests and local runs. It is a stand-in, not the real thing: it answers only the
 * calls the app makes (README, "The stand-in servers"), computed from what it is sent and from the files
 * next to it (users.properties, version.properties, files/).
 *
 * Run from the project root: java stubs/StandIn.java [stubs dir]   (JDK 17, no dependencies)
 * Ports on 127.0.0.1: 80 (eap / 3g.service / 3g.vendor by Host), 443 TLS (sso), 8002 (mail),
 * 12580 (ai). Prints "StandIn listening" once every port is bound; runs until killed.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandIn {
	static Path base, files, uploads;
	static final AtomicInteger seq = new AtomicInteger(), calSeq = new AtomicInteger();
	static final Map<String, String> tickets = new ConcurrentHashMap<>(), sessions = new ConcurrentHashMap<>();
	static final Set<String> fnumbers = ConcurrentHashMap.newKeySet();
	static final List<Ev> calendar = new ArrayList<>();
	static final List<String> MASTER = List.of("重要记事", "一般记事"), REMIND = List.of("邮件提醒", "短信提醒", "即时通讯提醒");
	static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("y-M-d H:m"), D = DateTimeFormatter.ofPattern("y-M-d");

	interface H { void handle(Req r) throws Exception; }
	record Part(String name, String file, byte[] data) {}

	public static void main(String[] args) throws Exception {
		base = Path.of(args.length > 0 ? args[0] : "stubs").toAbsolutePath().normalize();
		files = base.resolve("files");
		uploads = Files.createDirectories(base.resolve("uploads"));
		var pool = Executors.newCachedThreadPool();
		HttpsServer sso = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		sso.setHttpsConfigurator(new HttpsConfigurator(tls()));
		HttpServer[] servers = { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), sso,
				HttpServer.create(new InetSocketAddress("127.0.0.1", 8002), 0),
				HttpServer.create(new InetSocketAddress("127.0.0.1", 12580), 0) };
		H[] handlers = { StandIn::port80, StandIn::sso, StandIn::mail, StandIn::ai };
		for (int i = 0; i < servers.length; i++) {
			H h = handlers[i];
			servers[i].createContext("/", x -> serve(x, h));
			servers[i].setExecutor(pool);
			servers[i].start();
		}
		System.out.println("StandIn listening");
	}

	static SSLContext tls() throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(base.resolve("standin-keystore.p12"))) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), null, null);
		return c;
	}

	/** One request: decoded path, query and form/multipart fields merged in q, the raw body. */
	static final class Req {
		final HttpExchange x;
		final String path, raw, host;
		final byte[] body;
		final Map<String, String> q;
		final List<Part> parts;

		Req(HttpExchange x) throws IOException {
			this.x = x;
			path = x.getRequestURI().getPath();
			raw = x.getRequestURI().getRawPath();
			String h = x.getRequestHeaders().getFirst("Host");
			host = h == null ? "" : h.replaceAll(":\\d+$", "").toLowerCase();
			body = x.getRequestBody().readAllBytes();
			q = form(x.getRequestURI().getRawQuery());
			parts = multipart(x.getRequestHeaders().getFirst("Content-Type"), body);
			if (parts.isEmpty())
				q.putAll(form(new String(body, UTF_8)));
			for (Part p : parts)
				if (p.file() == null)
					q.put(p.name(), new String(p.data(), UTF_8));
		}

		String cookie(String name) {
			String c = x.getRequestHeaders().getFirst("Cookie");
			for (String kv : c == null ? new String[0] : c.split(";")) {
				int i = kv.indexOf('=');
				if (i > 0 && kv.substring(0, i).trim().equals(name))
					return kv.substring(i + 1).trim();
			}
			return null;
		}
	}

	static void serve(HttpExchange x, H h) {
		try {
			Req r = new Req(x);
			System.out.println(x.getRequestMethod() + " " + r.host + ":" + x.getLocalAddress().getPort() + " " + x.getRequestURI());
			if (r.path.startsWith("/files/"))
				file(r, files, r.path.substring(7));
			else
				h.handle(r);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				byte[] b = String.valueOf(e).getBytes(UTF_8);
				x.sendResponseHeaders(500, b.length);
				x.getResponseBody().write(b);
			} catch (Exception ignored) {
			}
		} finally {
			x.close();
		}
	}

	// ---- sso.vendor.example:443 ----
	static void sso(Req r) throws Exception {
		if (r.path.equals("/ssoAuth/remoteLogin")) {
			String u = r.q.getOrDefault("username", ""), p = r.q.getOrDefault("password", "");
			String[] e = user(u);
			boolean three = e != null && e.length > 2 && !e[2].isEmpty();
			if (e != null && p.equals(three ? e[2] : e[0])) {
				String t = "ST-" + seq.incrementAndGet();
				tickets.put(t, u);
				redirect(r, 303, "http://eap.vendor.example/bws/sso?ticket=" + t);
			} else if (three && p.equals(e[0]))
				send(r, 200, erroBack("请输入三重密码登录", 2));
			else
				send(r, 200, erroBack("用户名或密码错误", 1));
		} else if (r.path.equals("/ssoAuth/loginValidate") && r.q.containsKey("service"))
			redirect(r, 302, r.q.get("service"));
		else
			send(r, 404, "not found");
	}

	static String erroBack(String info, int code) {
		return "<cas:remoteErroBack><info value='" + info + "'></info><cas:code>" + code + "</cas:code></cas:remoteErroBack>";
	}

	/** users.properties: user=password[,mailPassword[,threePassword]]; read at each call. */
	static String[] user(String name) throws IOException {
		String v = props("users.properties").getProperty(name);
		return v == null ? null : v.split(",", -1);
	}

	static Properties props(String name) throws IOException {
		Properties p = new Properties();
		try (var in = Files.newBufferedReader(base.resolve(name), UTF_8)) {
			p.load(in);
		}
		return p;
	}

	// ---- port 80: eap.vendor.example, 3g.service.example, 3g.vendor.example (files only) ----
	static void port80(Req r) throws Exception {
		if (r.host.equals("eap.vendor.example"))
			eap(r);
		else if (r.host.equals("3g.service.example"))
			esion(r);
		else
			send(r, 404, "not found");
	}

	static void eap(Req r) throws Exception {
		String p = r.path;
		if (p.equals("/bws/sso")) {
			String u = tickets.remove(r.q.getOrDefault("ticket", ""));
			if (u == null) {
				send(r, 200, "用户未登录");
				return;
			}
			String sid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			sessions.put(sid, u);
			r.x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/bws");
			send(r, 200, "ok");
		} else if (p.startsWith("/bws/uploadSysFile.fetchTicket.bws")) {
			int i = p.indexOf(";jsessionid=");
			String sid = i < 0 ? "" : p.substring(i + 12);
			send(r, 200, sessions.containsKey(sid) ? "<proxyTicket>PT-" + seq.incrementAndGet() + "</proxyTicket>" : "用户未登录");
		} else if (p.equals("/") && r.q.containsKey("__body")) {
			levelCheck(r);
		} else if (r.raw.startsWith("/http")) { // MailGetTicket + encoded mail login address
			send(r, 200, "<proxyTicket>PT-" + seq.incrementAndGet() + "</proxyTicket>");
		} else if (p.endsWith("/qdh-tabulate/bizFunction.fetch.bws")) {
			String n = "YJFK" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", seq.incrementAndGet());
			fnumbers.add(n);
			send(r, 200, js(Map.of("succeed", true, "dataPack", Map.of("rows", List.of(Map.of("FNUMBER", n))))));
		} else if (p.endsWith("/botyjfkfunc-tabulate/bizFunction.update.bws")) {
			boolean ok = false;
			try {
				Map<?, ?> pack = (Map<?, ?>) ((List<?>) ((Map<?, ?>) J.parse(r.q.get("__body"))).get("dataPacks")).get(0);
				Map<?, ?> row = (Map<?, ?>) ((List<?>) pack.get("rows")).get(0);
				ok = fnumbers.remove(String.valueOf(row.get("FNUMBER")));
				if (ok) {
					Files.writeString(uploads.resolve("feedback.log"), js(row) + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					System.out.println("feedback row: " + js(row));
				}
			} catch (RuntimeException e) {
				System.out.println("feedback body does not parse: " + e);
			}
			send(r, 200, "{\"succeed\":" + ok + "}");
		} else if (p.equals("/bws/upload")) {
			List<Object> names = new ArrayList<>();
			for (Part part : r.parts)
				if (part.file() != null)
					names.add(store(part));
			send(r, 200, js(Map.of("succeed", !names.isEmpty(), "files", names)));
		} else
			send(r, 404, "not found");
	}

	/** __body {'method':'levelCheck','ps':{'password':{'value':MD5}}}: a configured mail password's upper-case MD5? */
	static void levelCheck(Req r) throws Exception {
		Map<?, ?> b = (Map<?, ?>) J.parse(r.q.get("__body"));
		Object v = ((Map<?, ?>) ((Map<?, ?>) b.get("ps")).get("password")).get("value");
		boolean ok = false;
		if ("levelCheck".equals(b.get("method")))
			for (Object u : props("users.properties").values()) {
				String[] e = u.toString().split(",", -1);
				ok |= e.length > 1 && !e[1].isEmpty() && md5(e[1]).equals(v);
			}
		send(r, 200, "succeed:" + ok);
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
			b.append(String.format("%02X", x));
		return b.toString();
	}

	// ---- 3g.service.example: POST /Esion/<method>?p=<json> ----
	static void esion(Req r) throws Exception {
		String m = r.path.startsWith("/Esion/") ? r.path.substring(7) : "";
		Map<?, ?> p = (Map<?, ?>) J.parse(r.q.getOrDefault("p", "{}"));
		if (m.equals("GetVer")) {
			Properties v = props("version.properties");
			send(r, 200, js(Map.of("FVer", v.getProperty("FVer"), "FUrl", "http://3g.vendor.example/files/" + v.getProperty("apk"))));
		} else if (m.equals("androidphone")) {
			System.out.println("login note: " + js(p));
			send(r, 200, "ok");
		} else if (m.equals("checkForGuidePages")) {
			Set<String> have = new HashSet<>(Arrays.asList(String.valueOf(p.get("FGtype")).split("/")));
			TreeMap<Integer, Path> zips = new TreeMap<>();
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(files, "guide*.zip")) {
				for (Path f : ds) {
					Matcher g = Pattern.compile("guide(\\d+)\\.zip").matcher(f.getFileName().toString());
					if (g.matches() && Integer.parseInt(g.group(1)) >= 4)
						zips.put(Integer.parseInt(g.group(1)), f);
				}
			}
			List<Object> pages = new ArrayList<>();
			for (var z : zips.entrySet()) {
				String size = String.valueOf(Files.size(z.getValue()));
				if (have.contains(z.getKey() + "." + size))
					continue;
				StringJoiner names = new StringJoiner("/");
				try (ZipFile zf = new ZipFile(z.getValue().toFile())) {
					for (ZipEntry e : Collections.list(zf.entries()))
						if (!e.isDirectory())
							names.add(e.getName());
				}
				pages.add(Map.of("FGtype", String.valueOf(z.getKey()), "FName", names.toString(), "FStats", size,
						"FUrl", "http://eap.vendor.example/files/" + z.getValue().getFileName()));
			}
			send(r, 200, js(Map.of("guidepages", pages)));
		} else
			send(r, 404, "not found");
	}

	// ---- mail.vendor.example:8002 ----
	static void mail(Req r) throws Exception {
		if (r.path.equals("/webmail/login.do") && r.q.containsKey("key")) {
			// key = base64("userid,yyyyMMdd"); a '+' may arrive decoded as a space
			String k = new String(Base64.getDecoder().decode(r.q.get("key").replace(' ', '+')), UTF_8);
			r.x.getResponseHeaders().add("Set-Cookie", "uid=" + k.split(",")[0] + "; Path=/");
			send(r, 200, "ok");
		} else if (r.path.equals("/webmail/calendar/calendar.do")) {
			synchronized (calendar) {
				calendar(r);
			}
		} else if (r.path.equals("/webmail/file.do") && "getEapAudioFilePath".equals(r.q.get("method"))) {
			String c = r.q.getOrDefault("file", "");
			Path f = files.resolve(c).normalize();
			if (!c.isEmpty() && f.getParent().equals(files) && Files.isRegularFile(f))
				send(r, 200, js(Map.of("fileName", "/files/" + c)));
			else
				send(r, 404, "not found");
		} else
			send(r, 404, "not found");
	}

	/** One schedule of the mail calendar; owner is the uid cookie that made it. */
	static final class Ev {
		int id, masterId, remindMode, category;
		String owner, subject = "", location = "", description = "", attendees = "";
		boolean allDay;
		long start, end, up;

		Map<String, Object> json() {
			Map<String, Object> j = new LinkedHashMap<>();
			j.put("id", id);
			j.put("subject", subject);
			j.put("location", location);
			j.put("description", description);
			j.put("attendees", attendees);
			j.put("allDayEvent", allDay);
			j.put("masterId", masterId);
			j.put("remindMode", remindMode);
			j.put("category", category);
			j.put("upAccount", owner);
			j.put("startTime", Map.of("time", start));
			j.put("endTime", Map.of("time", end));
			j.put("upTime", Map.of("time", up));
			return j;
		}
	}

	static long ms(String dateTime) {
		return LocalDateTime.parse(dateTime.trim(), DT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	static Ev find(String uid, String id) {
		for (Ev e : calendar)
			if (String.valueOf(e.id).equals(id) && e.owner.equals(uid))
				return e;
		return null;
	}

	static void calendar(Req r) throws Exception {
		String uid = r.cookie("uid"), m = r.q.getOrDefault("method", "");
		Map<String, String> q = r.q;
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("success", true);
		try {
			if (uid == null || uid.isEmpty())
				throw new IllegalStateException("用户未登录");
			switch (m) {
			case "quickAddPersonalCal" -> {
				Ev e = new Ev();
				e.id = calSeq.incrementAndGet();
				e.owner = uid;
				e.subject = q.getOrDefault("CalendarTitle", "");
				e.start = ms(q.get("CalendarStartTime"));
				e.end = ms(q.get("CalendarEndTime"));
				e.allDay = "1".equals(q.get("IsAllDayEvent")) || "true".equalsIgnoreCase(q.get("IsAllDayEvent"));
				e.up = System.currentTimeMillis();
				calendar.add(e);
				a.put("data", e.id);
			}
			case "SaveCalendar" -> {
				Ev e = find(uid, q.get("id"));
				if (e == null)
					throw new IllegalStateException("日程不存在");
				long start = ms(q.get("stpartdate") + " " + q.get("stparttime")), end = ms(q.get("etpartdate") + " " + q.get("etparttime"));
				e.subject = q.getOrDefault("subject", "");
				e.category = Integer.parseInt(q.getOrDefault("colorvalue", "0"));
				e.start = start;
				e.end = end;
				e.allDay = "true".equalsIgnoreCase(q.get("IsAllDayEvent")) || "1".equals(q.get("IsAllDayEvent"));
				e.masterId = MASTER.indexOf(q.get("masterId"));
				e.location = q.getOrDefault("location", "");
				e.remindMode = REMIND.indexOf(q.get("remindMode"));
				e.attendees = q.getOrDefault("attendees", "");
				e.description = q.getOrDefault("description", "");
				e.up = System.currentTimeMillis();
			}
			case "quickDeletePersonalCal" -> {
				if (!calendar.remove(find(uid, q.get("calendarId"))))
					throw new IllegalStateException("日程不存在");
			}
			case "GetCalendarData", "GetPersonalCalViewData" -> {
				LocalDate d = LocalDate.parse(q.getOrDefault("showdate", ""), D);
				boolean month = "month".equals(q.get("viewtype"));
				LocalDate from = month ? d.withDayOfMonth(1) : d, to = month ? from.plusMonths(1) : d.plusDays(1);
				long f = from.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), t = to.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
				List<Object> list = new ArrayList<>();
				for (Ev e : calendar)
					if (e.owner.equals(uid) && e.start >= f && e.start < t)
						list.add(e.json());
				a.put(m.equals("GetCalendarData") ? "result" : "events", list);
			}
			default -> throw new IllegalStateException("未知方法 " + m);
			}
		} catch (RuntimeException e) {
			a.put("success", false);
			a.put("msg", e instanceof IllegalStateException ? e.getMessage() : String.valueOf(e));
		}
		send(r, 200, js(a));
	}

	// ---- ai.vendor.example:12580 ----
	static void ai(Req r) throws Exception {
		if (r.path.equals("/botAssist/upload.jsp")) {
			for (Part part : r.parts)
				if (part.file() != null) {
					send(r, 200, "success;" + store(part));
					return;
				}
			send(r, 400, "no file");
		} else if (r.path.startsWith("/botAssist/"))
			file(r, uploads, r.path.substring(11));
		else
			send(r, 404, "not found");
	}

	// ---- common ----
	static String store(Part p) throws IOException {
		String safe = p.file().replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
		Path f = Files.createTempFile(uploads, "u", "_" + safe);
		Files.write(f, p.data());
		System.out.println("stored " + f + " (" + p.data().length + " bytes)");
		return f.getFileName().toString();
	}

	/** A file of dir, honouring Range: bytes=N- with 206. */
	static void file(Req r, Path dir, String name) throws IOException {
		Path f = dir.resolve(name).normalize();
		if (name.isEmpty() || !f.getParent().equals(dir) || !Files.isRegularFile(f)) {
			send(r, 404, "not found");
			return;
		}
		long len = Files.size(f), from = 0;
		int code = 200;
		Headers h = r.x.getResponseHeaders();
		String range = r.x.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
		if (m.find()) {
			from = Long.parseLong(m.group(1));
			if (from >= len) {
				h.set("Content-Range", "bytes */" + len);
				r.x.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			h.set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
		}
		String type = URLConnection.guessContentTypeFromName(name);
		h.set("Content-Type", type == null ? "application/octet-stream" : type);
		h.set("Content-Disposition", "attachment; filename=" + f.getFileName());
		r.x.sendResponseHeaders(code, len - from == 0 ? -1 : len - from);
		try (InputStream in = Files.newInputStream(f); OutputStream o = r.x.getResponseBody()) {
			in.skipNBytes(from);
			in.transferTo(o);
		}
	}

	static void send(Req r, int code, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		r.x.getResponseHeaders().set("Content-Type", (body.startsWith("{") ? "application/json" : "text/html") + "; charset=UTF-8");
		r.x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = r.x.getResponseBody()) {
			o.write(b);
		}
	}

	static void redirect(Req r, int code, String location) throws IOException {
		r.x.getResponseHeaders().set("Location", location);
		r.x.sendResponseHeaders(code, -1);
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : s == null ? new String[0] : s.split("&")) {
			int i = kv.indexOf('=');
			try {
				if (!kv.isEmpty())
					m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			} catch (IllegalArgumentException ignored) {
			}
		}
		return m;
	}

	static List<Part> multipart(String type, byte[] body) {
		List<Part> out = new ArrayList<>();
		Matcher m = Pattern.compile("multipart/.*boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!m.find())
			return out;
		for (String p : new String(body, ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
			int i = p.indexOf("\r\n\r\n");
			if (i < 0)
				continue;
			String head = new String(p.substring(0, i).getBytes(ISO_8859_1), UTF_8), data = p.substring(i + 4);
			if (data.endsWith("\r\n"))
				data = data.substring(0, data.length() - 2);
			Matcher n = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			out.add(new Part(n.find() ? n.group(1) : "", f.find() ? f.group(1) : null, data.getBytes(ISO_8859_1)));
		}
		return out;
	}

	/** JSON text of Map / List / String / number / boolean / null. */
	static String js(Object o) {
		if (o instanceof String s) {
			StringBuilder b = new StringBuilder("\"");
			for (char c : s.toCharArray())
				b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			return b.append('"').toString();
		}
		StringJoiner j;
		if (o instanceof Map<?, ?> m) {
			j = new StringJoiner(",", "{", "}");
			for (var e : m.entrySet())
				j.add(js(String.valueOf(e.getKey())) + ":" + js(e.getValue()));
		} else if (o instanceof List<?> l) {
			j = new StringJoiner(",", "[", "]");
			for (Object e : l)
				j.add(js(e));
		} else
			return String.valueOf(o);
		return j.toString();
	}

	/** A small JSON reader (also takes the single-quoted strings of the levelCheck body). */
	static final class J {
		final String s;
		int i;

		J(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			J j = new J(s);
			Object v = j.val();
			j.ws();
			if (j.i != s.length())
				throw new IllegalArgumentException("JSON: text after the value at " + j.i);
			return v;
		}

		void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		char next() {
			ws();
			return s.charAt(i++);
		}

		Object val() {
			char c = next();
			if (c == '{' || c == '[') {
				Map<String, Object> m = new LinkedHashMap<>();
				List<Object> l = new ArrayList<>();
				ws();
				if (s.charAt(i) == (c == '{' ? '}' : ']')) {
					i++;
					return c == '{' ? m : l;
				}
				do {
					if (c == '[')
						l.add(val());
					else {
						ws();
						String k = str();
						if (next() != ':')
							throw new IllegalArgumentException("JSON: ':' expected at " + i);
						m.put(k, val());
					}
				} while (next() == ',');
				if (s.charAt(i - 1) != (c == '{' ? '}' : ']'))
					throw new IllegalArgumentException("JSON: bad end at " + i);
				return c == '{' ? m : l;
			}
			i--;
			if (c == '"' || c == '\'')
				return str();
			int st = i;
			while (i < s.length() && ",]}: \t\r\n".indexOf(s.charAt(i)) < 0)
				i++;
			String t = s.substring(st, i);
			return switch (t) {
			case "true" -> true;
			case "false" -> false;
			case "null" -> null;
			default -> new java.math.BigDecimal(t);
			};
		}

		String str() {
			char q = s.charAt(i++);
			if (q != '"' && q != '\'')
				throw new IllegalArgumentException("JSON: string expected at " + i);
			StringBuilder b = new StringBuilder();
			for (char c; (c = s.charAt(i++)) != q;) {
				if (c != '\\') {
					b.append(c);
					continue;
				}
				c = s.charAt(i++);
				switch (c) {
				case 'n' -> b.append('\n');
				case 't' -> b.append('\t');
				case 'r' -> b.append('\r');
				case 'b' -> b.append('\b');
				case 'f' -> b.append('\f');
				case 'u' -> {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				}
				default -> b.append(c);
				}
			}
			return b.toString();
		}
	}
}
