/*
 * Abstract base of an outermost model package. It counts nested operations and does the closing
 * work only when the outermost one ends: auto values, lost-type instances, container and
 * structured-sync checks, pending move-in-context syncs, listeners, event flushing or deferral,
 * and the rich-text database flush. During an operation, scheduleEvent stamps feature events with
 * their causes and queues them until they are flushed. The class also allocates XMI ids, caches
 * meta objects and interface classes per class, and keeps per-thread flags that control access
 * checks. OSGi services are looked up through trackers that are opened lazily and then reused.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.core.mm.container.MoveInContextSync;
import vellavex.log.Log;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.IMetamodelNLSProvider;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.concurrent.BooleanThreadLocal;
import vellavex.utilities.status.MultiResultStatus;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.MDFStructureInfo;
import com.elredor.generalStore.utilities.GProgressMonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefObject;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IOperationService;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.event.IUIEventClamp;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

import vi.status.nodsl.base.IResultStatus;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation,
	IInternalMDFOutermostPackage {

	/**
	 * Put in front of the numeric counter in generateXmiId: with counter 42 the candidate is
	 * "a42".
	 */
	private String _newXmiidPrefix = "a"; //$NON-NLS-1$

	/**
	 * When set, generateXmiId asks it for ids and skips the local scan. Setting a non-null value
	 * also deletes every current root in context.
	 */
	private IXMIIDGenerator _idMasterRepository = null;	

	private MDFUndoManager _undoManager = null;
	
	/**
	 * Only IMMEDIATE makes the flush methods deliver events. With DISABLED, the default, only
	 * marker attributes are reset.
	 */
	protected MDFOutermostPackage.EVENT_POLICY _eventPolicy = EVENT_POLICY.DISABLED;

	/**
	 * Depth of open operations. operationFinished lowers it and runs the closing work only when it
	 * would reach zero.
	 */
	protected int _operationDepthCount = 0;

	/**
	 * Filled by scheduleEvent and drained by flushEvents.
	 */
	private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();

	
	/**
	 * No shown code clears this once set. While set, isCheckAccess returns false on every thread.
	 */
	private boolean _isCheckAccessDisabledForAllThreads = false; 

	/**
	 * A non-null value turns on foreign outermost proxy support and is returned by
	 * getForeignOutermost.
	 */
	private MDFOutermostPackage _hasForeignOutermost = null;
	
	/**
	 * Copied into each scheduled event as causedByReload. It is also one of the conditions for
	 * handing flushing to the UI event clamp.
	 */
	private boolean _duringDynamicReload;

	private boolean _duringDynamicUnload;

	private MDFMemoryHighWatermark _memoryHighWatermark = null;

	/**
	 * Per-thread flag, false by default. When true, isCheckAccess returns false.
	 */
	private MDFOutermostPackageStateThreadLocal _isMerging = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

	/**
	 * Next number generateXmiId tries. It moves past every id checked, taken or not.
	 */
	private long _xmiIdAllocCounter = 0;

	/** see #generateTemporaryXmiId */
	private long _temporaryXmiIdAllocCounter = 0;

	private String _modelName;

	private String _versionName;

	private IMDFModelBridge<?, ?, ?> _modelBridge;

	/**
	 * Per-thread value, false unless set on the current thread.
	 */
	private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new BooleanThreadLocal(false);

	/**
	 * Per-thread lock-state flag, true by default, written by setCheckLockState.
	 */
	private final MDFOutermostPackageStateThreadLocal _checkLockState= new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);
	/**
	 * Per-thread flag. When true, scheduleEvent marks each event as a prohibited model change.
	 */
	private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(false);

	/**
	 * Starts as a DefaultMDFModelAccess, so getDB is non-null unless setDatabase is given null.
	 */
	private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

	private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;

	/**
	 * Rich-text deletion candidates from the current operation. flushBendingRichtextToDB writes
	 * them in one batch and resets this to null.
	 */
	private Map<String, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;

	/**
	 * Null until flushBendingRichtextToDB first gets past its disabled check, then always true.
	 * After that, a checkpoint runs whenever the candidate map is non-null.
	 */
	private Boolean _richtextDBActivity = null;
	
	/**
	 * Instances that lost their types during the current operation. The whole map is replaced with
	 * a new one when the operation finishes.
	 */
	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();

	/**
	 * Move-in-context syncs held back until the outermost operation finishes.
	 */
	private List<MoveInContextSync> _movedInContextSyc = new ArrayList<MoveInContextSync>();

	/**
	 * Pending artifact sets. Each key is the same string that selects a checker in
	 * _structuredSyncCheckers.
	 */
	private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();

	/**
	 * Null until ensureStructuredSyncServices runs, which the structured check does before reading
	 * it.
	 */
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

	/**
	 * Each tracker is created and opened on its first lookup, then reused.
	 */
	private ServiceTracker<IOperationService, IOperationService> _operationServiceTracker;

	private ServiceTracker<IUIEventClamp, IUIEventClamp> _uiEventServiceTracker;

	private ServiceTracker<IDynamicLoadService, IDynamicLoadService> _dynamicLoadServiceTracker;

	/**
	 * Scope handle for try-with-resources: closing it ends the mode that the execWith... call
	 * started.
	 */
	public interface MDFAutoCloseable extends ISafeAutoCloseable {
	}

	public final void operationFinished(GProgressMonitor monitor) {
		// A finish with no matching start is only logged, and depth is clamped to 0. None of the
		// closing work runs.
		if (_operationDepthCount <= 0) {
			String contextID = "<none>"; //$NON-NLS-1$
			if (_database != null && _database.getContext() != null) {
				contextID = _database.getContext().getId();
			}
			Log.errorMessage("Error in outermost-package''s operation-count-depth. Depth is at {0} and should be decremented again. Setting depth to 0. Metamodel : {1} Context Id: {2}", _operationDepthCount, _modelBridge.getMetamodelIdentifier(), contextID); //$NON-NLS-1$
			_operationDepthCount = 0;
		} else {
			final int nextOperationCount = _operationDepthCount - 1;
			// The closing work runs only for the outermost finish. With depth 3, two finishes
			// bring it to 1, and the third runs this block.
			if (nextOperationCount == 0) {
				preOperationFinished();
				
				processAutoValues();
				// The map is swapped before iterating, so anything recorded while the entries are
				// handled goes into the new map, not the one being walked.
				final MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> instancesWithLostTypesDuringOperation = _instancesWithLostTypesDuringOperation;
				_instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();
								
				for (MDFObjectWrapper instance : instancesWithLostTypesDuringOperation.keySet()){
					// With no ignore-result on the repository, a lost-type instance ends the
					// operation with an exception. Otherwise it is recorded as CHECKED_OUT, unless
					// check-in states in storage are ignored.
					if ( repository._ignoreCheckInStatedAndLocksResult == null){                            
						throw new GIllegalOppositeObjectAccessException("Object is not checked-out.", instance.getArtifact());                           
					} else {                           
						if (!repository.isIgnoreCheckinStatesInStorageForIllegalChanges()) {                               
		                            repository._ignoreCheckInStatedAndLocksResult.putMissingArtefactState(instance, ModifiableState.CHECKED_OUT);                           
						}                            
					}                    
				}

				analyzeChangedFiles();

				try {
					// Two units of work, one for each flushEvents sub-monitor created in
					// flushAndResetMarkerAttributes.
					monitor.beginTask(2);
					checkForInvalidContainerTypes();

					// If the monitor was cancelled during the container-type check, the structured
					// check is skipped, but the later steps still run.
					if (!monitor.isCanceled()) {
						mdfImmediateCheckStructuredTypeOf();
					}
					
					if (!_movedInContextSyc.isEmpty()) {
						// Same swap as above, so syncs queued while these run wait for the next
						// operation end.
						final List<MoveInContextSync> moveInContextSync = _movedInContextSyc;
						_movedInContextSyc = new ArrayList<MoveInContextSync>();
						for (MoveInContextSync pendingSync : moveInContextSync) {
							MContainerTypeImpl.evaluateAndExcecuteMoveInContext(pendingSync);
						}
					}
					
					if (_operationStartedFinishedListener != null){
						for (IMDFOperationStartedFinishedListener operationFinishedListener : _operationStartedFinishedListener) {
							operationFinishedListener.operationFinished();
						}
					}
					
					// Events are flushed or deferred before the rich-text flush, and after
					// listeners have been told the operation finished.
					flushOrDeferEvents(monitor);
					
					flushBendingRichtextToDB();
				} finally {
					// Because this is in finally, depth is reset and the memory watermark closed
					// even when a step above throws.
					monitor.done();
					_operationDepthCount = 0;

					notifyDeltaOperationFinished();
					
					if (_memoryHighWatermark != null) {
						_memoryHighWatermark.close();
						_memoryHighWatermark = null;
					}
				}
			} else {
				_operationDepthCount = nextOperationCount;
			}
		}
	}

	private void flushBendingRichtextToDB() {
		// Returning before the try block skips the finally, so the collected map and the activity
		// flag stay as they are for a later flush.
		if (isFlushingOfBendingRichtextsDisabled()) {
			return;
		}

		try {
			if (_allMarkedRichTextAsDeletionCandidateMap != null) {
				boolean markedForDeletionIsEmpty = _allMarkedRichTextAsDeletionCandidateMap.isEmpty();
				if (!markedForDeletionIsEmpty) {
					MDFRichTextLocalDataBaseManager.markRichTextAsDeletionCandidateBatch(this,
							_allMarkedRichTextAsDeletionCandidateMap);
				}

				// A checkpoint runs after earlier activity or new marks. Since finally sets the
				// flag to true, only the first flush with an empty map skips it.
				if (_richtextDBActivity != null || !markedForDeletionIsEmpty) {
					MDFRichTextLocalDataBaseManager.checkPoint(this);
				}
			}
		} catch (SQLException e) {
			// The SQL failure is rethrown unchecked, and finally still clears the candidate map.
			throw new MDFRuntimeException(e);
		}
		finally {
			_allMarkedRichTextAsDeletionCandidateMap = null;
			_richtextDBActivity = true;
		}
	}

	/**
	 * Opens a tracker on the activator bundle's context for IOperationService with no customizer.
	 * getService returns null while no such service is registered.
	 */
	private IOperationService getOperationService() {
		if (_operationServiceTracker == null) {
			_operationServiceTracker = new ServiceTracker<IOperationService, IOperationService>(MDFActivator.getDefault()
					.getBundle().getBundleContext(), IOperationService.class, null);
			_operationServiceTracker.open();
		}
		return _operationServiceTracker.getService();
	}

	private IUIEventClamp getUIEventClampService() {
		if (_uiEventServiceTracker == null) {
			_uiEventServiceTracker = new ServiceTracker<IUIEventClamp, IUIEventClamp>(MDFActivator.getDefault().getBundle()
					.getBundleContext(), IUIEventClamp.class, null);
			_uiEventServiceTracker.open();
		}
		return _uiEventServiceTracker.getService();
	}
	
	private IDynamicLoadService getDynamicLoadService() {
		if (_dynamicLoadServiceTracker == null) {
			_dynamicLoadServiceTracker = new ServiceTracker<IDynamicLoadService, IDynamicLoadService>(MDFActivator
					.getDefault().getBundle().getBundleContext(), IDynamicLoadService.class, null);
			_dynamicLoadServiceTracker.open();
		}
		return _dynamicLoadServiceTracker.getService();
	}

	/**
	 * Under IMMEDIATE, the package is queued on the UI clamp instead of flushed when four things
	 * hold: no operation is running for it, the clamp is handling an event, a dynamic reload is in
	 * progress, and the load service reports a UI call. A missing service falls through to the
	 * flush.
	 */
	public void flushOrDeferEvents(GProgressMonitor monitor) {

		if (_eventPolicy == EVENT_POLICY.IMMEDIATE) {
			try {
				IOperationService operationService = getOperationService();
				IUIEventClamp uiEventClamp = getUIEventClampService();
				IDynamicLoadService loadService = getDynamicLoadService();

				if (uiEventClamp != null && operationService != null && loadService != null) {
					if (!(operationService.isOperationRunning(this)) && uiEventClamp.isProcessingEvent()
							&& (_duringDynamicReload && loadService.isCalledFromUI())) {
						uiEventClamp.enqueue(this);
						return;
					}
				}
			} catch (Exception e) {
				// A failing service is only logged, and the flush below still runs.
				Log.logException("Could not execute Services", e); //$NON-NLS-1$
			}
		}

		flushAndResetMarkerAttributes(monitor);

	}

	/**
	 * Under IMMEDIATE, events are flushed before marker attributes for new artifacts are reset,
	 * and again afterwards. The second flush runs inside the full read-only scope, which the
	 * try-with-resources closes.
	 */
	public void flushAndResetMarkerAttributes(GProgressMonitor monitor) {
		if (_eventPolicy == EVENT_POLICY.IMMEDIATE) {
			flushEvents(monitor.createSubProgressMonitor(1));
		}

		resetMarkerAttributesForNewArtifacts();

		if (_eventPolicy == EVENT_POLICY.IMMEDIATE) {
			try (@SuppressWarnings("unused")
			MDFAutoCloseable noChangeAllowed = execWithFullReadOnlyMode()) {
				flushEvents(monitor.createSubProgressMonitor(1));
			}
		}		
	}

	/**
	 * Checks with no error-relevant artifacts and clears the pending sets.
	 */
	@Override
	public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf() {
		return mdfImmediateCheckStructuredTypeOf(null);	
	}

	@Override
	public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(boolean resetArtifacts) {
		return mdfImmediateCheckStructuredTypeOf(null, resetArtifacts);	
	}

	@Override
	public IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts errorRelevantArtifacts) {
		return mdfImmediateCheckStructuredTypeOf(errorRelevantArtifacts, true);	
	}

	
	/**
	 * An empty status comes back unless three things hold: structured sync checking is on, sets
	 * are pending, and there is no database or it is not on a historic version.
	 */
	private IResultStatus<MDFStructureInfo> mdfImmediateCheckStructuredTypeOf(ErrorRelevantArtifacts errorRelevantArtifacts, boolean resetArtifacts) {
		final MultiResultStatus<MDFStructureInfo> result = MultiResultStatus.create("Check Structure Type Of", null); //$NON-NLS-1$

		if (isStructuredSyncChecking() && !_structuredSyncArtifactsToCheck.isEmpty() && (this.getDB() == null || !this.getDB().isCurrentVersionHistoricVersion())) {
			ensureStructuredSyncServices();
			// got structured types to check
			final Map<String,IMDFStructuredSyncCheckerArtifactSet> structuredSyncArtifactsToCheck = _structuredSyncArtifactsToCheck;
			// With resetArtifacts false, the pending sets are kept and checked again on the next
			// call.
			if (resetArtifacts) {
				_structuredSyncArtifactsToCheck = new HashMap<String, IMDFStructuredSyncCheckerArtifactSet>();
			}
			for (Map.Entry<String, IMDFStructuredSyncCheckerArtifactSet> entry : structuredSyncArtifactsToCheck.entrySet()) {
				// Sets whose key has no registered checker are skipped, and a null check result
				// adds nothing.
				final IMDFStructuredSyncChecker structuredSyncChecker = _structuredSyncCheckers.get(entry.getKey());
				if (structuredSyncChecker != null) {
					final IResultStatus<MDFStructureInfo> currentCheck = structuredSyncChecker.checkArtifactSet(entry.getValue(),
							errorRelevantArtifacts, isStructuredCheckExceptionDisabled());
					if (currentCheck != null) {
						result.add(currentCheck);
					}
				}
			}

		}

		return result;
	}

	/**
	 * Copies the current thread's and package's cause flags into the event, then queues it. Undo
	 * and redo flags are set only when an undo manager exists.
	 */
	final void scheduleEvent(MDFFeatureEvent event) {
		if (_prohibitedModelChange.get()) {
			event.setProhibitedModelChange(true);
		}
		MDFUndoManager undoManager = getUndoManager();
		if (undoManager != null) {
			event.setCausedByUndo(undoManager.isUndoing());
			event.setCausedByRedo(undoManager.isRedoing());
		}
		event.setCausedByMerging(isMerging());
		event.setCausedByReload(_duringDynamicReload);
		event.setCausedByUnload(_duringDynamicUnload);
		_events.add(event);
	}	

	public void setIdMasterRepository(IXMIIDGenerator idMasterRepository) {
		_idMasterRepository = idMasterRepository;
		if (_idMasterRepository != null) {
			Set<MDFObject> roots = getRoots();
			for (MDFObject root : roots) {
				root.mdfDeleteInContext();
			}
		}
	}

	/**
	 * Scans upward from the counter for an id not in the XMI-id map. For example, counter 5 with
	 * "a5" and "a6" taken returns "a7" and leaves the counter at 8. Past Long.MAX_VALUE the
	 * counter turns negative, which ends the inner loop. Scanning then restarts once from 0 to
	 * find a gap, and a second overflow throws.
	 */
	@Override
	@SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "findbugs bug: https://github.com/spotbugs/spotbugs/issues/259")
	@SuppressWarnings("resource")
	public final String generateXmiId() {
		if (_idMasterRepository != null) {
			return _idMasterRepository.generateXmiId();
		} else {
			String xmiid;
			try (@SuppressWarnings("unused")
			MDFAutoCloseable noChangeAllowed = execWithAuthorityManagementDisabled()) {
				try (ISafeAutoCloseable withoutScope = getMdfScopeHandler()
						.execWithDisabledScope()) {
					// scan upwards from the current counter; on overflow
					// restart once at 0 and try to find a hole
					boolean nextEpoche = false;
					while (true) {
						while (_xmiIdAllocCounter >= 0) {
							xmiid = _newXmiidPrefix + _xmiIdAllocCounter;
							if (!getXMIID2MDFObject().containsKey(xmiid)) {
								_xmiIdAllocCounter++;
								// Gets the number after the returned id, which is the next
								// candidate.
								updateNextFreeNumericID(_xmiIdAllocCounter);
								return xmiid;
							}
							_xmiIdAllocCounter++;
						}
						if (nextEpoche)
							throw new IllegalStateException(
									"too many objects in the repository"); //$NON-NLS-1$
						// restart at zero
						_xmiIdAllocCounter = 0;
						nextEpoche = true;
					}
				}
			}
		}
	}

	/**
	 * Gives "s0", "s1" and so on from a separate counter. These ids are not checked against the
	 * XMI-id map.
	 */
	@Override
	public final String generateTemporaryXmiId() {
		return "s" + _temporaryXmiIdAllocCounter++; //$NON-NLS-1$
	}

	@Override
	public String refNLSName(String name, String defaultValue) {
		IMetamodelNLSProvider nlsProvider = MDFActivator.getDefault()
				.getNLSProvider();
		return nlsProvider.getLocalizedName(_modelName, _versionName, name,
				defaultValue);
	}


	@Override
	public boolean isCheckLockState() {
		return isCheckAccess();
	}

	@Override
	public boolean isCheckAccess() {
		// Access checks are off when disabled for all threads, merging on this thread, in cleanup
		// state, or while the undo manager is undoing.
		if (_isCheckAccessDisabledForAllThreads || (Boolean) _isMerging.get() || isInCleanupState()) {
			return false;
		} else if (_undoManager != null && _undoManager.isUndoing()) {
			return false;
		} else {
			return true;
		}
	}

	public void disableCheckAccessForAllThreads() {
		_isCheckAccessDisabledForAllThreads = true;
	}
	
	
	
	public boolean hasForeignOutermostProxySupport() {		
		if (_hasForeignOutermost != null) {
			return true;
		}
		return false;
	}
	
	

	public MDFOutermostPackage getForeignOutermost() {
		return _hasForeignOutermost;
	}
	
	

	public void enableForeignOutermostProxySupport(MDFOutermostPackage foreignOutermost) {
		_hasForeignOutermost = foreignOutermost;
	}
	
	

	@Override
	public boolean isAutomaticallyPropagateCheckinFromParent() {
		return _automaticallyPropagateCheckinFromParent.get();
	}

	@Override
	public void setAutomaticallyPropagateCheckinFromParent(boolean newValue) {
		_automaticallyPropagateCheckinFromParent.set(newValue);
	}

	@Override
	public void setCheckLockState(boolean checkLockState) {
		this._checkLockState.set(checkLockState);
	}

	@Override
	public IMDFModelAccess<?,?> getDB() {
		return _database;
	}

	@Override
	public void setDatabase(IMDFModelAccess<?,?> theDatabase) {
		if (theDatabase == _database) {
			return;
		}
		this._database = theDatabase;
	}
	
	/**
	 * Throws by default, so getMetaObject works only where a subclass overrides this.
	 */
	protected MDFBaseObject createMetaObject(Class<?> cls) {
		throw new RuntimeException(
				"This package is not outermost extent"); //$NON-NLS-1$
	}

	/**
	 * Cache for getInterfaceClassForMetaObjectProxyClass. A null from the factory is not a cache
	 * hit, so it is built again next time.
	 */
	private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<Class<? extends RefClass>, Class<? extends MDFObject>>();

	protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<>();

	/**
	 * The meta model of this repository; set once via setMetaModel.
	 */
	private MDFOutermostPackage _metaRepository = null;

	/**
	 * Returns the cached meta object for the given class, creating and
	 * caching it on first access.
	 */
	@Override
	public MDFBaseObject getMetaObject(Class<?> cls) {
		// Falls back to createMetaObject on a miss. If that returns null, null is stored and
		// creation is tried again on the next call.
		MDFBaseObject metaObject = internalGetMetaObject(cls);
		if (metaObject == null) {
			metaObject = createMetaObject(cls);
			_metaObjects.put(cls, metaObject);
		}
		return metaObject;
	}
			
	public MDFBaseObject internalGetMetaObject(Class<?> cls) {
		return _metaObjects.get(cls);
	}	

	@Override
	public Class<? extends MDFObject> getInterfaceClassForMetaObjectProxyClass(Class<? extends RefClass> metaObjectProxyClass) {
		Class<? extends MDFObject> interfaceClass = _metaObjectProxyClass2InterfaceClass.get(metaObjectProxyClass);
		if (interfaceClass == null) {
			interfaceClass = createInterfaceClassForMetaObjectProxyClass(metaObjectProxyClass);
			_metaObjectProxyClass2InterfaceClass.put(metaObjectProxyClass, interfaceClass);
		}
		return interfaceClass;
	}

	protected Class<? extends MDFObject> createInterfaceClassForMetaObjectProxyClass(Class<? extends RefClass> metaObjectProxyClass) {
		throw new RuntimeException("This package is not outermost extent"); //$NON-NLS-1$
	}

	@Override
	public RefObject getMofMetaObject(Class<?> cls) {
		return getMetaObject(cls).refMetaObject();
	}

	/**
	 * Only the first call with a non-null model counts: null at that point throws
	 * NullPointerException, and every later call is ignored. The model receives this package
	 * through setModelAndVersionName.
	 */
	@Override
	public void setMetaModel(MDFOutermostPackage metaModel) {
		if (_metaRepository == null) {
			if (metaModel == null) {
				throw new NullPointerException();
			}
			_metaRepository = metaModel;
			metaModel.setModelAndVersionName(this);
		}
	}
	
	@Override
	public MDFOutermostPackage getMetaModel() {
		return _metaRepository;
	}
	
	/**
	 * Walks the meta model's roots in order and returns the first RefObject whose "name" value
	 * equals name. Returns null when no meta model is set or nothing matches.
	 */
	@Override @Deprecated
	public final RefObject getMofMetaObject(String name) {
		if (_metaRepository != null) {
			for (MDFObject object : _metaRepository.getRoots()) {
				if (object instanceof RefObject && name.equals(((MDFObjectImpl) object).mdfGetValue("name"))) { //$NON-NLS-1$
					return (RefObject) object;
				}
			}
		}
		return null;
	}

	@Override @Deprecated
	public final RefObject getMofMetaObject(String name, String contentName) {
		// Returns null when no root package has that name. Otherwise the search uses the package's
		// "contents" value.
		RefObject ownerPackage = getMofMetaObject(name);
		if (ownerPackage == null) {
			return null;
		}
		return lookup((Collection) ((MDFObjectImpl) ownerPackage).mdfGetValue("contents"), contentName); //$NON-NLS-1$
	}	
}
