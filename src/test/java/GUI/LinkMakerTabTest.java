/*
 * Builds the advanced link-maker tab directly and drives it the way a user would: typing, which
 * highlights; the first popup menu item; Make Links with port 9090; and Grab from URL with a bad
 * address.
 */
package GUI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import CONFIG.Configuration;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;

class LinkMakerTabTest {

	@Test
	void typingHighlightingUndoAndMakeLinks() throws Exception {
		// Advanced mode builds the grabber row that the last step uses.
		Configuration.linkMakerIsSimple = false;
		Configuration.port = 9090;
		JPanel tab = GUI_2.linkMakerTab();
		JTextPane pane = SwingProbe.find(tab, JTextPane.class, null);

		// Typing happens on the event thread, where highlighting runs too.
		SwingUtilities.invokeAndWait(() -> pane.replaceSelection("# comment\nhttp://www.youtube.com/watch?v=Undo0000001\n"));
		// The insert queued highlighting with invokeLater; flush runs it before the color is
		// checked.
		SwingProbe.flush();
		StyledDocument document = (StyledDocument) pane.getDocument();
		// Character 0 is in the comment line, which is shown in green darkened twice.
		assertEquals(Color.green.darker().darker(), StyleConstants.getForeground(document.getCharacterElement(0).getAttributes()));
		((JMenuItem) pane.getComponentPopupMenu().getComponent(0)).doClick();
		SwingProbe.flush();
		assertEquals("", pane.getText());

		SwingUtilities.invokeAndWait(() -> pane.replaceSelection("# Title\nhttp://www.youtube.com/watch?v=Make0000001\n\nnot a link"));
		SwingProbe.find(tab, JButton.class, "Make Links").doClick();
		// Only the link line changes; the comment, the blank line and the plain text stay as they
		// were.
		assertEquals("# Title\nhttp://localhost:9090/?http://www.youtube.com/watch?v=Make0000001\n\nnot a link", pane.getText());

		SwingProbe.find(tab, JTextField.class, null).setText("not a url");
		// "not a url" has no scheme, so the URL constructor fails on the event thread and the
		// message is logged without any network use.
		SwingProbe.find(tab, JButton.class, "Grab from URL").doClick();
		assertTrue(SwingProbe.errorLog().contains("no protocol: not a url"));
	}
}
