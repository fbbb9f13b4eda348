package ru.jallezo.mdf.impl;

import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.IPersistable;

import java.util.concurrent.Callable;

import ru.jallezo.mdf.ext.IAccessFilterProvider;

/**
 * Sub-service of repository related to authority management.
 */
public interface IAuthorityRepositoryService
{
	/**
	 * Add temporarily enable authority management for current thread by creating and returning an instance of MDFAutoCloseable. Within a
	 * try-with-resources statement this will ensure repository concurrent access is handled correctly -- without runtime warnings.
	 * Furthermore, this method can safely be executed several times.
	 * 
	 * @return The MDFAutoCloseable instance to be used within a try-with-resources statement
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithAuthorityManagementEnabled();

	/**
	 * Add temporarily disabled authority management for all threads by creating and returning an instance of MDFAutoCloseable. Within a
	 * try-with-resources statement this will ensure repository concurrent access is handled correctly -- without runtime warnings.
	 * Furthermore, this method can safely be executed several times.
	 * 
	 * @return The MDFAutoCloseable instance to be used within a try-with-resources statement
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithAuthorityManagementDisabledForAllThreads();

	/**
	 * Create a MDFAutoCloseable object, which ensures that authority manager is initially enabled.
	 * 
	 * @return MDFAutoCloseable object, used in a try-with-resources statement
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithRightsManagementInitiallyEnabled();

	/**
	 * Runs the given operation with temporary enabled authority management for current thread. Temporary enabled does not increase the nesting
	 * counter for activations/deactivations of the authority management and can be nested.
	 * 
	 * @param <T_Result> Return type of the callable.
	 * @param <T_CallException> Type of occurring exception.
	 * @param callable The callable to call.
	 * @return The return value of the callable.
	 * @throws T_CallException Occurring exception is passed through.
	 */
	public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(ICallable<T_Result, T_CallException> callable)
		throws T_CallException;

	/**
	 * Add temporarily enable authority management for current thread by creating and returning an instance of MDFAutoCloseable. Within a
	 * try-with-resources statement this will ensure repository concurrent access is handled correctly -- without runtime warnings.
	 * Furthermore, this method can safely be executed several times.
	 * <p>
	 * Notice that this method activates temporarily (for this thread) the authority management and does not increase the thread local activation
	 * counter of the rights management. In that way this is used only in cases where a nested disabling is envisaged!!!
	 * 
	 * @return The MDFAutoCloseable instance to be used within a try-with-resources statement
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithTemporaryEnabledAuthority();

	/**
	 * Add temporarily disabled authority management for current thread by creating and returning an instance of MDFAutoCloseable. Within a
	 * try-with-resources statement this will ensure repository concurrent access is handled correctly -- without runtime warnings.
	 * Furthermore, this method can safely be executed several times.
	 * 
	 * @return The MDFAutoCloseable instance to be used within a try-with-resources statement
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithAuthorityManagementDisabled();

	/**
	 * Add thread local logic that the repository is not in read-only mode. This is necessary when e.g. doing proxy reload. On enter the read-only
	 * state is remembered. On exit the original read-only state is set again.
	 * 
	 * @return An instance of MDFAutoCloseable, to be used in a try-with-resources statement
	 */
	public MDFOutermostPackageImpl.MDFAutoCloseable execWithThreadLocalNoReadOnlyMode();

	/**
	 * INTERNAL METHOD <br>
	 * Set initial rights management enabled state for every new workspace.
	 * 
	 * @param enabled If true, the rights management will be enabled for new workspace implementations.
	 */
	public void setRightsManagementInitiallyEnabled(boolean enabled);

	/**
	 * INTERNAL METHOD <br>
	 * Returns whether initial rights management is enabled for every new workspace
	 */
	public boolean isRightsManagementInitiallyEnabled();

	/**
	 * INTERNAL METHOD. Find out whether the rights management for an artifact, which is MofReference, is initialized.
	 * 
	 * @param mofReference The artifact, which is a MofReference.
	 * 
	 * @return true if the rights management of the artifact is initialized.
	 */
	public boolean isRightsManagementInitialized(IPersistable mofReference);

	/**
	 * INTERNAL METHOD. Set rights management of an artifact to be initialized or non initialized.
	 * 
	 * @param mofReference The artifact, which is a MofReference.
	 * @param initialized true: set this artifact to be initialized. false: set this artifact to be non initialized.
	 */
	public void setRightsManagementInitialized(IPersistable mofReference, boolean initialized);

	/**
	 * INTERNAL METHOD. Refreshes all read access rights for the current user
	 */
	public void refreshAuthorityManagement();

	/**
	 * INTERNAL METHOD. Gets the access filter provider.
	 * 
	 * @return The access filter provider.
	 */
	public IAccessFilterProvider getAccessFilterProvider();

	/**
	 * Run the specified {@link Runnable} with authority management disabled for the current thread.
	 * 
	 * @param runnable The {@link Runnable} to run.
	 */
	public void runAuthorityManagementDisabled(Runnable runnable);

	/**
	 * Run the specified {@link Callable} with authority management disabled for the current thread and return the result.
	 * 
	 * @param <T> Result type of the callable.
	 * 
	 * @param callable The {@link Callable} to run.
	 * 
	 * @return The result of the {@link Callable}.
	 * 
	 * @exception Exception Exception which occurred internally in the callable.
	 */
	public <T> T runAuthorityManagementDisabled(Callable<T> callable)
		throws Exception;

	/**
	 * Run the specified {@link Callable} with authority management disabled for the current thread and return the result.
	 * 
	 * @param <T_Result> Result type of the callable.
	 * @param <T_CallException> Type of exception thrown by the callable.
	 * 
	 * @param callable The {@link Callable} to run.
	 * 
	 * @return The result of the {@link Callable}.
	 * 
	 * @exception T_CallException Exception which occurred internally in the callable.
	 */
	public <T_Result, T_CallException extends Exception> T_Result runAuthorityManagementDisabled(ICallable<T_Result, T_CallException> callable)
		throws T_CallException;

	/**
	 * INTERNAL method. If reading access of an element is set to cached, the access rule will not be calculated, reset it to allowed if everything
	 * else not proper
	 * 
	 * @param element element the access rule is cached.
	 * @param cached If true, the access rule is already calculated.
	 */
	public void setReadAccessCached(IPersistable element, boolean cached);
}
