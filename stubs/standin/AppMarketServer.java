/* Stand-in for the app market server: a small HTTP server on this machine that takes
 * POST /solution and POST /plugin (the file as the body, name, description and publish as query
 * parameters) and stores each upload under <market.dir>/<kind>/<name>, its description beside it
 * in <name>.txt. It refuses a name that it already holds, and a request without name or body. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class AppMarketServer {
	public static HttpServer start(int port, File storeDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (String kind : new String[] { "solution", "plugin" }) {
			server.createContext("/" + kind, exchange -> {
				try {
					store(exchange, storeDir.toPath().resolve(kind));
				} catch (Exception e) {
					answer(exchange, 500, String.valueOf(e));
				}
			});
		}
		server.start();
		return server;
	}

	private static void store(HttpExchange exchange, Path dir) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
					parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		byte[] body = exchange.getRequestBody().readAllBytes();
		String name = query.getOrDefault("name", "");
		if (!"POST".equals(exchange.getRequestMethod()) || name.isEmpty() || body.length == 0) {
			answer(exchange, 400, "需要POST文件内容和name参数");
			return;
		}
		Path target = dir.resolve(name);
		if (Files.exists(target)) {
			answer(exchange, 409, "已存在：" + name);
			return;
		}
		Files.createDirectories(dir);
		Files.write(target, body);
		Files.writeString(dir.resolve(name + ".txt"), query.getOrDefault("description", ""), StandardCharsets.UTF_8);
		System.out.printf("stored %s (%d bytes)%n", target, body.length);
		answer(exchange, 200, "OK");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("market.port", 8899);
		File dir = new File(System.getProperty("market.dir", "target/market")).getAbsoluteFile();
		HttpServer server = start(port, dir);
		System.out.printf("app market stand-in on http://127.0.0.1:%d storing in %s%n", server.getAddress().getPort(), dir);
	}
}
