/*
 * Checks how YTURL finds video IDs and decodes title references, then runs extraction through a
 * StandIn child process. Covered are a page with title and links, a page without a title, a page
 * without links repeated until retries run out, and a refused connection after the child has
 * closed, which keeps the links found earlier.
 */
package YOUTUBE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CONFIG.Configuration;
import CONFIG.LinksManager;

import GUI.SwingProbe;

import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YTURLTest {

	@Test
	void videoIdRules() {
		// v= is found anywhere in the query, whatever comes before or after it.
		assertEquals("dQw4w9WgXcQ", new YTURL("http://www.youtube.com/watch?feature=related&v=dQw4w9WgXcQ&t=3").getVideoID());
		assertEquals("a-b_c1234XY", new YTURL("https://youtu.be/a-b_c1234XY?t=1").getVideoID());
		// A bare 11-character string is accepted only when it is the whole input.
		assertEquals("a-b_c1234XY", new YTURL("a-b_c1234XY").getVideoID());
		// Five characters after v= do not match, so the constructor throws.
		assertThrows(Exception.class, () -> new YTURL("http://www.youtube.com/watch?v=short"));
		assertThrows(Exception.class, () -> new YTURL(null));
		// LinksManager returns null here instead of passing on the exception.
		assertNull(LinksManager.getYTURL("http://www.youtube.com/"));
	}

	@Test
	void titleReferencesAreDecoded() {
		// Each reference is decoded once, so "&amp;amp;" becomes "&amp;"; &#233; and &#xE9; decode
		// to the same character, and the outer spaces and newline are trimmed.
		assertEquals("Tom & Jerry <\"best\"> it's \u00e9\u00e9 &amp;", YTURL.fixTitle("  Tom &amp; Jerry &lt;&quot;best&quot;&gt; it&#39;s &#233;&#xE9; &amp;amp;\n"));
		// More than six digits does not match the pattern, so the text is left as it is.
		assertEquals("a &#99999999; b", YTURL.fixTitle("a &#99999999; b"));
	}

	@Test
	void extractionStatusesAndFileNames(@TempDir Path videos) throws Exception {
		// The title holds every character getFilename replaces, plus one non-ASCII character.
		Files.writeString(videos.resolve("Titled00001.title"), "A/B: \"C\" <D>? \\ | * \u00e9");
		Files.write(videos.resolve("Titled00001.18"), new byte[1]);
		Files.writeString(videos.resolve("NoLinks0001.title"), "No links");
		YTURL titled = new YTURL("Titled00001");
		try (StandIn youtube = new StandIn(videos)) {
			youtube.useAsProxy("", "");
			titled.extractTitleAndLinks();
			assertEquals(LinksManager.URL_STATUS_INACTIVE, LinksManager.status.get(titled));
			assertEquals(Set.of(18), titled.getVideoURLs().keySet());
			// Each of \ / : * ? " < > | becomes '_', and the non-ASCII character is kept.
			assertEquals("A_B_ _C_ _D__ _ _ _ \u00e9", titled.getFilename());
			assertTrue(titled.hasFilenameUnicodeCharacters());

			YTURL noTitle = new YTURL("NoTitle0001");
			// YTURL finds no title meta in this page, so the status is INVALID_PAGE and the name
			// falls back to the ID.
			noTitle.extractTitleAndLinks();
			assertEquals(LinksManager.URL_STATUS_INVALID_PAGE, LinksManager.status.get(noTitle));
			assertEquals("NoTitle0001", noTitle.getFilename());
			assertFalse(noTitle.hasFilenameUnicodeCharacters());

			YTURL noLinks = new YTURL("NoLinks0001");
			// After two failures the count is 2, still below maxFailures of 3; the third failure
			// makes keepTrying false.
			noLinks.extractTitleAndLinks();
			noLinks.extractTitleAndLinks();
			assertTrue(noLinks.keepTrying());
			noLinks.extractTitleAndLinks();
			assertFalse(noLinks.keepTrying());
			assertEquals(LinksManager.URL_STATUS_NO_VIDEO_LINK_FOUND, LinksManager.status.get(noLinks));
			assertNull(noLinks.getVideoURLs());
		}
		// The child has closed, so the proxy port refuses the connection; the status becomes
		// CANNOT_CONNECT but the earlier links stay.
		titled.extractTitleAndLinks();
		assertEquals(LinksManager.URL_STATUS_CANNOT_CONNECT, LinksManager.status.get(titled));
		assertEquals(Set.of(18), titled.getVideoURLs().keySet());
		assertTrue(SwingProbe.errorLog().contains("[Id: Titled00001 ] java.net.ConnectException"));
		Configuration.setProxy(Proxy.Type.DIRECT);
	}
}
