/*
 * Lets a GMDObject through only while it is checked out and returns null otherwise; objects of
 * other types pass unchanged.
 */
package vellavex.mdf.util.filter;

import com.elredor.generalStore.model.GMDObject;

import java.util.Set;

import javax.jmi.reflect.RefObject;

public class CheckedOutFilter implements IFilterExtension {

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		if (object instanceof GMDObject)
			// nur checkedout objekte durchlassen...
			if (((GMDObject) object).isCheckedout() == false) {
				return null;
			}

		return object;
	}

}
