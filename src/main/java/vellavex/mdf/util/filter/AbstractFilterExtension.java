package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

public abstract class AbstractFilterExtension implements IFilterExtension {

	/**
	 * Adapter for extensions that ignore the exceptions set, so subclasses implement only the
	 * single-argument filter.
	 */
	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {
		return filter(object);
	}

	/**
	 * Filter the given input if this filter should be applied and return the
	 * given object if the filtering was applied and valid otherwise null.
	 * 
	 * @param object
	 *            to filter
	 * @return given object if valid or null
	 */
	protected abstract RefObject filter(RefObject object);
}
