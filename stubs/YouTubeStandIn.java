/*
 * Stand-in for YouTube's servers, which can't be reached here. It is an HTTP proxy on
 * 127.0.0.1:PORT that answers every request itself from FOLDER, which holds per video ID.title
 * (the title, UTF-8) and ID.ITAG files (the bytes of that format):
 *   http://www.youtube.com/watch?v=ID        the watch page, with a link per ID.ITAG file that
 *                                            expires after SECONDS (3600 when not given)
 *   http://<any>.youtube.com/videoplayback?  the file: 403 once expired, 404 when there is none
 *   any other URL                            a page with a link per video, for the link grabber
 * With USER:PASSWORD, a request without that Basic proxy authorization gets 407.
 *
 *   java stubs/YouTubeStandIn.java FOLDER PORT [SECONDS] [USER:PASSWORD]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs a loopback HTTP server whose one handler passes each exchange to serve, which checks proxy
 * authorization first, then decodes the raw query into a map and branches on the path. On
 * /videoplayback, a link without expire counts as 0 and so gets 403 before the file is looked up.
 * The watch page and the catch-all page are both built from list, which gives the folder's entries
 * in sorted order, and from escape, which trims text before replacing the five HTML-special
 * characters.
 */
public class YouTubeStandIn {

	static Path folder;
	static long seconds = 3600;
	static String authorization = null;

	public static void main(String[] args) throws IOException {
		folder = Path.of(args[0]);
		if (args.length > 2)
			seconds = Long.parseLong(args[2]);
		if (args.length > 3)
			authorization = "Basic " + Base64.getEncoder().encodeToString(args[3].getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				serve(exchange);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.start();
		System.out.println("Listening on 127.0.0.1:" + args[1]);
	}

	static void serve(HttpExchange exchange) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Cookie: " + exchange.getRequestHeaders().getFirst("Cookie"));
		if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
			exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"stand-in\"");
			exchange.sendResponseHeaders(407, -1);
			return;
		}
		HashMap<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : (rawQuery == null) ? new String[0] : rawQuery.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], (keyValue.length < 2) ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/videoplayback")) {
			Path video = folder.resolve(query.get("id") + "." + query.get("itag"));
			if (System.currentTimeMillis() / 1000 > Long.parseLong(query.getOrDefault("expire", "0"))) {
				exchange.sendResponseHeaders(403, -1);
			} else if (!Files.isRegularFile(video)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "video/mp4");
				exchange.sendResponseHeaders(200, Files.size(video));
				try (OutputStream os = exchange.getResponseBody()) {
					Files.copy(video, os);
				}
			}
			return;
		}
		StringBuilder page = new StringBuilder("<html><head>\n");
		if (path.equals("/watch")) {
			String id = query.getOrDefault("v", "");
			Path titleFile = folder.resolve(id + ".title");
			if (Files.isRegularFile(titleFile))
				page.append("<meta name=\"title\" content=\"").append(escape(Files.readString(titleFile))).append("\">\n");
			long expire = System.currentTimeMillis() / 1000 + seconds;
			StringBuilder map = new StringBuilder();
			for (Path file : list()) {
				String name = file.getFileName().toString();
				String itag = name.substring(name.lastIndexOf('.') + 1);
				if (name.equals(id + "." + itag) && itag.matches("\\d+")) {
					String link = "http://r1.c.youtube.com/videoplayback?id=" + id + "&itag=" + itag + "&expire=" + expire;
					map.append(map.length() == 0 ? "" : ",").append("url=").append(URLEncoder.encode(link, StandardCharsets.UTF_8))
							.append("\\u0026itag=").append(itag);
				}
			}
			page.append("</head><body><script>var config = {\"url_encoded_fmt_stream_map\": \"").append(map).append("\"};</script>\n");
		} else {
			page.append("</head><body>\n");
			for (Path file : list()) {
				String name = file.getFileName().toString();
				if (name.endsWith(".title")) {
					String title = escape(Files.readString(file));
					page.append("<a href=\"/watch?v=").append(name.substring(0, name.length() - 6)).append("\" title=\"").append(title).append("\">")
							.append(title).append("</a>\n");
				}
			}
		}
		byte[] body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	static List<Path> list() throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			return files.sorted().toList();
		}
	}

	static String escape(String text) {
		return text.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}
