package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused access to a feature of the object.
 */
public class MDFRefusedFeatureAccessAction extends MDFRefusedFeatureActionEvent {

	private static final long serialVersionUID = 13L;

	public MDFRefusedFeatureAccessAction(MDFObject source, String featureName) {
		super(source, featureName);
	}
}
