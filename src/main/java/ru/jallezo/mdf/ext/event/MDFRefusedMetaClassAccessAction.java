package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFFeatured;

/**
 * Refused access to the meta class of the source.
 */
public class MDFRefusedMetaClassAccessAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 4L;

	public MDFRefusedMetaClassAccessAction(MDFFeatured source) {
		super(source);
	}
}
