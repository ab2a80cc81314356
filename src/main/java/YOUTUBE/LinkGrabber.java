package YOUTUBE;

import CONFIG.Configuration;

import GUI.GUI_2;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkGrabber
{
	/**
	 * Group 1 is the query after watch?, group 2 an optional title attribute following the href.
	 */
	static final Pattern ytPattern = Pattern.compile("<a[^>]+href=\"(?:http://)?(?:www.)?(?:youtube.(?:[^/]+))?/watch\\?([^\"]+)\"[^>](?:title=\"([^\"]*)\")?");
	/**
	 * Title before href: group 1 is the title, group 2 the query.
	 */
	static final Pattern ytPattern2 = Pattern.compile("<a[^>]+(?:title=\"([^\"]*)\")[^>]+href=\"(?:http://)?(?:www.)?(?:youtube.(?:[^/]+))?/watch\\?([^\"]+)\"");
	/**
	 * The empty group keeps the query at group 2, so the second loop reads both patterns alike.
	 */
	static final Pattern ytPattern3 = Pattern.compile("<a[^>]+()href=\"(?:http://)?(?:www.)?(?:youtube.(?:[^/]+))?/watch\\?([^\"]+)\"");

	boolean onlyLinksWithTitle = false;

	public LinkGrabber(boolean onlyLinksWithTitle){
		this.onlyLinksWithTitle = onlyLinksWithTitle;
	}

	public static String readURL(URL url, boolean onlyLinksWithTitle)
{
	try{
		LinkGrabber lg = new LinkGrabber(onlyLinksWithTitle);
		URLConnection uc = url.openConnection(Configuration.proxy);
		BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
		try (br) { return lg.fetchLinks(br); }
	}catch(Exception e){return "# " + e.getMessage();}
	}

	public static String readClipboard(boolean onlyLinksWithTitle){
		try{
			LinkGrabber lg = new LinkGrabber(onlyLinksWithTitle);
			Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
			BufferedReader br = new BufferedReader(new StringReader((String)c.getData(DataFlavor.stringFlavor)));
			return lg.fetchLinks(br);
		}catch(Exception e){return "# " + e.getMessage();}
	}

	private String fetchLinks(BufferedReader br){
		LinkedList<String> urls = new LinkedList<String>();
		try{
			while(true){
				String line = br.readLine();
				if(line==null)
					break;
				Matcher ytMatcher = ytPattern.matcher(line);
				for (int start = 0; ytMatcher.find(start); start = ytMatcher.end()){
					final String title = (ytMatcher.group(2) == null)? "" : YTURL.fixTitle(ytMatcher.group(2));
					// With onlyLinksWithTitle set, a link whose title is absent or empty is
					// dropped.
					if (!onlyLinksWithTitle || !title.isEmpty()) {
						urls.add("# " + title);
						urls.add("http://www.youtube.com/watch?" + ytMatcher.group(1));
					}
				}
				// ytPattern3 matches again the anchors ytPattern matched, so a link already listed,
				// with its title, is skipped.
				ytMatcher = onlyLinksWithTitle? ytPattern2.matcher(line) : ytPattern3.matcher(line);
				for (int start = 0; ytMatcher.find(start); start = ytMatcher.end()){
					final String title = (ytMatcher.group(1) == null)? "" : YTURL.fixTitle(ytMatcher.group(1));
					final String link = "http://www.youtube.com/watch?" + ytMatcher.group(2);
					// contains compares the whole normalized link, so the same video with another
					// query string is listed again.
					if ((!onlyLinksWithTitle || !title.isEmpty()) && !urls.contains(link)) {
						urls.add("# " + title);
						urls.add(link);
					}
				}
			}
		}catch(Exception e){System.out.println(e.getMessage());GUI_2.printError(e.getMessage());e.printStackTrace();}
		return Configuration.mergeList(urls, "\n");
	}
}
