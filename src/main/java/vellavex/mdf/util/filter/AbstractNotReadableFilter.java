package vellavex.mdf.util.filter;

import javax.jmi.reflect.RefObject;

/**
 * Base of the filters of objects the current user may not read.
 */
public abstract class AbstractNotReadableFilter implements IFilterExtension {

	/**
	 * @return the object if the current user may read it, otherwise null
	 */
	protected RefObject filterNotReadable(RefObject object) {
		if (object == null || !object.hasReadAccess()) {
			return null;
		}
		return object;
	}
}
