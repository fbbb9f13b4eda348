package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFClass;

/**
 * Refused creation of an instance of the meta class (the source).
 */
public class MDFRefusedCreationAccessAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 2L;

	public MDFRefusedCreationAccessAction(MDFClass source) {
		super(source);
	}
}
