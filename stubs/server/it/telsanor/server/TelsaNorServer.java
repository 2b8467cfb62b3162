// Stand-in for the app's server (it can't be had here): it serves the files of a folder by their
// path and takes the push registration POST. Run it as
//   java stubs/server/it/telsanor/server/TelsaNorServer.java PORT FOLDER
// It listens on this machine only. All that it serves is what the folder holds.
package it.telsanor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class TelsaNorServer implements HttpHandler {

	/** Where each POST's fields are appended, one line a POST, in the served folder. */
	public static final String POSTS_FILE = "posts.txt";

	private final File folder;

	public TelsaNorServer(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new TelsaNorServer(folder));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + new File(args[1]).getAbsolutePath() + " at http://127.0.0.1:" + args[0]);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (exchange.getRequestMethod().equals("POST")) {
				Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				System.out.println("POST " + path + " " + fields);
				synchronized (this) {
					try (FileWriter out = new FileWriter(new File(folder, POSTS_FILE), StandardCharsets.UTF_8, true)) {
						out.write(path + " " + fields + "\n");
					}
				}
				send(exchange, 200, "text/plain", new byte[0]);
			} else if (exchange.getRequestMethod().equals("GET")) {
				File file = find(path);
				if (file == null) {
					send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				}
			} else {
				send(exchange, 405, "text/plain", new byte[0]);
			}
		} finally {
			exchange.close();
		}
	}

	/** The file at path in the folder, or PATH.json for a path with no extension; null if neither. */
	File find(String path) throws IOException {
		File file = new File(folder, path).getCanonicalFile();
		if (!file.toPath().startsWith(folder.getCanonicalFile().toPath()))
			return null;
		if (!file.isFile() && !file.getName().contains("."))
			file = new File(file.getPath() + ".json");
		return file.isFile() ? file : null;
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
		case "json": return "application/json; charset=utf-8";
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "html": case "htm": return "text/html; charset=utf-8";
		case "pdf": return "application/pdf";
		case "txt": return "text/plain; charset=utf-8";
		default: return "application/octet-stream";
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
