/*
 * Base outermost package that holds per-thread nesting counters and state flags, a transaction
 * handler, registries for sync-context-only artifacts, move-in-context results and listeners, a
 * numeric ID counter and a set of possibly changed files. runWithNecessaryStatesForModelLoading
 * raises the counters, opens two outer states, starts a transaction and stacks nine disabling or
 * enabling scopes before handing the callable to the scope handler. On the way out the scopes
 * close innermost first, then the transaction stops and the counters drop. markFileAsChanged
 * gathers files under a lock, and analyzeChangedFiles later hands that set to the file manager and
 * replaces it.
 */
package ru.jallezo.mdf.impl;

import vellavex.authentication.ILogin;
import vellavex.core.mm.container.MoveInContextSync;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.filesupport.CheckForNewerDocumentsEnvironment;
import vellavex.mdf.filesupport.IMDFFileManager;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.impl.outermost.OutermostPackageTransactionHandler;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl
		implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {

	/**
	 * Per-thread nesting depth of load runs, raised on entry and lowered in the finally block so
	 * that nested runs stack.
	 */
	private final ThreadLocal<Integer> _syncContainers = new SyncContainers();

	/**
	 * Second per-thread depth counter, raised only after the transaction has been started.
	 */
	private final ThreadLocal<Integer> _structuredSyncCheck = new StructuredSyncCheck();

	/**
	 * Kapselt die Logik für Start/Ende Transaktionen.
	 */
	private OutermostPackageTransactionHandler _transactionHandler = new OutermostPackageTransactionHandler(this);

	/**
	 * Hält alle Artefakten, die im Sync-Context-Only Modus registriert werden.
	 */
	private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<>();

	/**
	 * Merkt sich die Files, die als möglicherweise geändert markiert wurden.
	 */
	private Object _changedFilesLock = new Object();
	/**
	 * Guarded by _changedFilesLock; being a set, a file marked twice before analysis is recorded
	 * once.
	 */
	private Collection<MDFFile2> _possibleFileChanges = new HashSet();

	/**
	 * Paare aus Original und Klon für Artefakte, die wegen eines Moves im Kontext
	 * angelegt wurden.
	 */
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<>();

	private List<MoveInContextSync> _movedInContextSyc = new ArrayList<>();

	/**
	 * Starts at 1 and is only moved forward, either by getAndIncrementNextFreeNumericID or by
	 * updateNextFreeNumericID.
	 */
	private long _nextFreeNumericID = 1L;

	private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners = new ArrayList<>();

	/**
	 * Per-thread flags that default to FALSE; callers read them by casting the stored value to
	 * Boolean.
	 */
	private final MDFOutermostPackageStateThreadLocal _fileAnalysisDisabled = new MDFOutermostPackageStateThreadLocal(
			Boolean.FALSE);

	private final MDFOutermostPackageStateThreadLocal _flushingRichTextsDisabled = new MDFOutermostPackageStateThreadLocal(
			Boolean.FALSE);

	private final MDFOutermostPackageStateThreadLocal _richTextsCleanupDisabled = new MDFOutermostPackageStateThreadLocal(
			Boolean.FALSE);

	/**
	 * The main entry for a "united" start of loading or refreshing: the callable runs
	 * inside a transaction with change markers, default markers, default value
	 * services, change documentation, container type checks and model change
	 * strategies disabled, read-only changes allowed, merging and operation states
	 * set, and the scope disabled.
	 *
	 * @param callable Whatever the user will do
	 *
	 * @throws T_Exception something was wrong in his action
	 */
	@SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "findbugs bug: https://github.com/spotbugs/spotbugs/issues/259")
	public <T_Result, T_Exception extends Exception> T_Result runWithNecessaryStatesForModelLoading(
			ICallable<T_Result, T_Exception> callable) throws T_Exception {
		// Raised before any state opens, so code reached from the opening states already sees the
		// increased depth.
		_syncContainers.set(_syncContainers.get() + 1);
		// Both outer states close only after the inner finally has stopped the transaction, so
		// they outlast it.
		try (MDFAutoCloseable extendedMoveState = getStateChanger(getOutermostPackageStates().getExtendedMoveDisabled())
				.buildAutoClosable(this)) {
			try (MDFAutoCloseable recalcSequencesState = getStateChanger(
					getOutermostPackageStates().getRecalculateLocalReuseSequences()).buildAutoClosable(this)) {
				_transactionHandler.startTransaction(null);
				_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);

				// Try-with-resources closes these before the attached finally runs: the model
				// change strategies are restored first and the change marker last, all while the
				// transaction is still open.
				try (MDFAutoCloseable disabledChangeMarker = execWithDisabledChangedMarkerSetting()) {
					try (MDFAutoCloseable disabledDefaultMarker = execWithDisabledDefaultMarkerAttributeSetting()) {
						try (MDFAutoCloseable allowReadOnlyChange = execWithAllowedReadOnlyChange()) {
							try (MDFAutoCloseable disbaledDefaultValues = execWithDisabledDefaultValueServices()) {
								try (MDFAutoCloseable changeDocDisabled = execWithChangeDocumentationDisabled()) {
									try (MDFAutoCloseable containerTypeCheckDisabled = execWithContainerTypeCheckDisabled()) {
										try (MDFAutoCloseable mergingScope = execWithIsMerging()) {
											try (MDFAutoCloseable operationScope = execAsOperation()) {
												try (MDFAutoCloseable disabledModelChangeStrategies = execWithDisabledModelChangeStrategies()) {
													// The callable's result is passed out through every
													// close; an exception from it passes through the
													// same closes.
													return getMdfScopeHandler().runWithScopeStates(
															EnumSet.of(IMDFScopeHandler.MDFScopeState.DISABLED,
																	IMDFScopeHandler.MDFScopeState.DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE),
															callable);
												}
											}
										}
									}
								}
							}
						}
					}
				} finally {
					// Runs whether the callable returns or throws, undoing the transaction start
					// and both counter increments.
					_transactionHandler.stopTransaction(null);
					_syncContainers.set(_syncContainers.get() - 1);
					_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
				}
			}
		}
	}

	/**
	 * registers an artifact as "created as sync-context-only artifact"
	 */
	public synchronized void registerSyncContextOnlyArtifact(MDFObject artifact) {
		_syncContextOnlyArtifacts.add(artifact);
	}

	public synchronized void registerArtifactCreatedBecauseOfMoveInContext(Pair<MDFObject, MDFObject> original2clone) {
		_artifactsMovedInContext.add(original2clone);
	}

	public void registerMoveInContextEvaluationForOperationFinished(MoveInContextSync moveInContextSync) {
		_movedInContextSyc.add(moveInContextSync);
	}

	@Override
	public void addSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener) {
		synchronized (_syncContextOnlyListeners) {
			_syncContextOnlyListeners.add(listener);
		}
	}

	@Override
	public synchronized void removeSyncContextOnlyArtifactListener(MDFSyncContextOnlyListener listener) {
		synchronized (_syncContextOnlyListeners) {
			_syncContextOnlyListeners.remove(listener);
		}
	}

	@Override
	public long getNextFreeNumericID() {
		return _nextFreeNumericID;
	}

	@Override
	public long getAndIncrementNextFreeNumericID() {
		// Post-increment hands out the current value and advances the field, e.g. field 5 returns
		// 5 and leaves 6.
		return _nextFreeNumericID++;
	}

	@Override
	public void updateNextFreeNumericID(long freeNumericIDCandiate) {
		// Never lowers the counter: with the field at 10, a candidate of 7 leaves 10 and a
		// candidate of 12 sets 12.
		_nextFreeNumericID = Math.max(_nextFreeNumericID, freeNumericIDCandiate);
	}

	/**
	 * Marks a file as "possibly changed"
	 */
	public void markFileAsChanged(MDFFile2 mdfFile) {
		// Without a file manager nothing could analyze the files, so nothing is recorded.
		if (this.getFileManager() == null) {
			return;
		}
		synchronized (_changedFilesLock) {
			_possibleFileChanges.add(mdfFile);
		}
	}

	/**
	 * Analyzes all the changed files
	 */
	private void analyzeChangedFiles() {
		// While analysis is disabled for this thread the collected files stay in place for a later
		// call.
		if ((Boolean) _fileAnalysisDisabled.get()) {
			return;
		}
		synchronized (_changedFilesLock) {
			// With no context or no connection the set is likewise left untouched.
			if (getDB().getContext() != null && getDB().isConnected()) {
				IMDFFileManager fileManager = this.getFileManager();
				if (fileManager != null) {
					// logins of type 0 are not checked
					ILogin login = getDB().getLoginInfo();
					// Returning here also keeps the collected set unchanged.
					if (login != null && login.getType() == 0) {
						return;
					}

					try {
						fileManager.checkForNewerDocumentsAvailable(
								new CheckForNewerDocumentsEnvironment(_possibleFileChanges)
										.setMode(CheckForNewerDocumentsEnvironment.MODE.REPOSITORY),
								ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
					} finally {
						// The set is replaced even if the check throws, so files collected so far
						// are never offered again; the environment was built with the old
						// collection.
						_possibleFileChanges = new HashSet();
					}
				}
			}
		}
	}

	/**
	 * Runs the callable with file analysis disabled for the current thread
	 */
	@Override
	public <T_Result, T_Exception extends Exception> T_Result runWithDisabledFileAnalysis(
			ICallable<T_Result, T_Exception> callable) throws T_Exception {
		// The previous value is restored afterwards, so a nested call made while the flag is
		// already TRUE leaves it TRUE.
		Boolean oldValue = (Boolean) this._fileAnalysisDisabled.get();
		this._fileAnalysisDisabled.set(Boolean.TRUE);
		try {
			return callable.call();
		} finally {
			this._fileAnalysisDisabled.set(oldValue);
		}
	}

	public MDFAutoCloseable execWithDisabledFileAnalysis() {
		// Closeable counterpart of runWithDisabledFileAnalysis, for use in try-with-resources like
		// the scopes above.
		return _fileAnalysisDisabled.exec();
	}

	public boolean isFileAnalysisDisabled() {
		return (Boolean) _fileAnalysisDisabled.get();
	}

	public MDFAutoCloseable execWithDisabledRichTextCleanup() {
		return _richTextsCleanupDisabled.exec();
	}

	public boolean isRichtextsCleanupDisabled() {
		return (Boolean) _richTextsCleanupDisabled.get();
	}

	public MDFAutoCloseable execWithDisabledFlushingRichTexts() {
		return _flushingRichTextsDisabled.exec();
	}

	public boolean isFlushingOfBendingRichtextsDisabled() {
		return (Boolean) _flushingRichTextsDisabled.get();
	}

	/**
	 * Shared return type of the exec... methods, so every state scope can be opened with
	 * try-with-resources.
	 */
	public static interface MDFAutoCloseable extends ISafeAutoCloseable {
	}

}
