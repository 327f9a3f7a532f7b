// Stand-in for the content web service (see PROTOCOL.md): answers the app's signed v1.* tasks from a JSON data file.
package contentservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs an HTTP server on the loopback address whose one handler reads a form-encoded request body,
 * checks its HMAC signature against the key read from a system property when the object is built,
 * and passes the named task to answer, which builds the reply from the JSON object returned by
 * data. That object comes from the given file, or from a bundled resource when the path is null,
 * and data re-reads it only when the file's modification time or size has changed. start calls
 * data once, so a missing or unparseable source throws before the server starts handling requests.
 * Each reply is sent with status 200 as a JSON object whose "#error" is true for a bad signature,
 * a null answer or a thrown exception, and whose "#data" carries the answer otherwise.
 */
public class ContentService {
	public static final String KEY_PROPERTY = "thuisarts.service.key";
	public static final String DEFAULT_KEY = "thuisarts-standin-key";
	private static final String BUNDLED_DATA = "/contentservice/content.json";
	private static final long DAY_SECONDS = 24 * 60 * 60;
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final HttpServer server;
	private final Path dataFile;
	/** The key this service checks signatures with, fixed when it starts (the app may run in the same process). */
	private final String key = System.getProperty(KEY_PROPERTY, DEFAULT_KEY);
	private JsonObject data;
	private String dataVersion;

	private ContentService(HttpServer server, Path dataFile) {
		this.server = server;
		this.dataFile = dataFile;
	}

	public static ContentService start(int port, Path dataFile) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			ContentService service = new ContentService(server, dataFile);
			service.data();
			server.createContext("/", service::handle);
			server.start();
			return service;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		Path file = args.length > 1 ? Paths.get(args[1]) : null;
		ContentService service = start(port, file);
		System.out.println("Content service at " + service.getUrl() + " (data: " + (file == null ? "bundled" : file) + ")");
	}

	/** The data, re-read from the data file whenever its modification time or size changed. */
	private synchronized JsonObject data() throws IOException {
		String version = dataFile == null ? "bundled" : Files.getLastModifiedTime(dataFile).toMillis() + "/" + Files.size(dataFile);
		if (!version.equals(dataVersion)) {
			try (InputStream in = dataFile == null ? ContentService.class.getResourceAsStream(BUNDLED_DATA) : Files.newInputStream(dataFile)) {
				if (in == null) {
					throw new IOException("Missing resource " + BUNDLED_DATA);
				}
				data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			}
			dataVersion = version;
		}
		return data;
	}

	private void handle(HttpExchange exchange) throws IOException {
		JsonObject response = new JsonObject();
		try (InputStream in = exchange.getRequestBody()) {
			Map<String, String> params = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JsonElement result = signatureOk(params) ? answer(params.get("method"), params, data()) : null;
			response.addProperty("#error", result == null);
			if (result != null) {
				response.add("#data", result);
			}
		} catch (IOException | RuntimeException e) {
			response = new JsonObject();
			response.addProperty("#error", true);
			response.addProperty("#message", String.valueOf(e));
		}
		byte[] out = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> params = new HashMap<>();
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** Checks hash = hex(HMAC-SHA256(key, "timestamp;domain_name;nonce;method")); the timestamp itself is not checked. */
	private boolean signatureOk(Map<String, String> params) {
		String hash = params.get("hash");
		String[] parts = { params.get("timestamp"), params.get("domain_name"), params.get("nonce"), params.get("method") };
		if (hash == null || Arrays.asList(parts).contains(null)) {
			return false;
		}
		String expected = hmacHex(key, String.join(";", parts));
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				hash.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
	}

	static String hmacHex(String key, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The "#data" for a task, or null for an unknown task or item. */
	private static JsonElement answer(String method, Map<String, String> params, JsonObject data) {
		switch (method) {
			case "v1.getModifiedSubjectsAndSituations":
				return modified(longParam(params, "since"), data);
			case "v1.getSituations": {
				JsonArray situations = new JsonArray();
				for (JsonObject situation : byNids(data, "situations", nidsParam(params))) {
					situations.add(copy(situation, "nid", "title"));
				}
				return wrap("situations", situations);
			}
			case "v1.getSubjects": {
				JsonArray subjects = new JsonArray();
				for (JsonObject subject : byNids(data, "subjects", nidsParam(params))) {
					JsonObject item = subject.deepCopy();
					item.remove("timestamp");
					subjects.add(item);
				}
				return wrap("subjects", subjects);
			}
			case "v1.getSituationTextboxes": {
				JsonArray textboxes = new JsonArray();
				for (JsonObject textbox : textboxes(data, find(data, "situations", longParam(params, "nid")))) {
					textboxes.add(textbox(textbox));
				}
				return wrap("textboxes", textboxes);
			}
			case "v1.getNews":
				return news(longParam(params, "since"), data);
			case "v1.getNewsItem": {
				JsonObject item = find(data, "news", longParam(params, "nid"));
				return item == null ? null : copy(item, "title", "body");
			}
			case "v1.search":
				return search(params.get("keyword"), (int) longParam(params, "offset"), (int) longParam(params, "limit"), data);
			default:
				return null;
		}
	}

	private static JsonObject modified(long since, JsonObject data) {
		Set<Long> situationNids = new TreeSet<>();
		JsonArray subjects = new JsonArray();
		for (JsonObject subject : list(data, "subjects")) {
			if (subject.get("timestamp").getAsLong() >= since) {
				subjects.add(copy(subject, "nid", "timestamp"));
				// every situation a subject links to must come along (or be stored already)
				for (String key : new String[] { "situations", "situations_extra" }) {
					if (subject.has(key)) {
						subject.getAsJsonArray(key).forEach(nid -> situationNids.add(nid.getAsLong()));
					}
				}
			}
		}
		JsonArray situations = new JsonArray();
		for (JsonObject situation : list(data, "situations")) {
			if (situation.get("timestamp").getAsLong() >= since || situationNids.contains(situation.get("nid").getAsLong())) {
				situations.add(copy(situation, "nid", "timestamp"));
			}
		}
		JsonObject result = new JsonObject();
		result.add("situations", situations);
		result.add("subjects", subjects);
		result.add("deleted_situations", deleted(data, "deleted_situations", since));
		result.add("deleted_subjects", deleted(data, "deleted_subjects", since));
		return result;
	}

	/** Deleted entries are stored as {"nid":n,"timestamp":t}; only those deleted since the given time are listed. */
	private static JsonArray deleted(JsonObject data, String key, long since) {
		JsonArray nids = new JsonArray();
		list(data, key).stream().filter(entry -> entry.get("timestamp").getAsLong() >= since).forEach(entry -> nids.add(entry.get("nid")));
		return nids;
	}

	/** News items store their age in days; the date is computed now, newest first, "order" 0..n-1. */
	private static JsonArray news(long since, JsonObject data) {
		long now = System.currentTimeMillis() / 1000;
		List<JsonObject> items = list(data, "news").stream()
				.filter(item -> now - item.get("age_days").getAsLong() * DAY_SECONDS >= since)
				.sorted(Comparator.comparingLong(item -> item.get("age_days").getAsLong())).collect(Collectors.toList());
		JsonArray result = new JsonArray();
		for (int i = 0; i < items.size(); i++) {
			JsonObject item = copy(items.get(i), "nid", "title", "teaser");
			item.addProperty("order", i);
			result.add(item);
		}
		return result;
	}

	/** Hits on subjects (title, summary, keywords, synonyms) then situations (title, text blocks), paged by offset/limit. */
	private static JsonObject search(String keyword, int offset, int limit, JsonObject data) {
		String[] words = keyword == null ? new String[0] : normalize(keyword).trim().split("\\s+");
		List<Long> subjectHits = new ArrayList<>();
		List<Long> situationHits = new ArrayList<>();
		for (JsonObject subject : list(data, "subjects")) {
			String text = text(subject, "title") + " " + text(subject, "summary") + " " + text(subject, "keywords") + " " + text(subject, "synonyms");
			if (matches(text, words)) {
				subjectHits.add(subject.get("nid").getAsLong());
			}
		}
		for (JsonObject situation : list(data, "situations")) {
			StringBuilder text = new StringBuilder(text(situation, "title"));
			for (JsonObject textbox : textboxes(data, situation)) {
				text.append(' ').append(text(textbox, "title")).append(' ').append(text(textbox, "body"));
			}
			if (matches(text.toString(), words)) {
				situationHits.add(situation.get("nid").getAsLong());
			}
		}
		int total = subjectHits.size() + situationHits.size();
		int from = Math.max(0, offset);
		int to = limit > 0 ? (int) Math.min(total, (long) from + limit) : total;
		JsonArray subjects = new JsonArray();
		JsonArray situations = new JsonArray();
		for (int i = from; i < to; i++) {
			if (i < subjectHits.size()) {
				subjects.add(subjectHits.get(i));
			} else {
				situations.add(situationHits.get(i - subjectHits.size()));
			}
		}
		JsonObject hits = new JsonObject();
		hits.add("subject", subjects);
		hits.add("situation", situations);
		JsonObject result = new JsonObject();
		result.addProperty("num_results", total);
		result.add("result", hits);
		return result;
	}

	/** True when every word of the keyword occurs in the text (an empty keyword matches nothing). */
	private static boolean matches(String text, String[] words) {
		String haystack = normalize(text);
		return words.length > 0 && !words[0].isEmpty() && Arrays.stream(words).allMatch(haystack::contains);
	}

	private static String normalize(String text) {
		return text.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
	}

	/** A field as plain text: strings as they are, arrays as their JSON text. */
	private static String text(JsonObject object, String key) {
		JsonElement value = object.get(key);
		if (value == null || value.isJsonNull()) {
			return "";
		}
		return value.isJsonArray() ? value.toString() : value.getAsString();
	}

	private static JsonObject textbox(JsonObject textbox) {
		JsonObject item = copy(textbox, "nid", "title", "body");
		item.add("categories", textbox.has("categories") ? textbox.get("categories") : new JsonArray());
		item.add("menu", JsonNull.INSTANCE);
		item.add("timestamp", textbox.get("timestamp"));
		item.add("domain_time_stamp", textbox.get("timestamp"));
		return item;
	}

	private static JsonObject copy(JsonObject object, String... keys) {
		JsonObject item = new JsonObject();
		for (String key : keys) {
			item.add(key, object.get(key));
		}
		return item;
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject result = new JsonObject();
		result.add(key, value);
		return result;
	}

	private static List<JsonObject> list(JsonObject data, String key) {
		List<JsonObject> items = new ArrayList<>();
		if (data.has(key)) {
			data.getAsJsonArray(key).forEach(e -> items.add(e.getAsJsonObject()));
		}
		return items;
	}

	private static JsonObject find(JsonObject data, String key, long nid) {
		return list(data, key).stream().filter(item -> item.get("nid").getAsLong() == nid).findFirst().orElse(null);
	}

	/** The text blocks of a situation (none for a null situation). */
	private static List<JsonObject> textboxes(JsonObject data, JsonObject situation) {
		return situation == null || !situation.has("textboxes") ? new ArrayList<>() : byNids(data, "textboxes", situation.getAsJsonArray("textboxes"));
	}

	/** The items for the given nids, in the order asked; unknown nids are left out. */
	private static List<JsonObject> byNids(JsonObject data, String key, JsonArray nids) {
		List<JsonObject> items = new ArrayList<>();
		nids.forEach(nid -> Optional.ofNullable(find(data, key, nid.getAsLong())).ifPresent(items::add));
		return items;
	}

	/** A "nids" parameter such as "[n1,n2,...]". */
	private static JsonArray nidsParam(Map<String, String> params) {
		String nids = params.get("nids");
		return nids == null || nids.trim().isEmpty() ? new JsonArray() : JsonParser.parseString(nids).getAsJsonArray();
	}

	private static long longParam(Map<String, String> params, String name) {
		String value = params.get(name);
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
