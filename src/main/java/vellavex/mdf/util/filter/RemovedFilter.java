package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * 
 * If object is marked as removeed
 * 
 */
public class RemovedFilter implements IFilterExtension {

	/**
	 * Rejects objects reported as removed. All others pass unchanged.
	 */
	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		// remove removed objects.
		if (object.refIsRemoved()) {
			return null;
		}

		return object;
	}

}
