/*
 * The outermost package of an MDF model holds model-wide state, much of it per thread. That state
 * includes the model-change-strategy flag, the active reuse sync hint, objects gathered for
 * checkin, the current ignore-checkin-states-and-locks result and the
 * ignore-disabled-reuse-by-branching scope. Scoped modes are handed out as closeable objects that
 * set state when created and reset it on close, so callers should open them in try-with-resources.
 * Branch names and context UUID replacements are kept in maps whose changes are reverted through
 * undo actions. Delta model visitors are staged as pending registrations and deregistrations,
 * which stopDeltaModelTransaction applies under one sync object.
 */
package ru.jallezo.mdf.impl;

import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.sync.MDFReuseSyncHint;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.util.CheckinUtil;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.ICallable;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.function.ReuseOfArtifactPredicate;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;
import ru.jallezo.mdf.impl.mdfobject.NearestCommonParentForCheckoutChecker;
import ru.jallezo.mdf.impl.mdfobject.RelationAccessChecker;
import ru.jallezo.mdf.impl.outermost.OutermostPackageTransactionHandler;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
		implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {

	/**
	 * Each thread starts with TRUE; execWithDisabledModelChangeStrategies hands out its exec()
	 * scope and isExecutingModelChangeStrategies reads the current thread's value.
	 */
	private final MDFOutermostPackageStateThreadLocal _executeModelChangeStrategies = new MDFOutermostPackageStateThreadLocal(
			Boolean.TRUE);

	/**
	 * Maps a branch UUID to its name; BranchUUIDUndoAction removes or re-puts entries here on undo
	 * and redo.
	 */
	private Map<String, String> _branchesUuid2name = new HashMap<>();

	/**
	 * Context mapping kept in both directions: one original context UUID may have a set of
	 * replacement UUIDs, while each replacement points back to a single original, and
	 * ContextMappingUndoAction updates both maps together.
	 */
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<>();
	private Map<String, String> _contextReplacementToUUID = new HashMap<>();

	/**
	 * Per-thread set that AutomaticallyPropagateCheckinStateEntry creates on open and replaces
	 * with an empty set on close.
	 */
	private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<>();

	private OutermostPackageTransactionHandler _transactionHandler = new OutermostPackageTransactionHandler(this);

	/**
	 * Holds at most one hint per thread; execWithHintForReuseSync refuses to set a second one.
	 */
	private ThreadLocal<MDFReuseSyncHint> _activeReuseSyncHint = new ThreadLocal<>();

	private RelationAccessChecker _relationAccessChecker;
	private NearestCommonParentForCheckoutChecker _nearestCommonParentForCheckoutChecker;

	/**
	 * The active result is what ExecutionWithIgnoreCheckInStatesAndLocks delegates its queries to,
	 * and isNestedExecution treats a counter above 1 as a nested scope.
	 */
	IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	int _ignoreCheckInStatedAndLocksResultCounter = 0;

	/**
	 * Null while no scope is open; IgnoreDisabledReuseByBranching.close resets it to null.
	 */
	IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;

	/**
	 * Registered visitors keyed by delta id; changes are staged in the pending collections and
	 * only applied by stopDeltaModelTransaction while holding _deltamodelTransactionSync.
	 */
	private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
	private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
	private List<String> _pendingDeltamodelDeregistrations;
	private Object _deltamodelTransactionSync = new Object();

	@Override
	@SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "findbugs bug: https://github.com/spotbugs/spotbugs/issues/259")
	public <T_Result, T_CallException extends RuntimeException> T_Result execWithAllowedChangeFactorySettings(
			ICallable<T_Result, T_CallException> callable) {
		// Resources close in reverse order, so the read-only-change scope ends before the
		// changeable-evaluation scope, and both close even if the callable throws.
		try (MDFAutoCloseable autoCloseable2 = execWithDisabledIsChangeableEvaluation();
				MDFAutoCloseable autoCloseable1 = execWithAllowedReadOnlyChange();) {
			return callable.call();
		}
	}

	@Override
	public boolean isRepositoryIgnoreCheckinStateAndLockResultAndWriteable() {
		// Reads the state of this.repository, not this package: false when the repository has no
		// active ignore result or is read-only.
		if (this.repository._ignoreCheckInStatedAndLocksResult == null || this.repository.isReadOnly()) {
			return false;
		}
		return true;
	}

	public RelationAccessChecker getRelationAccessChecker() {
		return this._relationAccessChecker;
	}

	public NearestCommonParentForCheckoutChecker getNearestCommonParentForCheckoutChecker() {
		return this._nearestCommonParentForCheckoutChecker;
	}

	/**
	 * Activates the given hint for the current thread until the returned object is
	 * closed. Only one hint may be active at a time.
	 */
	public MDFAutoCloseable execWithHintForReuseSync(MDFReuseSyncHint reuseSyncHint) {
		// The instance initializer runs inside this call, so a second hint on the same thread
		// throws here before any closeable is returned; close clears the slot instead of restoring
		// an earlier hint, which is enough because only one may be active.
		return new MDFAutoCloseable() {
			{
				MDFReuseSyncHint activeHint = _activeReuseSyncHint.get();
				if (activeHint != null) {
					throw new MDFRuntimeException("Undefined state - there should only be one active hint");
				}
				_activeReuseSyncHint.set(reuseSyncHint);
			}

			@Override
			public void close() {
				_activeReuseSyncHint.set(null);
			}
		};
	}

	public MDFReuseSyncHint getReuseSyncHint() {
		return this._activeReuseSyncHint.get();
	}

	private static class MDFSerializedModelInfo {

		protected String _modelName;

		protected String _modelVersion;

		protected String _modelUUID;

		protected boolean _dynamicLoadActive;

		protected String _deltaId;

		protected long _nextNumericId;

		protected boolean _modelWasWrittenWithNoUUIDs;

		public Set<String> _activeScopeXMIIDs;

		public Date _serializationDate;
	}

	/**
	 * Immutable pair of a class and an instance count, built once and only read through its
	 * getters.
	 */
	public static class DeSerializationClassCount {

		private final MDFClassImpl _mdfClass;

		private final int _count;

		public DeSerializationClassCount(MDFClassImpl mdfClass, int count) {
			_mdfClass = mdfClass;
			_count = count;
		}

		public MDFClassImpl getMdfClass() {
			return this._mdfClass;
		}

		public int getCount() {
			return this._count;
		}
	}

	/**
	 * Undo step that stores reflective undo and redo methods with their arguments for a target
	 * object, packing four boolean options into bits of _flags.
	 */
	public static final class MethodUndoAction implements MDFUndoableAction {
		private Object _obj;
		private Method _undoMethod;
		private Object[] _undoArgs;
		private Method _redoMethod;
		private Object[] _redoArgs;

		/**
		 * The constants are distinct powers of two so they combine with OR; for example,
		 * checkRemovedUndo and checkAccess give 4 | 1 = 5.
		 */
		short _flags = 0;
		private static final short CHECK_ACCESS = 1;
		private static final short CAUSED_BY_MERGING = 2;

		private static final short CHECK_REMOVED_UNDO = 4;
		private static final short CHECK_REMOVED_REDO = 8;

		MethodUndoAction(Object obj, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs,
				boolean checkRemovedUndo, boolean checkRemovedRedo, boolean checkAccess, boolean causedByMerging) {
			_obj = obj;
			_undoMethod = undoMethod;
			_undoArgs = undoArgs;
			_redoMethod = redoMethod;
			_redoArgs = redoArgs;
			_flags = composeFlags(checkRemovedUndo, checkRemovedRedo, checkAccess, causedByMerging);
		}

		MethodUndoAction(Object obj, Method undoMethod, Object[] undoArgs, Method redoMethod, Object[] redoArgs,
				boolean checkAccess, boolean causedByMerging) {
			this(obj, undoMethod, undoArgs, redoMethod, redoArgs, false, false, checkAccess, causedByMerging);
		}

		private short composeFlags(boolean checkRemovedUndo, boolean checkRemovedRedo, boolean checkAccess,
				boolean causedByMerging) {
			short flags = 0;
			flags = checkRemovedUndo ? (short) (flags | CHECK_REMOVED_UNDO) : flags;
			flags = checkRemovedRedo ? (short) (flags | CHECK_REMOVED_REDO) : flags;
			flags = checkAccess ? (short) (flags | CHECK_ACCESS) : flags;
			flags = causedByMerging ? (short) (flags | CAUSED_BY_MERGING) : flags;
			return flags;
		}

		/**
		 * True only when every bit of the mask is set: with _flags 5, isSet(CHECK_ACCESS) gives 1
		 * & 5 = 1, true, and isSet(CAUSED_BY_MERGING) gives 2 & 5 = 0, false; a mask of 0 is
		 * always true.
		 */
		public boolean isSet(short flagToCheck) {
			if ((flagToCheck & _flags) == flagToCheck) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Records the addition of a branch entry: undo removes the key and redo puts it back, so a
	 * value the key held before the addition is not restored.
	 */
	static final class BranchUUIDUndoAction implements MDFUndoableAction {
		private final MDFOutermostPackageImpl _outermostPackage;
		private final String _key;
		private final String _value;

		public BranchUUIDUndoAction(MDFOutermostPackageImpl outermostPackageImpl, String key, String value) {
			_outermostPackage = outermostPackageImpl;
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
	 * _added tells whether the recorded step added or removed a mapping; undo applies the opposite
	 * step and redo repeats it, and each fires an event whose flag is true when the mapping exists
	 * afterwards.
	 */
	static final class ContextMappingUndoAction implements MDFUndoableAction {

		private final MDFOutermostPackageImpl _outermostPackage;
		private final String _originalContextUUID;
		private final String _replacementUUID;
		private boolean _added;

		public ContextMappingUndoAction(MDFOutermostPackageImpl outermostPackageImpl, String originalContextUUID,
				String newContextUUID, boolean added) {
			_outermostPackage = outermostPackageImpl;
			_originalContextUUID = originalContextUUID;
			_replacementUUID = newContextUUID;
			_added = added;
		}

		@Override
		public void undo() {
			if (_added) {
				_outermostPackage._contextReplacementToUUID.remove(_replacementUUID);
				_outermostPackage._contextUUIDToReplacement.remove(_originalContextUUID);
				_outermostPackage
						.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, _replacementUUID, false));
			} else {
				_outermostPackage._contextReplacementToUUID.put(_replacementUUID, _originalContextUUID);
				_outermostPackage._contextUUIDToReplacement.put(_originalContextUUID, _replacementUUID);
				_outermostPackage
						.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, _replacementUUID, true));
			}
		}

		@Override
		public void redo() {
			if (_added) {
				_outermostPackage._contextReplacementToUUID.put(_replacementUUID, _originalContextUUID);
				_outermostPackage._contextUUIDToReplacement.put(_originalContextUUID, _replacementUUID);
				_outermostPackage
						.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, _replacementUUID, true));
			} else {
				_outermostPackage._contextReplacementToUUID.remove(_replacementUUID);
				_outermostPackage._contextUUIDToReplacement.remove(_originalContextUUID);
				_outermostPackage
						.fireContextMappingChanged(new MDFContextMappingEvent(this, _originalContextUUID, _replacementUUID, false));
			}
		}
	}

	/**
	 * Each thread gets its own provider, created by createInitialAccessCacheProvider on that
	 * thread's first get.
	 */
	private final class AccessCacheProvider extends ThreadLocal<IAccessCacheProvider> {
		@Override
		protected IAccessCacheProvider initialValue() {
			return createInitialAccessCacheProvider();
		}
	}

	/**
	 * Creating an instance opens the ignore scope on the package and close closes it, so the
	 * object must be used as a closeable scope.
	 */
	class ExecutionWithIgnoreCheckInStatesAndLocks extends IgnoreCheckInStatesAndLocksResult
			implements IExecutionWithIgnoreCheckInStatesAndLocks {

		public ExecutionWithIgnoreCheckInStatesAndLocks(MDFOutermostPackage outermostPackage) {
			super(outermostPackage);
			openIgnoreCheckInStatesAndLocks();
		}

		@Override
		public void close() {
			closeIgnoreCheckInStatesAndLocks();
		}

		// The queries are answered by the result that is currently active on the package
		@Override
		public Map<MDFObjectWrapper, List<IAttributeValue>> getChangeAttributes() {
			return _ignoreCheckInStatedAndLocksResult.getChangeAttributes();
		}

		@Override
		public LocallyChangedRelations getChangeRelations() {
			return _ignoreCheckInStatedAndLocksResult.getChangeRelations();
		}

		@Override
		public MissingArtifactsStates getMissingArtefactsStates() {
			return _ignoreCheckInStatedAndLocksResult.getMissingArtefactsStates();
		}

		@Override
		public Set<MDFObjectWrapper> getReusedArtefactSet() {
			return _ignoreCheckInStatedAndLocksResult.getReusedArtefactSet();
		}

		@Override
		public Map<String, String> getChangedUUIDMap() {
			return _ignoreCheckInStatedAndLocksResult.getChangedUUIDMap();
		}

		@Override
		public Map<String, String> getChangedXMIIDMap() {
			return _ignoreCheckInStatedAndLocksResult.getChangedXMIIDMap();
		}

		@Override
		public String toString() {
			return _ignoreCheckInStatedAndLocksResult.toString();
		}

		@Override
		public MDFObjectWrapper getMDFObjectWrapper(String xmiId) {
			return _ignoreCheckInStatedAndLocksResult.getMDFObjectWrapper(xmiId);
		}

		/**
		 * A counter above 1 means another scope was opened outside this one on the package.
		 */
		@Override
		public boolean isNestedExecution() {
			if (_ignoreCheckInStatedAndLocksResultCounter > 1) {
				return true;
			}
			return false;
		}

		@Override
		public void validateMissingStates() {
			_ignoreCheckInStatedAndLocksResult.validateMissingStates();
		}
	}

	public interface MDFAutoCloseable extends ISafeAutoCloseable {
	}

	/**
	 * Adds commit variants and redeclares close without a checked exception.
	 */
	public interface MDFTimeSliceAutoCloseable extends MDFAutoCloseable {
		@Override
		void close();

		void commit() throws MDFCommitTimeSliceException;

		void commit(int value) throws MDFCommitTimeSliceException;
	}

	/**
	 * Collects artifacts found to need a branch while the scope is open; close drops the
	 * collection, so the object must not be used after closing.
	 */
	public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {

		private Collection<MDFObject> _artifactsRequiringBranch = new HashSet<>();

		@Override
		public void close() {
			MDFOutermostPackageImpl.this._ignoreDisabledReuseByBranching = null;
			this._artifactsRequiringBranch = null;
		}

		@Override
		public Collection<MDFObject> getArtifactsRequiringBranch() {
			return this._artifactsRequiringBranch;
		}

		@Override
		public void putArtifactRequiringBranch(MDFObject branchRequiringArtifact) {
			this._artifactsRequiringBranch.add(branchRequiringArtifact);
		}
	}

	class AutomaticallyPropagateCheckinStateEntry implements IStateEntry {

		private boolean _oldPropagateCheckin;

		/**
		 * Each new entry replaces the thread's set, so objects collected by an enclosing entry
		 * before this one opened are not seen when the enclosing entry closes.
		 */
		public AutomaticallyPropagateCheckinStateEntry() {
			super();
			_objectsToCheckin.set(new HashSet<MDFObject>());
			this._oldPropagateCheckin = isAutomaticallyPropagateCheckinFromParent();
			setAutomaticallyPropagateCheckinFromParent(true);
		}

		@Override
		public void close() {
			try {
				Collection<MDFObject> collection = _objectsToCheckin.get();
				// Expands the collected objects to the hierarchy needed for checkin, then clears
				// the checkout status of each one that is a GMDObject; other objects are skipped.
				Collection<MDFObject> collectNeededObjectsForCheckin = CheckinUtil
						.collectNeedObjectsForCheckinJustHierarchy(collection);
				for (MDFObject obj : collectNeededObjectsForCheckin) {
					if (obj instanceof GMDObject) {
						GMDObject gmdObj = (GMDObject) obj;
						gmdObj.setCheckoutStatus(false);
					}
				}
			} finally {
				// Runs even when the checkin step throws, so the thread gets an empty set and the
				// propagate setting saved in the constructor is restored.
				_objectsToCheckin.set(new HashSet<MDFObject>());
				setAutomaticallyPropagateCheckinFromParent(_oldPropagateCheckin);
			}
		}
	}

	@Override
	public boolean isValidUndoManagerAvailable() {
		// Available only when a manager exists and is currently executing, undoing or redoing; an
		// idle manager counts as unavailable.
		MDFUndoManager undoManagerTmp = getUndoManager();
		if (undoManagerTmp == null) {
			return false;
		}
		if (!undoManagerTmp.isExecuting() && !undoManagerTmp.isUndoing() && !undoManagerTmp.isRedoing()) {
			return false;
		}
		return true;
	}

	@Override
	public <T_Type extends MDFObject> IStatus mdfReplaceTypeInCollectionWithReuse(Collection<T_Type> typeCollection,
			T_Type typeToLocalize) {

		// The collection must be an MDFListImpl; any other type fails with ClassCastException
		// before the search.
		MDFListImpl mdfList = (MDFListImpl) typeCollection;

		// Takes the first element that the reuse predicate built from typeToLocalize accepts.
		Optional<? extends MDFObject> reuseResult = typeCollection.stream().filter(ReuseOfArtifactPredicate.reuse(typeToLocalize))
				.findFirst();

		if (reuseResult.isPresent()) {
			MDFObject reuse = reuseResult.get();
			MDFAutoCloseable autoCloseable = null;
			try {
				// The hint stays active across both the remove and the add, so they can be seen as
				// one type change; if opening the hint throws, autoCloseable stays null and the
				// hint already active is left untouched.
				autoCloseable = this.execWithHintForReuseSync(new ToManyTypeChangeReuseSyncHint(mdfList, typeToLocalize));

				typeCollection.remove(reuse);
				typeCollection.add(typeToLocalize);

			} finally {
				if (autoCloseable != null) {
					autoCloseable.close();
				}
			}
		} else {
			// No element matched, so the collection is left unchanged.
			return Status.CANCEL_STATUS;
		}

		return Status.OK_STATUS;

	}

	@Override
	public MDFObject createByClassifier(short classifier, String uuid, String xmiid) {
		// Always returns null at this level.
		return null;

	}

	public Object getSyncDeltaModelTransaction() {
		return this._deltamodelTransactionSync;
	}

	public void stopDeltaModelTransaction() {
		// Locks the same object that getSyncDeltaModelTransaction exposes, so callers holding it
		// block this flush.
		synchronized (this._deltamodelTransactionSync) {
			assertNoIterationOverModelChangeVisitorMap();
			// Registrations are applied before deregistrations: if id "A" is both registered and
			// deregistered in one transaction, its visitor is added, gets registered, is removed
			// again and gets deregistered.
			this._deltamodelMap.putAll(this._pendingDeltamodelRegistrations);
			// Visitors are told of their registration in full read-only mode, which the try closes
			// even if a callback throws.
			try (MDFAutoCloseable readOnly = execWithFullReadOnlyMode()) {
				for (IModelChangeVisitor<?> visitor : this._pendingDeltamodelRegistrations.values()) {
					visitor.registered(this);
				}
			}
			this._pendingDeltamodelRegistrations.clear();
			for (String delta : this._pendingDeltamodelDeregistrations) {
				// Deregistering an id that is not present returns null and is skipped without
				// error.
				IModelChangeVisitor<Object> visitor = this._deltamodelMap.remove(delta);
				if (visitor != null) {
					visitor.deregistered(this);
				}
			}
			this._pendingDeltamodelDeregistrations.clear();
		}

	}

	public OutermostPackageTransactionHandler getTransactionHandler() {
		return _transactionHandler;
	}

	/**
	 * The returned scope must be closed to end the disabled state for the current thread.
	 */
	public MDFAutoCloseable execWithDisabledModelChangeStrategies() {
		return _executeModelChangeStrategies.exec();
	}

	public boolean isExecutingModelChangeStrategies() {
		return _executeModelChangeStrategies.get();
	}
}
