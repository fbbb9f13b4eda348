package ru.jallezo.mdf.ext.event;

/**
 * Property event (type 2) of a volatile attribute. Volatile attributes are kept in the
 * repository's volatile maps, not in the model, so listeners that track model content ignore
 * these events.
 */
public class MDFVolatileFeatureEvent extends MDFFeatureEvent {

	private static final long serialVersionUID = -6079338430915640787L;

	public MDFVolatileFeatureEvent(Object source, String featureName, Object oldValue, Object newValue) {
		super(source, featureName, 2, oldValue, newValue);
	}
}
