/*
 * Keeps one YTURL per video ID, the IDs in the order they were added, and a status code per YTURL,
 * and refreshes the status table through GUI_2 whenever these change. getYTURL is the entry point
 * for connections: it reuses or registers the instance for a request's URL. removeYTURL closes
 * that URL's forwarders and unregisters it, and refreshYTURL reruns link extraction after a
 * failure.
 */
package CONFIG;

import CONNECTION.ConnectionForwarder;
import CONNECTION.ConnectionManager;

import GUI.GUI_2;

import YOUTUBE.YTURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class LinksManager {

    public static HashMap<String, YTURL> URLS = new HashMap<>();
    /**
     * Keyed by instance; getYTURL hands out one instance per ID, so each video has one entry.
     */
    public static HashMap<YTURL, Integer> status = new HashMap<>();
    public static ArrayList<String> Ids = new ArrayList<>();

    /**
     * Each code is an index into status_titles, so 5 shows as Connection Error and 6 as Inactive.
     */
    public final static int URL_STATUS_DOWNLOADING_AND_PROCESSING = 0;
    public final static int URL_STATUS_INVALID_PAGE = 1;
    public final static int URL_STATUS_CANNOT_CONNECT = 5;
    public final static int URL_STATUS_INACTIVE = 6;
    public final static int URL_STATUS_NO_VIDEO_LINK_FOUND = 2;
    public final static int URL_STATUS_CONNECTING_TO_YOUTUBE = 3;
    public final static int URL_STATUS_ACTIVE = 4;

    /**
     * Returns the already registered instance for a video ID, so all requests share one. A new ID
     * is registered and extracted before returning, so a request for it at the same time waits and
     * gets the same instance. Returns null if parsing the URL throws.
     */
    public static synchronized YTURL getYTURL(String url) {
        try {
            YTURL yturl = new YTURL(url);
            if (URLS.get(yturl.getVideoID()) != null) {
                yturl = URLS.get(yturl.getVideoID());
            } else {
                addYTURL(yturl);
            }
            return yturl;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            GUI_2.printError(e.getMessage());
        }
        return null;
    }

    public static void urlLog(YTURL yturl, String status) {

    }

    /**
     * Extraction runs on the caller's thread, and when called from getYTURL it runs under that
     * method's lock. The table refresh before it shows the new entry while extraction runs.
     */
    public static void addYTURL(YTURL yturl) {
        URLS.put(yturl.getVideoID(), yturl);
        Ids.add(yturl.getVideoID());
        GUI_2.refreshStatusTable();
        yturl.extractTitleAndLinks();
        GUI_2.refreshStatusTable();
    }

    /**
     * Closes and stops every forwarder registered for this URL before dropping it from URLS and
     * Ids.
     */
    public static void removeYTURL(YTURL yturl) {
        HashSet<ConnectionForwarder> connectionSet = ConnectionManager.connections.get(yturl);
        if (connectionSet != null) {
            for (Iterator<ConnectionForwarder> it1 = connectionSet.iterator(); it1.hasNext();) {
                ConnectionForwarder connectionForwarder = it1.next();
                connectionForwarder.close();
                connectionForwarder.stop();
            }
        }
        URLS.remove(yturl.getVideoID());
        for (int i = 0; i < Ids.size(); i++) {
            if (Ids.get(i).equals(yturl.getVideoID())) {
                Ids.remove(i);
            }
        }
        GUI_2.refreshStatusTable();
    }

    /**
     * An unknown ID gives a NullPointerException, which is caught and reported like an extraction
     * failure.
     */
    public static void refreshYTURL(String videoID) {
        try {
            URLS.get(videoID).extractTitleAndLinks();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            GUI_2.printError(e.getMessage());
            e.printStackTrace();
        }
    }

    public final static String status_titles[] = {"DL & Processing Page", "Invalid Page", "No Link Found", "Connecting to YT", "Active", "Connection Error", "Inactive"};

    public static void urlStatus(YTURL yturl, int statusCode) {
        status.put(yturl, statusCode);
        GUI_2.refreshStatusTable();
    }
}
