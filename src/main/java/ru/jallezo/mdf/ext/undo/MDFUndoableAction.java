package ru.jallezo.mdf.ext.undo;

/**
 * One recorded change that the {@link MDFUndoManager} can take back and apply again. Neither
 * method may record a further undo action; changes made while the manager undoes or redoes are
 * not recorded.
 */
public interface MDFUndoableAction {

	/**
	 * Takes the recorded change back.
	 */
	public void undo();

	/**
	 * Applies the recorded change again after it was undone.
	 */
	public void redo();
}
