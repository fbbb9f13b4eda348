package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Is told when a recorded undo or redo step cannot be replayed, for example because the object it
 * changes has been removed meanwhile. The step is skipped.
 */
public interface IMDFInvalidUndoRedoActionListener {

	/**
	 * Why an undo or redo step was skipped.
	 */
	enum ErrorType {
		/** The object the step changes has been removed. */
		SOURCE_OBJECT_REMOVED
	}

	/**
	 * @param source the object whose recorded change was skipped
	 * @param error why it was skipped
	 */
	void invalidUndoRedoAction(MDFObject source, ErrorType error);
}
