/*
 * Refusal event for denied object access, passed to IMDFRefusedActionListener.refusedObjectAccess;
 * the base class keeps the source and thread name.
 */
package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused access to the object.
 */
public class MDFRefusedObjectAccessAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 9L;

	public MDFRefusedObjectAccessAction(MDFObject source) {
		super(source);
	}
}
