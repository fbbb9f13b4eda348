/*
 * Routes propertyChanged by numeric event type to four empty hooks that subclasses override;
 * removed and created do nothing.
 */
package ru.jallezo.mdf.ext.event;

public class MDFFeatureDispatchingAdapter implements MDFFeatureListener {

	@Override
	public void propertyChanged(MDFFeatureEvent e) {
		
		// dispatch by the numeric event type of the feature event
		switch (e.getType()) {

		// Types 5 and 8 both reach itemAdded, 6 and 10 reach itemRemoved, and any type not listed
		// is ignored.
		case 2:
			propertySet(e);
			break;
		case 7:
			itemSet(e);
			break;
		case 5:
			itemAdded(e);
			break;
		case 6:
			itemRemoved(e);
			break;
		case 8:
			itemAdded(e);
			break;
		case 10:
			itemRemoved(e);
			break;
		default:
			break;
		}
	}

	public void propertySet(MDFFeatureEvent e) {}
		
	public void itemAdded(MDFFeatureEvent e) {}
	
	public void itemRemoved(MDFFeatureEvent e) {}
	
	public void itemSet(MDFFeatureEvent e) {}


	@Override
	public void removed(MDFFeatureEvent e) {
		
	}

	@Override
	public void created(MDFFeatureEvent e) {
		
	}

}
