package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This filter filters out all NOT readable objects by checking for read
 * permission via {@link #filterNotReadable(RefObject)} by an
 * {@link PermissionAccessManager} and shows parent check ( @link
 * ShowParent-Filter)
 * 
 * 
 */
public class NotReadableShowParentFilter extends AbstractNotReadableFilter {

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		RefObject filtered = filterNotReadable(object);
		if (filtered != null) {

			return filtered;
		} else {

			// When the object itself is rejected, walk up the composite chain and return the
			// nearest ancestor that filterNotReadable accepts. Returns null if none does.
			MDFObject parent = ((MDFObject) object).refImmediateComposite();

			while (parent != null) {

				RefObject possibleFiltered = filterNotReadable(parent);
				if (possibleFiltered != null) {
					return possibleFiltered;
				}

				parent = parent.refImmediateComposite();
			}
		}

		return null;
	}

	public String getMessage() {
		return Messages.getString("NotReadableShowParentFilter.message");
	}
}
