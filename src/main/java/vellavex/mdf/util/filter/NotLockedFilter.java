/*
 * Passes an object only when the model database, reached through its outermost package, reports
 * the object's XMI id as locked by the current user; otherwise returns null.
 */
package vellavex.mdf.util.filter;

import vellavex.mdf.IMDFModelAccess;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

public class NotLockedFilter implements IFilterExtension {

	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		IMDFModelAccess<?, ?> db = ((MDFObject) object).mdfGetOutermostPackage().getDB();
		// wenn man den lesezugriff noch nicht hat:
		if (db.isLockedByCurrentUser(object.getXMIID()) == false) {
			return null;
		}

		return object;
	}

}
