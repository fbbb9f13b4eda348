package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * A step of an object filter: checks an object and returns it, another object to use instead (e.g.
 * its parent) or null to filter it out.
 */
public interface IFilterExtension {

	/**
	 * @param object
	 *            the object to filter
	 * @param exceptions
	 *            objects the filter lets pass
	 * @return the object to go on with, null if the object is filtered out
	 */
	public RefObject filter(RefObject object, Set<RefObject> exceptions);
}
