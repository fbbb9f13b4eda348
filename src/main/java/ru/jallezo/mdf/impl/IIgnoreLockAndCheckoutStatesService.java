package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;

/**
 * Sub-service of repository related to changes made while check-in states and locks are ignored:
 * such changes are allowed and recorded in a result (changed attributes and relations, missing
 * states) instead of being refused.
 */
public interface IIgnoreLockAndCheckoutStatesService
{
	/**
	 * Opens the ignoring of check-in states and locks; closing the returned execution ends it.
	 * 
	 * @return The execution, also giving access to the recorded result.
	 */
	public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks();

	/**
	 * Opens the ignoring of check-in states and locks. Openings nest; the result is kept until the
	 * last one is closed.
	 */
	public void openIgnoreCheckInStatesAndLocks();

	/**
	 * Closes one opening of {@link #openIgnoreCheckInStatesAndLocks()}.
	 */
	public void closeIgnoreCheckInStatesAndLocks();

	/**
	 * @return The result recorded since the first opening, or null if check-in states and locks
	 *         are not ignored.
	 */
	public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult();

	/**
	 * @return <code>true</code> while check-in states and locks are ignored.
	 */
	public boolean isExecWithIgnoreCheckInStatesAndLocks();
}
