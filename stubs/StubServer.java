// Stand-in for the two remote hosts the library talks to, which can't be had here:
// the locating server that SearchMapImpl calls (/LocatingServer/location/update, query, clear)
// and the map download host that DownloadDataLoader (config JSON) and
// BleLocationManager.updateData (map files, zipped or not) fetch from.
// Run: java stubs/StubServer.java <folder> [port]   (port 0 = any free port)
package com.taobao.mteam.stubs;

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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class StubServer {
	private static final String LOCATION = "/LocatingServer/location/";

	private record Record(Map<String, Double> fingerprint, double x, double y, int layer, int angle) {
	}

	private final Path folder;
	private final List<Record> records = new ArrayList<>();

	private StubServer(File folder) {
		this.folder = folder.toPath().toAbsolutePath().normalize();
	}

	public static HttpServer start(File folder, int port) throws IOException {
		StubServer stub = new StubServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", stub::handle);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		// the dispatcher thread inherits daemon status from the thread that starts it
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return server;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/StubServer.java <folder> [port]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = start(new File(args[0]), port);
		System.out.println("serving http://127.0.0.1:" + server.getAddress().getPort() + "/");
		new CountDownLatch(1).await();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith(LOCATION)) {
				handleLocation(ex, path.substring(LOCATION.length()), parseQuery(ex.getRequestURI().getRawQuery()));
			} else {
				handleFile(ex, path);
			}
		} catch (IllegalArgumentException e) {
			send(ex, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void handleLocation(HttpExchange ex, String op, Map<String, String> q) throws IOException {
		if (op.equals("update")) {
			Record r = new Record(parseFingerprint(param(q, "fingerprint")), number(q, "x"), number(q, "y"),
					integer(q, "layer"), integer(q, "angle"));
			int count;
			synchronized (records) {
				records.add(r);
				count = records.size();
			}
			json(ex, 200, "{\"result\":\"ok\",\"count\":" + count + "}");
		} else if (op.equals("query")) {
			Map<String, Double> fp = parseFingerprint(param(q, "fingerprint"));
			int n = q.containsKey("n") ? Math.max(1, integer(q, "n")) : 1;
			List<Record> all;
			synchronized (records) {
				all = new ArrayList<>(records);
			}
			if (all.isEmpty()) {
				json(ex, 404, "{\"error\":\"no records\"}");
				return;
			}
			all.sort(Comparator.comparingDouble(r -> distance(fp, r.fingerprint())));
			List<Record> nearest = all.subList(0, Math.min(n, all.size()));
			double x = 0, y = 0;
			for (Record r : nearest) {
				x += r.x();
				y += r.y();
			}
			Record best = nearest.get(0);
			json(ex, 200, "{\"point\":{\"x\":" + x / nearest.size() + ",\"y\":" + y / nearest.size()
					+ ",\"range\":" + distance(fp, best.fingerprint()) + ",\"angle\":" + best.angle() + ",\"layerId\":" + best.layer() + "}}");
		} else if (op.equals("clear")) {
			if (!"true".equals(q.get("all"))) {
				throw new IllegalArgumentException("clear needs all=true");
			}
			synchronized (records) {
				records.clear();
			}
			json(ex, 200, "{\"result\":\"ok\",\"count\":0}");
		} else {
			json(ex, 404, "{\"error\":\"unknown operation\"}");
		}
	}

	private void handleFile(HttpExchange ex, String path) throws IOException {
		Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
	}

	// Euclidean RSSI distance over the union of ids; an id missing on one side counts as -100
	private static double distance(Map<String, Double> a, Map<String, Double> b) {
		Set<String> ids = new HashSet<>(a.keySet());
		ids.addAll(b.keySet());
		double sum = 0;
		for (String id : ids) {
			double d = a.getOrDefault(id, -100.0) - b.getOrDefault(id, -100.0);
			sum += d * d;
		}
		return Math.sqrt(sum);
	}

	// "D03972CD7610#-73$7C669D8F80A4#-88" -> {D03972CD7610=-73, 7C669D8F80A4=-88}
	private static Map<String, Double> parseFingerprint(String s) {
		Map<String, Double> fp = new HashMap<>();
		for (String part : s.split("\\$")) {
			if (part.isEmpty()) {
				continue;
			}
			int i = part.lastIndexOf('#');
			if (i <= 0) {
				throw new IllegalArgumentException("bad fingerprint entry " + part);
			}
			fp.put(part.substring(0, i), finite(part.substring(i + 1), "rssi"));
		}
		if (fp.isEmpty()) {
			throw new IllegalArgumentException("empty fingerprint");
		}
		return fp;
	}

	private static String param(Map<String, String> q, String name) {
		String v = q.get(name);
		if (v == null) {
			throw new IllegalArgumentException("missing " + name);
		}
		return v.trim();
	}

	private static double number(Map<String, String> q, String name) {
		return finite(param(q, name), name);
	}

	private static double finite(String v, String name) {
		try {
			double d = Double.parseDouble(v);
			if (Double.isFinite(d)) {
				return d;
			}
		} catch (NumberFormatException e) {
			// fall through
		}
		throw new IllegalArgumentException("bad " + name + ": " + v);
	}

	private static int integer(Map<String, String> q, String name) {
		try {
			return Integer.parseInt(param(q, name));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad " + name);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) {
			return q;
		}
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			String key = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void json(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// length -1 means "no body"; 0 would mean chunked
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
