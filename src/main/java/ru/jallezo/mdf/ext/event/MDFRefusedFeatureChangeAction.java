package ru.jallezo.mdf.ext.event;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Refused change of a feature of the object; the reason is passed to the listener beside this action.
 */
public class MDFRefusedFeatureChangeAction extends MDFRefusedFeatureActionEvent {

	private static final long serialVersionUID = 14L;

	public MDFRefusedFeatureChangeAction(MDFObject source, String featureName) {
		super(source, featureName);
	}
}
