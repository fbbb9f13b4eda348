package ru.jallezo.mdf.impl;

/**
 * Sub-service of repository related to execution state.
 */
public interface IExecutionStateService
{
	/**
	 * Is read only e.g. no transaction.
	 * 
	 * @return True, if this is true.
	 */
	public boolean isReadOnly();

	/**
	 * Is the lock state for this workspace checked.
	 * 
	 * @return True, if everything is checked for the lock state before granting write access.
	 */
	public boolean isCheckLockState();

	/**
	 * Sets whether the lock state for this workspace is checked.
	 * 
	 * @param checkLockState The checkLockState to set.
	 */
	public void setCheckLockState(boolean checkLockState);

	/**
	 * Execute everything readonly.
	 * 
	 * @return The MDFAutoCloseable thing.
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithFullReadOnlyMode();

}
