package vellavex.mdf.util.filter;

import vellavex.mdf.IMDFModelAccess;

import com.elredor.generalStore.model.GMDObject;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Filters out all Objects which are in lock state and were not made from
 * currently logged in user.
 */
public class LockedByOtherUserFilter implements IFilterExtension {

	/**
	 * filter out all objects which were lockd by someone else
	 */
	@Override
	public RefObject filter(RefObject object, Set<RefObject> exceptions) {

		// Requires an object that is both an MDFObject and a GMDObject. Locked objects pass only
		// when the database reports, by XMI id, that the current user holds the lock.
		IMDFModelAccess<?, ?> db = ((MDFObject) object)
				.mdfGetOutermostPackage().getDB();
		if (((GMDObject) object).isLocked())
			if (db.isLockedByCurrentUser(object.getXMIID()) == false) {
				return null;
			}
		return object;

	}

}
