/*
 * Stand-in for the app's backend, which cannot be had here: a small HTTP server on this machine
 * that answers channel.php, funny.php and set_favorite.php from stubs/server/data.json, and serves
 * the files in stubs/server/media. The app reaches it through the JVM's proxy setting, so the host
 * names in the code stay as they are.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubBackend {
	public static final int PAGE_SIZE = 10;
	private static final Path DIR = Paths.get("stubs/server");

	private final HttpServer server;
	private final JsonArray channels;
	private final JsonArray topics;
	/** Path and query of every request, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Starts on a free local port and points the JVM's HTTP proxy at it. */
	public StubBackend() throws IOException {
		JsonObject data = JsonParser.parseString(Files.readString(DIR.resolve("data.json"))).getAsJsonObject();
		channels = data.getAsJsonArray("channels");
		topics = data.getAsJsonArray("topics");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a topic item, {"channel", "topic", "active_count"}, as if it had just been posted. */
	public synchronized void addTopic(JsonObject item) {
		topics.add(item);
	}

	/** The topic item with that pid, or null. */
	public synchronized JsonObject find(String pid) {
		for (JsonElement item : topics) {
			if (item.getAsJsonObject().getAsJsonObject("topic").get("pid").getAsString().equals(pid)) {
				return item.getAsJsonObject();
			}
		}
		return null;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		Map<String, String> params = parse(query);
		if (path.startsWith("/media/")) {
			Path file = DIR.resolve("media").resolve(Paths.get(path).getFileName().toString());
			if (Files.isRegularFile(file)) {
				send(exchange, 200, Files.readAllBytes(file));
			} else {
				send(exchange, 404, new byte[0]);
			}
			return;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("code", 0);
		JsonObject data = new JsonObject();
		JsonArray list = new JsonArray();
		if (path.equals("/channel.php")) {
			list = channels;
		} else if (path.equals("/funny.php") && params.containsKey("pid")) {
			JsonObject item = find(params.get("pid"));
			if (item == null) {
				answer.addProperty("code", 1);
			} else {
				list.add(published(item));
			}
		} else if (path.equals("/funny.php")) {
			list = page(params.get("channel"), params.get("max_id"), data);
		} else if (path.equals("/set_favorite.php")) {
			JsonObject item = find(params.get("fid"));
			String status = params.get("status");
			if (item == null || !"1".equals(params.get("type")) || !("up".equals(status) || "down".equals(status))) {
				answer.addProperty("code", 1);
			} else {
				JsonObject counts = item.getAsJsonObject("active_count");
				String key = status + "_count";
				counts.addProperty(key, counts.get(key).getAsInt() + 1);
			}
		} else {
			send(exchange, 404, new byte[0]);
			return;
		}
		data.add("list", list);
		answer.add("data", data);
		send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** That channel's topics, highest pid first, below maxId when given; info.max_id is the page's lowest pid. */
	private JsonArray page(String channel, String maxId, JsonObject data) {
		List<JsonObject> matching = new ArrayList<JsonObject>();
		for (JsonElement element : topics) {
			JsonObject item = element.getAsJsonObject();
			int pid = pid(item);
			if (item.get("channel").getAsString().equals(channel) && (maxId == null || pid < Integer.parseInt(maxId))) {
				matching.add(item);
			}
		}
		matching.sort((a, b) -> pid(b) - pid(a));
		JsonArray list = new JsonArray();
		for (JsonObject item : matching.subList(0, Math.min(PAGE_SIZE, matching.size()))) {
			list.add(published(item));
		}
		JsonObject info = new JsonObject();
		if (list.size() > 0) {
			info.addProperty("max_id", pid(list.get(list.size() - 1).getAsJsonObject()));
		} else if (maxId != null) {
			info.addProperty("max_id", maxId);
		}
		data.add("info", info);
		return list;
	}

	private static int pid(JsonObject item) {
		return item.getAsJsonObject("topic").get("pid").getAsInt();
	}

	/** The item as the app reads it: topic and active_count, with a media path made this server's own address. */
	private JsonObject published(JsonObject item) {
		JsonObject topic = item.getAsJsonObject("topic").deepCopy();
		for (String key : new String[] {"image", "media_url"}) {
			if (topic.has(key) && topic.get(key).getAsString().startsWith("/")) {
				topic.addProperty(key, "http://127.0.0.1:" + port() + topic.get(key).getAsString());
			}
		}
		JsonObject out = new JsonObject();
		out.add("topic", topic);
		out.add("active_count", item.getAsJsonObject("active_count").deepCopy());
		return out;
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
