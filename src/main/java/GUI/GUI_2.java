package GUI;

import CONFIG.Configuration;
import CONFIG.LinksManager;

import CONNECTION.ConnectionForwarder;
import CONNECTION.ConnectionManager;

import YOUTUBE.LinkGrabber;
import YOUTUBE.YTURL;

import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * The program's start and main window: reads the settings, starts the local server and shows the
 * tabs. The status table and the error log are static, so that any thread can update them before
 * the window opens or without one.
 */
public class GUI_2 extends JFrame {

	public static String configPath = "config.xml";

	static final DefaultTableModel statusModel = new DefaultTableModel(new Object[]{"Video ID", "File Name", "Status", "Connections"}, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	static final JTextArea errorLog = new JTextArea();
	private static final AtomicBoolean refreshPending = new AtomicBoolean(false);

	public static void main(String[] args) {
		Configuration.read(configPath);
		try {
			startServer();
		} catch (IOException e) {
			printError("The local server cannot start on port " + Configuration.port + ": " + e.getMessage());
		}
		SwingUtilities.invokeLater(() -> new GUI_2().setVisible(true));
	}

	/**
	 * Each request to the local server is served by a ConnectionForwarder thread of its own.
	 */
	public static HttpServer startServer() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Configuration.port), 0);
		server.createContext("/", exchange -> new ConnectionForwarder(exchange).start());
		server.start();
		return server;
	}

	GUI_2() {
		super("YouTube Local Server");
		add(createTabs());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(800, 500);
		setLocationRelativeTo(null);
	}

	static JTabbedPane createTabs() {
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Status", statusTab());
		tabs.addTab("Link Maker", linkMakerTab());
		return tabs;
	}

	static JSplitPane statusTab() {
		JTable table = new JTable(statusModel);
		JButton refresh = new JButton("Refresh");
		// Extraction goes to the network, so it runs off the event thread.
		refresh.addActionListener(e -> {
			String videoID = selectedVideoID(table);
			if (videoID != null)
				new Thread(() -> LinksManager.refreshYTURL(videoID)).start();
		});
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			String videoID = selectedVideoID(table);
			if (videoID != null)
				LinksManager.removeYTURL(LinksManager.URLS.get(videoID));
		});
		JPanel buttons = new JPanel();
		buttons.add(refresh);
		buttons.add(remove);
		JPanel top = new JPanel(new BorderLayout());
		top.add(new JScrollPane(table));
		top.add(buttons, BorderLayout.SOUTH);
		errorLog.setEditable(false);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(errorLog));
		split.setResizeWeight(0.7);
		return split;
	}

	/**
	 * The pane shows LinkGrabberStyleAndMenu's shared document. The grabber parts show only for
	 * the advanced link maker.
	 */
	static JPanel linkMakerTab() {
		JTextPane pane = new JTextPane();
		LinkGrabberStyleAndMenu.addPopupMenu(pane);
		// A document listener may not change the document, so highlighting waits its turn.
		pane.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(() -> LinkGrabberStyleAndMenu.addHighlights(pane));
			}

			public void removeUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(() -> LinkGrabberStyleAndMenu.addHighlights(pane));
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		JButton makeLinks = new JButton("Make Links");
		makeLinks.addActionListener(e -> pane.setText(LinkGrabberStyleAndMenu.links.matcher(pane.getText()).replaceAll(
				m -> Matcher.quoteReplacement("http://localhost:" + Configuration.port + "/?" + m.group()))));
		JPanel tab = new JPanel(new BorderLayout());
		tab.add(new JScrollPane(pane));
		tab.add(makeLinks, BorderLayout.SOUTH);
		if (!Configuration.linkMakerIsSimple) {
			JTextField url = new JTextField(25);
			JCheckBox onlyTitles = new JCheckBox("Only links with title");
			JButton grabURL = new JButton("Grab from URL");
			// The page is read off the event thread.
			grabURL.addActionListener(e -> {
				try {
					URL page = new URL(url.getText().trim());
					boolean onlyLinksWithTitle = onlyTitles.isSelected();
					new Thread(() -> {
						String links = LinkGrabber.readURL(page, onlyLinksWithTitle);
						SwingUtilities.invokeLater(() -> pane.replaceSelection(links + "\n"));
					}).start();
				} catch (MalformedURLException ex) {
					printError(ex.getMessage());
				}
			});
			JButton grabClipboard = new JButton("Grab from Clipboard");
			grabClipboard.addActionListener(e -> pane.replaceSelection(LinkGrabber.readClipboard(onlyTitles.isSelected()) + "\n"));
			JPanel grabber = new JPanel();
			grabber.add(url);
			grabber.add(grabURL);
			grabber.add(grabClipboard);
			grabber.add(onlyTitles);
			tab.add(grabber, BorderLayout.NORTH);
		}
		return tab;
	}

	private static String selectedVideoID(JTable table) {
		int row = table.getSelectedRow();
		return (row < 0) ? null : (String) statusModel.getValueAt(row, 0);
	}

	public static void printError(String message) {
		SwingUtilities.invokeLater(() -> errorLog.append(message + "\n"));
	}

	/**
	 * Rows are rewritten in place, so the selection stays. Calls made while a refresh is pending
	 * are served by that refresh.
	 */
	public static void refreshStatusTable() {
		if (refreshPending.getAndSet(true))
			return;
		SwingUtilities.invokeLater(() -> {
			refreshPending.set(false);
			ArrayList<String> ids = new ArrayList<>(LinksManager.Ids);
			statusModel.setRowCount(ids.size());
			for (int i = 0; i < ids.size(); i++) {
				YTURL yturl = LinksManager.URLS.get(ids.get(i));
				Integer code = LinksManager.status.get(yturl);
				Object[] row = {ids.get(i), yturl.getFilename(), (code == null) ? "" : LinksManager.status_titles[code],
						ConnectionManager.getActiveConnectionsNo(yturl)};
				for (int column = 0; column < row.length; column++)
					statusModel.setValueAt(row[column], i, column);
			}
		});
	}
}
