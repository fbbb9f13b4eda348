package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * This filter filters out all not readable objects by checking for read
 * permission via {@link #filterNotReadable(RefObject)} by an
 * {@link PermissionAccessManager}.
 * 
 * 
 */
public class NotReadableFilter extends AbstractNotReadableFilter {

	/**
	 * Delegates entirely to filterNotReadable. The exceptions set is not used.
	 */
	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		return filterNotReadable(object);
	}
}
