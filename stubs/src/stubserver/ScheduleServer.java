// Stand-in for the conference operator's web server, not the real one: one small HTTP server on
// 127.0.0.1 serving what the app fetches and posts (data update zip, images, news feed, weather
// page, bookmark sync, evaluations, push registration). Posted data is kept in memory only; files
// come from the data folder the user fills.
// Settings: system properties stubserver.port (default 8086) and stubserver.data (default
// stubs/server-data). Run alone with main (org.json from android-all on the class path), or start
// it in-process with start(0, dir) and read getPort().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ScheduleServer {

	private HttpServer server_;
	private File dataDir_;

	/** smart_uid → all its exports joined (the JSON posted after JSON_smart_bookmark=, see merge) */
	private final Map<String, JSONObject> exports_ = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
	/** device_id → evaluations received (the JSON posted after smart_evaluation=) */
	private final Map<String, List<JSONObject>> evaluations_ = Collections.synchronizedMap(new LinkedHashMap<String, List<JSONObject>>());
	/** registration ids received (registration_id=) */
	private final List<String> registrationIds_ = Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws IOException {
		ScheduleServer server = new ScheduleServer();
		server.start(Integer.getInteger("stubserver.port", 8086),
				new File(System.getProperty("stubserver.data", "stubs/server-data")));
		System.out.println("stub server on http://127.0.0.1:" + server.getPort() + "/ data "
				+ server.dataDir_.getAbsolutePath());
	}

	/** port 0 picks a free port (see getPort) */
	public void start(int port, File dataDir) throws IOException {
		dataDir_ = dataDir;
		server_ = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server_.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					dispatch(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", bytes(String.valueOf(e)));
				} finally {
					exchange.close();
				}
			}
		});
		server_.start();
	}

	public int getPort() {
		return server_.getAddress().getPort();
	}

	public void stop() {
		server_.stop(0);
	}

	public JSONObject getExport(String smartUid) {
		return exports_.get(smartUid);
	}

	public Map<String, List<JSONObject>> getEvaluations() {
		return evaluations_;
	}

	public List<String> getRegistrationIds() {
		return registrationIds_;
	}

	private void dispatch(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if ("GET".equals(method) && path.equals("/update.zip")) {
			getUpdate(exchange);
		} else if ("GET".equals(method) && path.startsWith("/img/") && !path.contains("..")) {
			sendFile(exchange, new File(new File(dataDir_, "img"), path.substring("/img/".length())), null);
		} else if ("GET".equals(method) && path.equals("/news.json")) {
			sendFile(exchange, new File(dataDir_, "news.json"), "application/json; charset=UTF-8");
		} else if ("GET".equals(method) && path.endsWith(".html") && path.lastIndexOf('/') == 0) {
			// weather.html (weather_url) and news detail pages
			sendFile(exchange, new File(dataDir_, path.substring(1)), "text/html; charset=UTF-8");
		} else if ("POST".equals(method) && path.equals("/sync")) {
			sendJson(exchange, sync(readBody(exchange)));
		} else if ("POST".equals(method) && path.equals("/evaluation")) {
			sendJson(exchange, evaluation(readBody(exchange)));
		} else if ("POST".equals(method) && path.equals("/register")) {
			sendJson(exchange, register(readBody(exchange)));
		} else {
			send(exchange, 404, "text/plain", bytes("not found"));
		}
	}

	/** zip of update/ made on the fly; Last-Modified is the newest file's time */
	private void getUpdate(HttpExchange exchange) throws IOException {
		File updateDir = new File(dataDir_, "update");
		List<File> files = new ArrayList<File>();
		listFiles(updateDir, files);
		long newest = 0;
		for (File file : files) {
			newest = Math.max(newest, file.lastModified());
		}
		// HTTP dates have whole seconds
		newest = newest / 1000 * 1000;
		String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				if (httpDate().parse(since).getTime() >= newest) {
					exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(newest)));
					exchange.sendResponseHeaders(304, -1);
					return;
				}
			} catch (java.text.ParseException e) {
				// not a date: send the package
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		String base = updateDir.getAbsolutePath() + File.separator;
		for (File file : files) {
			zip.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(base.length()).replace(File.separatorChar, '/')));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
		zip.close();
		exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(newest)));
		send(exchange, 200, "application/zip", out.toByteArray());
	}

	private static void listFiles(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				listFiles(child, files);
			} else {
				files.add(child);
			}
		}
	}

	private static SimpleDateFormat httpDate() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	/**
	 * JSON_smart_bookmark=&lt;json&gt; adds the export to the uid's data; JSON_smart_uid=&lt;json&gt;
	 * answers that data in the web_* fields. Errors come back as web_result 1 with web_message.
	 */
	private JSONObject sync(String body) throws JSONException {
		JSONObject result = new JSONObject();
		try {
			if (body.startsWith("JSON_smart_bookmark=")) {
				merge(new JSONObject(body.substring("JSON_smart_bookmark=".length())));
				result.put("web_result", 0);
			} else if (body.startsWith("JSON_smart_uid=")) {
				String uid = new JSONObject(body.substring("JSON_smart_uid=".length())).getString("smart_uid");
				JSONObject export = exports_.get(uid);
				if (export == null) {
					// No data for this id: an empty answer would make the app delete its memos.
					result.put("web_result", 1);
					result.put("web_message", "no data for " + uid);
				} else {
					result.put("web_result", 0);
					// put(name, null) leaves the key out, which the app reads as empty
					result.put("web_bookmark", export.opt("smart_bookmark"));
					result.put("web_exhibitor_bookmark", export.opt("smart_exhibitor_bookmark"));
					result.put("web_alert", export.opt("smart_alert"));
					result.put("web_memo", export.opt("smart_memo"));
				}
			} else {
				result.put("web_result", 1);
				result.put("web_message", "unknown request");
			}
		} catch (JSONException e) {
			result = new JSONObject().put("web_result", 1).put("web_message", String.valueOf(e.getMessage()));
		}
		return result;
	}

	/**
	 * Adds an export to what its uid has, as a server shared by the user's devices would: bookmarks
	 * and alerts are joined, memos replaced by (type, pk). An export removes nothing, so a cleared
	 * device gets everything back on its next sync (its export comes first). Memo texts arrive as
	 * Common.unicodeEscape text and are kept decoded, since the app stores the import's text as is.
	 */
	private void merge(JSONObject export) throws JSONException {
		String uid = export.getString("smart_uid");
		JSONObject kept = exports_.get(uid);
		if (kept == null) {
			kept = new JSONObject().put("smart_uid", uid).put("smart_bookmark", new JSONArray())
					.put("smart_exhibitor_bookmark", new JSONArray()).put("smart_alert", new JSONObject())
					.put("smart_memo", new JSONArray());
			exports_.put(uid, kept);
		}
		for (String name : new String[] { "smart_bookmark", "smart_exhibitor_bookmark" }) {
			JSONArray ids = kept.getJSONArray(name);
			JSONArray got = export.optJSONArray(name);
			for (int i = 0; got != null && i < got.length(); i++) {
				boolean known = false;
				for (int j = 0; j < ids.length(); j++) {
					known |= ids.getInt(j) == got.getInt(i);
				}
				if (!known) {
					ids.put(got.getInt(i));
				}
			}
		}
		JSONObject alerts = export.optJSONObject("smart_alert");
		for (Iterator<String> keys = alerts != null ? alerts.keys() : null; keys != null && keys.hasNext(); ) {
			String key = keys.next();
			kept.getJSONObject("smart_alert").put(key, alerts.get(key));
		}
		Map<String, JSONObject> memos = new LinkedHashMap<String, JSONObject>();
		JSONArray list = kept.getJSONArray("smart_memo");
		for (int i = 0; i < list.length(); i++) {
			memos.put(list.getJSONObject(i).getInt("type") + "-" + list.getJSONObject(i).getString("pk_trn_memo"), list.getJSONObject(i));
		}
		list = export.optJSONArray("smart_memo");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject memo = list.getJSONObject(i);
			memo.put("memo", unescape(memo.getString("memo")));
			memos.put(memo.getInt("type") + "-" + memo.getString("pk_trn_memo"), memo);
		}
		kept.put("smart_memo", new JSONArray(memos.values()));
	}

	/** Undoes Common.unicodeEscape: each backslash, 'u' and four hex digits becomes that character. */
	private static String unescape(String text) {
		Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** smart_evaluation=&lt;json&gt; kept per device_id */
	private JSONObject evaluation(String body) throws JSONException {
		JSONObject result = new JSONObject();
		try {
			if (!body.startsWith("smart_evaluation=")) {
				throw new Exception("no smart_evaluation");
			}
			JSONObject evaluation = new JSONObject(body.substring("smart_evaluation=".length()));
			String deviceId = evaluation.getString("device_id");
			synchronized (evaluations_) {
				if (!evaluations_.containsKey(deviceId)) {
					evaluations_.put(deviceId, new ArrayList<JSONObject>());
				}
				evaluations_.get(deviceId).add(evaluation);
			}
			result.put("status", "success");
		} catch (Exception e) {
			result.put("status", "failure");
			result.put("msg", String.valueOf(e.getMessage()));
		}
		return result;
	}

	/** registration_id=&lt;id&gt; */
	private JSONObject register(String body) throws JSONException {
		JSONObject result = new JSONObject();
		if (body.startsWith("registration_id=") && body.length() > "registration_id=".length()) {
			registrationIds_.add(body.substring("registration_id=".length()));
			result.put("status", "success");
		} else {
			result.put("status", "failure");
			result.put("msg", "no registration_id");
		}
		return result;
	}

	/**
	 * The app's posts are StringEntity(String): ISO-8859-1 bytes of an
	 * application/x-www-form-urlencoded body with one field, decoded here as a form server does.
	 */
	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return URLDecoder.decode(new String(out.toByteArray(), StandardCharsets.ISO_8859_1), "UTF-8");
	}

	private void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", bytes("not found"));
			return;
		}
		if (contentType == null) {
			contentType = Files.probeContentType(file.toPath());
		}
		send(exchange, 200, contentType != null ? contentType : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
		send(exchange, 200, "application/json; charset=UTF-8", bytes(json.toString()));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
