package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused change of an attribute that is read-only.
 */
public class MDFRefusedReadOnlyAttributeAction extends MDFRefusedFeatureActionEvent {

	private static final long serialVersionUID = 15L;

	public MDFRefusedReadOnlyAttributeAction(MDFObject source, String featureName) {
		super(source, featureName);
	}
}
