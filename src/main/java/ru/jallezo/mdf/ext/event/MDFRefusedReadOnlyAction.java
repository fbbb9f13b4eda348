package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused change because the object is read-only.
 */
public class MDFRefusedReadOnlyAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 12L;

	public MDFRefusedReadOnlyAction(MDFObject source) {
		super(source);
	}
}
