/*
 * Points the HTTP proxy at a port with nothing listening, registers a video through LinksManager,
 * and checks its row: ID, file name, "Connection Error" status and zero connections. Then it
 * selects the row, clicks Remove and checks that the row and the ID are gone.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;

import CONFIG.Configuration;
import CONFIG.LinksManager;

import java.net.Proxy;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class StatusTabTest {

	@Test
	void aRegisteredLinkHasARowUntilRemoved() throws Exception {
		// Opening and then closing the socket yields a port that refuses connections.
		try (ServerSocket closed = new ServerSocket(0)) {
			Configuration.proxy_host = "127.0.0.1";
			Configuration.proxy_port = closed.getLocalPort();
		}
		Configuration.setProxy(Proxy.Type.HTTP);
		JSplitPane tab = GUI_2.statusTab();
		JTable table = SwingProbe.find(tab, JTable.class, null);
		try {
			// The refused connection sets the status that the row shows.
			LinksManager.getYTURL("http://www.youtube.com/watch?v=StatusTab01");
			SwingProbe.flush();
			// The table row matches the position in Ids, because each refresh writes row i from
			// Ids.get(i).
			int row = LinksManager.Ids.indexOf("StatusTab01");
			assertEquals("StatusTab01", table.getValueAt(row, 0));
			// No title was read, so the file name falls back to the video ID.
			assertEquals("StatusTab01", table.getValueAt(row, 1));
			assertEquals("Connection Error", table.getValueAt(row, 2));
			assertEquals(0, table.getValueAt(row, 3));

			int rows = table.getRowCount();
			table.setRowSelectionInterval(row, row);
			SwingProbe.find(tab, JButton.class, "Remove").doClick();
			// Runs the refresh that the removal queued.
			SwingProbe.flush();
			assertEquals(rows - 1, table.getRowCount());
			assertEquals(-1, LinksManager.Ids.indexOf("StatusTab01"));
		} finally {
			Configuration.setProxy(Proxy.Type.DIRECT);
		}
	}
}
