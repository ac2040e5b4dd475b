/*
 * Stand-in for the uCloud server, which can't be had here. It listens on 127.0.0.1:80, keeps each
 * message posted to /upp/cloud/sendOnCloud.php under the next id, and serves every message it holds
 * as a JSON array of {id, message, date, year} at /upp/cloud/getFromCloud.php.
 */
package ucloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UCloudServer {

	private static final JSONArray messages = new JSONArray();
	private static HttpServer server;

	/** Starts the server once; later calls, or a server already on the port, leave it as it is. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException alreadyServing) {
			return;
		}
		server.createContext("/upp/cloud/sendOnCloud.php", UCloudServer::send);
		server.createContext("/upp/cloud/getFromCloud.php", exchange -> {
			synchronized (messages) {
				reply(exchange, messages.toString());
			}
		});
		server.start();
	}

	/** Stops the server, as when it is down; start() serves the same messages again. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	private static void send(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) {
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
		}
		try {
			synchronized (messages) {
				messages.put(new JSONObject().put("id", messages.length() + 1).put("message", form.get("message"))
						.put("date", form.getOrDefault("date", "")).put("year", form.get("cursus")));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, "ok");
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
