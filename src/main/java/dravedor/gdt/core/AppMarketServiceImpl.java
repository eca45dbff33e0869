/*
 * Sends a local package file to the market over HTTP, one POST per upload. Both public methods go
 * through upload and differ only in the path segment after the market address, so solutions and
 * plugins arrive under separate paths. upload checks the address and the file first, then builds
 * the URL, streams the file as the body and turns a non-2xx status into an IOException.
 */
package dravedor.gdt.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Uploads packages to the app market, whose address is the system property dravedor.market.url.
 * The file goes as the request body; its name, the description and the publish flag as query
 * parameters. An answer other than 2xx is an error, its body the reason.
 */
public class AppMarketServiceImpl {
	public static final String MARKET_URL_PROPERTY = "dravedor.market.url";

	public void uploadSolution(File solutionFile, String description, boolean publish) throws IOException {
		upload("solution", solutionFile, description, publish);
	}

	public void uploadSolutionPlugin(File pluginFile, String description, boolean publish) throws IOException {
		upload("plugin", pluginFile, description, publish);
	}

	private void upload(String kind, File file, String description, boolean publish) throws IOException {
		String market = System.getProperty(MARKET_URL_PROPERTY);
		// A blank address fails before any connection is opened.
		if (market == null || market.isBlank()) {
			throw new IOException("未设置应用商店地址：" + MARKET_URL_PROPERTY);
		}
		if (!file.isFile()) {
			throw new IOException("文件不存在：" + file);
		}
		URL url = new URL(String.format("%s/%s?name=%s&description=%s&publish=%s", market.replaceAll("/+$", ""),
				kind, encode(file.getName()), encode(description), publish));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Set before getOutputStream, the fixed length lets the body stream out without the
			// whole file being buffered in memory.
			connection.setFixedLengthStreamingMode(file.length());
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			try (OutputStream out = connection.getOutputStream()) {
				Files.copy(file.toPath(), out);
			}
			int status = connection.getResponseCode();
			// Any status outside 200 to 299 fails; for example 409 / 100 is 4.
			if (status / 100 != 2) {
				InputStream error = connection.getErrorStream();
				// The error stream can be null, and then the reason is empty.
				String reason = error == null ? "" : new String(error.readAllBytes(), StandardCharsets.UTF_8);
				throw new IOException(String.format("应用商店拒绝上传(%d)：%s", status, reason));
			}
		} finally {
			// Runs after success and after each thrown error alike.
			connection.disconnect();
		}
	}

	/**
	 * A null value becomes an empty parameter; a space becomes "+", as in form encoding.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}
}
