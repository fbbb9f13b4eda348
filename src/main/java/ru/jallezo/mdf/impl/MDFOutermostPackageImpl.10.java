/*
 * Holds the model-wide bookkeeping of an MDF model: branch UUID-to-name entries, a two-way mapping
 * between original context UUIDs and their replacements, UUID remappings for new object versions,
 * read-only artifacts and several global or per-thread state flags. Most mutators follow the same
 * path: update the map, notify registered listeners on a snapshot copy, record an undo action when
 * an undo manager exists, and then pass an AbstractMDFModelChange to every model-change visitor.
 * The dynamic load, reload, unload and extended-move states are switched through MDFAutoCloseable
 * handles that restore the earlier value on close. Transaction UUID handling is delegated to
 * OutermostPackageTransactionHandler.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MDFBranchChange;
import vellavex.core.mm.container.MDFContextMappingChange;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.BooleanThreadLocal;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.uuid.ComposedUUID;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefPackage;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.MDFBranchEvent;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.outermost.OutermostPackageTransactionHandler;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * Zentrale Klasse für jedes MDF-Model. Hier werden Modeländerungs-Events
 * versendet und die Listener verwaltet.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
		implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {
	/**
	 * Undo record for a branch entry that addBranchUuid2Name saw as new: undo removes the key and
	 * redo puts the saved name back. It writes into the outer package's current map, so after
	 * setBranchesUuid2NameMap it acts on the replacement map.
	 */
	static final class BranchUUIDUndoAction implements MDFUndoableAction {

		private final MDFOutermostPackageImpl _outermostPackage;
		private final String _key;
		private final String _value;

		public BranchUUIDUndoAction(final MDFOutermostPackageImpl outermostPackage, final String key,
				final String value) {
			_outermostPackage = outermostPackage;
			_key = key;
			_value = value;
		}

		@Override
		public void undo() {
			_outermostPackage._branchesUuid2name.remove(_key);
		}

		@Override
		public void redo() {
			_outermostPackage._branchesUuid2name.put(_key, _value);
		}
	}

	/**
	 * Returned by the exec* methods so that callers can use try-with-resources and get the earlier
	 * state back when the block ends.
	 */
	public interface MDFAutoCloseable extends ISafeAutoCloseable {
	}

	/**
	 * Per-thread part of the dynamic-load switch, default TRUE; isDynamicLoadEnabled requires both
	 * this value and _dynamicLoadEnabled to be true.
	 */
	private final MDFOutermostPackageStateThreadLocal _dynamicLoadEnabledThreadLocal = new MDFOutermostPackageStateThreadLocal(
			Boolean.TRUE);

	/**
	 * Package-wide part of the dynamic-load switch, changed only through
	 * execWithDynamicLoadDisabledForAllThreads.
	 */
	private boolean _dynamicLoadEnabled = true;

	/**
	 * Set only for the lifetime of the handles returned by execAsReload and execAsUnload.
	 */
	private boolean _duringDynamicReload;
	private boolean _duringDynamicUnload;

	/**
	 * Lock that makes runWithDisabledExtendedMove calls on one package run one after another.
	 */
	private Object _extendedMoveSync = new Object();

	/**
	 * Branch names are stored interned; setBranchesUuid2NameMap can swap the whole map for the
	 * caller's instance.
	 */
	private Map<String, String> _branchesUuid2name = new HashMap<>();

	/**
	 * Forward side of the context mapping: one original UUID can have several replacements, while
	 * the inverse map below gives each replacement exactly one original.
	 */
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<>();
	private Map<String, String> _contextReplacementToUUID = new HashMap<>();

	/**
	 * Per-thread integer that setSyncContainers moves up or down by one.
	 */
	private final ThreadLocal<Integer> _syncContainers = new SyncContainers();

	/**
	 * Per-thread flag, false until setProhibitedModelChange sets it on that thread.
	 */
	private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(Boolean.FALSE);

	/**
	 * Source of the file manager returned by getFileManager.
	 */
	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

	/**
	 * Manager der für die Transactionen zuständig ist
	 */
	private OutermostPackageTransactionHandler _transactionHandler = new OutermostPackageTransactionHandler(this);

	/**
	 * LinkedHashSet keeps registration order and ignores duplicate registrations of the same
	 * listener.
	 */
	private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<>();

	/**
	 * ArrayList keeps duplicates, so a listener added twice is notified twice per event.
	 */
	private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<>();

	private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheProvider();

	/**
	 * Guarded by synchronizing on the set itself in every mdf* accessor.
	 */
	private Set<MDFObject> _readOnlyArtifacts = new HashSet<>();

	private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<>();

	/**
	 * Bit flags combined through ObjectStatusFlagsUtil; the value starts at 2.
	 */
	private int _objectStatusFlagConsideredForUndo = 2;

	/**
	 * Zuordnung unzulässig wiederverwendeter UUIDs zur UUID der alten
	 * Objektversion.
	 */
	private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<>();

	/**
	 * Zuordnung der neuen UUIDs neuer Objektversionen zu ihren alten UUIDs.
	 */
	private Map<String, String> _morphedUUIDsForNewVersionObjects = new HashMap<>();

	@Override
	public void removeMDFBranchChangedListener(IMDFBranchChangedListener listener) {
		// Locks the same set that the add and copy paths lock, so removal never overlaps a
		// snapshot.
		synchronized (_mdfBranchChangedListener) {
			_mdfBranchChangedListener.remove(listener);
		}
	}

	@Override
	public boolean hasMDFBranchChangedListener(IMDFBranchChangedListener listener) {
		synchronized (_mdfBranchChangedListener) {
			return _mdfBranchChangedListener.contains(listener);
		}
	}

	/**
	 * Notifies listeners from an array snapshot, so a listener may register or deregister during
	 * the call without disturbing the loop. No catch wraps the calls, so an exception from one
	 * listener stops the rest.
	 */
	protected void fireBranchChangedChanged(final MDFBranchEvent event) {
		for (IMDFBranchChangedListener listener : createBranchChangedListenerCopy()) {
			listener.branchChanged(event);
		}
	}

	/**
	 * Copies under the lock, then releases it before listeners run, so no listener is called while
	 * the lock is held.
	 */
	private IMDFBranchChangedListener[] createBranchChangedListenerCopy() {
		synchronized (_mdfBranchChangedListener) {
			IMDFBranchChangedListener[] undoRedoListeners = _mdfBranchChangedListener
					.toArray(new IMDFBranchChangedListener[_mdfBranchChangedListener.size()]);
			return undoRedoListeners;
		}
	}

	/**
	 * Stores the caller's map reference directly; no events, undo records or visitor calls result.
	 */
	@Override
	public void setBranchesUuid2NameMap(Map<String, String> branches) {
		_branchesUuid2name = branches;
	}

	/**
	 * Example: with "u1"->"A" stored, adding ("u1","B") returns "A" from put, so listeners get an
	 * event with new name B and old name A, then visitors run. Adding ("u1","A") changes nothing
	 * observable. Adding a new uuid, or one stored with a null name, enlists an undo action and
	 * runs the visitors but fires no listener event.
	 */
	@Override
	public void addBranchUuid2Name(String uuid, String name) {
		// Interning makes equal branch names share one String instance; a null name stays null.
		String internName = null;
		if (name != null) {
			internName = name.intern();
		}

		String oldName = _branchesUuid2name.get(uuid);
		String putName = _branchesUuid2name.put(uuid, internName);
		MDFBranchChange<Object> modelChange = new MDFBranchChange<>();
		modelChange._branchName = internName;
		modelChange._branchUUID = uuid;

		// These flags let visitors tell merges, undo, redo and out-of-timeline edits apart from
		// ordinary edits.
		modelChange._causedByMerging = isMerging();
		final MDFUndoManager undoManager = getUndoManager();

		if (undoManager != null) {
			modelChange._causedByOutOfTimelineChange = undoManager.isProbablyOutOfTimelineChange();
			// Undo and redo origin is recorded only inside a trusted model change; otherwise both
			// flags keep their defaults.
			if (isInTrustedModelChange()) {
				modelChange._causedByUndo = undoManager.isUndoing();
				modelChange._causedByRedo = undoManager.isRedoing();
			}
		}

		if (putName != null && !putName.equals(internName)) {
			// Name wurde geändert: Listener und Change-Visitors informieren
			fireBranchChangedChanged(new MDFBranchEvent(this, internName, uuid, oldName));
			// Visitors are informed after the listeners, and only when the name changed.
			iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(modelChange));
		} else if (putName == null) {
			// Branch wurde neu hinzugefügt
			enlistAddedBranchUUID(uuid, internName);
			iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(modelChange));
		}
	}

	/**
	 * Plain removal: no listener event, no undo record, no visitor call.
	 */
	@Override
	public void removeBranchUuid2Name(String uuid) {
		_branchesUuid2name.remove(uuid);
	}

	/**
	 * Builds the callable handed to iterateOverModelChangeVisitors, which reads the visitor
	 * collection from the adapter's _input. Each visitor runs in its own try/catch, so a failing
	 * visitor is logged and the rest are still informed; the callable always returns null.
	 */
	private CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException> getModelChangeVisitorIteratorCallable(
			final AbstractMDFModelChange<Object> modelChange) {
		return new CallableAdapter<Void, Collection<IModelChangeVisitor<Object>>, RuntimeException>() {
			@Override
			public Void call() {
				Collection<IModelChangeVisitor<Object>> modelChangeVisitors = _input;
				for (IModelChangeVisitor<Object> modelChangeVisitor : modelChangeVisitors) {
					try {
						modelChange.accept(MDFOutermostPackageImpl.this, modelChangeVisitor);
					} catch (Throwable t) {
						Log.logException("Unexpected error while informing visitor {1} about model-change {0}", t,
								modelChange, modelChangeVisitor);
					}
				}

				return null;
			}
		};
	}

	/**
	 * Without an undo manager the addition leaves no undo record.
	 */
	void enlistAddedBranchUUID(String uuid, String name) {
		final MDFUndoManager undoManager = getUndoManager();
		if (undoManager != null) {
			undoManager.enlistUndo(new BranchUUIDUndoAction(this, uuid, name));
		}
	}

	@Override
	public Map<String, String> getBranchesUuid2NameMap() {
		// Read-only wrapper around the live map, so later branch changes show through it.
		return new UnmodifableMap<>(_branchesUuid2name);
	}

	@Override
	public String getBranchName(String uuid) {
		return _branchesUuid2name.get(uuid);
	}

	@Override
	public Collection<String> getOriginalContextUUIDsHavingReplacements() {
		return _contextUUIDToReplacement.keySet();
	}

	@Override
	public Collection<String> getContextUUIDReplacements(String originalContextUUID) {
		return _contextUUIDToReplacement.get(originalContextUUID);
	}

	@Override
	public String getContextReplacementUUID(String replacementContextUUID) {
		return _contextReplacementToUUID.get(replacementContextUUID);
	}

	@Override
	public void addContextUUIDReplacementFor(String originalContextUUID, String replacementUUID) {
		// The inverse map is written first, and its previous value is used to detect a conflict.
		String existingOriginalContextUUID = _contextReplacementToUUID.put(replacementUUID, originalContextUUID);
		// Example: with R already mapped to O1, calling add(O2, R) throws with R, O2 and O1 in the
		// message. Calling add(O1, R) again passes this check but fires no event and enlists no
		// undo, because existingOriginalContextUUID is not null.
		if (existingOriginalContextUUID != null && !existingOriginalContextUUID.equals(originalContextUUID)) {
			throw new RuntimeException(MessageFormat.format(
					Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), //$NON-NLS-1$
					replacementUUID, originalContextUUID, existingOriginalContextUUID));
		}
		_contextUUIDToReplacement.put(originalContextUUID, replacementUUID);
		// Only a replacement that is new gets a listener event and an undo record.
		if (existingOriginalContextUUID == null) {
			fireContextMappingChanged(
					new MDFContextMappingEvent(this, originalContextUUID, replacementUUID, true));
			enlistChangedContextMapping(originalContextUUID, replacementUUID, true);
		}

		// Visitors are informed on every call that passes the check, including repeats of an
		// existing pair.
		MDFContextMappingChange<Object> modelChange = new MDFContextMappingChange<>();
		modelChange._originalContextUuid = originalContextUUID;
		modelChange._mappedContextUuid = replacementUUID;

		iterateOverModelChangeVisitors(getModelChangeVisitorIteratorCallable(modelChange));
	}

	/**
	 * Moves an original UUID from one replacement to another: the old inverse entry is removed,
	 * the new one is checked for a conflicting original as in addContextUUIDReplacementFor, and
	 * the forward set drops the old value and gains the new one.
	 */
	public void replaceContextUUIDReplacementFor(String originalContextUUID, String existingReplacementUUID,
			String newReplacemenetUUID) {
		_contextReplacementToUUID.remove(existingReplacementUUID);
		String existingOriginalContextUUID = _contextReplacementToUUID.put(newReplacemenetUUID, originalContextUUID);
		if (existingOriginalContextUUID != null && !existingOriginalContextUUID.equals(originalContextUUID)) {
			throw new RuntimeException(MessageFormat.format(
					Messages.getString("MDFOutermostPackageImpl.ContextUUIDReplacement.Inconsistent"), //$NON-NLS-1$
					newReplacemenetUUID, originalContextUUID, existingOriginalContextUUID));
		}
		_contextUUIDToReplacement.remove(originalContextUUID, existingReplacementUUID);
		_contextUUIDToReplacement.put(originalContextUUID, newReplacemenetUUID);
		fireContextMappingChanged(
				new MDFContextMappingEvent(this, originalContextUUID, existingReplacementUUID, true));
		// Two undo records, a removal of the old replacement followed by an addition of the new
		// one, describe the swap.
		enlistChangedContextMapping(originalContextUUID, existingReplacementUUID, false);
		enlistChangedContextMapping(originalContextUUID, newReplacemenetUUID, true);
	}

	@Override
	public void addMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener) {
		synchronized (_mdfContextMappingChangedListener) {
			_mdfContextMappingChangedListener.add(listener);
		}
	}

	@Override
	public void removeMDFContextMappingChangedListener(IMDFContextMappingChangedListener listener) {
		synchronized (_mdfContextMappingChangedListener) {
			_mdfContextMappingChangedListener.remove(listener);
		}
	}

	/**
	 * Same snapshot pattern as fireBranchChangedChanged: listeners run outside the lock, and an
	 * exception stops the remaining ones.
	 */
	protected void fireContextMappingChanged(final MDFContextMappingEvent event) {
		for (IMDFContextMappingChangedListener listener : createContextMappingChangedListener()) {
			listener.contextMappingChanged(event);
		}
	}

	private IMDFContextMappingChangedListener[] createContextMappingChangedListener() {
		synchronized (_mdfContextMappingChangedListener) {
			IMDFContextMappingChangedListener[] undoRedoListeners = _mdfContextMappingChangedListener
					.toArray(new IMDFContextMappingChangedListener[_mdfContextMappingChangedListener.size()]);
			return undoRedoListeners;
		}
	}

	/**
	 * The added flag tells ContextMappingUndoAction whether the pair was created or removed; with
	 * no undo manager nothing is recorded.
	 */
	void enlistChangedContextMapping(String originalContextUUID, String replacementUUID, boolean added) {
		final MDFUndoManager undoManager = getUndoManager();
		if (undoManager != null) {
			undoManager.enlistUndo(new ContextMappingUndoAction(this, originalContextUUID, replacementUUID, added));
		}
	}

	@Override
	public AbstractMultiValueMap<String, String, Set<String>> getContextUUIDReplacementsMap() {
		return _contextUUIDToReplacement.toUnmodifiable();
	}

	@Override
	public Map<String, String> getContextReplacementsUUIDMap() {
		return new UnmodifableMap<>(_contextReplacementToUUID);
	}

	/**
	 * Overwrites any earlier entry for the same reuse UUID; no events or undo records follow.
	 */
	public void addIllegalReusageUUID(String reusageUUID, ComposedUUID oldVersionObjectUUID) {
		_illegalReusageUUIDs2OldVersionObjectUUID.put(reusageUUID, oldVersionObjectUUID);
	}

	public ComposedUUID getOldVersionObjectUUIDForIllegalReusageUUID(final String reusageUUID) {
		return _illegalReusageUUIDs2OldVersionObjectUUID.get(reusageUUID);
	}

	public void registerMorphedUUIDForNewVersionObject(String newUUID, String oldUUID) {
		_morphedUUIDsForNewVersionObjects.put(newUUID, oldUUID);
	}

	/**
	 * Returns the live map itself, so callers can read and change it directly.
	 */
	public Map<String, String> getMorphedUUIDsForNewVersionObjects() {
		return _morphedUUIDsForNewVersionObjects;
	}

	@Override
	public void mdfAddToReadOnlyArtifacts(MDFObject readOnlyArtifact) {
		synchronized (_readOnlyArtifacts) {
			_readOnlyArtifacts.add(readOnlyArtifact);
		}
	}

	@Override
	public void mdfClearReadOnlyArtifacts() {
		synchronized (_readOnlyArtifacts) {
			_readOnlyArtifacts.clear();
		}
	}

	@Override
	public boolean mdfRemoveFromReadOnlyArtifacts(MDFObject readOnlyArtifact) {
		synchronized (_readOnlyArtifacts) {
			return _readOnlyArtifacts.remove(readOnlyArtifact);
		}
	}

	/**
	 * A package that reports isReadOnly() treats every object as read-only without consulting the
	 * set.
	 */
	@Override
	public boolean mdfIsReadOnlyArtifact(MDFObject readOnlyArtifact) {
		if (isReadOnly()) {
			return true;
		}

		synchronized (_readOnlyArtifacts) {
			return _readOnlyArtifacts.contains(readOnlyArtifact);
		}
	}

	@Override
	public Collection<MDFObject> mdfGetReadOnlyArtifacts() {
		synchronized (_readOnlyArtifacts) {
			// The wrapper is created under the lock but reflects later changes to the live set.
			return new UnmodifiableCollection<MDFObject>(_readOnlyArtifacts);
		}
	}

	/**
	 * Value is per thread, so a prohibition set on one thread does not affect others.
	 */
	public boolean isProhibitedModelChange() {
		return _prohibitedModelChange.get().booleanValue();
	}

	public void setProhibitedModelChange(final boolean prohibitedModelChange) {
		_prohibitedModelChange.set(prohibitedModelChange);
	}

	@Override
	public IMDFFileManager getFileManager() {
		// With no model access there is no file manager, and null is returned.
		if (_database == null) {
			return null;
		}
		return _database.getFileManager();
	}

	@Override
	public boolean registerTransactionUUIDForOperation(String theTransactionUUID) {
		return _transactionHandler.registerTransactionUUIDForOperation(theTransactionUUID);
	}

	@Override
	public void unregisterTransactionUUIDForOperation(String theTransactionUUID) {
		_transactionHandler.removeThreadUUID();
	}

	@Override
	public void registerMainOperationTransactionUUID(final String transactionUUID) {
		_transactionHandler.registerMainOperationTransactionUUID(transactionUUID);
	}

	@Override
	public void deregisterMainOperationTransactionUUID(String transactionUUID) {
		_transactionHandler.deregisterMainOperationTransactionUUID(transactionUUID);
	}

	/**
	 * Affects only the calling thread; the returned handle should be closed to end the disabled
	 * period.
	 */
	@Override
	public MDFAutoCloseable execWithDynamicLoadDisabled() {
		return _dynamicLoadEnabledThreadLocal.exec(Boolean.FALSE);
	}

	public MDFAutoCloseable execWithDynamicLoadEnabled() {
		return _dynamicLoadEnabledThreadLocal.exec(Boolean.TRUE);
	}

	/**
	 * The instance initializer saves the current global flag and clears it as the handle is
	 * created; close restores the saved value. Example: two nested handles save true and false,
	 * and closing them in reverse order leaves the flag true again.
	 */
	@Override
	public MDFAutoCloseable execWithDynamicLoadDisabledForAllThreads() {
		return new MDFAutoCloseable() {
			boolean _oldDynamicLoadEnabled;

			{
				_oldDynamicLoadEnabled = _dynamicLoadEnabled;
				MDFOutermostPackageImpl.this._dynamicLoadEnabled = false;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._dynamicLoadEnabled = _oldDynamicLoadEnabled;
			}
		};
	}

	@Override
	public boolean isDynamicLoadEnabled() {
		// Dynamic load happens only when it is both globally enabled and enabled for the current
		// thread.
		if (_dynamicLoadEnabled && ((Boolean) _dynamicLoadEnabledThreadLocal.get()).booleanValue()) {
			return true;
		}

		return false;
	}

	/**
	 * Holds _extendedMoveSync for the whole call, and try-with-resources restores the
	 * extended-move state before the lock is released, even when the callable throws.
	 */
	public <T_Result, T_CallException extends Exception> T_Result runWithDisabledExtendedMove(
			final ICallable<T_Result, T_CallException> callable) throws T_CallException {
		synchronized (_extendedMoveSync) {
			try (MDFAutoCloseable state = getStateChanger(getOutermostPackageStates().getExtendedMoveDisabled())
					.buildAutoClosable(this)) {
				return callable.call();
			}
		}
	}

	/**
	 * Same save-and-restore pattern as the global dynamic-load handle, applied to the reload flag.
	 */
	@Override
	public MDFAutoCloseable execAsReload() {
		return new MDFAutoCloseable() {
			private boolean _oldDuringDynamicReload;

			{
				_oldDuringDynamicReload = _duringDynamicReload;
				MDFOutermostPackageImpl.this._duringDynamicReload = true;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._duringDynamicReload = _oldDuringDynamicReload;
			}
		};
	}

	/**
	 * Same save-and-restore pattern, applied to the unload flag.
	 */
	@Override
	public MDFAutoCloseable execAsUnload() {
		return new MDFAutoCloseable() {
			private boolean _oldDynamicUnload;

			{
				_oldDynamicUnload = _duringDynamicUnload;
				MDFOutermostPackageImpl.this._duringDynamicUnload = true;
			}

			@Override
			public void close() {
				MDFOutermostPackageImpl.this._duringDynamicUnload = _oldDynamicUnload;
			}
		};
	}

	public boolean isInReload() {
		return _duringDynamicReload;
	}

	public boolean isInUnload() {
		return _duringDynamicUnload;
	}

	/**
	 * Same state change as runWithDisabledExtendedMove but without _extendedMoveSync; the caller
	 * controls the scope by closing the handle.
	 */
	public MDFAutoCloseable execWithDisabledExtendedMove() {
		return getStateChanger(getOutermostPackageStates().getExtendedMoveDisabled())
				.buildAutoClosable(this);
	}

	@Override
	public MDFAutoCloseable execWithDisabledLocalReuseSequenceRecalculation() {
		return getStateChanger(getOutermostPackageStates().getRecalculateLocalReuseSequences())
				.buildAutoClosable(this);
	}

	public boolean isExtendedMoveDisabled() {
		return getOutermostPackageStates().getExtendedMoveDisabled().getValue();
	}

	@Override
	public Class<?> mdfGetInterfaceClass() {
		return null;
	}

	@Override
	public RefPackage refImmediatePackage() {
		return null;
	}

	@Override
	public RefPackage refOutermostPackage() {
		return null;
	}

	public String getTransactionUUID() {
		return _transactionHandler.getTransactionUUID();
	}

	public String getCollectingTransactionUUID() {
		return _transactionHandler.getCollectingTransactionUUID();
	}

	/**
	 * Affects only the calling thread's entry.
	 */
	public void setAccessCacheProvider(IAccessCacheProvider accessCacheProvider) {
		_threadLocalAccessCacheProvider.set(accessCacheProvider);
	}

	public MDFRefusedActionEvent[] getLastActionRefusedEvents() {
		synchronized (_lastActionRefusedEvents) {
			// Returns a snapshot array copied under the list's lock.
			return _lastActionRefusedEvents.toArray(new MDFRefusedActionEvent[_lastActionRefusedEvents.size()]);
		}
	}

	/**
	 * The per-thread counter drops by one when syncing is requested and rises by one when it is
	 * turned off; nothing changes when isSyncContainers already matches the request.
	 */
	public void setSyncContainers(boolean syncContainers) {
		if (isSyncContainers() == syncContainers) {
			// Nothing special. the state was the same.
		} else if (syncContainers) {
			_syncContainers.set(_syncContainers.get() - 1);
		} else {
			_syncContainers.set(_syncContainers.get() + 1);
		}
	}

	/**
	 * @param objectStatusFlag the objectStatusFlag to add
	 */
	@Override
	public void addObjectStatusFlagConsideredForUndo(int objectStatusFlag) {
		// Combines the given flag bits with the current value rather than replacing it.
		_objectStatusFlagConsideredForUndo = ObjectStatusFlagsUtil.setFlags(_objectStatusFlagConsideredForUndo,
				objectStatusFlag);
	}

	/**
	 * @return the objectStatusFlagsConsideredForUndo
	 */
	@Override
	public int getObjectStatusFlagConsideredForUndo() {
		return _objectStatusFlagConsideredForUndo;
	}

	/**
	 * @param objectStatusFlag the objectStatusFlagsConsideredForUndo to set
	 */
	@Override
	public void setObjectStatusFlagConsideredForUndo(int objectStatusFlag) {
		// Starts from 0, so the initial value 2 is dropped unless objectStatusFlag contains it.
		_objectStatusFlagConsideredForUndo = ObjectStatusFlagsUtil.setFlags(0, objectStatusFlag);
	}

	/**
	 * Clears the current map without events, undo records or visitor calls.
	 */
	public void clearBranchesUuid2NameMap() {
		_branchesUuid2name.clear();
	}

}
