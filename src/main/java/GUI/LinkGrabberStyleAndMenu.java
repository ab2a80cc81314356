/*
 * Keeps one shared styled document and undo manager. addPopupMenu installs the document in a text
 * pane, registers the undo manager and adds an Undo/Redo/clipboard popup plus Ctrl+Z and Ctrl+Y.
 * addHighlights reads the pane's text but styles the shared document, so it relies on addPopupMenu
 * having run first. While it styles, isSignificant is false, so those changes join the
 * neighbouring typing edit in undo.
 */
package GUI;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.undo.UndoManager;

public class LinkGrabberStyleAndMenu
{
	/**
	 * Whole lines starting with '#' or whitespace, or empty; UNIX_LINES makes only \n end a line.
	 */
	public static final Pattern comments = Pattern.compile("^(#|\\s|$).*$", Pattern.MULTILINE | Pattern.UNIX_LINES);
	public static final Pattern links = Pattern.compile("^(http).*$", Pattern.MULTILINE | Pattern.UNIX_LINES);
	
	/**
	 * Read by the undo manager on each edit; addHighlights clears it while styling.
	 */
	public static boolean isSignificant = true; 

	private static final UndoManager um = new UndoManager()
	{
		@Override
		public void undoableEditHappened(UndoableEditEvent e)
		{
			// When false the edit is wrapped as insignificant, so undo steps over it together with
			// a significant edit.
			if (isSignificant)
				super.undoableEditHappened(e);
			else
				super.undoableEditHappened(new UndoableEditEvent(e.getSource(), new InSignificantUndoableEdit(e.getEdit())));
		}
	};

	private static final DefaultStyledDocument ds = new DefaultStyledDocument();
	
	private static HashMap<Object, Action> actions;

	public static void addHighlights(JTextPane textArea) {
		isSignificant = false; // make undo/redo insignificant
		String text = textArea.getText();
		StyleContext styleContext = StyleContext.getDefaultStyleContext();
		Matcher commentMatcher = comments.matcher(text);
		Matcher linkMatcher = links.matcher(text);
		// =========================
		// COMMENTS
		// =========================
		AttributeSet commentStyle = styleContext.addAttribute(styleContext.getEmptySet(), StyleConstants.Foreground, Color.green.darker().darker());
		commentStyle = styleContext.addAttribute(commentStyle, StyleConstants.Bold, true);
		// =========================
		// LINKS
		// =========================
		final float space = 4.5f;
		AttributeSet linkStyle = styleContext.addAttribute(styleContext.getEmptySet(), StyleConstants.Foreground, Color.pink.darker().darker());
		// commentStyle sets no font size, so getFontSize gives the default 12 and links get 14.
		linkStyle = styleContext.addAttribute(linkStyle, StyleConstants.FontSize, StyleConstants.getFontSize(commentStyle) + 2);
		linkStyle = styleContext.addAttribute(linkStyle, StyleConstants.SpaceBelow, space);
		// ==========================
		// Adding highlights
		// ==========================
		for (int start = 0; commentMatcher.find(start); start = commentMatcher.end()) {
			// With replace true, earlier character attributes are dropped; a failing range is
			// ignored.
			try{ds.setCharacterAttributes(commentMatcher.start(), commentMatcher.end() - commentMatcher.start(), commentStyle, true);}catch(Exception e){} //comment block
		}
		for (int start = 0; linkMatcher.find(start); start = linkMatcher.end()) {
			// Paragraph attributes cover each whole paragraph the range touches.
			try{ds.setParagraphAttributes(linkMatcher.start(), linkMatcher.end() - linkMatcher.start(), linkStyle, true);}catch(Exception e){} //link block
		}
		isSignificant = true;
	}

	/**
	 * Renames the Action to the menu label.
	 */
	private static Action getActionByName(String name, String description) {
		Action action = actions.get(name);
		action.putValue(Action.NAME, description);
		return action;
	}

	/**
	 * Indexes the pane's actions by NAME, the value the DefaultEditorKit constants name; a later
	 * duplicate replaces an earlier one.
	 */
	private static void createActionTable(JTextPane textPane) {
		actions = new HashMap<>();
		Action[] actionsArray = textPane.getActions();
		for (int i = 0; i < actionsArray.length; i++) {
			Action a = actionsArray[i];
			actions.put(a.getValue(Action.NAME), a);
		}
	}

	public static void addPopupMenu(JTextPane textPane) {
		textPane.setDocument(ds);
		// Every later edit of ds, typed or styled, now passes through um.
		ds.addUndoableEditListener(um);
		createActionTable(textPane);
		final JPopupMenu menu = new JPopupMenu();
		menu.add(new JMenuItem("Undo"){
				{
					addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e){
								if (um.canUndo()) um.undo();
							}
						});
				}
			});
		menu.add(new JMenuItem("Redo"){
				{
					addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e){
								if (um.canRedo()) um.redo();
							}
						});
				}
			});
		menu.add(new JSeparator());
		menu.add(getActionByName(DefaultEditorKit.cutAction, "Cut"));
		menu.add(getActionByName(DefaultEditorKit.copyAction, "Copy"));
		menu.add(getActionByName(DefaultEditorKit.pasteAction, "Paste"));
		menu.add(getActionByName(DefaultEditorKit.deleteNextWordAction, "Delete"));
		menu.add(new JSeparator());
		menu.add(getActionByName(DefaultEditorKit.selectAllAction, "Select All"));
		textPane.setComponentPopupMenu(menu);
		textPane.addKeyListener(new KeyListener(){
				@Override
				public void keyTyped(KeyEvent e) {
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					// Equality requires Ctrl alone, so Ctrl+Shift+Z does nothing here.
					if(e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK){
					if(Character.toUpperCase(e.getKeyCode()) == KeyEvent.VK_Y){
						if (um.canRedo()) um.redo();
					}
					else
						if(Character.toUpperCase(e.getKeyCode()) == KeyEvent.VK_Z){
							if (um.canUndo()) um.undo();
						}
					}
				}
				
				@Override
				public void keyReleased(KeyEvent e) {
				}
			});
		// The menu keeps the Action objects; getActionByName works only while the table is filled.
		actions.clear();
	}
}
