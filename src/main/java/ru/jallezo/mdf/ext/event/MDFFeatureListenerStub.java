/*
 * Empty implementation of all three MDFFeatureListener callbacks, so a subclass overrides only the
 * ones it needs.
 */
package ru.jallezo.mdf.ext.event;

public class MDFFeatureListenerStub implements MDFFeatureListener {

	public MDFFeatureListenerStub() {
		super();
	}

	@Override
	public void propertyChanged(MDFFeatureEvent evt) {
		// do nothing
	}

	@Override
	public void removed(MDFFeatureEvent e) {
		// do nothing
	}

	@Override
	public void created(MDFFeatureEvent e) {
		// do nothing
		
	}

}
