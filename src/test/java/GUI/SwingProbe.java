package GUI;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Test helper: waits for the event thread and finds the window's parts.
 */
public class SwingProbe {

	/**
	 * Runs what printError and refreshStatusTable have queued on the event thread.
	 */
	public static void flush() throws Exception {
		SwingUtilities.invokeAndWait(() -> {});
	}

	public static String errorLog() throws Exception {
		flush();
		return GUI_2.errorLog.getText();
	}

	/**
	 * The first part of the type, depth first; for a button or a label, the one with this text.
	 */
	static <T extends Component> T find(Container root, Class<T> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || (c instanceof AbstractButton b && b.getText().equals(text))
					|| (c instanceof JLabel l && l.getText().equals(text))))
				return type.cast(c);
			if (c instanceof Container container) {
				T found = find(container, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
