/*
 * Wraps another UndoableEdit and passes every call through to it, except isSignificant, which
 * always answers false. Swing's UndoManager undoes insignificant edits together with the next
 * significant edit before them, so a wrapped edit is undone and redone alongside that edit instead
 * of as a step of its own.
 */
package GUI;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

public class InSignificantUndoableEdit implements UndoableEdit {
	UndoableEdit edit;

	public InSignificantUndoableEdit(UndoableEdit edit) {
		this.edit = edit;
	}

	public boolean addEdit(UndoableEdit anEdit) {
		return edit.addEdit(anEdit);
	}

	public void undo() throws CannotUndoException {
		edit.undo();
	}

	public boolean canUndo() {
		return edit.canUndo();
	}

	public void redo() throws CannotRedoException {
		edit.redo();
	}

	public boolean canRedo() {
		return edit.canRedo();
	}

	public void die() {
		edit.die();
	}

	public boolean replaceEdit(UndoableEdit anEdit) {
		return edit.replaceEdit(anEdit);
	}

	public boolean isSignificant() {
		return false;
	}

	public String getPresentationName() {
		return edit.getPresentationName();
	}

	public String getUndoPresentationName() {
		return edit.getUndoPresentationName();
	}

	public String getRedoPresentationName() {
		return edit.getRedoPresentationName();
	}

}
