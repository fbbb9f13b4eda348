package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused because the object would have to be loaded dynamically while dynamic loading is disabled.
 */
public class MDFRefusedDisabledDynamicLoadAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 3L;

	public MDFRefusedDisabledDynamicLoadAction(MDFObject source) {
		super(source);
	}
}
