/*
 * Rejects shared-locked objects with null and passes the rest unchanged; every input is cast to
 * GMDObject, so other types throw ClassCastException.
 */
package vellavex.mdf.util.filter;

import com.elredor.generalStore.model.GMDObject;

import java.util.Set;

import javax.jmi.reflect.RefObject;

public class SharedLockedFilter implements IFilterExtension {

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		if (((GMDObject) object).isSharedLocked()) {
			return null;
		}

		return object;
	}

}
