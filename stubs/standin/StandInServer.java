/*
 * Answers the app's JSON calls and Qiniu's form upload over HTTPS on 127.0.0.1. It keeps accounts,
 * sessions, profiles, feelings, tags, follows, reports, orders, issued tokens and uploaded files
 * in memory maps, so nothing outlives the process. The handlers reach these maps under the
 * instance lock. Gifts and events come from seed.json.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;

/**
 * 替身服务器：代替应用的后端（Urls 中的各个接口）和七牛的表单上传地址（"/"），
 * 数据全部放在内存里。礼物和活动的初始数据来自同目录的 seed.json。
 */
public class StandInServer {
	private static final int PAGE_DEFAULT_COUNT = 10;
	private static StandInServer sRunning;

	private final HttpsServer mServer;
	private final JsonObject mSeed;
	/** email -> {uid, userid, email, password} **/
	private final Map<String, JsonObject> mAccounts = new HashMap<>();
	/** userid -> 资料（ProfileUpdateParams 的字段） **/
	private final Map<String, JsonObject> mProfiles = new HashMap<>();
	/** sessionid -> userid **/
	private final Map<String, String> mSessions = new HashMap<>();
	/** userid -> {lat, lng} **/
	private final Map<String, double[]> mGeo = new HashMap<>();
	/** 心情，按发表先后；每条带 loc = [lng, lat] **/
	private final List<JsonObject> mFeelings = new ArrayList<>();
	/** userid + "/" + cate -> 标签 **/
	private final Map<String, JsonArray> mTags = new HashMap<>();
	/** userid -> 关注的人 **/
	private final Map<String, Set<String>> mFollows = new HashMap<>();
	private final List<JsonObject> mReports = new ArrayList<>();
	private final List<JsonObject> mOrders = new ArrayList<>();
	/** 发出的七牛上传凭证 **/
	private final Set<String> mTokens = new HashSet<>();
	/** 七牛上传的文件：key -> 内容 **/
	private final Map<String, byte[]> mFiles = new HashMap<>();
	private int mLastId;
	private String mMsg;

	/** 失败的回答：errno 1（或 2）及提示 **/
	private static class Fail extends RuntimeException {
		final int errno;

		Fail(int errno, String msg) {
			super(msg);
			this.errno = errno;
		}
	}

	private StandInServer(int port) throws IOException, GeneralSecurityException {
		try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
			mSeed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		// 只走 https：证书取自 javax.net.ssl.keyStore（构建时生成的 target/standin.p12）
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	public static synchronized StandInServer start(int port) {
		if (sRunning == null) {
			try {
				sRunning = new StandInServer(port);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}
		return sRunning;
	}

	public void stop() {
		synchronized (StandInServer.class) {
			mServer.stop(0);
			if (sRunning == this) {
				sRunning = null;
			}
		}
	}

	/** 发货是商家的事：测试用它把订单设成已发货(3)等状态 **/
	public synchronized void setOrderStatus(String orderid, int status) {
		order(orderid, null).addProperty("status", status);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		start(port);
		System.out.println("StandInServer listening on https://127.0.0.1:" + port + "/");
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/files/")) { // 七牛文件服务器：按 key 取回上传的文件
			byte[] file;
			synchronized (this) {
				file = mFiles.get(path.substring("/files/".length()));
			}
			ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
			if (file != null) {
				ex.getResponseBody().write(file);
			}
			ex.close();
			return;
		}
		int code = 200;
		JsonObject answer;
		synchronized (this) {
			try {
				if ("/".equals(path)) {
					answer = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
					putReqId(ex.getResponseHeaders());
				} else {
					answer = api(path, body);
				}
			} catch (Fail f) {
				if (f.errno < 0) { // 七牛的错误用 HTTP 状态码
					code = -f.errno;
					answer = new JsonObject();
					answer.addProperty("error", f.getMessage());
				} else {
					answer = envelope(f.errno, f.getMessage(), null);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				code = 500;
				answer = new JsonObject();
				answer.addProperty("error", e.toString());
			}
		}
		byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static JsonObject envelope(int errno, String errmsg, JsonElement data) {
		JsonObject o = new JsonObject();
		o.addProperty("errno", errno);
		o.addProperty("errmsg", errmsg);
		o.add("data", data);
		return o;
	}

	private JsonObject api(String path, byte[] body) {
		JsonObject req;
		try {
			String text = new String(body, StandardCharsets.UTF_8).trim();
			req = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(1, "请求格式错误");
		}
		mMsg = "成功";
		String me = null;
		if (!path.equals("/account/register") && !path.equals("/account/login") && !path.equals("/account/seekpassword")) {
			me = mSessions.get(str(req, "sessionid"));
			if (me == null) {
				throw new Fail(2, "登录已失效，请重新登录");
			}
		}
		JsonElement data = call(path, req, me);
		return envelope(0, mMsg, data);
	}

	private JsonElement call(String path, JsonObject req, String me) {
		switch (path) {
		case "/account/register": {
			String email = str(req, "email");
			if (email == null || mAccounts.containsKey(email)) {
				throw new Fail(1, "该邮箱已被注册");
			}
			JsonObject acc = new JsonObject();
			acc.addProperty("uid", ++mLastId);
			acc.addProperty("userid", "u" + mLastId);
			acc.addProperty("email", email);
			acc.addProperty("password", str(req, "password"));
			mAccounts.put(email, acc);
			JsonObject profile = new JsonObject();
			profile.addProperty("userid", "u" + mLastId);
			profile.addProperty("nickname", "");
			profile.addProperty("gender", 0);
			profile.addProperty("tbb", 0);
			mProfiles.put("u" + mLastId, profile);
			mMsg = "注册成功";
			return loginInfo(acc);
		}
		case "/account/login": {
			JsonObject acc = mAccounts.get(str(req, "email"));
			if (acc == null || !acc.get("password").getAsString().equals(str(req, "password"))) {
				throw new Fail(1, "邮箱或密码错误");
			}
			return loginInfo(acc);
		}
		case "/account/logout":
			mSessions.remove(str(req, "sessionid"));
			return null;
		case "/account/seekpassword": {
			JsonObject acc = mAccounts.get(str(req, "email"));
			if (acc == null) {
				throw new Fail(1, "该邮箱尚未注册");
			}
			// 发不了邮件：新密码只打印出来，账号里存应用登录时发送的 MD5
			String pwd = UUID.randomUUID().toString().substring(0, 8);
			acc.addProperty("password", hex(digest("MD5", pwd.getBytes(StandardCharsets.UTF_8))));
			System.out.println("StandInServer: new password for " + acc.get("email").getAsString() + ": " + pwd);
			mMsg = "密码已重置";
			return null;
		}
		case "/account/password/update": {
			JsonObject acc = account(me);
			if (!acc.get("password").getAsString().equals(str(req, "password"))) {
				throw new Fail(1, "原密码错误");
			}
			acc.addProperty("password", str(req, "newpassword"));
			mMsg = "密码修改成功";
			return null;
		}
		case "/profile/get":
			return profile(str(req, "userid") == null ? me : str(req, "userid")).deepCopy();
		case "/profile/update": {
			JsonObject profile = mProfiles.get(me);
			for (Map.Entry<String, JsonElement> e : req.entrySet()) {
				if (!e.getKey().equals("sessionid") && !e.getKey().equals("userid")) {
					profile.add(e.getKey(), e.getValue());
				}
			}
			return null;
		}
		case "/profile/mget": {
			JsonObject map = new JsonObject();
			if (req.has("userids")) {
				for (JsonElement id : req.getAsJsonArray("userids")) {
					JsonObject profile = mProfiles.get(id.getAsString());
					if (profile != null) {
						map.add(id.getAsString(), profile.deepCopy());
					}
				}
			}
			return map;
		}
		case "/feeling/post": {
			double[] geo = mGeo.getOrDefault(me, new double[2]);
			JsonObject f = new JsonObject();
			f.addProperty("feelingid", "f" + ++mLastId);
			f.addProperty("userid", me);
			f.addProperty("posttime", now());
			f.addProperty("content", str(req, "content"));
			f.addProperty("picid", str(req, "picid"));
			f.add("comments", new JsonArray());
			JsonArray loc = new JsonArray();
			loc.add(geo[1]);
			loc.add(geo[0]);
			f.add("loc", loc);
			mFeelings.add(f);
			return null;
		}
		case "/feeling/fetch": {
			String userid = str(req, "userid");
			List<JsonObject> list = newestFirst(mFeelings, f -> f.get("userid").getAsString().equals(userid));
			return page(req, list, "feelings");
		}
		case "/feeling/get":
			return feeling(str(req, "feelingid"));
		case "/feeling/delete": {
			JsonObject f = feeling(str(req, "feelingid"));
			if (!f.get("userid").getAsString().equals(me)) {
				throw new Fail(1, "只能删除自己的心情");
			}
			mFeelings.remove(f);
			return null;
		}
		case "/feeling/listby":
			return listBy(req, me);
		case "/people/geo/set":
			mGeo.put(me, new double[] { num(req, "lat"), num(req, "lng") });
			return null;
		case "/people/tag/fetch": {
			JsonObject tags = new JsonObject();
			JsonArray list = mTags.get(str(req, "userid") + "/" + cate(req));
			tags.add("tags", list == null ? new JsonArray() : list.deepCopy());
			return tags;
		}
		case "/people/tag/replaceall":
			mTags.put(me + "/" + cate(req), req.has("tags") ? req.getAsJsonArray("tags") : new JsonArray());
			return null;
		case "/people/follow":
			mFollows.computeIfAbsent(me, k -> new HashSet<>()).add(profile(str(req, "userid")).get("userid").getAsString());
			mMsg = "关注成功";
			return null;
		case "/people/unfollow":
			mFollows.computeIfAbsent(me, k -> new HashSet<>()).remove(str(req, "userid"));
			mMsg = "已取消关注";
			return null;
		case "/people/follow/check": {
			JsonObject follow = new JsonObject();
			follow.addProperty("isfollowing", mFollows.getOrDefault(me, new HashSet<>()).contains(str(req, "userid")));
			return follow;
		}
		case "/people/report": {
			JsonObject report = req.deepCopy();
			report.remove("sessionid");
			report.addProperty("from", me);
			report.addProperty("time", now());
			mReports.add(report);
			mMsg = "举报已收到，我们会尽快处理";
			return null;
		}
		case "/photo/qiniu/token": {
			// 七牛 SDK 要求 token 为 ak:sign:base64(含 scope 与 deadline 的 JSON)
			String policy = "{\"scope\":\"wtb\",\"deadline\":" + (now() + 3600) + "}";
			String token = "standin:" + UUID.randomUUID().toString().replace("-", "") + ":"
					+ Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
			mTokens.add(token);
			JsonObject qiniu = new JsonObject();
			qiniu.addProperty("token", token);
			return qiniu;
		}
		case "/item/list":
			return page(req, list(mSeed.getAsJsonArray("items")), "items");
		case "/item/charge/alloc":
			return chargeAlloc(req, me);
		case "/item/charge/get": {
			JsonObject order = order(str(req, "orderid"), me);
			if (order.get("status").getAsInt() != 1) {
				throw new Fail(1, "该订单无需支付");
			}
			return charge(order);
		}
		case "/item/order/list":
			return page(req, newestFirst(mOrders, o -> mine(o, me)), "orders");
		case "/item/order/get": {
			JsonObject data = new JsonObject();
			data.add("order", order(str(req, "orderid"), me).deepCopy());
			return data;
		}
		case "/item/order/update": {
			JsonObject order = order(str(req, "orderid"), me);
			if (order.get("status").getAsInt() != 3) {
				throw new Fail(1, "订单当前状态不能确认收货");
			}
			order.addProperty("status", 4);
			mMsg = "已确认收货";
			return null;
		}
		case "/event/list":
			return page(req, list(mSeed.getAsJsonArray("events")), "events");
		case "/event/get":
			return event(str(req, "eventid")).deepCopy();
		case "/event/join":
			return join(req, me);
		default:
			throw new Fail(1, "未知的请求：" + path);
		}
	}

	/** 附近（geo：离给定经纬度由近到远）或关注的人（following：由新到旧）的心情 **/
	private JsonElement listBy(JsonObject req, String me) {
		int gender = (int) num(req, "gender");
		Set<String> follows = mFollows.getOrDefault(me, new HashSet<>());
		boolean following = "following".equals(str(req, "bytype"));
		List<JsonObject> list = newestFirst(mFeelings, f -> {
			String author = f.get("userid").getAsString();
			return (!following || follows.contains(author))
					&& (gender == 0 || mProfiles.get(author).get("gender").getAsInt() == gender);
		});
		if (!following) {
			double lat = Math.toRadians(num(req, "lat")), lng = Math.toRadians(num(req, "lng"));
			// 球面上夹角的余弦越大越近
			list.sort(Comparator.comparingDouble(f -> {
				JsonArray loc = f.getAsJsonArray("loc");
				double flat = Math.toRadians(loc.get(1).getAsDouble()), flng = Math.toRadians(loc.get(0).getAsDouble());
				return -(Math.sin(lat) * Math.sin(flat) + Math.cos(lat) * Math.cos(flat) * Math.cos(lng - flng));
			}));
		}
		List<JsonObject> items = new ArrayList<>();
		for (JsonObject f : list) {
			JsonObject author = mProfiles.get(f.get("userid").getAsString());
			JsonObject item = new JsonObject();
			item.add("nickname", author.get("nickname"));
			item.add("picid", author.get("picid"));
			item.add("gender", author.get("gender"));
			item.add("loc", f.get("loc"));
			item.add("feeling", f);
			item.add("comments", f.get("comments"));
			items.add(item);
		}
		return page(req, items, "feelings");
	}

	/** 新的未支付订单：礼物或活动，金额（元，与界面一致）= 单价 x 数量 - 坦白币 / 100（100 个抵 1 元） **/
	private JsonElement chargeAlloc(JsonObject req, String me) {
		String itemid = str(req, "itemid");
		JsonObject item = find(mSeed.getAsJsonArray("items"), "itemid", itemid);
		JsonObject order = new JsonObject();
		if (item != null) {
			order.addProperty("item_name", item.get("name").getAsString());
			order.addProperty("item_picid", item.get("picid").getAsString());
			order.addProperty("item_desc", item.get("desc").getAsString());
			order.addProperty("item_delivery", item.get("scope").getAsString());
		} else {
			item = find(mSeed.getAsJsonArray("events"), "eventid", itemid);
			if (item == null) {
				throw new Fail(1, "商品不存在");
			}
			order.addProperty("item_name", item.get("title").getAsString());
			order.addProperty("item_picid", item.get("image0").getAsString());
			order.addProperty("item_desc", item.get("intro").getAsString());
			order.addProperty("item_delivery", item.get("scope").getAsString());
		}
		int cost = (int) item.get("cost").getAsDouble();
		long num = (long) num(req, "num");
		long tbbused = (long) num(req, "tbbused");
		order.addProperty("orderid", "o" + ++mLastId);
		order.addProperty("itemid", itemid);
		order.addProperty("targetid", str(req, "targetid"));
		order.addProperty("item_cost", cost);
		order.addProperty("num", num);
		order.addProperty("amount", cost * num - tbbused / 100);
		order.addProperty("tbb_used", tbbused);
		for (String field : new String[] { "channel", "message", "realname", "telephone", "address" }) {
			order.addProperty(field, str(req, field));
		}
		order.addProperty("userid", me);
		order.addProperty("status", 1);
		mOrders.add(order);
		return charge(order);
	}

	/** Ping++ 样式的 charge，order_no 即订单号 **/
	private JsonElement charge(JsonObject order) {
		JsonObject charge = new JsonObject();
		charge.addProperty("id", "ch_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24));
		charge.addProperty("object", "charge");
		charge.addProperty("created", now());
		charge.addProperty("livemode", false);
		// Nothing here ever sets paid to true, whereas a Ping++ charge becomes paid once payment
		// goes through. An order at status 1 therefore moves on only through setOrderStatus.
		charge.addProperty("paid", false);
		charge.addProperty("refunded", false);
		charge.addProperty("app", "app_standin");
		charge.add("channel", order.get("channel"));
		charge.add("order_no", order.get("orderid"));
		charge.addProperty("client_ip", "127.0.0.1");
		charge.addProperty("amount", order.get("amount").getAsLong() * 100); // Ping++ 的金额以分计
		charge.addProperty("amount_settle", 0);
		charge.addProperty("currency", "cny");
		charge.add("subject", order.get("item_name"));
		charge.add("body", order.get("item_desc"));
		charge.addProperty("time_expire", now() + 24 * 3600);
		charge.add("refunds", new JsonArray());
		charge.addProperty("amount_refunded", 0);
		JsonObject data = new JsonObject();
		data.add("charge", charge);
		return data;
	}

	private JsonElement join(JsonObject req, String me) {
		JsonObject event = event(str(req, "eventid"));
		JsonArray parts = event.getAsJsonArray("participants");
		for (JsonElement p : parts) {
			if (p.getAsJsonObject().get("userid").getAsString().equals(me)) {
				throw new Fail(1, "你已经报名了这个活动");
			}
		}
		int max = event.get("max_number").getAsInt();
		if (max > 0 && parts.size() >= max) {
			throw new Fail(1, "活动人数已满");
		}
		JsonObject profile = mProfiles.get(me);
		JsonObject part = new JsonObject();
		part.addProperty("userid", me);
		part.addProperty("message", str(req, "message"));
		part.add("gender", profile.get("gender"));
		part.addProperty("postime", now());
		part.add("NickName", profile.get("nickname"));
		parts.add(part);
		event.addProperty("current_number", parts.size());
		mMsg = "报名成功";
		return event.deepCopy();
	}

	/** 七牛表单上传：token、key（可无）、file；回答 {key, hash} **/
	private JsonObject upload(String contentType, byte[] body) {
		byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		Pattern name = Pattern.compile("\\bname=\"([^\"]*)\"");
		int pos = indexOf(body, boundary, 0);
		while (pos >= 0 && body[pos + boundary.length] != '-') {
			int head = pos + boundary.length + 2;
			int content = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
			int next = indexOf(body, boundary, content);
			Matcher m = name.matcher(new String(body, head, content - head, StandardCharsets.UTF_8));
			if (m.find()) {
				parts.put(m.group(1), Arrays.copyOfRange(body, content, next - 2));
			}
			pos = next;
		}
		byte[] token = parts.get("token");
		// Qiniu verifies the token's signature with the secret key and rejects it after its
		// deadline. Here a token passes just by having been issued, and it stays valid and
		// reusable for the life of the server.
		if (token == null || !mTokens.contains(new String(token, StandardCharsets.UTF_8))) {
			throw new Fail(-401, "bad token");
		}
		byte[] file = parts.get("file");
		// This is hex SHA-1, not the URL-safe Base64 etag that Qiniu returns as the hash. When no
		// key is sent, the file is kept under this hash, as Qiniu also keys it by its hash.
		String hash = hex(digest("SHA-1", file));
		String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
		mFiles.put(key, file);
		JsonObject answer = new JsonObject();
		answer.addProperty("key", key);
		answer.addProperty("hash", hash);
		return answer;
	}

	/**
	 * 七牛 SDK 只认带 "X-Reqid" 头（大小写须一致）的回答为成功，而 Headers 会把名字改成 "X-reqid"，
	 * 所以直接放进它内部的表里。
	 */
	@SuppressWarnings("unchecked")
	private static void putReqId(Headers headers) {
		try {
			java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
			long offset = unsafe.objectFieldOffset(Headers.class.getDeclaredField("map"));
			((Map<String, List<String>>) unsafe.getObject(headers, offset)).put("X-Reqid",
					new ArrayList<>(List.of(UUID.randomUUID().toString().replace("-", ""))));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- 查找与小工具 ----

	private JsonObject loginInfo(JsonObject acc) {
		String sessionid = UUID.randomUUID().toString();
		String userid = acc.get("userid").getAsString();
		mSessions.put(sessionid, userid);
		JsonObject profile = mProfiles.get(userid);
		JsonObject info = new JsonObject();
		info.add("uid", acc.get("uid"));
		info.add("email", acc.get("email"));
		info.addProperty("sessionid", sessionid);
		info.addProperty("userid", userid);
		for (String field : new String[] { "gender", "nickname", "picid", "tbb" }) {
			info.add(field, profile.get(field));
		}
		return info;
	}

	private JsonObject account(String userid) {
		for (JsonObject acc : mAccounts.values()) {
			if (acc.get("userid").getAsString().equals(userid)) {
				return acc;
			}
		}
		throw new Fail(1, "账号不存在");
	}

	private JsonObject profile(String userid) {
		JsonObject profile = mProfiles.get(userid);
		if (profile == null) {
			throw new Fail(1, "用户不存在");
		}
		return profile;
	}

	private JsonObject feeling(String feelingid) {
		for (JsonObject f : mFeelings) {
			if (f.get("feelingid").getAsString().equals(feelingid)) {
				return f;
			}
		}
		throw new Fail(1, "心情不存在");
	}

	private JsonObject event(String eventid) {
		JsonObject event = find(mSeed.getAsJsonArray("events"), "eventid", eventid);
		if (event == null) {
			throw new Fail(1, "活动不存在");
		}
		return event;
	}

	/** 订单；me 不为空时只找下单人或收礼人是 me 的 **/
	private JsonObject order(String orderid, String me) {
		for (JsonObject o : mOrders) {
			if (o.get("orderid").getAsString().equals(orderid) && (me == null || mine(o, me))) {
				return o;
			}
		}
		throw new Fail(1, "订单不存在");
	}

	private static boolean mine(JsonObject order, String me) {
		return me.equals(str(order, "userid")) || me.equals(str(order, "targetid"));
	}

	private static int cate(JsonObject req) {
		int cate = (int) num(req, "cate");
		if (cate < 1 || cate > 4) {
			throw new Fail(1, "标签类别错误");
		}
		return cate;
	}

	private static JsonObject find(JsonArray array, String idField, String id) {
		for (JsonElement e : array) {
			if (e.getAsJsonObject().get(idField).getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static List<JsonObject> list(JsonArray array) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : array) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	private static List<JsonObject> newestFirst(List<JsonObject> all, Predicate<JsonObject> filter) {
		List<JsonObject> list = new ArrayList<>();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (filter.test(all.get(i))) {
				list.add(all.get(i));
			}
		}
		return list;
	}

	/** 分页：{count: 总数, name: [start, start + count)} **/
	private static JsonObject page(JsonObject req, List<JsonObject> all, String name) {
		int start = Math.max(0, (int) num(req, "start"));
		int count = req.has("count") ? (int) num(req, "count") : PAGE_DEFAULT_COUNT;
		JsonArray items = new JsonArray();
		for (int i = start; i < all.size() && i < start + count; i++) {
			items.add(all.get(i).deepCopy());
		}
		JsonObject page = new JsonObject();
		page.addProperty("count", all.size());
		page.add(name, items);
		return page;
	}

	private static String str(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static double num(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
