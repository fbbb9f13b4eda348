package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused change of the meta class of the object.
 */
public class MDFRefusedMetaClassChangeAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 5L;

	public MDFRefusedMetaClassChangeAction(MDFObject source) {
		super(source);
	}
}
