/*
 * Keeps the per-model behaviour switches for rights management, read-only modes and container
 * synchronisation, with other flags. It also keeps two registries keyed by UUID: reusable
 * container types and reused container instances. Most switches come as scoped helpers. A run...
 * method wraps a callable and restores the old value in a finally block. An exec... method returns
 * an MDFAutoCloseable that saves the old value when it is built and restores it in close(). Scopes
 * must therefore be closed in reverse order of opening, usually with try-with-resources. Rights
 * management is only toggled when _isRightsManagementInitiallyEnabled is true. Otherwise the
 * disabling helpers just run the code.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.util.UUIDFactory;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.concurrent.BooleanThreadLocal;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import ru.jallezo.mdf.ext.DummyMDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.mdfobject.IRightsManagementCacheInvalidator;
import ru.jallezo.mdf.impl.mdfobject.RightsManagementCacheInvalidator;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, IModelSequenceProvider,
		ITimeSliceReservation, IInternalMDFOutermostPackage{



	/**
	 * When false, enableAuth never switches rights management on, and every disabling helper runs
	 * its code without touching the rights-management thread-local.
	 */
	protected boolean _isRightsManagementInitiallyEnabled=false;

	/**
	 * A plain instance field rather than a thread-local, so a value set through
	 * execWithAuthorityManagementDisabledForAllThreads is one shared value for the whole model,
	 * not per thread.
	 */
	private boolean _isRightsManagementDisabledForAllThreads=false;


	private final MDFOutermostPackageStateThreadLocal _disabledInvisibleChildrenException = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);


	/**
	 * refreshAuthorityManagement only invalidates the per-object rights caches while this is true.
	 */
	private boolean _valid = true;


	private IMDFModelBridge<?, ?, ?> _modelBridge;

	/**
	 * Per-thread read-only flag; isReadOnly ORs it with the shared full read-only counter.
	 */
	private final MDFOutermostPackageStateThreadLocal _readOnly = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

	//Stack based counter for fullReadOnly
	private AtomicInteger _fullReadOnly = new AtomicInteger(0);

	private final MDFOutermostPackageStateThreadLocal _visibleObjectsFilterActive = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

	/**
	 * Defaults to TRUE, so work counts as undoable until a thread calls setUndoable(false); that
	 * setter has no automatic restore.
	 */
	private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(Boolean.TRUE);
	private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(Boolean.FALSE);
	/** Controls contiainer references synchronisation*/
	private final ThreadLocal<Integer> _syncContainers = new SyncContainers();

	private final MDFOutermostPackageStateThreadLocal _isDisabledExceptionForReuseRelativeRevisionNotAllowed = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);



	/**
	 * Separate lock object rather than the map itself, because clearMDFContainer replaces the map;
	 * locking on the map would leave threads holding different monitors.
	 */
	private final Object _containerTypesSync = new Object();
	/** Sammlung der Objekte für containerTypes */
	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<String, MContainerType<?> >(this, new TimeSliceHashMap(this,String.class,MContainerType.class));

	/**
	 * Shall reuseable container be supported in this model.
	 * if this switch is set true, it is possible to use reusable containers otherwise not it has to be aktivated.
	 **/
	private boolean _reusableContainerSupport = false;

	/**
	 * One shared dummy instance, returned by the deprecated knowledge accessors whatever container
	 * name is passed.
	 */
	private static final MDFContainerKnowledge _mdfContainerKnowledge;
	static {
	_mdfContainerKnowledge = new DummyMDFContainerKnowledge();
	}


	/**
	 * Guards _containerInstances; it is kept separate from _containerTypesSync so the two
	 * registries never block each other.
	 */
	private Object _containerInstancesSync = new Object();
	private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<String, MContainerInstance<?> >(this, new TimeSliceHashMap(this,String.class,MContainerInstance.class));


	private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(Boolean.FALSE);


	private final MDFOutermostPackageStateThreadLocal _movingOfFileOnUuidChangeDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);



	/**
	 * Narrows ISafeAutoCloseable so every exec... scope of this package has one common type to use
	 * in try-with-resources.
	 */
	public interface MDFAutoCloseable extends ISafeAutoCloseable {}



	@Override
	public <T_Result, T_CallException extends Exception> T_Result runWithTemporaryEnabledAuthority(
			ICallable<T_Result, T_CallException> callable) throws T_CallException {
		// The previous value is saved before enableAuth runs, so the finally block restores it
		// even if enableAuth changed nothing or the callable threw.
		Boolean b = getIsRightsManagementActiveThreadLocal().get();
		try {
			enableAuth();
			return callable.call();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(b);
		}


	}

	@Override
	public MDFAutoCloseable execWithTemporaryEnabledAuthority() {
		// The instance initializer saves the state and enables rights management when this method
		// is called, not when a try block begins, so the result should go straight into
		// try-with-resources.
		return new MDFAutoCloseable() {
			private Boolean _oldState;
			{
				this._oldState = getIsRightsManagementActiveThreadLocal().get();
				enableAuth();
			}
			@Override
			public void close() {
				getIsRightsManagementActiveThreadLocal().set(this._oldState);
			}
		};

	}

	/**
	 * Sets the thread's flag to true only when the activator exists, rights management was
	 * initially enabled and an authority provider is present. In any other case the flag stays as
	 * it was, so a temporary-enable scope is then a no-op.
	 */
	private void enableAuth() {

		if ( MDFActivator.getDefault()==null ){
			return;
		}

		if ( !_isRightsManagementInitiallyEnabled ) {
			return;
		}

		IAuthorityProvider<?,?,?> authorityProvider = getAuthorityProvider();
		if ( authorityProvider==null ) {
			return;
		}

		getIsRightsManagementActiveThreadLocal().set(true);
	}


	@Override
	public void refreshAuthorityManagement() {

		// Clearing the authority caches happens inside a disabled scope, so this step does not run
		// under rights checks.
		final Runnable refreshAuthorityManagementRunnable = new Runnable() {
			@Override
			public void run() {
				MDFOutermostPackageImpl.this.clearAuthorityCaches();
			}
		};

		this.runAuthorityManagementDisabled(refreshAuthorityManagementRunnable);

		// After the authority caches, the per-object rights caches are invalidated through an
		// invalidator built for this package, but only while the package is still valid.
		if ( this._valid ) {
			IRightsManagementCacheInvalidator invalidator = RightsManagementCacheInvalidator.build(this);
			invalidator.invalidateAll();
		}

	}

	@Override
	public void runAuthorityManagementDisabled(Runnable runnable) {

		// If rights management was never enabled there is nothing to switch off, so the runnable
		// runs directly and the thread-local is neither read nor written.
		if ( !this._isRightsManagementInitiallyEnabled ) {
			runnable.run();
			return;
		}

		Boolean b = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			runnable.run();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(b);
		}

	}

	@Override
	public <T> T runAuthorityManagementDisabled(Callable<T> callable)
			throws Exception {

		// Same save, disable, restore pattern as the Runnable form, but it returns the callable's
		// result and lets its checked Exception through.
		if ( !this._isRightsManagementInitiallyEnabled ) {
			return callable.call();
		}

		Boolean b = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			return callable.call();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(b);
		}
	}


	@Override
	public <T_Result, T_CallException extends Exception> T_Result runAuthorityManagementDisabled(
			ICallable<T_Result, T_CallException> callable)
			throws T_CallException {


		// The ICallable form keeps the caller's own exception type rather than widening it to
		// Exception.
		if ( !this._isRightsManagementInitiallyEnabled ) {
			return callable.call();
		}

		Boolean b = getIsRightsManagementActiveThreadLocal().get();
		getIsRightsManagementActiveThreadLocal().set(false);
		try {
			return callable.call();
		} finally {
			getIsRightsManagementActiveThreadLocal().set(b);
		}
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementDisabled() {
		return new MDFAutoCloseable() {

			private boolean _wasRightsManagementInitiallyEnabled;
			private Boolean _oldState;
			{
				// The initial-enabled flag is captured when the scope opens, so close() restores
				// only when something was actually saved, even if the field changes in between.
				_wasRightsManagementInitiallyEnabled = MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled;

				if ( _wasRightsManagementInitiallyEnabled ) {
					this._oldState = getIsRightsManagementActiveThreadLocal().get();
					getIsRightsManagementActiveThreadLocal().set(false);
				}

			}

			@Override
			public void close() {
				if ( !_wasRightsManagementInitiallyEnabled ) {
					return;
				}
				getIsRightsManagementActiveThreadLocal().set(this._oldState);
			}

		};
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementDisabledForAllThreads() {

		// Rejected for an active time slice unless this is a temporary outermost package. The flag
		// is shared by all threads, not one slice.
		if ( this.isTimeSliceActive() && !this.isTemporaryOutermost() ) {
			throw new MDFTimeSliceUnsupportedOperationException("Not supported for time slice");
		}

		return new MDFAutoCloseable() {

			private Boolean _oldState;
			{
				// Nested scopes each save the previous shared value. With two nested scopes, the
				// inner close restores true and the outer close restores false, which only holds
				// when they close in reverse order.
				this._oldState = _isRightsManagementDisabledForAllThreads;
				_isRightsManagementDisabledForAllThreads = true;
			}

			@Override
			public void close() {
				_isRightsManagementDisabledForAllThreads = this._oldState;
			}
		};
	}

	@Override
	public MDFAutoCloseable execWithAuthorityManagementEnabled() {
		// Forces the thread's flag to true directly, bypassing enableAuth's checks for the
		// activator and the authority provider, but only when rights management was initially
		// enabled.
		return new MDFAutoCloseable() {

			private boolean _wasRightsManagementInitiallyEnabled;
			private Boolean _oldState;
			{
				_wasRightsManagementInitiallyEnabled = MDFOutermostPackageImpl.this._isRightsManagementInitiallyEnabled;

				if ( _wasRightsManagementInitiallyEnabled ) {
					this._oldState = getIsRightsManagementActiveThreadLocal().get();
					getIsRightsManagementActiveThreadLocal().set(true);
				}

			}

			@Override
			public void close() {
				if ( !_wasRightsManagementInitiallyEnabled ) {
					return;
				}
				getIsRightsManagementActiveThreadLocal().set(this._oldState);
			}

		};
	}

	public boolean isRichtextDBCheckpointDisabled() {
		return this._richtextDBCheckpointDisabled.get();
	}



	public boolean isMovingOfFileOnUuidChangeDisabled() {
		return this._movingOfFileOnUuidChangeDisabled.get();
	}

	public MDFAutoCloseable execWithDisabledMovingOfFileOnUuidChange() {
		// Switches this flag for the scope only; isMovingOfFileOnUuidChangeDisabled reads the
		// current value.
		return this._movingOfFileOnUuidChangeDisabled.exec();
	}



	@Override
	public MDFAutoCloseable execWithEnabledCleanupState() {
		// The cleanup flag lives in the shared outermost-package states; the returned scope comes
		// from that state's changer.
		return getStateChanger(
				getOutermostPackageStates().getIsInCleanup()).buildAutoClosable(this);
	}

	/**
	 * Enables the full read only mode, which also disables dynamic loading, until the returned
	 * {@link MDFAutoCloseable} is closed.
	 *
	 * @return {@link MDFAutoCloseable}
	 *
	 */

	@Override
	public  MDFAutoCloseable execWithFullReadOnlyMode() {



		// within a time slice write transaction the thread local read only mode is used instead
		if ( this.isTimeSliceActive() ) {
			// Inside a time slice, full read-only becomes thread-local read-only within a write
			// transaction and a no-op within a read transaction. With no transaction open, the
			// call throws.
			if ( this.hasOpenTimeSliceWriteTransaction() ) {
				return this.execWithThreadLocalReadOnlyMode();
			} else if ( this.hasOpenTimeSliceReadTransaction() ) {
				// just do nothing within a time slice read transaction
				return new MDFAutoCloseable() {
					@Override
					public void close() {
						// nothing to restore
					}
				};
			} else {
				throw new MDFRuntimeException("Illegal state exec with full read only called outside of a time slice transaction");
			}
		}

		// Outside time slices the shared counter is raised first, then dynamic loading is
		// disabled, and close() undoes both in reverse order. Because the counter is one
		// AtomicInteger for the model, an open scope on any thread makes isFullReadOnly true for
		// all threads.
		return new MDFAutoCloseable() {

			private MDFAutoCloseable _dynamicLoadDisabled ;

			{
				// Counts nested scopes: two open scopes give 2, closing one leaves 1, and full
				// read-only stays on until the count is back to 0.
				MDFOutermostPackageImpl.this._fullReadOnly.incrementAndGet();
				_dynamicLoadDisabled = execWithDynamicLoadDisabled();
			}

			@Override
			public void close() {
				_dynamicLoadDisabled.close();
				MDFOutermostPackageImpl.this._fullReadOnly.decrementAndGet();
			}
		};

	}

	public MDFAutoCloseable execWithThreadLocalReadOnlyMode() {
		// Only this thread's flag is set; another thread's read-only state is untouched.
		return this._readOnly.exec(Boolean.TRUE);

	}

	@Override
	public MDFAutoCloseable execWithThreadLocalNoReadOnlyMode() {
		// Clearing the thread flag cannot lift full read-only, because isReadOnly still reports
		// true while the shared counter is above zero.
		return this._readOnly.exec(Boolean.FALSE);

	}


	/**
	 * Runs the callable in full read only mode, see {@link #execWithFullReadOnlyMode()}.
	 */
	public <T_Result, T_Exception extends Exception> T_Result runInFullReadOnlyMode(ICallable<T_Result, T_Exception> callable) throws T_Exception {

		// try-with-resources closes the scope even when the callable throws, so the counter and
		// the dynamic-load state are always restored.
		try (MDFAutoCloseable s = execWithFullReadOnlyMode()) {

			return callable.call();
		}

	}


	public MDFAutoCloseable execWithVisibleObjectsFilter() {
		return this._visibleObjectsFilterActive.exec();
	}

	public boolean isVisibleObjectsFilterActive() {
		return this._visibleObjectsFilterActive.get();
	}

	public boolean isReuseRelativeRevisionNotAllowedExceptionDisabled() {
		return this._isDisabledExceptionForReuseRelativeRevisionNotAllowed.get();
	}

	public MDFAutoCloseable execWithDisabledReuseRelativeRevisionNotAllowedException() {
		return this._isDisabledExceptionForReuseRelativeRevisionNotAllowed.exec();
	}



	public MDFAutoCloseable execWithDisabledInvisibleChildrenException() {
		return this._disabledInvisibleChildrenException.exec();
	}

	public MDFAutoCloseable execWithDisabledStructuredCheckException() {
		return getStateChanger(
				getOutermostPackageStates().getDisableStructuredCheckException()).buildAutoClosable(this);
	}

	public boolean isStructuredCheckExceptionDisabled() {
		return getOutermostPackageStates().getDisableStructuredCheckException().getValue();
	}

	@Override
	public boolean isReadOnly() {

		// True when any full read-only scope is open on any thread, or this thread's own flag is
		// set.
		if ( this.isFullReadOnly() || this._readOnly.get() ) return true;
		return false;

	}

	/**
	 * Full read only implies read only.
	 * @return true if at least one full read only scope is active, false otherwise
	 */
	public boolean isFullReadOnly() {
		if (this._fullReadOnly.get() > 0) return true;
		return false;
	}

	@Override
	public boolean isUndoable() {
		return this._runUndoable.get();
	}

	public void setReadOnly( boolean readOnly ) {
		// Sets the thread's flag directly, with no saved value to restore; callers must reset it
		// themselves.
		this._readOnly.set(readOnly);
	}

	@Override
	public void setUndoable( boolean runUndoable ) {
		this._runUndoable.set(runUndoable);
	}

	public boolean isTreatAllRelationsAsInternal( ) {
		return this._treatAllRelationsAsInternal.get();
	}

	public void setTreatAllRelationsAsInternal( boolean treatAllRelationsAsInternal ) {
		this._treatAllRelationsAsInternal.set(treatAllRelationsAsInternal);
	}


	/**
	 * The counter is raised before the call and lowered in finally, so nested calls stack. For
	 * example, two nested calls give 2, and syncing resumes only when both have returned to 0.
	 */
	public <T_Result> T_Result runDisabledSyncContainers(Callable<T_Result> callable) throws Exception {
		try {
			this._syncContainers.set(this._syncContainers.get()+1);
			return callable.call();
		} finally {
			this._syncContainers.set(this._syncContainers.get()-1);
		}
	}

	public <T_Result, T_CallException extends Exception> T_Result runDisabledSyncContainers(
			ICallable<T_Result, T_CallException> callable)
					throws T_CallException {

		try {
			this._syncContainers.set(this._syncContainers.get()+1);
			return callable.call();
		} finally {
			this._syncContainers.set(this._syncContainers.get()-1);
		}

	}

	@Override
	public MDFAutoCloseable execWithDisabledSyncContainers() {
		return new MDFAutoCloseable() {
			{
				// Same counter as runDisabledSyncContainers, so scopes and run calls nest together
				// on one thread.
				_syncContainers.set(_syncContainers.get()+1);
			}
			@Override
			public void close() {
				_syncContainers.set(_syncContainers.get()-1);
			}
		};
	}


	/**
	 * Shall container to MDFOject references be synced back to MDF references.
	 **/
	@Override
	public boolean isSyncContainers() {
		// Syncing happens only when no disabling scope is open on this thread, i.e. the counter is
		// exactly zero.
		if ( this._syncContainers.get() == 0 ) return true;
		return false;
	}

	@Override
	public IMDFModelBridge<?, ?, ?> getModelBridge() {
		return this._modelBridge;
	}

	public void setModelBridge(IModelBridge<MDFObject, ?, ?, ?> bridge) {
		// The cast fails with ClassCastException if the bridge does not also implement
		// IMDFModelBridge.
		this._modelBridge = (IMDFModelBridge<?, ?, ?>) bridge;
	}


	@Override
	public String getMetaModelName() {
		return this.mdfGetModelName();
	}

	@Override
	public String getMetaModelVersion() {
		return this.mdfGetModelVersion();
	}

	@Override
	public final Collection<MContainerType<?>> getReusableContainer() {
		synchronized( this._containerTypesSync ) {
			return new UnmodifiableCollection(this._containerTypesObjects.values());
		}
	}

	@Override
	public final void addReusableContainer(MContainerType<?> containerType) {
		// A new UUID is created only for a type that has none, so an existing id is never
		// replaced. Storing under an UUID already present silently replaces the earlier type,
		// unlike addReusedContainer, which logs a warning.
		synchronized( this._containerTypesSync ) {
			// a reusable container id/UUID should only be set once for a MContainerType
			if(containerType.getUUID() == null) {
				containerType.setUUID(UUIDFactory.createUUID());
			}
			this._containerTypesObjects.put(containerType.getUUID(), containerType);
		}
	}

	@Override
	public MContainerType<?> getReusableContainerByUUID(String uuid) {
		synchronized( this._containerTypesSync ) {
			return this._containerTypesObjects.get(uuid);
		}

	}


	@Override
	public final void removeReusableContainer(MContainerType<?> containerType) {
		synchronized( this._containerTypesSync ) {
			// Removes whatever entry is stored under the type's current UUID.
			this._containerTypesObjects.remove(containerType.getUUID());
		}
	}



	@Override
	public final void addReusedContainer(MContainerInstance<?> containerInstance) {
		synchronized( this._containerInstancesSync ) {

			// put returns the previous mapping; when one existed, the new instance still replaces
			// it, but a warning with the UUID is logged.
			if(this._containerInstances.put(containerInstance.getUUID(), containerInstance) != null) {
				Log.warning("Duplicate reusage UUID {0}", containerInstance.getUUID());
			}
		}
	}




	@Override
	public final void removeReusedContainer(MContainerInstance<?> containerInstance) {
		synchronized( this._containerInstancesSync ) {
			// Removal goes by the instance's UUID, so any instance carrying the same UUID removes
			// the stored entry.
			this._containerInstances.remove(containerInstance.getUUID());
		}
	}



	@Override
	public final MContainerInstance<?> getReusedContainerByUUID(String uuid) {
		synchronized( this._containerInstancesSync ) {

			return this._containerInstances.get(uuid);
		}
	}


	@Override
	public Collection<MContainerInstance<?>> getReusedContainers() {
		synchronized( this._containerInstancesSync ) {
			// The wrapper is built under the instance lock from the current map's values.
			return new UnmodifiableCollection(this._containerInstances.values());
		}
	}



	@Override
	public boolean hasReusableContainerSupport() {
		return this._reusableContainerSupport;
	}

	@Override
	public void setResuableContainerSupport(boolean enable) {
		this._reusableContainerSupport = enable;
	}

	@Override
	@Deprecated
	public MDFContainerKnowledge mdfGetMDFContainerKnowledge(String containerName) {
		// Ignores containerName and always returns the same shared dummy knowledge.
		return _mdfContainerKnowledge;
	}

	@Deprecated
	public void mdfSetMDFContainerKnowledge( String containerName, MDFContainerKnowledge containerKnowledge ) {
	}

	@Override
	@Deprecated
	public MDFContainerKnowledge mdfCreateMDFContainerKnowledge(String containerName) {
		return _mdfContainerKnowledge;
	}

	/**
	 * Installs new empty time-slice-sensitive maps, each under its own lock, instead of clearing
	 * in place. The old map objects are not modified, so views obtained earlier from them are not
	 * emptied by this call.
	 */
	public void clearMDFContainer() {
		synchronized( this._containerTypesSync ) {
			this._containerTypesObjects = new TimeSliceSensitiveMap<String, MContainerType<?> >(this, new TimeSliceHashMap(this,String.class,MContainerType.class));
		}
		synchronized( this._containerInstancesSync ) {
			this._containerInstances = new TimeSliceSensitiveMap<String, MContainerInstance<?> >(this, new TimeSliceHashMap(this,String.class,MContainerInstance.class));
		}
	}



}
