package YOUTUBE;

import CONFIG.Configuration;
import CONFIG.LinksManager;

import GUI.GUI_2;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One YouTube video: its ID, and the title and direct format links read from its watch page.
 * LinksManager keeps one instance per video ID.
 */
public class YTURL {

	/**
	 * The 11-character ID after "v=" or "youtu.be/", or a string that is only such an ID.
	 */
	static final Pattern idPattern = Pattern.compile("(?:v=|youtu\\.be/)([A-Za-z0-9_-]{11})|^([A-Za-z0-9_-]{11})$");
	static final Pattern titlePattern = Pattern.compile("<meta name=\"title\" content=\"([^\"]*)\">");
	/**
	 * Entries are separated by ',' and their key=value pairs by the escaped '&' of the page's
	 * JavaScript string: a backslash, then u0026.
	 */
	static final Pattern streamMapPattern = Pattern.compile("\"url_encoded_fmt_stream_map\":\\s*\"([^\"]*)\"");
	/**
	 * Named references, or numbers small enough to always be a code point.
	 */
	static final Pattern referencePattern = Pattern.compile("&(amp|lt|gt|quot|#(\\d{1,6})|#[xX](\\p{XDigit}{1,5}));");
	static final int maxFailures = 3;

	private final String videoID;
	private String title = null;
	private HashMap<Integer, String> videoURLs = null;
	private int failures = 0;

	public YTURL(String url) {
		Matcher m = idPattern.matcher(url == null ? "" : url);
		if (!m.find())
			throw new IllegalArgumentException("No video ID found in: " + url);
		videoID = (m.group(1) != null) ? m.group(1) : m.group(2);
	}

	public String getVideoID() {
		return videoID;
	}

	/**
	 * Reads the watch page through Configuration.proxy. The title and links are replaced only when
	 * the page gives links; every other outcome counts against keepTrying.
	 */
	public void extractTitleAndLinks() {
		LinksManager.urlStatus(this, LinksManager.URL_STATUS_CONNECTING_TO_YOUTUBE);
		String page;
		try {
			URLConnection connection = new URL("http://www.youtube.com/watch?v=" + videoID).openConnection(Configuration.proxy);
			if (!Configuration.cookie.isEmpty())
				connection.setRequestProperty("Cookie", Configuration.cookie);
			InputStream in = connection.getInputStream();
			LinksManager.urlStatus(this, LinksManager.URL_STATUS_DOWNLOADING_AND_PROCESSING);
			try (in) {
				page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			failures++;
			LinksManager.urlStatus(this, LinksManager.URL_STATUS_CANNOT_CONNECT);
			GUI_2.printError("[Id: " + videoID + " ] " + e);
			return;
		}
		Matcher titleMatcher = titlePattern.matcher(page);
		if (!titleMatcher.find()) {
			failures++;
			LinksManager.urlStatus(this, LinksManager.URL_STATUS_INVALID_PAGE);
			return;
		}
		HashMap<Integer, String> links = new HashMap<>();
		Matcher mapMatcher = streamMapPattern.matcher(page);
		if (mapMatcher.find()) {
			for (String entry : mapMatcher.group(1).split(",")) {
				String link = null;
				Integer itag = null;
				for (String pair : entry.split("\\\\u0026")) {
					String[] keyValue = pair.split("=", 2);
					if (keyValue.length < 2)
						continue;
					String value = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
					if (keyValue[0].equals("url"))
						link = value;
					else if (keyValue[0].equals("itag") && value.matches("\\d{1,9}"))
						itag = Integer.valueOf(value);
				}
				if (link != null && itag != null)
					links.put(itag, link);
			}
		}
		if (links.isEmpty()) {
			failures++;
			LinksManager.urlStatus(this, LinksManager.URL_STATUS_NO_VIDEO_LINK_FOUND);
			return;
		}
		title = fixTitle(titleMatcher.group(1));
		videoURLs = links;
		LinksManager.urlStatus(this, LinksManager.URL_STATUS_INACTIVE);
	}

	/**
	 * Format key to direct link, null until a page gave links.
	 */
	public HashMap<Integer, String> getVideoURLs() {
		return videoURLs;
	}

	public boolean keepTrying() {
		return failures < maxFailures;
	}

	/**
	 * The title with the characters Windows refuses in file names replaced by '_'.
	 */
	public String getFilename() {
		return (title == null) ? videoID : title.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public boolean hasFilenameUnicodeCharacters() {
		return getFilename().chars().anyMatch(c -> c > 127);
	}

	public static String fixTitle(String title) {
		return referencePattern.matcher(title).replaceAll(m -> Matcher.quoteReplacement(
				(m.group(2) != null) ? Character.toString(Integer.parseInt(m.group(2)))
				: (m.group(3) != null) ? Character.toString(Integer.parseInt(m.group(3), 16))
				: switch (m.group(1)) {
					case "amp" -> "&";
					case "lt" -> "<";
					case "gt" -> ">";
					default -> "\"";
				})).trim();
	}
}
