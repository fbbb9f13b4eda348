package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused change because the object is not locked.
 */
public class MDFRefusedMissingLockAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 6L;

	public MDFRefusedMissingLockAction(MDFObject source) {
		super(source);
	}
}
