package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Filter to check if an object is not locked and is not a new object. Checks
 * are made for with locks by the current user or not.
 * 
 * 
 */
public class NotLockedAndNotNewFilter implements IFilterExtension {

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {
		// Passes if any one of these holds: locked by the current user, new, or shared-locked by
		// the current user.
		if (object.refIsLockedByCurrentUser() == false
				&& object.refIsNewObject() == false
				&& object.refIsSharedLockedByCurrentUser() == false) {

			// the filter has been applied and has not accepted the object
			return null;
		}
		return object;
	}
}
