/*
 * Startup order matters: Configuration is read first because the server port comes from it, then
 * the server is started, then the frame is built on the event thread. A failed server start is
 * only logged, so the window still opens and shows the message. Swing parts that other threads
 * touch (the row model, the error log and the pending-refresh flag) are static and are changed
 * only through tasks queued with invokeLater. Save in the settings tab writes back to configPath,
 * the same path main read from.
 */
package GUI;

import CONFIG.Configuration;
import CONFIG.LinksManager;

import CONNECTION.ConnectionForwarder;
import CONNECTION.ConnectionManager;

import YOUTUBE.LinkGrabber;
import YOUTUBE.VideoFormats;
import YOUTUBE.YTURL;

import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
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

	/**
	 * Read once by main and written by every Save, each using the value it holds at that moment;
	 * not final, so it can be pointed at another file before either runs.
	 */
	public static String configPath = "config.xml";

	/**
	 * One row per entry of LinksManager.Ids, holding the video ID, file name, status title and
	 * active connection count; only refreshStatusTable fills it.
	 */
	private static final DefaultTableModel statusModel = new DefaultTableModel(new Object[]{"Video ID", "File Name", "Status", "Connections"}, 0) {
		// Every refresh overwrites all cells, so an edit would be lost; the table is display only.
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	static final JTextArea errorLog = new JTextArea();
	/**
	 * True from the first refresh request until its queued task starts, so a burst of requests
	 * queues one task.
	 */
	private static final AtomicBoolean refreshPending = new AtomicBoolean(false);

	/**
	 * A failed settings read or server start does not stop the window from opening.
	 */
	public static void main(String[] args) {
		Configuration.read(configPath);
		try {
			startServer();
		} catch (IOException e) {
			printError("The local server cannot start on port " + Configuration.port + ": " + e.getMessage());
		}
		// The frame is built and shown on the event thread, as Swing requires.
		SwingUtilities.invokeLater(() -> new GUI_2().setVisible(true));
	}

	/**
	 * Each request to the local server is served by a ConnectionForwarder thread of its own.
	 */
	public static HttpServer startServer() throws IOException {
		// Port 0 lets the system pick a free port, which callers read back from getAddress();
		// backlog 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(Configuration.port), 0);
		// The "/" context matches every path, and the handler only starts a thread, so the
		// server's dispatch thread is never held by a long download.
		server.createContext("/", exchange -> new ConnectionForwarder(exchange).start());
		server.start();
		return server;
	}

	GUI_2() {
		super("YouTube Local Server");
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Status", statusTab());
		tabs.addTab("Link Maker", linkMakerTab());
		tabs.addTab("Settings", settingsTab());
		add(tabs);
		// Closing the window ends the JVM, and the server with it.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(800, 500);
		setLocationRelativeTo(null);
	}

	static JSplitPane statusTab() {
		// Every table built here shares the one static model, so each shows the same rows.
		JTable table = new JTable(statusModel);
		JButton refresh = new JButton("Refresh");
		// Extraction goes to the network, so it runs off the event thread.
		refresh.addActionListener(e -> {
			// Null when no row is selected, and then nothing happens.
			String videoID = selectedVideoID(table);
			if (videoID != null)
				new Thread(() -> LinksManager.refreshYTURL(videoID)).start();
		});
		JButton remove = new JButton("Remove");
		// Runs on the event thread; the row disappears only when LinksManager triggers the next
		// refresh.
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
		// The error log is static, so messages queued before this pane existed are already in it.
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(errorLog));
		// 70% of any extra height goes to the table, 30% to the log.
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
		Runnable highlight = () -> LinkGrabberStyleAndMenu.addHighlights(pane);
		// Each insert or remove queues one highlighting pass, which runs after the change has
		// finished.
		pane.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(highlight);
			}

			public void removeUpdate(DocumentEvent e) {
				SwingUtilities.invokeLater(highlight);
			}

			// changedUpdate reports only attribute changes, such as the styles highlighting sets,
			// so it queues nothing and highlighting cannot set itself off again.
			public void changedUpdate(DocumentEvent e) {
			}
		});
		JButton makeLinks = new JButton("Make Links");
		// Every match of the links pattern gets the local server address, the current port and
		// "/?" in front of it; lines with no match, such as comment lines, stay as they are.
		// quoteReplacement stops a '$' or '\' inside a link from being read as a group reference.
		makeLinks.addActionListener(e -> pane.setText(LinkGrabberStyleAndMenu.links.matcher(pane.getText()).replaceAll(
				m -> Matcher.quoteReplacement("http://localhost:" + Configuration.port + "/?" + m.group()))));
		JPanel tab = new JPanel(new BorderLayout());
		tab.add(new JScrollPane(pane));
		tab.add(makeLinks, BorderLayout.SOUTH);
		// Read when the tab is built, so a change saved later shows only in a tab built after it.
		if (!Configuration.linkMakerIsSimple) {
			JTextField url = new JTextField(25);
			JCheckBox onlyTitles = new JCheckBox("Only links with title");
			JButton grabURL = new JButton("Grab from URL");
			// The page is read off the event thread.
			grabURL.addActionListener(e -> {
				try {
					// Parsed on the event thread, so a malformed address is reported at once; for
					// example, "not a url" logs "no protocol: not a url".
					URL page = new URL(url.getText().trim());
					// The checkbox is read here, before the worker thread starts.
					boolean onlyLinksWithTitle = onlyTitles.isSelected();
					new Thread(() -> {
						String links = LinkGrabber.readURL(page, onlyLinksWithTitle);
						// The result goes back in on the event thread, at the caret, replacing any
						// selection.
						SwingUtilities.invokeLater(() -> pane.replaceSelection(links + "\n"));
					}).start();
				} catch (MalformedURLException ex) {
					printError(ex.getMessage());
				}
			});
			JButton grabClipboard = new JButton("Grab from Clipboard");
			// Reading the clipboard needs no network, so it stays on the event thread.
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

	/**
	 * Filled from Configuration. Save checks every number and format key before it changes
	 * anything; the port and the link maker take effect at the next start.
	 */
	static JPanel settingsTab() {
		JTextField port = new JTextField(String.valueOf(Configuration.port));
		// The format order is shown as comma-joined keys, the same form Save parses.
		JTextField typePreference = new JTextField(Configuration.mergeArray(Configuration.tp, ","));
		JTextField cookie = new JTextField(Configuration.cookie);
		JComboBox<Proxy.Type> proxyType = new JComboBox<>(Proxy.Type.values());
		proxyType.setSelectedItem(Configuration.proxy.type());
		JTextField proxyHost = new JTextField(Configuration.proxy_host);
		JTextField proxyPort = new JTextField(String.valueOf(Configuration.proxy_port));
		JTextField username = new JTextField(Configuration.proxy_username);
		JPasswordField password = new JPasswordField(Configuration.proxy_password);
		JComboBox<String> linkMakerType = new JComboBox<>(new String[]{"simple", "advanced"});
		linkMakerType.setSelectedIndex(Configuration.linkMakerIsSimple ? 0 : 1);
		JButton save = new JButton("Save");
		// Every value is parsed and checked before any Configuration field changes, so a bad entry
		// leaves both the settings and the file untouched.
		save.addActionListener(e -> {
			int newPort, newProxyPort;
			// Empty or blank keys fail Integer.valueOf, so an empty format field is rejected.
			String[] keys = typePreference.getText().split(",");
			Integer[] newTp = new Integer[keys.length];
			// NumberFormatException is an IllegalArgumentException, so this single catch handles
			// bad numbers and unknown keys alike; for "22,99", 22 passes, 99 throws "Unknown
			// format key: 99" and nothing is saved.
			try {
				newPort = Integer.parseInt(port.getText().trim());
				newProxyPort = Integer.parseInt(proxyPort.getText().trim());
				for (int i = 0; i < keys.length; i++) {
					newTp[i] = Integer.valueOf(keys[i].trim());
					if (!VideoFormats.keyToName.containsKey(newTp[i]))
						throw new IllegalArgumentException("Unknown format key: " + newTp[i]);
				}
			} catch (IllegalArgumentException ex) {
				printError("Settings not saved: " + ex.getMessage());
				return;
			}
			// Only checked values reach Configuration from here on.
			Configuration.port = newPort;
			Configuration.tp = newTp;
			Configuration.cookie = cookie.getText();
			Configuration.proxy_host = proxyHost.getText().trim();
			Configuration.proxy_port = newProxyPort;
			Configuration.proxy_username = username.getText();
			Configuration.proxy_password = new String(password.getPassword());
			Configuration.linkMakerIsSimple = linkMakerType.getSelectedIndex() == 0;
			// Called after host, port, user name and password are set, because the proxy is built
			// from them.
			Configuration.setProxy((Proxy.Type) proxyType.getSelectedItem());
			// Written to configPath as it stands at the time of the click.
			Configuration.write(configPath);
		});
		// Zero rows means as many rows as needed, in two columns: label and field.
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		// Label texts and fields alternate, so the loop steps by two; setLabelFor links each label
		// to its field, which the tests use to find fields by label text.
		Object[] rows = {"Port", port, "Format order", typePreference, "Cookie", cookie, "Proxy type", proxyType, "Proxy host", proxyHost,
				"Proxy port", proxyPort, "User name", username, "Password", password, "Link maker", linkMakerType};
		for (int i = 0; i < rows.length; i += 2) {
			JLabel label = new JLabel((String) rows[i]);
			label.setLabelFor((JComponent) rows[i + 1]);
			fields.add(label);
			fields.add((JComponent) rows[i + 1]);
		}
		JPanel tab = new JPanel(new BorderLayout());
		tab.add(fields, BorderLayout.NORTH);
		JPanel buttons = new JPanel();
		buttons.add(save);
		tab.add(buttons, BorderLayout.SOUTH);
		return tab;
	}

	/**
	 * No sorter is installed, so the selected view row is also the model row.
	 */
	private static String selectedVideoID(JTable table) {
		int row = table.getSelectedRow();
		return (row < 0) ? null : (String) statusModel.getValueAt(row, 0);
	}

	/**
	 * Any thread may call this; the text is appended later on the event thread, so it is not yet
	 * in the log when this returns.
	 */
	public static void printError(String message) {
		SwingUtilities.invokeLater(() -> errorLog.append(message + "\n"));
	}

	/**
	 * Rows are rewritten in place, so the selection stays. Calls made while a refresh is pending
	 * are served by that refresh.
	 */
	public static void refreshStatusTable() {
		// getAndSet returns the old value: if a task is already queued, it will read the latest
		// lists, so this call adds nothing.
		if (refreshPending.getAndSet(true))
			return;
		SwingUtilities.invokeLater(() -> {
			// Cleared before the lists are read, so a change made during this pass queues a fresh
			// pass instead of being lost.
			refreshPending.set(false);
			// The task iterates over a copy of Ids, so the loop runs on one fixed list.
			ArrayList<String> ids = new ArrayList<>(LinksManager.Ids);
			// Extra rows are dropped from the end or empty rows added, then every cell is
			// overwritten, so row i always shows Ids.get(i) and the selected index stays valid;
			// removing one of 5 IDs leaves 4 rows.
			statusModel.setRowCount(ids.size());
			for (int i = 0; i < ids.size(); i++) {
				YTURL yturl = LinksManager.URLS.get(ids.get(i));
				// A video with no status yet gets an empty status cell; otherwise the code indexes
				// status_titles.
				Integer code = LinksManager.status.get(yturl);
				Object[] row = {ids.get(i), yturl.getFilename(), (code == null) ? "" : LinksManager.status_titles[code],
						ConnectionManager.getActiveConnectionsNo(yturl)};
				for (int column = 0; column < row.length; column++)
					statusModel.setValueAt(row[column], i, column);
			}
		});
	}
}
