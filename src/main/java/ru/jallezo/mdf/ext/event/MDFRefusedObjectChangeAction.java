/*
 * Refusal event for a denied object change, passed to
 * IMDFRefusedActionListener.refusedObjectChange; the base class keeps the source and thread name.
 */
package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused change of the object.
 */
public class MDFRefusedObjectChangeAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 10L;

	public MDFRefusedObjectChangeAction(MDFObject source) {
		super(source);
	}
}
