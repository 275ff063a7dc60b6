/*
 * Replacement for the app's backend (not available): its data and rules. Car parks, coupon codes,
 * broadcast messages, pages and the config come from data.txt; members, SMS codes, keys, accounts,
 * coupons, orders and icons live in memory while the server runs. Every public-facing operation is
 * synchronized on the store, so the HTTP threads and the test accessors see one consistent state.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class Store {
	static final String API = "http://api.server.example/rtpi-service";
	static final String IMG = "http://img.server.example/rtpi-service";
	/** Where the Alipay bind page sends the user back to the app. */
	static final String APP_SCHEME_BACK = "qibutingche://bind/success";
	/** The image key the app sends to the image server (MyApplication.img_key, never replaced). */
	static final String IMG_KEY = "YOUR_IMG_KEY";

	static final long MINUTE = 60_000L, DAY = 86_400_000L;
	static final long KEY_TTL = Long.getLong("stubserver.keyTtlMillis", DAY);
	static final long CODE_TTL = 10 * MINUTE;

	/** A refused or failed call: HTTP status plus the text for the Message header. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		ApiError(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	static ApiError refused(String text) {
		return new ApiError(450, text);
	}

	static ApiError missing(String name) {
		return new ApiError(400, "缺少参数 " + name);
	}

	static ApiError noSuch(String what) {
		return new ApiError(430, "对象不存在: " + what);
	}

	// ---------------------------------------------------------------- data records

	static final class Lot {
		String id, serveId, feeText, serveFeeText, name, address, mainRoad, status, parkingTime, photo;
		double lng, lat, hourly, serveHourly;
		int bookable, totalPlaces, difficulty, recommendation;
		LocalTime open, close;

		boolean bookableLot() {
			return !serveId.isEmpty();
		}
	}

	static final class Member {
		long id, createTime;
		String tel, carNo = "", name = "", email = "", icon = "", recommendCode, recommenderId = "";
		byte[] iconBytes;
		String iconType;
	}

	static final class Account {
		long id, memberId, createTime, updateTime;
		String type, account, tel, name, identity, token;
		int status; // 0 bound, 1 unbound
	}

	static final class Coupon {
		long id, memberId, createTime, effectiveTime, expireTime;
		Long usedTime;
		double balance;
		int status; // 0 not started, 1 in use, 2 used, 3 expired
		String source;
	}

	static final class Order {
		long id, memberId, createTime, bookTime, updateTime;
		int bookPeriod, status;
		String lotId, serveId, parkingName, carNo, transactionId;
		double amount, payAmount;
		Long enterTime, exitTime, payId, couponId;
		Integer payMethod, payStatus; // null until payment is prepared
	}

	static final class Message {
		long id, memberId, createTime; // memberId 0: every member
		String title, content;
	}

	record Code(String tel, String code, long time) {
	}

	record Pending(String carNo, String recommendCode) {
	}

	// ---------------------------------------------------------------- state

	final Map<String, String> config = new LinkedHashMap<>();
	final List<Lot> lots = new ArrayList<>();
	final Map<String, double[]> couponCodes = new LinkedHashMap<>(); // code -> {balance, validDays}
	final Set<String> usedCouponCodes = new HashSet<>();
	final Map<String, String[]> pages = new LinkedHashMap<>(); // name -> {title, body}

	final Map<String, Long> keys = new HashMap<>();
	final Map<String, String> deviceTokens = new LinkedHashMap<>(); // deviceId -> token
	final Map<String, Long> deviceMembers = new HashMap<>(); // deviceId -> memberId
	final Map<String, Code> smsCodes = new HashMap<>(); // tel -> 4-digit code
	final Map<Long, Code> payCodes = new HashMap<>(); // order id -> 6-digit code
	final Map<String, String> lastCodes = new HashMap<>(); // tel -> last code of any kind
	final Map<String, Pending> pending = new HashMap<>(); // tel -> data from member/register.do
	final Map<String, Long> alipayTokens = new HashMap<>(); // bind page token -> member id
	final Map<Long, Member> members = new LinkedHashMap<>();
	final Map<Long, Account> accounts = new LinkedHashMap<>();
	final Map<Long, Coupon> coupons = new LinkedHashMap<>();
	final Map<Long, Order> orders = new LinkedHashMap<>();
	final List<Message> messages = new ArrayList<>();
	final Set<String> readMessages = new HashSet<>(); // "memberId:messageId"
	long memberSeq, accountSeq, couponSeq, orderSeq, messageSeq, iconSeq;
	final Random random = new Random();

	Store() {
		reset();
	}

	/** Forgets everything kept in memory and reads data.txt again. */
	synchronized void reset() {
		config.clear();
		lots.clear();
		couponCodes.clear();
		usedCouponCodes.clear();
		pages.clear();
		keys.clear();
		deviceTokens.clear();
		deviceMembers.clear();
		smsCodes.clear();
		payCodes.clear();
		lastCodes.clear();
		pending.clear();
		alipayTokens.clear();
		members.clear();
		accounts.clear();
		coupons.clear();
		orders.clear();
		messages.clear();
		readMessages.clear();
		memberSeq = 1000;
		accountSeq = 2000;
		couponSeq = 3000;
		orderSeq = 100000;
		messageSeq = 0;
		iconSeq = 0;
		load();
	}

	private void load() {
		InputStream in = Store.class.getResourceAsStream("/stubserver/data.txt");
		if (in == null) throw new IllegalStateException("stubserver/data.txt is not on the class path");
		long now = now();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String section = "", line;
			while ((line = r.readLine()) != null) {
				String t = line.trim();
				if (t.isEmpty() || t.startsWith("#")) continue;
				if (t.startsWith("[") && t.endsWith("]")) {
					section = t.substring(1, t.length() - 1);
					continue;
				}
				String[] f = t.split("\\|", -1);
				for (int i = 0; i < f.length; i++) f[i] = f[i].trim().replace("${api}", API).replace("${img}", IMG);
				switch (section) {
					case "config" -> config.put(f[0], f[1].replace("\\n", "\n"));
					case "parking" -> lots.add(lot(f));
					case "coupon" -> couponCodes.put(f[0].toUpperCase(Locale.ROOT),
							new double[] { Double.parseDouble(f[1]), Double.parseDouble(f[2]) });
					case "message" -> {
						Message m = new Message();
						m.id = ++messageSeq;
						m.title = f[0];
						m.content = f[1];
						m.createTime = now - Long.parseLong(f[2]) * DAY;
						messages.add(m);
					}
					case "page" -> pages.put(f[0], new String[] { f[1], f[2] });
					default -> throw new IllegalStateException("data.txt: line outside a known section: " + line);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Lot lot(String[] f) {
		Lot l = new Lot();
		l.id = f[0];
		l.serveId = f[1];
		String[] c = f[2].split(",");
		l.lng = Double.parseDouble(c[0]);
		l.lat = Double.parseDouble(c[1]);
		l.feeText = f[3];
		l.hourly = Double.parseDouble(f[4]);
		l.serveFeeText = f[5];
		l.serveHourly = Double.parseDouble(f[6]);
		l.bookable = Integer.parseInt(f[7]);
		l.name = f[8];
		l.address = f[9];
		l.mainRoad = f[10];
		l.totalPlaces = Integer.parseInt(f[11]);
		l.difficulty = Integer.parseInt(f[12]);
		l.status = f[13];
		l.open = LocalTime.parse(f[14]);
		l.close = LocalTime.parse(f[15]);
		l.recommendation = Integer.parseInt(f[16]);
		l.parkingTime = f[17];
		l.photo = f[18];
		return l;
	}

	// ---------------------------------------------------------------- helpers

	/** Wall-clock time through java.time, so a test sandbox that rewrites System calls leaves it real. */
	static long now() {
		return Clock.systemUTC().millis();
	}

	static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" or epoch milliseconds, in the machine's zone. */
	static long parseDateTime(String name, String s) {
		try {
			if (s.matches("\\d{10,}")) return Long.parseLong(s);
			LocalDateTime t = s.length() > 16 ? LocalDateTime.parse(s, SECONDS) : LocalDateTime.parse(s, MINUTES);
			return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			throw new ApiError(400, "参数格式错误 " + name);
		}
	}

	static LocalTime timeOfDay(long millis) {
		return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalTime();
	}

	static long parseId(String what, String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			throw noSuch(what + " " + s);
		}
	}

	static int parseInt(String name, String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new ApiError(400, "参数格式错误 " + name);
		}
	}

	/** Fee for a stay: whole hours, started hours rounded up, at the given hourly price. */
	static double fee(double hourly, long minutes) {
		long hours = Math.max(1, (minutes + 59) / 60);
		return Math.round(hours * hourly * 100) / 100.0;
	}

	/** A number as plain text: 12 rather than 12.0, 12.5 stays 12.5. */
	static String plain(double d) {
		return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
	}

	static boolean openAt(Lot l, LocalTime t) {
		if (l.open.equals(l.close)) return true;
		if (l.open.isBefore(l.close)) return !t.isBefore(l.open) && t.isBefore(l.close);
		return !t.isBefore(l.open) || t.isBefore(l.close);
	}

	static String hm(LocalTime t) {
		return String.format("%02d:%02d", t.getHour(), t.getMinute());
	}

	/** Great-circle distance in metres. */
	static double metres(double lng1, double lat1, double lng2, double lat2) {
		double r = 6_371_000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
		return sb.toString();
	}

	String randomHex(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(Character.forDigit(random.nextInt(16), 16));
		return sb.toString();
	}

	static void checkTel(String tel) {
		if (!tel.matches("1\\d{10}")) throw refused("手机号码格式不正确");
	}

	/** The SMS gateway's stand-in: prints the text and keeps the code for the tests. */
	private String sms(String tel, int digits, String purpose) {
		String code = randomDigits(digits);
		lastCodes.put(tel, code);
		System.out.println("SMS to " + tel + ": " + code + " (" + purpose + ")");
		return code;
	}

	private void sendCode(String tel, String purpose) {
		checkTel(tel);
		smsCodes.put(tel, new Code(tel, sms(tel, 4, purpose), now()));
	}

	/** Checks and uses up the 4-digit code last sent to tel. */
	private void useCode(String tel, String code) {
		Code c = smsCodes.get(tel);
		if (c == null) throw refused("请先获取验证码");
		if (now() - c.time() > CODE_TTL) {
			smsCodes.remove(tel);
			throw refused("验证码已过期，请重新获取");
		}
		if (!c.code().equals(code.trim())) throw refused("验证码错误");
		smsCodes.remove(tel);
	}

	synchronized String lastCode(String tel) {
		return lastCodes.get(tel);
	}

	// ---------------------------------------------------------------- keys and config

	synchronized String issueKey() {
		String key = randomHex(32);
		keys.put(key, now());
		return key;
	}

	synchronized void checkKey(String key) {
		if (key == null || key.isEmpty()) throw new ApiError(422, "缺少访问秘钥");
		Long issued = keys.get(key);
		if (issued == null) throw new ApiError(422, "该访问秘钥已被禁用");
		if (now() - issued > KEY_TTL) throw new ApiError(423, "该访问秘钥已被过期");
	}

	synchronized void checkImageKey(String key) {
		if (!IMG_KEY.equals(key)) checkKey(key);
	}

	private static final Set<String> NUMERIC = Set.of("bookDayLimit", "parkingSize", "parkingRadius", "defaultZoom",
			"recommendAmount", "adWidth", "adHeight");

	synchronized String token(BackendServer.Params p) {
		String deviceId = p.opt("deviceId");
		Json j = Json.obj().put("key", issueKey());
		LocalDate today = LocalDate.now();
		long start = today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		j.put("startDate", start).put("endDate", start + 365 * DAY);
		int version = BackendServer.serverVersion;
		j.put("version", version).put("validVersion", BackendServer.validVersion);
		j.put("versionName", "1." + Math.max(0, version - 1));
		for (Map.Entry<String, String> e : config.entrySet()) {
			Object v = e.getValue();
			if (NUMERIC.contains(e.getKey())) {
				double d = Double.parseDouble(e.getValue());
				v = d == Math.rint(d) ? (Object) (long) d : (Object) d;
			}
			j.put(e.getKey(), v);
		}
		if (deviceId != null) deviceTokens.putIfAbsent(deviceId, "");
		return j.toString();
	}

	int configInt(String name) {
		return (int) Double.parseDouble(config.get(name));
	}

	synchronized String deviceToken(BackendServer.Params p) {
		String token = p.req("deviceToken");
		String deviceId = p.opt("deviceId");
		if (deviceId == null) deviceId = "unknown";
		String memberId = p.opt("memberId");
		if (memberId != null) deviceMembers.put(deviceId, member(memberId).id);
		deviceTokens.put(deviceId, token);
		return Json.obj().put("deviceId", deviceId).put("deviceToken", token)
				.put("memberId", memberId == null ? null : Long.valueOf(memberId)).toString();
	}

	// ---------------------------------------------------------------- members

	Member member(String id) {
		Member m = members.get(parseId("member", id));
		if (m == null) throw noSuch("member " + id);
		return m;
	}

	Member memberByTel(String tel) {
		for (Member m : members.values()) if (m.tel.equals(tel)) return m;
		return null;
	}

	Member memberByRecommendCode(String code) {
		for (Member m : members.values()) if (m.recommendCode.equalsIgnoreCase(code)) return m;
		return null;
	}

	static Json json(Member m) {
		return Json.obj().put("id", m.id).put("tel", m.tel).put("carNo", m.carNo).put("name", m.name)
				.put("icon", m.icon).put("email", m.email).put("recommendCode", m.recommendCode)
				.put("recommenderId", m.recommenderId).put("createTime", m.createTime);
	}

	private String newRecommendCode() {
		String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		while (true) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 6; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
			if (memberByRecommendCode(sb.toString()) == null && !couponCodes.containsKey(sb.toString()))
				return sb.toString();
		}
	}

	synchronized String register(BackendServer.Params p) {
		String tel = p.req("tel");
		checkTel(tel);
		String recommendCode = p.opt("recommendCode");
		if (recommendCode != null) {
			Member r = memberByRecommendCode(recommendCode);
			if (r == null) throw refused("推荐码不存在");
			if (r.tel.equals(tel)) throw refused("不能使用自己的推荐码");
		}
		pending.put(tel, new Pending(p.opt("carNo"), recommendCode));
		sendCode(tel, "登录验证码");
		return Json.obj().put("tel", tel).put("codeLength", 4).toString();
	}

	synchronized String activate(BackendServer.Params p) {
		String tel = p.req("tel");
		useCode(tel, p.req("code"));
		Member m = memberByTel(tel);
		boolean created = m == null;
		if (created) {
			m = new Member();
			m.id = ++memberSeq;
			m.tel = tel;
			m.createTime = now();
			m.recommendCode = newRecommendCode();
			members.put(m.id, m);
			message(m.id, "注册成功", "欢迎使用停车预约，您的推荐码是" + m.recommendCode + "。");
		}
		Pending pd = pending.remove(tel);
		if (pd != null) {
			if (pd.carNo() != null) m.carNo = pd.carNo();
			if (pd.recommendCode() != null && m.recommenderId.isEmpty()) {
				Member r = memberByRecommendCode(pd.recommendCode());
				if (r != null && r.id != m.id) recommend(m, r);
			}
		}
		return json(m).toString();
	}

	/** m used r's recommend code: both get a coupon of recommendAmount; returns m's coupon. */
	private Coupon recommend(Member m, Member r) {
		m.recommenderId = Long.toString(r.id);
		double amount = Double.parseDouble(config.getOrDefault("recommendAmount", "5"));
		Coupon mine = newCoupon(m.id, amount, 30, "推荐码 " + r.recommendCode);
		newCoupon(r.id, amount, 30, "推荐好友 " + m.tel);
		message(r.id, "推荐奖励", "您推荐的好友已注册，获得" + plain(amount) + "元停车优惠。");
		message(m.id, "推荐奖励", "您使用了推荐码，获得" + plain(amount) + "元停车优惠。");
		return mine;
	}

	synchronized String find(BackendServer.Params p) {
		return json(member(p.req("id"))).toString();
	}

	synchronized String updateNotify(BackendServer.Params p) {
		Member m = member(p.req("id"));
		String tel = p.req("tel");
		checkTel(tel);
		if (tel.equals(m.tel)) throw refused("新手机号与原手机号相同");
		Member other = memberByTel(tel);
		if (other != null) throw refused("该手机号已被其他用户使用");
		sendCode(tel, "更换手机号验证码");
		return Json.obj().put("tel", tel).put("codeLength", 4).toString();
	}

	synchronized String update(BackendServer.Params p) {
		Member m = member(p.req("id"));
		String tel = p.opt("tel");
		if (tel != null && !tel.equals(m.tel)) {
			checkTel(tel);
			String code = p.req("code");
			Member other = memberByTel(tel);
			if (other != null) throw refused("该手机号已被其他用户使用");
			useCode(tel, code);
			m.tel = tel;
		}
		if (p.has("carNo")) m.carNo = p.trimmed("carNo");
		if (p.has("email")) {
			String email = p.trimmed("email");
			if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw refused("邮箱格式不正确");
			m.email = email;
		}
		if (p.has("name")) m.name = p.trimmed("name");
		return json(m).toString();
	}

	/** {type, bytes} of the member's icon, the default one when none was uploaded. */
	synchronized Object[] icon(BackendServer.Params p) {
		Member m = member(p.req("id"));
		if (m.iconBytes == null) return new Object[] { "image/png", Images.defaultIcon() };
		return new Object[] { m.iconType, m.iconBytes };
	}

	synchronized String updateIcon(BackendServer.Params p) {
		Member m = member(p.req("id"));
		BackendServer.Upload u = p.files.get("icon");
		if (u == null || u.data().length == 0) throw missing("icon");
		String type = u.contentType();
		if (type == null || !type.startsWith("image/")) type = sniff(u.data());
		m.iconBytes = u.data();
		m.iconType = type;
		m.icon = "icon_" + m.id + "_" + (++iconSeq) + (type.equals("image/png") ? ".png" : ".jpg");
		return json(m).toString();
	}

	static String sniff(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
		return "application/octet-stream";
	}

	// ---------------------------------------------------------------- car parks

	Lot lot(String id) {
		for (Lot l : lots) if (l.id.equals(id.trim())) return l;
		throw noSuch("parking " + id);
	}

	Lot lotByServe(String serveId) {
		for (Lot l : lots) if (l.bookableLot() && l.serveId.equals(serveId.trim())) return l;
		return null;
	}

	static int feeLevel(double hourly) {
		if (hourly <= 0) return 0;
		return hourly <= 6 ? 1 : hourly <= 10 ? 2 : 3;
	}

	static Json json(Lot l) {
		return Json.obj().put("id", l.id).put("serveId", l.serveId).put("coordinateAmap", l.lng + "," + l.lat)
				.put("feeText", l.feeText).put("fee", l.hourly).put("name", l.name).put("photo", l.photo)
				.put("totalPlaces", l.totalPlaces).put("mainRoad", l.mainRoad).put("parking_time", l.parkingTime)
				.put("address", l.address).put("difficulty", l.difficulty).put("status", l.status)
				.put("recommendation", l.recommendation).put("feeLevel", feeLevel(l.hourly))
				.put("feeLevelEx", feeLevel(l.serveHourly)).put("openTime", hm(l.open)).put("closeTime", hm(l.close));
	}

	synchronized String parking(BackendServer.Params p) {
		String type = p.req("type");
		String id = p.opt("id");
		if (id != null) {
			Lot l = lot(id);
			switch (type) {
				case "status":
					return Json.array(List.of(json(l)));
				case "feeEx": {
					String time = p.req("time");
					try {
						LocalTime.parse(time);
					} catch (DateTimeParseException e) {
						throw new ApiError(400, "参数格式错误 time");
					}
					int period = parseInt("period", p.req("period"));
					if (period <= 0) throw refused("停车时长有误");
					if (period > 24 * 60) throw refused("停车时长不能超过24小时");
					double hourly = l.bookableLot() ? l.serveHourly : l.hourly;
					return plain(fee(hourly, period));
				}
				default:
					throw new ApiError(400, "参数错误 type");
			}
		}
		if (!type.equals("status")) throw new ApiError(400, "参数错误 type");
		String[] c = p.req("center").split(",");
		if (c.length < 2) throw new ApiError(400, "参数格式错误 center");
		double lng, lat, radius;
		try {
			lng = Double.parseDouble(c[0].trim());
			lat = Double.parseDouble(c[1].trim());
			radius = c.length > 2 ? Double.parseDouble(c[2].trim()) : 0;
		} catch (NumberFormatException e) {
			throw new ApiError(400, "参数格式错误 center");
		}
		if (radius <= 0) radius = configInt("parkingRadius");
		int size = p.opt("size") == null ? 0 : parseInt("size", p.opt("size"));
		if (size <= 0) size = configInt("parkingSize");
		List<Lot> near = new ArrayList<>();
		for (Lot l : lots) if (metres(lng, lat, l.lng, l.lat) <= radius) near.add(l);
		near.sort(Comparator.comparingDouble(l -> metres(lng, lat, l.lng, l.lat)));
		List<Json> out = new ArrayList<>();
		for (Lot l : near.subList(0, Math.min(size, near.size()))) out.add(json(l));
		return Json.array(out);
	}

	/** Booked places of the lot's serve in [from, to): orders booked (0) or parked (3) there. */
	int held(Lot l, long from, long to) {
		int n = 0;
		for (Order o : orders.values()) {
			if (!l.serveId.equals(o.serveId) || (o.status != 0 && o.status != 3)) continue;
			long start = o.bookTime, end = o.bookTime + o.bookPeriod * MINUTE;
			if (o.status == 3) end = Math.max(end, now() + MINUTE); // a parked car holds its place until it leaves
			if (start < to && from < end) n++;
		}
		return n;
	}

	Json serveJson(Lot l) {
		long now = now();
		return Json.obj().put("id", l.serveId).put("parkingId", l.id).put("name", l.name)
				.put("feeText", l.serveFeeText).put("fee", l.serveHourly).put("bookablePlaces", l.bookable)
				.put("availablePlaces", Math.max(0, l.bookable - held(l, now, now + MINUTE)))
				.put("openTime", hm(l.open)).put("closeTime", hm(l.close));
	}

	synchronized String merchantServe(BackendServer.Params p) {
		sweep();
		List<String> ids = p.all("id");
		if (ids.size() > 1) {
			List<Json> out = new ArrayList<>();
			for (String id : ids) {
				if (id.trim().isEmpty()) continue;
				Lot l = lotByServe(id);
				if (l != null) out.add(serveJson(l));
			}
			return Json.array(out);
		}
		String id = p.req("id");
		Lot l = lotByServe(id);
		if (l == null) throw noSuch("merchantServe " + id);
		Json j = serveJson(l);
		String bookTime = p.opt("bookTime");
		if (bookTime != null) {
			long t = parseDateTime("bookTime", bookTime);
			j.put("bookTime", t).put("leftPlaces", Math.max(0, l.bookable - held(l, t, t + MINUTE)));
		}
		return j.toString();
	}

	// ---------------------------------------------------------------- orders

	static final String[] ORDER_STATUS = { "预约成功", "预约失败", "预约取消", "已入场", "已出场", "完成" };
	/** How a refusal describes an order's state. */
	static final String[] ORDER_STATE = { "订单尚未入场", "订单已失效", "订单已取消", "车辆已入场", "车辆已出场", "订单已完成" };
	static final String[] PAY_STATUS = { "待验证", "已支付", "支付失败", "待支付" };
	static final List<String> ACCOUNT_TYPES = List.of("alipay", "unionpay", "unionauthpay", "weixin");
	static final String[] PAY_METHOD = { "支付宝", "银联信用卡", "银联认证支付", "微信支付" };

	Json json(Order o) {
		Coupon c = o.couponId == null ? null : coupons.get(o.couponId);
		return Json.obj().put("id", o.id).put("parkingId", o.lotId).put("parkingName", o.parkingName)
				.put("memberId", o.memberId).put("carNo", o.carNo).put("serveId", o.serveId).put("amount", o.amount)
				.put("payAmount", o.payAmount).put("createTime", o.createTime).put("bookTime", o.bookTime)
				.put("updateTime", o.updateTime).put("bookPeriod", o.bookPeriod).put("enterTime", o.enterTime)
				.put("exitTime", o.exitTime).put("transactionId", o.transactionId).put("status", o.status)
				.put("statusName", ORDER_STATUS[o.status]).put("payId", o.payId).put("couponId", o.couponId)
				.put("couponText", c == null ? null : "优惠券抵扣" + plain(c.balance) + "元")
				.put("payMethod", o.payMethod).put("payMethodName", o.payMethod == null ? null : PAY_METHOD[o.payMethod - 1])
				.put("payStatus", o.payStatus).put("payStatusName", o.payStatus == null ? null : PAY_STATUS[o.payStatus]);
	}

	Order order(String id) {
		Order o = orders.get(parseId("order", id));
		if (o == null) throw noSuch("order " + id);
		return o;
	}

	/** Booked orders whose window has passed without the car coming fail; their coupon is given back. */
	void sweep() {
		long now = now();
		for (Order o : orders.values()) {
			if (o.status == 0 && now > o.bookTime + o.bookPeriod * MINUTE) {
				o.status = 1;
				o.updateTime = now;
				releaseCoupon(o);
				message(o.memberId, "预约失效", "您在" + o.parkingName + "的预约已超时未入场，预约失效。");
			}
		}
		for (Coupon c : coupons.values()) if (c.status == 0 && now > c.expireTime) c.status = 3;
	}

	private void releaseCoupon(Order o) {
		Coupon c = o.couponId == null ? null : coupons.get(o.couponId);
		if (c != null && c.status == 1) {
			c.status = now() > c.expireTime ? 3 : 0;
			c.usedTime = null;
		}
	}

	private Account usableAccount(Member m, String payId) {
		Account a = accounts.get(parseId("account", payId));
		if (a == null) throw noSuch("account " + payId);
		if (a.memberId != m.id || a.status != 0) throw refused("支付账户不可用");
		return a;
	}

	synchronized String bookUpdate(BackendServer.Params p) {
		sweep();
		if (p.opt("id") != null) return changeCard(p);
		Member m = member(p.req("memberId"));
		String serveId = p.req("serveId");
		Lot l = lotByServe(serveId);
		if (l == null) throw noSuch("merchantServe " + serveId);
		String carNo = p.req("carNo");
		long bookTime = parseDateTime("bookTime", p.req("bookTime"));
		int period = parseInt("bookPeriod", p.req("bookPeriod"));
		long now = now();
		if (period <= 0) throw refused("停车时长有误");
		if (period > 24 * 60) throw refused("停车时长不能超过24小时");
		if (bookTime + MINUTE < now) throw refused("预约时间不能早于当前时间");
		int dayLimit = configInt("bookDayLimit");
		if (bookTime > now + dayLimit * DAY) throw refused("预订天数不能超过" + dayLimit + "天");
		if (!openAt(l, timeOfDay(bookTime)))
			throw refused("本停车场可预约时间为" + hm(l.open) + "~" + hm(l.close));
		if (held(l, bookTime, bookTime + period * MINUTE) >= l.bookable)
			throw refused("该时间段已无可预约车位，请重新选择预约时间");
		Account a = p.opt("payId") == null ? null : usableAccount(m, p.opt("payId"));
		Coupon c = null;
		if (p.opt("couponId") != null) {
			c = coupons.get(parseId("coupon", p.opt("couponId")));
			if (c == null) throw noSuch("coupon " + p.opt("couponId"));
			if (c.memberId != m.id) throw refused("该优惠不属于您");
			if (c.status == 3) throw refused("该优惠已过期");
			if (c.status != 0) throw refused("该优惠已被使用");
		}
		Order o = new Order();
		o.id = ++orderSeq;
		o.memberId = m.id;
		o.lotId = l.id;
		o.serveId = l.serveId;
		o.parkingName = l.name;
		o.carNo = carNo;
		o.bookTime = bookTime;
		o.bookPeriod = period;
		o.createTime = o.updateTime = now;
		o.amount = fee(l.serveHourly, period);
		o.payId = a == null ? null : a.id;
		if (c != null) {
			c.status = 1;
			o.couponId = c.id;
		}
		price(o);
		o.status = 0;
		orders.put(o.id, o);
		if (m.carNo.isEmpty()) m.carNo = carNo;
		message(m.id, "预约成功", "您已预约" + l.name + "，预约号" + o.id + "，请在"
				+ Instant.ofEpochMilli(bookTime).atZone(ZoneId.systemDefault()).format(MINUTES) + "后" + period + "分钟内入场。");
		return json(o).toString();
	}

	/** payAmount: the amount less the order's coupon, never below zero. */
	private void price(Order o) {
		Coupon c = o.couponId == null ? null : coupons.get(o.couponId);
		double off = c == null ? 0 : c.balance;
		o.payAmount = Math.max(0, Math.round((o.amount - off) * 100) / 100.0);
	}

	private String changeCard(BackendServer.Params p) {
		Order o = order(p.req("id"));
		String payId = p.req("payId");
		Member m = members.get(o.memberId);
		if (o.status == 1 || o.status == 2 || o.status == 5) throw refused("订单已结束，不能修改");
		if (o.payStatus != null && o.payStatus == 1) throw refused("订单已支付，不能修改");
		Account a = usableAccount(m, payId);
		o.payId = a.id;
		if (o.payMethod != null) o.payMethod = ACCOUNT_TYPES.indexOf(a.type) + 1;
		o.updateTime = now();
		return json(o).toString();
	}

	synchronized String bookList(BackendServer.Params p) {
		sweep();
		if (p.opt("id") != null) return json(order(p.opt("id"))).toString();
		Member m = member(p.req("memberId"));
		Set<Integer> statuses = new HashSet<>();
		for (String s : p.all("status")) if (!s.trim().isEmpty()) statuses.add(parseInt("status", s));
		List<Order> list = new ArrayList<>();
		for (Order o : orders.values())
			if (o.memberId == m.id && (statuses.isEmpty() || statuses.contains(o.status))) list.add(o);
		list.sort(Comparator.comparingLong((Order o) -> o.createTime).thenComparingLong(o -> o.id).reversed());
		List<Json> out = new ArrayList<>();
		for (Order o : list) out.add(json(o));
		return Json.array(out);
	}

	synchronized String bookCancel(BackendServer.Params p) {
		sweep();
		Order o = order(p.req("id"));
		if (o.status != 0) throw refused(ORDER_STATE[o.status] + "，无法取消");
		o.status = 2;
		o.updateTime = now();
		releaseCoupon(o);
		message(o.memberId, "预约取消", "您在" + o.parkingName + "的预约（" + o.id + "）已取消。");
		return json(o).toString();
	}

	/** Sets amount and payment fields from the time parked so far: at least the booked period. */
	private void preparePayment(Order o, int payStatus) {
		Lot l = lot(o.lotId);
		long end = o.exitTime != null ? o.exitTime : now();
		long minutes = Math.max(o.bookPeriod, (end - o.enterTime + MINUTE - 1) / MINUTE);
		o.amount = fee(l.serveHourly, minutes);
		price(o);
		Account a = o.payId == null ? null : accounts.get(o.payId);
		o.payMethod = a == null ? null : ACCOUNT_TYPES.indexOf(a.type) + 1;
		o.payStatus = payStatus;
		o.updateTime = now();
	}

	synchronized String payNotify(BackendServer.Params p) {
		sweep();
		Order o = order(p.req("id"));
		String tel = p.req("tel");
		checkTel(tel);
		if (o.status == 0) throw refused("车辆尚未入场，无需付费");
		if (o.status != 3 && o.status != 4) throw refused(ORDER_STATE[o.status] + "，无需付费");
		if (o.payStatus != null && o.payStatus == 1) throw refused("订单已支付");
		if (o.payId == null || accounts.get(o.payId) == null || accounts.get(o.payId).status != 0)
			throw refused("请先选择支付账户");
		preparePayment(o, 0);
		payCodes.put(o.id, new Code(tel, sms(tel, 6, "订单" + o.id + "支付验证码，金额" + plain(o.payAmount) + "元"), now()));
		return Json.obj().put("id", o.id).put("tel", tel).put("codeLength", 6).put("payAmount", o.payAmount).toString();
	}

	synchronized String pay(BackendServer.Params p) {
		sweep();
		Order o = order(p.req("id"));
		String code = p.req("code");
		if (o.status != 3 && o.status != 4) throw refused(ORDER_STATE[o.status] + "，不能支付");
		if (o.payStatus != null && o.payStatus == 1) throw refused("订单已支付");
		Code c = payCodes.get(o.id);
		if (c == null) throw refused("请先获取验证码");
		if (now() - c.time() > CODE_TTL) {
			payCodes.remove(o.id);
			throw refused("验证码已过期，请重新获取");
		}
		if (!c.code().equals(code.trim())) throw refused("验证码错误");
		payCodes.remove(o.id);
		o.payStatus = 1;
		o.transactionId = "T" + o.id + "-" + randomDigits(8);
		o.updateTime = now();
		if (o.status == 4) complete(o);
		message(o.memberId, "支付成功", "订单" + o.id + "已支付" + plain(o.payAmount) + "元。");
		return json(o).toString();
	}

	private void complete(Order o) {
		o.status = 5;
		Coupon c = o.couponId == null ? null : coupons.get(o.couponId);
		if (c != null) {
			c.status = 2;
			c.usedTime = now();
		}
	}

	/** The gate: a booked car (0) enters (3). */
	synchronized String gateEnter(String id, Long time) {
		sweep();
		Order o = order(id);
		if (o.status != 0) throw refused(ORDER_STATE[o.status] + "，不能入场");
		o.status = 3;
		o.enterTime = time != null ? time : now();
		o.updateTime = now();
		return json(o).toString();
	}

	/** The gate: a parked car (3) leaves (4); paid ahead it is done (5), else payment waits. */
	synchronized String gateExit(String id, Long time) {
		Order o = order(id);
		if (o.status != 3) throw refused(ORDER_STATE[o.status] + "，不能出场");
		o.exitTime = time != null ? time : now();
		if (o.exitTime < o.enterTime) throw refused("出场时间早于入场时间");
		o.status = 4;
		if (o.payStatus != null && o.payStatus == 1) {
			complete(o);
		} else {
			preparePayment(o, 3);
			message(o.memberId, "待支付", "您已离开" + o.parkingName + "，停车费" + plain(o.payAmount) + "元，请在订单中支付。");
		}
		o.updateTime = now();
		return json(o).toString();
	}

	// ---------------------------------------------------------------- coupons

	static final String[] COUPON_STATUS = { "未开始", "使用中", "已使用", "已过期" };

	Coupon newCoupon(long memberId, double balance, double validDays, String source) {
		Coupon c = new Coupon();
		c.id = ++couponSeq;
		c.memberId = memberId;
		c.balance = balance;
		c.createTime = c.effectiveTime = now();
		c.expireTime = c.effectiveTime + (long) (validDays * DAY);
		c.status = 0;
		c.source = source;
		coupons.put(c.id, c);
		return c;
	}

	static Json json(Coupon c) {
		long left = Math.max(0, (c.expireTime - now() + DAY - 1) / DAY);
		return Json.obj().put("id", c.id).put("memberId", c.memberId).put("leftDays", c.status == 3 ? 0 : left)
				.put("balance", c.balance).put("createTime", c.createTime).put("usedTime", c.usedTime)
				.put("effectiveTime", c.effectiveTime).put("expireTime", c.expireTime).put("status", c.status)
				.put("statusName", COUPON_STATUS[c.status]).put("source", c.source);
	}

	synchronized String couponList(BackendServer.Params p) {
		sweep();
		Member m = member(p.req("memberId"));
		Set<Integer> statuses = new HashSet<>();
		for (String s : p.all("status")) if (!s.trim().isEmpty()) statuses.add(parseInt("status", s));
		List<Coupon> list = new ArrayList<>();
		for (Coupon c : coupons.values())
			if (c.memberId == m.id && (statuses.isEmpty() || statuses.contains(c.status))) list.add(c);
		list.sort(Comparator.comparingInt((Coupon c) -> c.status).thenComparingLong(c -> c.expireTime));
		List<Json> out = new ArrayList<>();
		for (Coupon c : list) out.add(json(c));
		return Json.array(out);
	}

	synchronized String couponActivate(BackendServer.Params p) {
		sweep();
		Member m = member(p.req("memberId"));
		String code = p.req("code").toUpperCase(Locale.ROOT);
		double[] data = couponCodes.get(code);
		if (data != null) {
			if (usedCouponCodes.contains(code)) throw refused("该优惠码已被使用");
			if (data[1] < 0) throw refused("该优惠码已过期");
			usedCouponCodes.add(code);
			Coupon c = newCoupon(m.id, data[0], data[1], "优惠码 " + code);
			message(m.id, "获得优惠", "您已添加" + plain(c.balance) + "元停车优惠。");
			return json(c).toString();
		}
		Member r = memberByRecommendCode(code);
		if (r == null) throw refused("优惠码不存在");
		if (r.id == m.id) throw refused("不能使用自己的推荐码");
		if (!m.recommenderId.isEmpty()) throw refused("您已经使用过推荐码");
		return json(recommend(m, r)).toString();
	}

	synchronized String couponMove(BackendServer.Params p) {
		sweep();
		Coupon c = coupons.get(parseId("coupon", p.req("id")));
		if (c == null) throw noSuch("coupon " + p.req("id"));
		String tel = p.req("tel");
		checkTel(tel);
		if (c.status != 0) throw refused("只有未开始使用的优惠可以赠送");
		Member to = memberByTel(tel);
		if (to == null) throw refused("该手机号还未注册");
		if (to.id == c.memberId) throw refused("不能赠送给自己");
		Member from = members.get(c.memberId);
		c.memberId = to.id;
		c.source = "好友赠送 " + (from == null ? "" : from.tel);
		message(to.id, "收到赠送", "好友" + (from == null ? "" : from.tel) + "赠送您" + plain(c.balance) + "元停车优惠。");
		return json(c).toString();
	}

	// ---------------------------------------------------------------- payment accounts

	static final String[] ACCOUNT_STATUS = { "正常", "已解绑" };

	/** Card numbers show their first and last four digits, phone-number accounts 3 + 4. */
	static String masked(String account) {
		if (account.matches("1\\d{10}")) return account.substring(0, 3) + "****" + account.substring(7);
		if (account.matches("\\d{12,}")) return account.substring(0, 4) + " **** **** " + account.substring(account.length() - 4);
		return account;
	}

	static Json json(Account a) {
		return Json.obj().put("id", a.id).put("memberId", a.memberId).put("type", a.type)
				.put("account", masked(a.account)).put("tel", a.tel).put("name", a.name).put("token", a.token)
				.put("createTime", a.createTime).put("updateTime", a.updateTime).put("status", a.status)
				.put("statusName", ACCOUNT_STATUS[a.status]);
	}

	Account account(String id) {
		Account a = accounts.get(parseId("account", id));
		if (a == null) throw noSuch("account " + id);
		return a;
	}

	synchronized String accountList(BackendServer.Params p) {
		if (p.opt("id") != null) return json(account(p.opt("id"))).toString();
		Member m = member(p.req("memberId"));
		Set<Integer> statuses = new HashSet<>();
		for (String s : p.all("status")) if (!s.trim().isEmpty()) statuses.add(parseInt("status", s));
		Set<String> types = new HashSet<>();
		for (String t : p.all("type")) if (!t.trim().isEmpty()) types.add(t.trim());
		List<Json> out = new ArrayList<>();
		for (Account a : accounts.values())
			if (a.memberId == m.id && (statuses.isEmpty() || statuses.contains(a.status))
					&& (types.isEmpty() || types.contains(a.type)))
				out.add(json(a));
		return Json.array(out);
	}

	synchronized String bindNotify(BackendServer.Params p) {
		String tel = p.req("tel");
		if (p.opt("id") != null) member(p.opt("id"));
		sendCode(tel, "绑定支付账户验证码");
		return Json.obj().put("tel", tel).put("codeLength", 4).toString();
	}

	private Account newAccount(Member m, String type, String number, String tel, String name, String identity) {
		if (!ACCOUNT_TYPES.contains(type)) throw refused("不支持的账户类型");
		for (Account a : accounts.values()) {
			if (a.memberId != m.id || a.status != 0) continue;
			if (type.equals("alipay") && a.type.equals("alipay")) throw refused("您已经绑定了支付宝账号，无需再绑定");
			if (a.type.equals(type) && a.account.equals(number)) throw refused("该账户已绑定");
		}
		Account a = new Account();
		a.id = ++accountSeq;
		a.memberId = m.id;
		a.type = type;
		a.account = number;
		a.tel = tel == null ? m.tel : tel;
		a.name = name == null ? "" : name;
		a.identity = identity == null ? "" : identity;
		a.token = randomHex(24);
		a.createTime = a.updateTime = now();
		a.status = 0;
		accounts.put(a.id, a);
		if (m.name.isEmpty() && !a.name.isEmpty()) m.name = a.name;
		message(m.id, "绑定成功", "您已绑定" + PAY_METHOD[ACCOUNT_TYPES.indexOf(type)] + "账户" + masked(number) + "。");
		return a;
	}

	synchronized String bind(BackendServer.Params p) {
		Member m = member(p.req("memberId"));
		String type = p.req("type");
		String number = p.req("account").replace(" ", "");
		String tel = p.opt("tel");
		if (type.equals("unionpay")) {
			// the card form: holder, ID card, phone and the SMS code sent by memberPay/bindNotify.do
			p.req("name");
			if (!p.req("identity").matches("\\d{15}|\\d{17}[\\dXx]")) throw refused("身份证号码格式不正确");
			tel = p.req("tel");
			if (!number.matches("\\d{12,19}")) throw refused("银行卡号格式不正确");
			useCode(tel, p.req("code"));
		} else if (p.opt("code") != null && tel != null) {
			useCode(tel, p.opt("code"));
		}
		return json(newAccount(m, type, number, tel, p.opt("name"), p.opt("identity"))).toString();
	}

	synchronized String unbind(BackendServer.Params p) {
		Account a = account(p.req("id"));
		if (a.status != 0) throw refused("该账户已解绑");
		for (Order o : orders.values()) {
			boolean open = o.status == 0 || o.status == 3 || o.status == 4;
			boolean paid = o.payStatus != null && o.payStatus == 1;
			if (a.id == (o.payId == null ? -1 : o.payId) && open && !paid) throw refused("该账户有未完成的订单，暂不能删除");
		}
		a.status = 1;
		a.updateTime = now();
		return json(a).toString();
	}

	/** memberPay/bindUrl.do: the page the app's WebView opens to authorise Alipay. */
	synchronized String bindUrl(BackendServer.Params p) {
		String type = p.req("type");
		if (!type.equals("alipay")) throw refused("不支持的账户类型");
		Member m = member(p.req("memberId"));
		for (Account a : accounts.values())
			if (a.memberId == m.id && a.status == 0 && a.type.equals("alipay")) throw refused("您已经绑定了支付宝账号，无需再绑定");
		String token = randomHex(24);
		alipayTokens.put(token, m.id);
		return API + "/page/alipay-bind.html?token=" + token;
	}

	synchronized String alipayBindPage(String token) {
		Long memberId = token == null ? null : alipayTokens.get(token);
		if (memberId == null) return page("授权失败", "<p>授权链接无效或已使用。</p>");
		Member m = members.get(memberId);
		return page("支付宝免密支付授权",
				"<p>将支付宝账号绑定到手机号 " + esc(m.tel) + " 的停车账户，停车费在离场后自动扣除。</p>"
						+ "<form id=\"confirm\" method=\"get\" action=\"" + API + "/memberPay/bindConfirm.do\">"
						+ "<input type=\"hidden\" name=\"token\" value=\"" + esc(token) + "\"/>"
						+ "<p>支付宝账号：<input name=\"account\" value=\"" + esc(m.tel) + "\"/></p>"
						+ "<p><button type=\"submit\">确认授权并返回应用</button></p></form>"
						+ "<p><a id=\"confirm-link\" href=\"" + API + "/memberPay/bindConfirm.do?token=" + esc(token)
						+ "\">确认授权</a>（授权后返回应用：" + APP_SCHEME_BACK + "）</p>");
	}

	/** Confirms the Alipay authorisation of the bind page; returns the new account. */
	synchronized Account alipayConfirm(String token, String account) {
		Long memberId = token == null ? null : alipayTokens.get(token);
		if (memberId == null) throw noSuch("bind token");
		Member m = members.get(memberId);
		Account a = newAccount(m, "alipay", account == null || account.isBlank() ? m.tel : account.trim(), m.tel, m.name, null);
		alipayTokens.remove(token);
		return a;
	}

	// ---------------------------------------------------------------- messages and pages

	void message(long memberId, String title, String content) {
		Message m = new Message();
		m.id = ++messageSeq;
		m.memberId = memberId;
		m.title = title;
		m.content = content;
		m.createTime = now();
		messages.add(m);
	}

	synchronized String messageList(BackendServer.Params p) {
		sweep();
		Member m = member(p.req("memberId"));
		List<Message> list = new ArrayList<>();
		for (Message msg : messages) if (msg.memberId == 0 || msg.memberId == m.id) list.add(msg);
		list.sort(Comparator.comparingLong((Message x) -> x.createTime).thenComparingLong(x -> x.id).reversed());
		List<Json> out = new ArrayList<>();
		for (Message msg : list) {
			boolean read = !readMessages.add(m.id + ":" + msg.id);
			out.add(Json.obj().put("id", msg.id).put("title", msg.title).put("content", msg.content)
					.put("createTime", msg.createTime).put("status", read ? 1 : 0));
		}
		return Json.array(out);
	}

	synchronized String namedPage(String name) {
		String[] pg = pages.get(name);
		return pg == null ? null : page(pg[0], pg[1]);
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"/><title>" + esc(title)
				+ "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- state for tests

	synchronized String memberJsonByTel(String tel) {
		Member m = memberByTel(tel);
		return m == null ? null : json(m).toString();
	}

	synchronized String dump(String what, String memberId) {
		sweep();
		Long mid = memberId == null ? null : Long.valueOf(memberId);
		List<Json> out = new ArrayList<>();
		switch (what) {
			case "members" -> members.values().forEach(m -> out.add(json(m)));
			case "orders" -> orders.values().stream().filter(o -> mid == null || o.memberId == mid).forEach(o -> out.add(json(o)));
			case "accounts" -> accounts.values().stream().filter(a -> mid == null || a.memberId == mid).forEach(a -> out.add(json(a)));
			case "coupons" -> coupons.values().stream().filter(c -> mid == null || c.memberId == mid).forEach(c -> out.add(json(c)));
			default -> throw new IllegalArgumentException(what);
		}
		return Json.array(out);
	}

	synchronized String orderJson(String id) {
		sweep();
		Order o = orders.get(parseId("order", id));
		return o == null ? null : json(o).toString();
	}
}
