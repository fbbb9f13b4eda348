package vellavex.mdf.util.filter;

import javax.jmi.reflect.RefObject;

/**
 * Base of filter extensions that only check objects: a valid object passes unchanged, any other is
 * filtered out.
 */
public abstract class AbstractJustCheckingFilterExtension extends AbstractFilterExtension {

	@Override
	protected RefObject filter(RefObject object) {
		return isValid(object) ? object : null;
	}

	/**
	 * @return true if the object passes the filter
	 */
	protected abstract boolean isValid(RefObject object);
}
