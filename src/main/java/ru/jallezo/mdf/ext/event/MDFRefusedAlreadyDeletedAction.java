package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused because the object has already been deleted.
 */
public class MDFRefusedAlreadyDeletedAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 1L;

	public MDFRefusedAlreadyDeletedAction(MDFObject source) {
		super(source);
	}
}
