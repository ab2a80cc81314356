package YOUTUBE;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import CONFIG.LinksManager;

import org.junit.jupiter.api.Test;

class YTURLTest {

	@Test
	void videoIdRules() {
		assertEquals("dQw4w9WgXcQ", new YTURL("http://www.youtube.com/watch?feature=related&v=dQw4w9WgXcQ&t=3").getVideoID());
		assertEquals("a-b_c1234XY", new YTURL("https://youtu.be/a-b_c1234XY?t=1").getVideoID());
		assertEquals("a-b_c1234XY", new YTURL("a-b_c1234XY").getVideoID());
		assertThrows(Exception.class, () -> new YTURL("http://www.youtube.com/watch?v=short"));
		assertThrows(Exception.class, () -> new YTURL(null));
		assertNull(LinksManager.getYTURL("http://www.youtube.com/"));
	}

	@Test
	void titleReferencesAreDecoded() {
		assertEquals("Tom & Jerry <\"best\"> it's \u00e9\u00e9 &amp;", YTURL.fixTitle("  Tom &amp; Jerry &lt;&quot;best&quot;&gt; it&#39;s &#233;&#xE9; &amp;amp;\n"));
		assertEquals("a &#99999999; b", YTURL.fixTitle("a &#99999999; b"));
	}
}
