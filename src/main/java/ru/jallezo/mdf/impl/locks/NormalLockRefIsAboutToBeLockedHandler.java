package ru.jallezo.mdf.impl.locks;

import java.util.Collection;

import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;

/**
 * Tells whether an element is about to be locked exclusively by the current user.
 */
public class NormalLockRefIsAboutToBeLockedHandler extends AbstractRefIsAboutToBeLockedHandler {

	@Override
	protected Collection<String> getLocks(final IIgnoreCheckInStatesAndLocksResult result) {
		return result.getLocks();
	}

	@Override
	protected Collection<String> getTreeLocks(final IIgnoreCheckInStatesAndLocksResult result) {
		return result.getTreeLocks();
	}
}
