package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused change because the object is not shared locked.
 */
public class MDFRefusedMissingSharedLockAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 7L;

	public MDFRefusedMissingSharedLockAction(MDFObject source) {
		super(source);
	}
}
