/*
 * Replacement for the app's backend (not available): an HTTP server on the JDK's
 * com.sun.net.httpserver that answers every call the app makes (see shared/API.md), written from how
 * the app calls and parses them. No dependencies. It serves any Host header: the hosts file
 * stubs/hosts maps api.server.example, img.server.example and cdn.sample-host.example to 127.0.0.1.
 *
 * Public API for tests (the server is in-process, state is one store per JVM):
 *   BackendServer.start(port)       binds 127.0.0.1:port (the app's URLs carry no port: real runs use
 *                                   80); a second start on a running port returns the running server
 *   server.stop(), server.port()
 *   BackendServer.main(args)        port 80, or args[0]
 *   serverVersion / validVersion    what misc/token.do offers (default 1 = the app's versionCode, so
 *                                   no upgrade); also -Dstubserver.version / -Dstubserver.validVersion,
 *                                   or setServerVersion(int) / setValidVersion(int)
 *   lastCode(tel)                   last SMS code "sent" to tel (4 digits; 6 for order payment)
 *   newKey()                        a valid key, as misc/token.do issues
 *   member(tel)                     the member with that phone as JSON, or null
 *   members(), orders(memberId), accounts(memberId), coupons(memberId)
 *                                   JSON arrays as the app gets them (memberId null: all)
 *   order(id)                       one order as JSON, or null
 *   gateEnter(orderId[, time]) / gateExit(orderId[, time])
 *                                   the parking gate (also GET /rtpi-service/gate/enter.do?id=&time=
 *                                   and gate/exit.do, no key): 0 -> 3 entered, 3 -> 4 exited (payment
 *                                   waiting) or 5 done when paid ahead; returns the order JSON, throws
 *                                   IllegalStateException with the refusal text
 *   confirmAlipayBind(bindUrl[, account])
 *                                   what the Alipay bind page's confirm link does; returns the account
 *   reset()                         forgets members, orders, codes, keys ... and reloads data.txt
 *
 * Calls: paths under /rtpi-service/ as in API.md, plus memberPay/bindUrl.do (Alipay bind URL, plain
 * text), memberBook/payNotify.do (id, tel: 6-digit code), memberBook/pay.do (id, code: order),
 * memberPay/bindConfirm.do (the bind page's confirm: 302 to qibutingche://bind/success), static/...
 * (start.png, ad1..3.png, app-update.apk), page/NAME.html, and /images/... for the ad dialog's CDN.
 * Parameters come from the query string and a urlencoded or multipart body alike, repeats kept.
 * Errors: 400 missing parameter, 422/423 bad key, 430 no such object, 450 refused with the
 * URL-encoded UTF-8 text in the Message header; the body of an error repeats the text (Volley's
 * HurlStack fails on an error reply without a body: "Content has not been provided").
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackendServer {
	/** The version misc/token.do offers; above the app's versionCode (1) the app offers an upgrade. */
	public static volatile int serverVersion = Integer.getInteger("stubserver.version", 1);
	/** Installed versions below this one must upgrade (the dialog's second button exits). */
	public static volatile int validVersion = Integer.getInteger("stubserver.validVersion", 1);

	static final Store STORE = new Store();
	private static final Map<Integer, BackendServer> RUNNING = new HashMap<>();
	private static final String PREFIX = "/rtpi-service/";

	private final HttpServer http;
	private final ExecutorService pool;
	private final int port;

	private BackendServer(HttpServer http, ExecutorService pool, int port) {
		this.http = http;
		this.pool = pool;
		this.port = port;
	}

	/** Starts the server on 127.0.0.1:port, or returns the one already running there. */
	public static synchronized BackendServer start(int port) {
		BackendServer running = RUNNING.get(port);
		if (running != null) return running;
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("backend.ip", "127.0.0.1")), port), 64);
			AtomicInteger n = new AtomicInteger();
			ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
				Thread t = new Thread(r, "stubserver-" + port + "-" + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
			BackendServer s = new BackendServer(http, pool, http.getAddress().getPort());
			http.createContext("/", s::handle);
			http.setExecutor(pool);
			http.start();
			RUNNING.put(port, s);
			if (port != s.port) RUNNING.put(s.port, s);
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
		}
	}

	public void stop() {
		synchronized (BackendServer.class) {
			RUNNING.values().removeIf(s -> s == this);
		}
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return port;
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("Backend replacement listening on 127.0.0.1:" + port);
	}

	// ---------------------------------------------------------------- static accessors for tests

	public static void setServerVersion(int version) {
		serverVersion = version;
	}

	public static void setValidVersion(int version) {
		validVersion = version;
	}

	public static String lastCode(String tel) {
		return STORE.lastCode(tel);
	}

	public static String newKey() {
		return STORE.issueKey();
	}

	public static String member(String tel) {
		return STORE.memberJsonByTel(tel);
	}

	public static String members() {
		return STORE.dump("members", null);
	}

	public static String orders(String memberId) {
		return STORE.dump("orders", memberId);
	}

	public static String accounts(String memberId) {
		return STORE.dump("accounts", memberId);
	}

	public static String coupons(String memberId) {
		return STORE.dump("coupons", memberId);
	}

	public static String order(String id) {
		return STORE.orderJson(id);
	}

	public static String gateEnter(String orderId) {
		return gateEnter(orderId, null);
	}

	public static String gateEnter(String orderId, Long time) {
		try {
			return STORE.gateEnter(orderId, time);
		} catch (Store.ApiError e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public static String gateExit(String orderId) {
		return gateExit(orderId, null);
	}

	public static String gateExit(String orderId, Long time) {
		try {
			return STORE.gateExit(orderId, time);
		} catch (Store.ApiError e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public static String confirmAlipayBind(String bindUrl) {
		return confirmAlipayBind(bindUrl, null);
	}

	/** bindUrl: the text memberPay/bindUrl.do returned (or just its token). */
	public static String confirmAlipayBind(String bindUrl, String account) {
		String token = bindUrl.contains("token=") ? bindUrl.substring(bindUrl.indexOf("token=") + 6) : bindUrl;
		try {
			return Store.json(STORE.alipayConfirm(token, account)).toString();
		} catch (Store.ApiError e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public static void reset() {
		STORE.reset();
	}

	// ---------------------------------------------------------------- parameters

	record Upload(String filename, String contentType, byte[] data) {
	}

	/** Query string and body parameters, repeats kept in order; uploaded files of a multipart body. */
	static final class Params {
		final Map<String, List<String>> values = new LinkedHashMap<>();
		final Map<String, Upload> files = new LinkedHashMap<>();

		void add(String name, String value) {
			values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}

		List<String> all(String name) {
			return values.getOrDefault(name, List.of());
		}

		boolean has(String name) {
			return values.containsKey(name);
		}

		/** First value trimmed, "" when absent. */
		String trimmed(String name) {
			List<String> v = all(name);
			return v.isEmpty() ? "" : v.get(0).trim();
		}

		/** First non-blank value trimmed, or null. */
		String opt(String name) {
			for (String v : all(name)) if (!v.trim().isEmpty()) return v.trim();
			return null;
		}

		/** First non-blank value trimmed; 400 when there is none. */
		String req(String name) {
			String v = opt(name);
			if (v == null) throw Store.missing(name);
			return v;
		}

		void addEncoded(String raw) {
			if (raw == null || raw.isEmpty()) return;
			for (String pair : raw.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					add(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					add(name, value);
				}
			}
		}

		static Params parse(String rawQuery, String contentType, byte[] body) {
			Params p = new Params();
			p.addEncoded(rawQuery);
			String type = contentType == null ? "" : contentType.toLowerCase();
			if (type.startsWith("multipart/form-data")) {
				p.addMultipart(contentType, body);
			} else if (body.length > 0 && (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded"))) {
				p.addEncoded(new String(body, StandardCharsets.UTF_8));
			}
			return p;
		}

		private void addMultipart(String contentType, byte[] body) {
			String boundary = null;
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
			}
			if (boundary == null) return;
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing
				if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
				int next = indexOf(body, delim, start);
				if (next < 0) break;
				int end = next;
				if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
				part(Arrays.copyOfRange(body, start, Math.max(start, end)));
				pos = next;
			}
		}

		private void part(byte[] part) {
			int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			if (split < 0) return;
			String headers = new String(part, 0, split, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(part, split + 4, part.length);
			String name = null, filename = null, type = null;
			for (String h : headers.split("\r\n")) {
				String lower = h.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					name = attribute(h, "name");
					filename = attribute(h, "filename");
				} else if (lower.startsWith("content-type:")) {
					type = h.substring(13).trim();
				}
			}
			if (name == null) return;
			if (filename != null) files.put(name, new Upload(filename, type, content));
			else add(name, new String(content, StandardCharsets.UTF_8));
		}

		private static String attribute(String header, String attr) {
			for (String piece : header.split(";")) {
				piece = piece.trim();
				if (piece.startsWith(attr + "=")) {
					String v = piece.substring(attr.length() + 1);
					return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
				}
			}
			return null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer:
			for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
				return i;
			}
			return -1;
		}
	}

	// ---------------------------------------------------------------- HTTP

	record Reply(int status, String type, byte[] body, Map<String, String> headers) {
		static Reply json(String s) {
			return new Reply(200, "application/json;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8), Map.of());
		}

		static Reply text(String s) {
			return new Reply(200, "text/plain;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8), Map.of());
		}

		static Reply html(String s) {
			return new Reply(200, "text/html;charset=UTF-8", s.getBytes(StandardCharsets.UTF_8), Map.of());
		}

		static Reply bytes(String type, byte[] b) {
			return new Reply(200, type, b, Map.of());
		}
	}

	private void handle(HttpExchange ex) {
		try (ex) {
			Reply reply;
			try {
				byte[] body = ex.getRequestBody().readAllBytes();
				URI uri = ex.getRequestURI();
				Params p = Params.parse(uri.getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
				reply = route(uri.getPath(), p);
			} catch (Store.ApiError e) {
				reply = new Reply(e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8),
						Map.of("Message", URLEncoder.encode(e.getMessage(), StandardCharsets.UTF_8)));
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = new Reply(500, null, new byte[0], Map.of("Message",
						URLEncoder.encode("服务器错误: " + e, StandardCharsets.UTF_8)));
			}
			send(ex, reply);
		} catch (IOException e) {
			// the client went away
		}
	}

	private static void send(HttpExchange ex, Reply r) throws IOException {
		if (r.type() != null) ex.getResponseHeaders().set("Content-Type", r.type());
		r.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		if (r.body().length == 0 || head) {
			ex.sendResponseHeaders(r.status(), -1);
		} else {
			ex.sendResponseHeaders(r.status(), r.body().length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.body());
			}
		}
	}

	private static Reply route(String path, Params p) {
		if (path.startsWith("/images/")) return Reply.bytes("image/png", Images.any(path));
		if (!path.startsWith(PREFIX)) throw new Store.ApiError(404, "没有这个地址 " + path);
		String call = path.substring(PREFIX.length());

		// no key: the token call, static files and pages, the bind page's confirm, the parking gate
		if (call.startsWith("static/")) return staticFile(call.substring(7));
		if (call.startsWith("page/")) return page(call.substring(5), p);
		switch (call) {
			case "misc/token.do":
				return Reply.json(STORE.token(p));
			case "memberPay/bindConfirm.do": {
				Store.Account a = STORE.alipayConfirm(p.opt("token"), p.opt("account"));
				String back = Store.APP_SCHEME_BACK + "?id=" + a.id + "&type=alipay";
				return new Reply(302, "text/html;charset=UTF-8", Store.page("授权成功",
						"<p>支付宝账号已绑定。</p><p><a id=\"back\" href=\"" + back + "\">返回应用</a></p>")
						.getBytes(StandardCharsets.UTF_8), Map.of("Location", back));
			}
			case "gate/enter.do":
				return Reply.json(STORE.gateEnter(p.req("id"), gateTime(p)));
			case "gate/exit.do":
				return Reply.json(STORE.gateExit(p.req("id"), gateTime(p)));
			default:
		}

		// the image server: same path as the lot call, with type=photo and the app's image key
		if (call.equals("parking") && "photo".equals(p.opt("type"))) {
			STORE.checkImageKey(p.opt("key"));
			Store.Lot lot;
			synchronized (STORE) {
				lot = STORE.lot(p.req("id"));
			}
			return Reply.bytes("image/png", Images.lotPhoto(lot.id, "1".equals(p.opt("thumbnail"))));
		}

		STORE.checkKey(p.opt("key"));
		return switch (call) {
			case "misc/deviceToken.do" -> Reply.json(STORE.deviceToken(p));
			case "member/register.do" -> Reply.json(STORE.register(p));
			case "member/activate.do" -> Reply.json(STORE.activate(p));
			case "member/find.do" -> Reply.json(STORE.find(p));
			case "member/update.do" -> Reply.json(STORE.update(p));
			case "member/updateNotify.do" -> Reply.json(STORE.updateNotify(p));
			case "member/getIcon.do" -> {
				Object[] icon = STORE.icon(p);
				yield Reply.bytes((String) icon[0], (byte[]) icon[1]);
			}
			case "member/updateIcon.do" -> Reply.json(STORE.updateIcon(p));
			case "parking" -> {
				String out = STORE.parking(p);
				yield out.startsWith("[") ? Reply.json(out) : Reply.text(out);
			}
			case "merchantServe/find.do" -> Reply.json(STORE.merchantServe(p));
			case "memberBook/update.do" -> Reply.json(STORE.bookUpdate(p));
			case "memberBook/list.do" -> Reply.json(STORE.bookList(p));
			case "memberBook/cancel.do" -> Reply.json(STORE.bookCancel(p));
			case "memberBook/payNotify.do" -> Reply.json(STORE.payNotify(p));
			case "memberBook/pay.do" -> Reply.json(STORE.pay(p));
			case "memberCoupon/list.do" -> Reply.json(STORE.couponList(p));
			case "memberCoupon/activate.do" -> Reply.json(STORE.couponActivate(p));
			case "memberCoupon/move.do" -> Reply.json(STORE.couponMove(p));
			case "memberPay/list.do" -> Reply.json(STORE.accountList(p));
			case "memberPay/bind.do" -> Reply.json(STORE.bind(p));
			case "memberPay/unbind.do" -> Reply.json(STORE.unbind(p));
			case "memberPay/bindNotify.do" -> Reply.json(STORE.bindNotify(p));
			case "memberPay/bindUrl.do" -> Reply.text(STORE.bindUrl(p));
			case "memberMessage/list.do" -> Reply.json(STORE.messageList(p));
			default -> throw new Store.ApiError(404, "没有这个接口 " + call);
		};
	}

	private static Long gateTime(Params p) {
		String t = p.opt("time");
		return t == null ? null : Store.parseDateTime("time", t);
	}

	private static Reply staticFile(String name) {
		if (name.equals("start.png")) return Reply.bytes("image/png", Images.start());
		if (name.matches("ad\\d+\\.png")) return Reply.bytes("image/png", Images.ad(name));
		if (name.equals("icon-default.png")) return Reply.bytes("image/png", Images.defaultIcon());
		if (name.endsWith(".apk")) return Reply.bytes("application/vnd.android.package-archive", Images.apk());
		throw new Store.ApiError(404, "没有这个文件 " + name);
	}

	private static Reply page(String file, Params p) {
		String name = file.endsWith(".html") ? file.substring(0, file.length() - 5) : file;
		if (name.equals("alipay-bind")) return Reply.html(STORE.alipayBindPage(p.opt("token")));
		String html = STORE.namedPage(name);
		if (html == null) throw new Store.ApiError(404, "没有这个页面 " + file);
		return Reply.html(html);
	}
}
