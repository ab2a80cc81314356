/*
 * Reads a local HTML file with three links through LinkGrabber.readURL, once without and once with
 * onlyLinksWithTitle. Each result line pair is "# " plus a title, then a full watch link; relative
 * links become absolute and "&amp;" is decoded.
 */
package YOUTUBE;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkGrabberTest {

	@Test
	void eachLinkIsListedOnceWithItsTitle(@TempDir Path dir) throws Exception {
		Path page = dir.resolve("page.html");
		// The three anchors have title before href, title after href, and no title at all.
		Files.writeString(page, "<p><a href=\"http://www.youtube.com/watch?v=Titled00001\" title=\"First &amp; best\">First</a>\n"
				+ "<a class=\"t\" title=\"Before\" href=\"/watch?v=Before00001\">Before</a>\n"
				+ "<a href=\"/watch?v=NoTitle0001\" class=\"x\">x</a></p>\n");
		// Without the filter, all three links are listed.
		assertEquals("# First & best\nhttp://www.youtube.com/watch?v=Titled00001\n"
				+ "# \nhttp://www.youtube.com/watch?v=Before00001\n"
				+ "# \nhttp://www.youtube.com/watch?v=NoTitle0001",
				LinkGrabber.readURL(page.toUri().toURL(), false));
		// With the filter, the link without a title is dropped.
		assertEquals("# First & best\nhttp://www.youtube.com/watch?v=Titled00001\n"
				+ "# Before\nhttp://www.youtube.com/watch?v=Before00001",
				LinkGrabber.readURL(page.toUri().toURL(), true));
	}
}
