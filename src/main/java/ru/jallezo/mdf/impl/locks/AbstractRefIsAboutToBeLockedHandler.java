package ru.jallezo.mdf.impl.locks;

import java.util.Collection;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IIgnoreLockAndCheckoutStatesService;
import ru.jallezo.mdf.impl.MDFObjectImpl;

/**
 * Tells whether an element is about to be locked by the current user: while check-in states and
 * locks are ignored, the locks an element lacks are recorded and acquired afterwards. An element is
 * about to be locked if its own lock is recorded, or the tree lock of the element or of one of its
 * composite parents.
 */
public abstract class AbstractRefIsAboutToBeLockedHandler {

	/**
	 * @param outermost the outermost package of the element
	 * @param xmiid the XMI id of the element
	 * @param mdfObject the element
	 * @return true if the lock of the kind of this handler is recorded for the element
	 */
	public boolean isAboutToBeLockedByCurrentUser(final MDFOutermostPackage outermost, final String xmiid, final MDFObjectImpl mdfObject) {
		if (!(outermost instanceof IIgnoreLockAndCheckoutStatesService)) {
			return false;
		}
		final IIgnoreCheckInStatesAndLocksResult result = ((IIgnoreLockAndCheckoutStatesService) outermost).getIgnoreCheckInStatesAndLocksResult();
		if (result == null) {
			return false;
		}
		if (getLocks(result).contains(xmiid)) {
			return true;
		}
		final Collection<String> treeLocks = getTreeLocks(result);
		if (treeLocks.isEmpty()) {
			return false;
		}
		if (treeLocks.contains(xmiid)) {
			return true;
		}
		for (MDFObject parent = mdfObject == null ? null : mdfObject.refImmediateComposite(); parent != null; parent = parent.refImmediateComposite()) {
			if (treeLocks.contains(parent.getXMIID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the XMI ids of the elements whose lock of this kind is recorded
	 */
	protected abstract Collection<String> getLocks(IIgnoreCheckInStatesAndLocksResult result);

	/**
	 * @return the XMI ids of the elements whose tree lock of this kind is recorded
	 */
	protected abstract Collection<String> getTreeLocks(IIgnoreCheckInStatesAndLocksResult result);
}
