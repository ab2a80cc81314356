/*
 * Runs requests end to end: the local server from GUI_2.startServer on a free port, with a StandIn
 * child process serving a temporary folder and acting as the HTTP proxy with credentials. Each
 * test sends a watch address as the query, then checks status, headers, bytes and the child's
 * request log. Configuration and LinksManager stay static across the tests, so each test sets its
 * own format order.
 */
package CONNECTION;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CONFIG.Configuration;

import GUI.GUI_2;
import GUI.SwingProbe;

import YOUTUBE.StandIn;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadTest {

	@TempDir
	static Path videos;
	static StandIn youtube;
	static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		// Each file is a video ID plus ".title" or a format key; the title file gives the name,
		// and a key file gives that format's bytes.
		Files.writeString(videos.resolve("Download001.title"), "Clip: one");
		Files.write(videos.resolve("Download001.18"), new byte[]{1, 8});
		// 3000 zero bytes make format 22 easy to tell apart from format 18's two bytes.
		Files.write(videos.resolve("Download001.22"), new byte[3000]);
		Files.writeString(videos.resolve("Download002.title"), "Vid\u00e9o \u00e9t\u00e9");
		Files.write(videos.resolve("Download002.18"), new byte[]{1, 8});
		Files.writeString(videos.resolve("Download003.title"), "Three");
		Files.write(videos.resolve("Download003.18"), new byte[]{3});
		// 2 is below the 3.1-second sleep in anExpiredLinkIsRefreshed; the user string matches the
		// credentials passed to useAsProxy.
		youtube = new StandIn(videos, "2", "user:secret");
		youtube.useAsProxy("user", "secret");
		Configuration.port = 0;
		// Port 0 makes the server pick a free port, which request reads back from getAddress().
		server = GUI_2.startServer();
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop(0);
		youtube.close();
		// Resets shared Configuration so that later test classes do not try to go through the
		// closed child process.
		Configuration.setProxy(Proxy.Type.DIRECT);
		Configuration.cookie = "";
	}

	static HttpURLConnection request(String query) throws Exception {
		// NO_PROXY makes the test's own request go straight to the local server, not through the
		// configured proxy.
		return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/?" + query).openConnection(Proxy.NO_PROXY);
	}

	@Test
	void thePreferredFormatIsStreamedUnderItsTitle() throws Exception {
		// Download001 has no format 37 file, so 22 is the first key found, and its 3000 bytes are
		// expected.
		Configuration.tp = new Integer[]{37, 22, 18};
		Configuration.cookie = "SID=abc";
		HttpURLConnection connection = request("http://www.youtube.com/watch?v=Download001");
		assertEquals(200, connection.getResponseCode());
		// ':' in "Clip: one" becomes '_', and an ASCII-only name gives a plain filename= header.
		assertEquals("filename=Clip_ one.mp4", connection.getHeaderField("Content-Disposition"));
		assertArrayEquals(Files.readAllBytes(videos.resolve("Download001.22")), connection.getInputStream().readAllBytes());
		// Shows that the cookie setting is sent with the page request.
		assertTrue(youtube.output().contains("GET http://www.youtube.com/watch?v=Download001 Cookie: SID=abc"));

		connection = request("http://youtu.be/Download002");
		// Download002 has only format 18, so 37 and 22 are skipped; its non-ASCII title is sent as
		// filename* with UTF-8 percent-encoding.
		assertEquals("filename*=UTF-8''Vid%C3%A9o%20%C3%A9t%C3%A9.mp4", connection.getHeaderField("Content-Disposition"));
		assertArrayEquals(new byte[]{1, 8}, connection.getInputStream().readAllBytes());

		// A query with no video ID is refused with 403.
		assertEquals(403, request("http://www.youtube.com/").getResponseCode());
	}

	@Test
	void anExpiredLinkIsRefreshed() throws Exception {
		Configuration.tp = new Integer[]{18};
		assertEquals(200, request("v=Download001").getResponseCode());
		// By now the link from the first request is stale; its 403 is logged with the video ID,
		// the page is read again, and the request still gets the bytes.
		Thread.sleep(3100);
		HttpURLConnection connection = request("v=Download001");
		assertEquals(200, connection.getResponseCode());
		assertArrayEquals(new byte[]{1, 8}, connection.getInputStream().readAllBytes());
		assertTrue(SwingProbe.errorLog().contains("Server returned HTTP response code: 403 for URL: [Id: Download001 ]"));
	}

	@Test
	void requestsAtOnceForANewVideoShareOneExtraction() throws Exception {
		Configuration.tp = new Integer[]{18};
		// The barrier lets all four requests go at once, so they arrive while the video is still
		// new.
		CyclicBarrier together = new CyclicBarrier(4);
		List<Callable<Integer>> requests = Collections.nCopies(4, () -> {
			together.await();
			return request("v=Download003").getResponseCode();
		});
		for (Future<Integer> response : Executors.newFixedThreadPool(4).invokeAll(requests))
			assertEquals(200, response.get());
		// Splitting with limit -1 keeps trailing empty pieces, so n matches give n + 1 pieces;
		// exactly one page request means the four requests shared one extraction.
		assertEquals(1, youtube.output().split("watch\\?v=Download003", -1).length - 1);
	}
}
