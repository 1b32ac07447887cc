/*
 * Stand-in for the webinar platform's HTTP API, which can't be had here: a small server on
 * 127.0.0.1:80 (the stubs/hosts file points the platform's host names here) that knows one app
 * key and its secret, checks each request's MD5 sign, and keeps which webinars are live.
 */
package webinar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebinarServer {

	private final String appKey;
	private final String secret;
	private final Set<String> live = Collections.synchronizedSet(new HashSet<String>());
	private HttpServer server;

	public WebinarServer(String appKey, String secret) {
		this.appKey = appKey;
		this.secret = secret;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			try {
				reply(exchange, answer(exchange.getRequestURI().getPath(), form(exchange.getRequestBody())));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private JSONObject answer(String path, Map<String, String> form) throws JSONException {
		String id = form.get("id");
		switch (path) {
		case "/sdk/v1/webinar/start":
		case "/sdk/v1/webinar/stop":
		case "/sdk/v1/webinar/watch":
			String refused = refusal(form);
			if (refused != null) return result("401", refused);
			if (id == null || id.isEmpty()) return result("402", "missing id");
			if (path.endsWith("/start")) {
				live.add(id);
				return result("200", "started").put("data", new JSONObject().put("id", id)
						.put("publish_url", "rtmp://live.example/live/" + id));
			}
			if (!live.contains(id)) return result("404", "webinar " + id + " is not live");
			if (path.endsWith("/stop")) {
				live.remove(id);
				return result("200", "webinar " + id + " stopped");
			}
			return result("200", "ok").put("data", new JSONObject().put("id", id).put("name", form.get("name"))
					.put("play_url", "rtmp://live.example/live/" + id));
		case "/config/watch-server":
			if (id == null || id.isEmpty()) return result("402", "missing id");
			return result("200", "ok").put("data", new JSONObject().put("videourl",
					new JSONObject().put("hls", "http://hls.example/live/" + id + "/index.m3u8")));
		case "/api/hlsvod":
			if (!"appvod".equals(form.get("method")) || form.get("roomid") == null) return result("1", "unknown method");
			return result("0", "ok").put("data", new JSONArray().put(new JSONObject()
					.put("url", "http://hls.example/vod/" + form.get("roomid") + "/index.m3u8")));
		default:
			return result("404", "no such api");
		}
	}

	/** Why the app's request is refused, or null. */
	private String refusal(Map<String, String> form) {
		if (!appKey.equals(form.get("app_key"))) return "unknown app_key";
		if (!secret.equals(form.get("app_secret_key"))) return "wrong app_secret_key";
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (field.getKey().equals("sign")) continue;
			signed.append(field.getKey()).append(field.getKey().equals("app_secret_key") ? secret : field.getValue());
		}
		return md5(signed.toString()).equals(form.get("sign")) ? null : "wrong sign";
	}

	private static JSONObject result(String code, String msg) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
		Map<String, String> form = new TreeMap<String, String>();
		for (String pair : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
