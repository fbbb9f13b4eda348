/*
 * Rejects GMDObjects that are checked out by returning null, and returns every other object
 * unchanged.
 */
package vellavex.mdf.util.filter;

import com.elredor.generalStore.model.GMDObject;

import java.util.Set;

import javax.jmi.reflect.RefObject;

public class CheckedInFilter implements IFilterExtension {

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		// Objects of other types skip the check and pass.
		if (object instanceof GMDObject)
			if (((GMDObject) object).isCheckedout()) {
				return null;
			}

		return object;
	}

}
