/*
 * Tests Configuration's round trip through an XML file and how read copes with a bad value and a
 * missing file. The first test sets every field, writes, changes every field, reads back and
 * compares; the second writes the XML by hand. Both change the static Configuration shared by
 * every test, so the second test sets the proxy back to DIRECT when it ends.
 */
package CONFIG;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import GUI.SwingProbe;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

	@TempDir
	Path dir;

	@Test
	void everySettingIsWrittenAndReadBack() throws Exception {
		// The cookie mixes '=', '&', ';', non-ASCII characters and a long value, so the file must
		// escape and encode it exactly.
		String cookie = "PREF=f1=50000000&hl=en; VISITOR=\u00e9t\u00e9-\u4e2d\u6587; SID=" + "x".repeat(80);
		Configuration.linkMakerIsSimple = false;
		Configuration.port = 9191;
		Configuration.tp = new Integer[]{22, 18};
		Configuration.cookie = cookie;
		Configuration.proxy_host = "127.0.0.1";
		Configuration.proxy_port = 3128;
		// '<' in the user name and '&' in the password must survive XML escaping.
		Configuration.proxy_username = "me<1>";
		Configuration.proxy_password = "a&b";
		Configuration.setProxy(Proxy.Type.HTTP);
		String path = dir.resolve("config.xml").toString();
		Configuration.write(path);

		// Each field now differs from what was written, so an assertion below can pass only if
		// read restored it.
		Configuration.linkMakerIsSimple = true;
		Configuration.port = 1;
		Configuration.tp = new Integer[]{37};
		Configuration.cookie = "";
		Configuration.proxy_host = "";
		Configuration.proxy_port = 0;
		Configuration.proxy_username = "";
		Configuration.proxy_password = "";
		Configuration.setProxy(Proxy.Type.DIRECT);
		Configuration.read(path);

		assertFalse(Configuration.linkMakerIsSimple);
		assertEquals(9191, Configuration.port);
		assertArrayEquals(new Integer[]{22, 18}, Configuration.tp);
		assertEquals(cookie, Configuration.cookie);
		assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128)), Configuration.proxy);
		assertEquals("me<1>", Configuration.proxy_username);
		assertEquals("a&b", Configuration.proxy_password);
	}

	@Test
	void aMalformedSettingLeavesTheRestAndAMissingFileIsLogged() throws Exception {
		Configuration.port = 9090;
		Path config = dir.resolve("config.xml");
		// "90x" is not a number; port must keep its old value while the settings after it still
		// load, and lower-case "socks" must give Proxy.Type.SOCKS.
		Files.writeString(config, "<config><port>90x</port><typePreference>18,22</typePreference>"
				+ "<proxy><type>socks</type><pxhost>localhost</pxhost><pxport>1080</pxport>"
				+ "<username></username><password></password></proxy></config>");
		Configuration.read(config.toString());
		assertEquals(9090, Configuration.port);
		assertArrayEquals(new Integer[]{18, 22}, Configuration.tp);
		assertEquals(Proxy.Type.SOCKS, Configuration.proxy.type());

		Configuration.read(dir.resolve("missing.xml").toString());
		// read reports a missing file through the error log; errorLog() flushes the event queue
		// before reading it.
		assertTrue(SwingProbe.errorLog().contains("missing.xml"));
		Configuration.setProxy(Proxy.Type.DIRECT);
	}
}
