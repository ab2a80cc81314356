/*
 * Tracks, per YTURL, the set of forwarders serving it. A forwarder joins once its URL has links
 * and leaves when its run ends; the last one to leave removes the entry and marks the URL
 * inactive. Every change refreshes the status table.
 */
package CONNECTION;

import CONFIG.LinksManager;

import GUI.GUI_2;

import YOUTUBE.YTURL;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ConnectionManager {

    public static HashMap<YTURL, HashSet<ConnectionForwarder>> connections = new HashMap<>();

    public static void addConnection(YTURL yturl, ConnectionForwarder cf) {
        HashSet<ConnectionForwarder> cfs = connections.get(yturl);
        if (cfs == null) {
            cfs = new HashSet<>();
            connections.put(yturl, cfs);
        }
        cfs.add(cf);
        GUI_2.refreshStatusTable();
    }

    public static void removeConnection(YTURL yturl, ConnectionForwarder cf) {
        HashSet<ConnectionForwarder> cfs = connections.get(yturl);
        if (cfs != null) {
            cfs.remove(cf);
            if (cfs.isEmpty()) {
                connections.remove(yturl);
                LinksManager.urlStatus(yturl, LinksManager.URL_STATUS_INACTIVE);
            }
        }
        GUI_2.refreshStatusTable();
    }

    /**
     * Counts forwarders that are downloading and not idle: in a set of three where one has
     * finished and one got no data for over ten seconds, the result is 1.
     */
    public static int getActiveConnectionsNo(YTURL yturl) {
        HashSet<ConnectionForwarder> cf = connections.get(yturl);
        if (cf == null) {
            return 0;
        } else {
            int actives = cf.size();
            for (Iterator<ConnectionForwarder> it = cf.iterator(); it.hasNext();) {
                ConnectionForwarder connectionForwarder = it.next();
                if(connectionForwarder.isIdle() || !connectionForwarder.isDownloading()){
                    actives--;
                }
            }
            return actives;
        }
    }
}
