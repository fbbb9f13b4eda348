package vellavex.mdf.util.filter;

import com.elredor.generalStore.model.GMDObject;

import java.util.Set;

import javax.jmi.reflect.RefObject;

/**
 * Rejects GMDObjects that are not the newest revision. Objects of other types always pass.
 */
public class NotNewestRevisionFilter implements IFilterExtension {

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		// newestRevisionFilter
		if (object instanceof GMDObject) {
			if (((GMDObject) object).isNewestRevision() == false) {
				return null;
			}
		}

		return object;
	}

}
