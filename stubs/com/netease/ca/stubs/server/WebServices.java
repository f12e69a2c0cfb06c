package com.netease.ca.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the replacement server: it stands in for the web services the client reaches over HTTP,
 * namely the load balancer that names the socket server, the recommended-apps list with its icon
 * zip, and the feedback service (file upload and comment post).
 *
 * The client is pointed at this server as its HTTP proxy (http.proxyHost / http.proxyPort), so
 * requests arrive with absolute URIs ("GET http://host/path HTTP/1.1") whatever host they name,
 * and are routed by path alone. The JDK server answers "Expect: 100-continue" and reads chunked
 * bodies by itself.
 */
final class WebServices {
	/** The recommended apps: name, package, icon colour. */
	private static final String[][] APPS = {
		{ "Notes", "com.example.notes", "e8b93c" },
		{ "Calendar", "com.example.calendar", "3c7fe8" },
		{ "Weather", "com.example.weather", "4cb050" },
	};
	/** Version of the list; a client holding an older one downloads it and the icons. */
	static final int RECOMMEND_VERSION = 2;

	private final HttpServer http;
	private final ExecutorService executor;
	private final int socketPort;
	private final Map<String, String> uploads = Collections.synchronizedMap(new LinkedHashMap<>());
	private final List<Map<String, String>> comments = Collections.synchronizedList(new ArrayList<>());
	private int lastFileId;

	WebServices(int port, int socketPort) throws IOException {
		this.socketPort = socketPort;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		route("/", ex -> send(ex, 404, "text/plain", bytes("not found")));
		route("/getServerIP", this::balancer);
		route("/beta/mobiletools/software", this::recommend);
		route("/beta/mobiletools/icons.zip", ex -> send(ex, 200, "application/zip", iconZip()));
		route("/ft/file.fb", this::upload);
		route("/ft/commentInner.fb", this::comment);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "replacement-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
	}

	int port() {
		return http.getAddress().getPort();
	}

	void start() {
		http.start();
	}

	void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** The comments posted so far, each its form fields. */
	List<Map<String, String>> comments() {
		synchronized (comments) {
			return new ArrayList<>(comments);
		}
	}

	/** The files uploaded so far: file id to file name. */
	Map<String, String> uploads() {
		synchronized (uploads) {
			return new LinkedHashMap<>(uploads);
		}
	}

	private interface Route {
		void handle(HttpExchange ex) throws IOException;
	}

	private void route(String path, Route route) {
		HttpHandler handler = ex -> {
			try {
				route.handle(ex);
			} catch (RuntimeException e) {
				send(ex, 500, "text/plain", bytes(String.valueOf(e)));
			} finally {
				ex.close();
			}
		};
		http.createContext(path, handler);
	}

	/** Load balancer: "ip:port" for each service asked for, ';' between them. */
	private void balancer(HttpExchange ex) throws IOException {
		String services = query(ex).get("server");
		if (services == null || services.length() == 0) {
			send(ex, 400, "text/plain", bytes("no server named"));
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String service : services.split(",")) {
			sb.append(sb.length() > 0 ? ";" : "").append("127.0.0.1:").append(socketPort);
		}
		send(ex, 200, "text/plain", bytes(sb.toString()));
	}

	private void recommend(HttpExchange ex) throws IOException {
		String base = "http://127.0.0.1:" + port();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<recommend>\n");
		sb.append("<version>").append(RECOMMEND_VERSION).append("</version>\n");
		sb.append("<resurl>").append(base).append("/beta/mobiletools/icons.zip</resurl>\n");
		for (String[] app : APPS) {
			sb.append("<item name=\"").append(app[0]).append("\">");
			sb.append("<url>").append(base).append("/apps/").append(app[1]).append("</url>");
			sb.append("<package>").append(app[1]).append("</package>");
			sb.append("<icon>").append(icon(app)).append("</icon></item>\n");
		}
		sb.append("</recommend>\n");
		send(ex, 200, "text/xml; charset=UTF-8", bytes(sb.toString()));
	}

	private static String icon(String[] app) {
		return app[1].substring(app[1].lastIndexOf('.') + 1) + ".png";
	}

	private static byte[] iconZip() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (String[] app : APPS) {
				zip.putNextEntry(new ZipEntry(icon(app)));
				zip.write(png(48, Integer.parseInt(app[2], 16)));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/** A square PNG of one colour. */
	private static byte[] png(int size, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Feedback file upload (op=up): keeps the first file part of the multipart body. */
	private void upload(HttpExchange ex) throws IOException {
		// CRLF in front, so that every delimiter, the first one too, reads "CRLF--boundary".
		byte[] body = ("\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
				.getBytes(StandardCharsets.ISO_8859_1);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		String fileId = null;
		if ("POST".equals(ex.getRequestMethod()) && "up".equals(query(ex).get("op")) && b.find()) {
			byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0 && fileId == null) {
				int headStart = at + delimiter.length + 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
				int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
				if (next < 0) {
					break;
				}
				String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
				Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (name.find() && name.group(1).length() > 0 && next > headEnd + 4) {
					synchronized (uploads) {
						fileId = "fb" + (++lastFileId);
						uploads.put(fileId, name.group(1));
					}
				}
				at = next;
			}
		}
		String json = fileId == null ? "{\"success\":false}" : "{\"success\":true,\"fileId\":\"" + fileId + "\"}";
		send(ex, 200, "application/json; charset=GBK", json.getBytes("GBK"));
	}

	/** Feedback comment: accepted ("true") with its ids and some content, and a file it names uploaded. */
	private void comment(HttpExchange ex) throws IOException {
		Map<String, String> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), "GBK");
		String content = form.getOrDefault("content", "").trim();
		String fileId = form.get("fileId");
		boolean ok = "POST".equals(ex.getRequestMethod())
				&& form.getOrDefault("feedbackId", "").matches("\\d+")
				&& form.getOrDefault("productId", "").matches("\\d+")
				&& content.length() > 0
				&& (fileId == null || uploads.containsKey(fileId) && form.containsKey("fileName"));
		if (ok) {
			comments.add(form);
		}
		send(ex, 200, "text/plain; charset=GBK", bytes(ok ? "true" : "false"));
	}

	private static Map<String, String> query(HttpExchange ex) throws UnsupportedEncodingException {
		String q = ex.getRequestURI().getRawQuery();
		return parse(q == null ? "" : q, "UTF-8");
	}

	private static Map<String, String> parse(String text, String charset) throws UnsupportedEncodingException {
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}
		return map;
	}

	/** Index of needle in data at or after start, or -1. */
	private static int indexOf(byte[] data, byte[] needle, int start) {
		outer:
		for (int i = start; i <= data.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (data[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
