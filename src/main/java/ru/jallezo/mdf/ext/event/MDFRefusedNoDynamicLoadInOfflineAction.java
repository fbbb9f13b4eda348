package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused because the object would have to be loaded dynamically while the database is offline.
 */
public class MDFRefusedNoDynamicLoadInOfflineAction extends MDFRefusedActionEvent {

	private static final long serialVersionUID = 8L;

	public MDFRefusedNoDynamicLoadInOfflineAction(MDFObject source) {
		super(source);
	}
}
