/*
 * Passes only the first occurrence of each object; later occurrences return null, and the
 * exceptions set is ignored.
 */
package vellavex.mdf.util.filter;

import vellavex.utilities.collections.HashSet;

import java.util.Set;

import javax.jmi.reflect.RefObject;

public class DuplicateFilter implements IFilterExtension {

	/**
	 * Never cleared, so a reused instance keeps rejecting objects it already passed.
	 */
	private Set<RefObject> _set = new HashSet<RefObject>();

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		// Duplikate raus filtern.
		if (_set.contains(object))
			return null;
		_set.add(object);
		return object;
	}

}
