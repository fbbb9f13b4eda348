/*
 * Feature listener that records every MDFObject it registers itself with, so unhookAll can detach
 * from all of them in one call.
 */
package ru.jallezo.mdf.ext.event;

import java.util.ArrayList;
import java.util.List;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

public class HookingMDFFeatureListenerStub extends MDFFeatureListenerStub {
	
	private List<MDFObject> _enlistedObjects;

	public void hook(RefObject refObject) {

		// A RefObject that is not an MDFObject makes this cast throw ClassCastException.
		MDFObject mdf = (MDFObject) refObject;
		if (mdf == null) {
			return;
		}

		if (enlistObject(mdf)) {
			mdf.addMDFFeatureListener(this);	
		}
	}

	private boolean enlistObject(MDFObject mdfObject) {
		if (_enlistedObjects == null)
		{
			_enlistedObjects = new ArrayList<MDFObject>(2);
		}
		if (mdfObject == null)
		{
			return false;
		}
		// ArrayList.add always returns true, so hooking the same object twice enlists it twice and
		// registers the listener twice.
		return _enlistedObjects.add(mdfObject);
		
	}

	public void unhook(RefObject refObject) {

		MDFObject mdf = (MDFObject) refObject;
		if (mdf == null) {
			return;
		}

		mdf.removeMDFFeatureListener(this);
		unlistObject(mdf);
	}

	
	private void unlistObject(MDFObject mdf) {
		
		if (_enlistedObjects != null)
		{
			// Removes only the first occurrence of the object.
			_enlistedObjects.remove(mdf);
		}
	}

	public void unhookAll() {
		
		if ( _enlistedObjects != null )
		{
			for (MDFObject mdf : _enlistedObjects) {
				mdf.removeMDFFeatureListener(this);
			}
		}
		
		// Dropping the list after detaching lets the next hook start a fresh one.
		_enlistedObjects = null;
	}
}
