/*
 * Holds the shared state of an outermost model package and has no methods of its own here. That
 * state falls into three kinds. Instance-wide fields are guarded by dedicated lock objects.
 * Time-slice sensitive collections are built with this package as their owner. Per-thread flags
 * live in MDFOutermostPackageStateThreadLocal, BooleanThreadLocal or small ThreadLocal subclasses.
 * Most references start null or empty and are filled later, so readers must expect null until
 * then. The inner IgnoreDisabledReuseByBranching collector is linked to the package through the
 * package-private _ignoreDisabledReuseByBranching field and unlinks itself on close.
 */
package ru.jallezo.mdf.impl;
import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.core.mm.container.MoveInContextSync;
import vellavex.core.mm.container.sync.MDFReuseSyncHint;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.IsChangeableEvaluator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.creation.IMDFObjectCreator;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.IHiddenArtifactDetector;
import vellavex.utilities.Pair;
import vellavex.utilities.collections.AbstractMultiValueMap;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.collections.MultiValueMap;
import vellavex.utilities.collections.MultiValueSetMap;
import vellavex.utilities.concurrent.BooleanThreadLocal;
import vellavex.uuid.ComposedUUID;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import com.elredor.generalStore.utilities.FilteredMap;
import com.elredor.generalStore.utilities.GNullProgressMonitor;

import gnu.trove.map.TObjectByteMap;
import gnu.trove.map.TObjectDoubleMap;
import gnu.trove.map.TObjectFloatMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.TObjectLongMap;
import gnu.trove.map.TObjectShortMap;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import javax.jmi.reflect.RefClass;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import ru.jallezo.mdf.ext.DummyMDFContainerKnowledge;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IMContainerStructuredSync;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IOperationService;
import ru.jallezo.mdf.ext.IPostCloneRelationService;
import ru.jallezo.mdf.ext.IXMIIDGenerator;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFContainerKnowledge;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.MDFReuseUnit;
import ru.jallezo.mdf.ext.MDFVolatileMap;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.event.IMDFContextMappingChangedListener;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.IUIEventClamp;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSyncContextOnlyListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.mdfobject.NearestCommonParentForCheckoutChecker;
import ru.jallezo.mdf.impl.mdfobject.RelationAccessChecker;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.outermost.FeatureChangeCallbackDelegate;
import ru.jallezo.mdf.impl.outermost.OutermostPackageTransactionHandler;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

/**
 * GS implementation of MDFOutermostPackage.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, IModelSequenceProvider,
        ITimeSliceReservation, IInternalMDFOutermostPackage {


/**
 * Read once when the class loads. Boolean.valueOf(String) yields true only for "true" in any
 * letter case, so an unset property gives true and a value such as "yes" or "1" gives false. The
 * result only seeds the per-thread default of _delayedCheckout, so changing the property later has
 * no effect.
 */
protected static final boolean DELAYED_CHECKOUT = Boolean.valueOf(System.getProperty("delayedCheckout", "true"));

    /**
     * Collects artifacts requiring a branch while disabled reuse by branching is ignored.
     * Closing it detaches it from the outermost package.
     */
    public class IgnoreDisabledReuseByBranching implements IExecutionWithIgnoreDisabledReuseByBranching {
        /**
         * Receives artifacts through putArtifactRequiringBranch until close sets it to null. After
         * close, adding throws a NullPointerException and the getter returns null, so callers must
         * finish collecting before closing.
         */
        private Collection<MDFObject> _artifactsRequiringBranch = new HashSet();

        /**
         * Ends the collector's life. The package's reference is cleared first so the package stops
         * handing artifacts to it, then the collection is dropped.
         */
        @Override
        public void close() {
            // Writes the enclosing package's package-private field directly. The outer instance is
            // reached through the qualified this, which exists because this is a non-static inner
            // class.
            MDFOutermostPackageImpl.this._ignoreDisabledReuseByBranching = null;
            _artifactsRequiringBranch = null;
        }

        /**
         * Returns the live collection rather than a copy, so changes made through
         * putArtifactRequiringBranch show up in a previously returned reference.
         */
        @Override
        public Collection<MDFObject> getArtifactsRequiringBranch() {
            return _artifactsRequiringBranch;
        }

        /**
         * Throws a NullPointerException once close has run, because the collection is then null.
         */
        @Override
        public void putArtifactRequiringBranch(MDFObject artifact) {
            _artifactsRequiringBranch.add(artifact);
        }
    }

    /** Per-thread counter for structured sync checks, starting at 0. */
    private static final class StructuredSyncCheck extends ThreadLocal<Integer> {
        /**
         * Gives every thread its own counter. Because the value is an immutable Integer, changing
         * it means get, compute and set, never an in-place change.
         */
        @Override
        protected Integer initialValue() {
            // Returns 0 so that get on a thread that never set a value gives a usable number
            // instead of null, and callers need no null check before adding to it.
            return 0;
        }
    }

    /** Per-thread counter for container syncs, starting at 0. */
    private static final class SyncContainers extends ThreadLocal<Integer> {
        /**
         * Same per-thread starting value of 0 as StructuredSyncCheck, kept as a separate class so
         * the two counters never share state.
         */
        @Override
        protected Integer initialValue() {
            return 0;
        }
    }

    /**
     * Kept apart from _defaultValueHandler, which also starts null. This lets code tell "not
     * looked up yet" from "looked up and still null", the same pattern
     * _isChangeableEvaluatorInitialized uses for _isChangeableEvaluator.
     */
    private boolean _isDefaultValueHandlerInitialized = false;


    /**
     * Prefix for new XMIIDs.
     */
    private String _newXmiidPrefix = "a";
    
    /** Maximum count of remembered action infos. */
    private static final int MAX_COUNT_OF_REMEBERED_REFUSED_ACTIONS = 10;


    /** Name of the suffix tag which is used by nameuniqueness guarantor. */
    public static final String NAME_UNIQUENESS_SUFFIX_MAP = "nameUniquenessSuffixMap";

    /**
     * The maximum branch name length
     */
    private static final int MAX_BRANCH_NAME_LENGTH = 255;

    /** Generator for XMI ids. */
    private IXMIIDGenerator _idMasterRepository = null;

    /**
     * Null until assigned; there is no initializer.
     */
    private XMI11WriterSAX2 _xmiWriter;

    /**
     * Null until assigned, like the writer above.
     */
    private XMI11ReaderSAX2 _xmiReader;

    /**
     * No initializer, so the set is null until created; iterating it before then throws.
     */
    private Set<IMDFNameProvider> _mdfNameProviders;

    /**
     * Null until an undo manager is assigned.
     */
    private MDFUndoManager _undoManager = null;
    
    /** Event Depth Counter for events that can be posted. */
  protected EVENT_POLICY _eventPolicy = MDFOutermostPackage.EVENT_POLICY.DISABLED;

    /** Depth counter for nested operations */
    protected int _operationDepthCount = 0;
    
    /** Listeners for summarizable feature events */
    private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<>();
    
    /**
     * Registration order is kept and a listener added twice stays in the list twice. ArrayList is
     * not synchronized, so concurrent add and iterate need outside coordination.
     */
    private ArrayList<MDFFeatureListener> _listeners = new ArrayList<>();

    /**
     * Wraps a plain set in a TimeSliceSensitiveSet that receives this package as owner. Field
     * initializers run in textual order, so fields declared further down still hold default values
     * when the wrapper is constructed. Access is paired with the _rootsSync lock declared next.
     */
    private Set<MDFObject> _roots = new TimeSliceSensitiveSet<>(this, new HashSet());
    
    /** Syncer for roots objects. */
    private final Object _rootsSync = new Object();

    /**
     * Each thread starts with TRUE, so a thread that never touches the flag behaves as if the
     * strategies are enabled.
     */
    private final MDFOutermostPackageStateThreadLocal _executeModelChangeStrategies = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);

    /**
     * The inner TimeSliceHashMap is given the key and value classes explicitly, since generic type
     * arguments are erased at runtime. The outer wrapper is owned by this package;
     * _tempLastParentObjectSyncer is its lock.
     */
    private Map<MDFObject, LastParentInfo> _tempLastParentObject = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, MDFObject.class, LastParentInfo.class));
    
    /**
     * Final, so every thread locks the same monitor for the whole life of the package.
     */
    private final Object _tempLastParentObjectSyncer = new Object();
    
    /**
     * Temporary maximum root count used as mdfMemoryHighWatermark because otherwise
     * small maxRootCounts may block the remove operation of multiple objects at once
     * if high water mark becomes MemoryUnmanager limit.
     */
    private int _temporaryMaxRootCount = 0;
    
    /** Event queue for delayed events */
    private ArrayList<MDFFeatureEvent> _events = new ArrayList<>();

    /** Hash index to look up objects by uuid. */
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this, new FilteredMap<>(String.class,
            Object.class, new MDFObjectAccessFilter(this), this));

    /** Hash index to look up objects by xmiid. */
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this, new FilteredMap<>(String.class,
            Object.class, new MDFObjectAccessFilter(this), this));
    
    /**
     * Instance-wide and false until set; unlike the thread-local flags, every thread sees the same
     * value.
     */
    protected boolean _isRightsManagementInitiallyEnabled = false;

    /**
     * Instance-wide flag, false by default, so the check stays enabled unless this is set.
     */
    protected boolean _isInvisibleReuseArtifactCheckDisabled = false;

    /**
     * Unlike the per-thread _isRightsManagementActive, one value here applies to all threads. It
     * is a plain field, not volatile, so cross-thread visibility depends on outside
     * synchronization.
     */
    private boolean _isRightsManagementDisabledForAllThreads = false;

    /**
     * Instance-wide and false by default, following the same pattern as the rights-management flag
     * above.
     */
    private boolean _isCheckAccessDisabledForAllThreads = false;
    
    /**
     * Null by default; holds another MDFOutermostPackage, not a boolean, despite the "has" prefix.
     */
    private MDFOutermostPackage _hasForeignOutermost = null;
    
    /** Threadlocal flag to allow access to invisible (due to sharing) children.*/
    private final MDFOutermostPackageStateThreadLocal _disabledInvisibleChildrenException = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    /**
     * Each thread's starting value comes from the DELAYED_CHECKOUT system property, so the
     * property decides the default and any thread can still override it for itself.
     */
    private final MDFOutermostPackageStateThreadLocal _delayedCheckout = new MDFOutermostPackageStateThreadLocal(DELAYED_CHECKOUT);

    
   /** Thread-local flag for dynamic load */
   private final MDFOutermostPackageStateThreadLocal _dynamicLoadEnabledThreadLocal = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);
   
    /** Holds true if rights management is enabled */
    private ThreadLocal<Boolean> _isRightsManagementActive;

    /**
     * Starts true, so a freshly built package counts as valid until something clears it.
     */
    private boolean _valid = true;

    /**
     * Plain instance flag, false by default.
     */
    private boolean _duringDynamicReload;

    /**
     * Plain instance flag, false by default, kept separate from the reload flag so the two phases
     * are told apart.
     */
    private boolean _duringDynamicUnload;


    /** Intent flag of dynamic load for single model. */
    private boolean _dynamicLoadEnabled = true;
    /** Synchronization for extended move operations. */
    private Object _extendedMoveSync = new Object();
    
    
    /** Current mdf limitation to make sure memory runout is not possible */
    private MDFMemoryHighWatermark _memoryHighWatermark = null;
    

    /** Map<RelationName, Map<ReverseRef, Source>> */
    private Map<String, Map<RefClass, Map<Object, MDFObject>>> _linkedWithCacheByAttribute;
    /**
     * Plain HashMap with no lock of its own, unlike the time-slice maps nearby, so concurrent
     * writes must be coordinated by the caller.
     */
    private Map<String, MDFClass> _className2Proxy = new HashMap<>();

    /**
     * Built once by the static factory and then used for the package's whole life.
     */
    private MDFOutermostPackageStates _outermostPackageStates = MDFOutermostPackageStates.build();
    
    /**
     * Per-thread and TRUE by default, so reloading happens unless a thread switches it off.
     */
    private final MDFOutermostPackageStateThreadLocal _isReloadingOfRichTextsEnabled = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);
    /**
     * Separate from the flag above, so a thread can keep reloading rich texts while skipping empty
     * ones.
     */
    private final MDFOutermostPackageStateThreadLocal _isReloadingOfEmptyRichTextsEnabled = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);
    /**
     * Not final, unlike the two rich-text flags above, so the whole thread-local object can be
     * replaced and not just its per-thread value.
     */
    private MDFOutermostPackageStateThreadLocal _isMergeOfRichTextDataBasesEnabled = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);
    /**
     * Per-thread and FALSE by default; not final, so the holder itself may be swapped.
     */
    private MDFOutermostPackageStateThreadLocal _isMerging = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    
    /** xmi id allocation */
    private long _xmiIdAllocCounter = 0l;

    /**
     * Counts separately from _xmiIdAllocCounter and also starts at 0, so temporary and regular ids
     * advance independently.
     */
    private long _temporaryXmiIdAllocCounter = 0l;
    /**
     * Null until set.
     */
    private String _modelName;

    /**
     * Null until set.
     */
    private String _versionName;
    /**
     * Wildcard type arguments: the bridge is kept without fixing its three type parameters.
     */
    private IMDFModelBridge<?, ?, ?> _modelBridge;
    /** Map of branches in the current model version. Maps uuid->name. */
    private Map<String, String> _branchesUuid2name = new HashMap<>();

    /**
     * Non-local context mapping from context UUID to its replacements.
     */
    private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap();

    /**
     * Maps each replacement to one context UUID, while _contextUUIDToReplacement holds a set of
     * replacements per UUID. Where both serve as inverse views of the same mapping, they must be
     * updated together.
     */
    private Map<String, String> _contextReplacementToUUID = new HashMap<>();

    /** automaticallyPropagateCheckinFromParent */
    private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new BooleanThreadLocal(Boolean.FALSE);


    /**
     * No initial value is supplied, so get returns null on any thread that has not set a
     * collection.
     */
    private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<>();
    /**
     * Per-thread and TRUE by default, so lock-state checks apply unless a thread disables them.
     */
    private final MDFOutermostPackageStateThreadLocal _checkLockState = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);
    /**
     * Per-thread read-only switch, FALSE by default.
     */
    private final MDFOutermostPackageStateThreadLocal _readOnly = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    /**
     * BooleanThreadLocal seeded with FALSE, so get never returns null here.
     */
    private final ThreadLocal<Boolean> _fixingRevisionBranch4NonVersionObjects = new BooleanThreadLocal(Boolean.FALSE);
    /**
     * One counter shared by all threads, unlike the per-thread _readOnly. AtomicInteger keeps
     * concurrent increments and decrements from being lost.
     */
    private AtomicInteger _fullReadOnly = new AtomicInteger(0);

    // this filter is used when elements are not wanted in a specific branch and version
    // test: Is the element part of the respective branch and version?
    private final MDFOutermostPackageStateThreadLocal _visibleObjectsFilterActive = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    /** Flag whether actions run undoable */
    private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(Boolean.TRUE);

    /* These callback delegates will be called before trigger operation finished to perform some checks */
    private Set<FeatureChangeCallbackDelegate> _callBackDelegatesForPreOperationFinished = new TimeSliceSensitiveSet<>(this,
            new LinkedHashSet<>());

    /** treatAllRelationsAsInternal */
    private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(Boolean.FALSE);

    /**
     * Per-thread counter starting at 0.
     */
    private final ThreadLocal<Integer> _syncContainers = new SyncContainers();

    /**
     * Per-thread counter starting at 0.
     */
    private final ThreadLocal<Integer> _structuredSyncCheck = new StructuredSyncCheck();
    
    /**
     * FALSE by default per thread, separate from the counter above.
     */
    private final MDFOutermostPackageStateThreadLocal _structuredSyncCheckOnModelInit = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    
    /** prohibitedModelChange => locked Model Change  */
    private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(Boolean.FALSE);
   
    /** While it is true model can be be changed withno further checks*/
    private final MDFOutermostPackageStateThreadLocal _isAllowedReadOnlyChange = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    
    /** Guard value to disable default value services*/
    private final MDFOutermostPackageStateThreadLocal _isDefaultValueServicesDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    
    /** updater of mdf dynamic attributes values. 
     *  Aggregate for Byte, Short, int ,... , Any values    */
    private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

    /**
     * The reference is final but the HashMap itself is not synchronized.
     */
    private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<>();

    /** Changed numeric type features. */
    private Map<String, TObjectByteMap<MDFObject>> _lazyByteFeatures;
    /**
     * Trove primitive maps keep the values unboxed; like the byte map above they are null until
     * created, so readers must check for null first.
     */
    private Map<String, TObjectShortMap<MDFObject>> _lazyShortFeatures;
    /**
     * Null until created; stores int values per object.
     */
    private Map<String, TObjectIntMap<MDFObject>> _lazyIntFeatures;
    /**
     * Null until created; stores long values per object.
     */
    private Map<String, TObjectLongMap<MDFObject>> _lazyLongFeatures;
    /**
     * Null until created; stores float values per object.
     */
    private Map<String, TObjectFloatMap<MDFObject>> _lazyFloatFeatures;
    /**
     * Null until created; stores double values per object.
     */
    private Map<String, TObjectDoubleMap<MDFObject>> _lazyDoubleFeatures;
    /** Changed object features */
    private Map<String, Map<MDFObject, Object>> _lazyObjectFeatures;
    /** Changed to-one navigation features */
    private Map<String, Map<MDFObject, Object>> _lazyTo1Features;
    /** Changed 1:n Navigation, and m:n, and n:... features */
    private Map<String, Map<MDFObject, List>> _lazyToManyFeatures;

    /**
     * Null until a list is created, unlike the other listener lists, which start empty.
     */
    private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;
    /** artifacts newly created in this branch(new)  */
    private Set<MDFObject> _newlyCreatedArtifacts = null;
    
    /**
     * Null until assigned.
     */
    private GNullProgressMonitor defaultNullProgressMonitor;

    /** LIST of the RichText FileUUID -> Marked for Deletion*/
    private Map<String, Boolean> _allMarkedRichTextAsDeletionCandidateMap = null;
    /** flag for richtext db activity*/
    private Boolean _richtextDBActivity = null;
    
    // this flag is used to disable an Exception for relative revisions in outermostRoots
    private final MDFOutermostPackageStateThreadLocal _isDisabledExceptionForReuseRelativeRevisionNotAllowed = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    /** Flag to disable lazy uuid creation. */
    private boolean _disableUUIDs = false;

    /** Provides possibility to check changeability of MDFObjects... Used by Delegate Change Interceptor*/
    private IsChangeableEvaluator _isChangeableEvaluator = null;
    /** Flag indicating if _isChangeableEvaluator field was initialized or not. */
    private boolean _isChangeableEvaluatorInitialized = false;

    /**
     * Singleton for database transaction object.<br>
     * 
     * @see OutermostPackageTransactionHandler
     */
    private OutermostPackageTransactionHandler _transactionHandler = new OutermostPackageTransactionHandler(this);

    /** Lock for container type objects map */
    private final Object _containerTypesSync = new Object();

    /** container type objects mapped by container type UUIDs */
    private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(
            this, String.class, MContainerType.class));

    /** flag that indicates that this model contains any kind of reusable contained artifacts */
    private boolean _reusableContainerSupport = false;

    /**
     * Knowledge on reusable containers; a shared dummy instance.
     */
    private static final MDFContainerKnowledge _mdfContainerKnowledge = new DummyMDFContainerKnowledge();

    /** Listeners for refused Action events */
    private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<>();
    /** Listeners for invalid undo/redo actions */
    private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<>();
    /** Listeners for branch change notifications. */
    private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<>();
    /** Listeners for context mapping change. */
    private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<>();
    /** collects objects which seems to loose their type during an event processing operation */
    protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap();

    /** This variable stores the reuse-relevant information during the ContainmentSync-Handling */
    private ThreadLocal<MDFReuseSyncHint> _activeReuseSyncHint = new ThreadLocal<>();
    
    /** Indicaes if MBaseGS.getAccessCache is ThreadLocal */
    protected boolean _hasThreadLocalAccessCache = false;
    
    /** AccessCacheProvider of the curent Thread. */
    private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheProvider();
    
    /**
     * This class provides a new IAccessCacheProvider for each thread.
     */
    private final class AccessCacheProvider extends ThreadLocal<IAccessCacheProvider> {
        /**
         * initialValue
         * 
         * @return IAccessCacheProvider
         * @see java.lang.ThreadLocal#initialValue()
         */
        @Override
        protected IAccessCacheProvider initialValue() {

            // ThreadLocal calls initialValue once per thread, on the first get without an earlier
            // set. Each thread therefore gets its own provider from the enclosing package's
            // createInitialAccessCacheProvider.
            return createInitialAccessCacheProvider();

        }
    }

    /** Client Thread. */
    private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
    

    /** artifacts marked as read-only  */
    private Set<MDFObject> _readOnlyArtifacts = new HashSet();
    
    /** Most recently refused action events */
    private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<>();
    
    /**if a debug flag is set, and the longrunning is activ longer than set value, we can find out who are the longest listener*/
    private static long LOG_LONGRUNNING_LISTENER =-1; //if setted it is the time in ms 
    /** Name of the flag to discover which listeners takes to long...*/
    private static final String DEBUG_LONGRUNNING_LISTENER = "LogMDFListenerLongerThan";

    /**
     * Object status flags considered for the undo function.
     */
    private int _objectStatusFlagConsideredForUndo = 2;

    /** Scope handler for customer specific contexts. */
    private IMDFScopeHandler _mdfScopeHandler;

    /** Ownership evaluator service. */
    private IDetailedOwnershipEvaluator _ownershipEvaluator = null;
    /** The currently used service reference for later ungettting */
    private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;
    
    /** Service tracker to determine the invisibility of an artifact. */
    private ServiceTracker<IHiddenArtifactDetector, IHiddenArtifactDetector> _invisibleArtifactDetectorTracker;
    
    /**
     * List containing MDFObjects that are only for partial and context only syncs
     * relevant.
     */
    private List<MDFObject> _syncContextOnlyArtifacts = new ArrayList<>();
    
    /**
     * This object is used to be able to synchronize on the set of changed files
     */
    private Object _changedFilesLock = new Object();
    
    /**
     * MDFFiles of richtext attributes that possibly had changes in the current
     * operation or transaction.
     */
    private Collection<MDFFile2> _possibleFileChanges = new HashSet();

    /**
     * Pairs of artifacts moved in context.
     */
    private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<>();
    
    /**
     * Starts empty; an ArrayList keeps insertion order and duplicates.
     */
    private List<MoveInContextSync> _movedInContextSyc = new ArrayList<>();
    
    /**
     * Manages the next free numeric ids of mdf objects.
     */
    private long _nextFreeNumericID = 1L;
    
    /**
     * Starts as an empty map.
     */
    private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<>();
    /**
     * Null until assigned, unlike the artifact-set map above, which starts empty.
     */
    private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;
    /**
     * Null until assigned; read together with _isDefaultValueHandlerInitialized.
     */
    private IDefaultValueHandler _defaultValueHandler = null;
    /**
     * Null until assigned.
     */
    private Set<IMContainerStructuredSync> _containerStructuredSync;
    /**
     * Set of all types of containers that have to be checked after an operation finished.
     */
    private Set<MContainerType<? extends MDFObject>> _containerTypesToCheckInOperationFinished = null;


    /**
     * Null until assigned.
     */
    private Properties _domainMetaClassProperties = null;

    /** Modal context tracker. */
    private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;
    /** A flag to allow reading mdf file settings modifications for test(not for execrtion). */
    public static final String ALLOW_FACTORY_SETTING_MODIFICATION = "allowFactorySettingModification";

    /**
     * Null until created. An OSGi ServiceTracker returns no services until open has been called.
     */
    private ServiceTracker<IPostCloneRelationService, IPostCloneRelationService> _cloneRelationService;
    /**
     * Null until created; must be opened before it tracks services.
     */
    private ServiceTracker<IOperationService, IOperationService> _operationServiceTracker;
    /**
     * Null until created; must be opened before it tracks services.
     */
    private ServiceTracker<IUIEventClamp, IUIEventClamp> _uiEventServiceTracker;
    /**
     * Null until created; must be opened before it tracks services.
     */
    private ServiceTracker<IDynamicLoadService, IDynamicLoadService> _dynamicLoadServiceTracker;
    
    
    /**
     * Declared as a boxed Boolean and autoboxed from false. If it were ever set to null, unboxing
     * it in a condition would throw a NullPointerException.
     */
    private Boolean _disableAuthorityInvalidation = false;
    
    /**
     * Per-thread and FALSE by default, so the marker is set unless a thread switches it off.
     */
    private MDFOutermostPackageStateThreadLocal _disableDefaultAttributeMarkerSetting = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    /**
     * Per-thread and FALSE by default, independent of the default-attribute marker flag above.
     */
    private MDFOutermostPackageStateThreadLocal _disableChangedMarkerSetting = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    
    /** Policy for volatile relation handling of the executeWithDisabledVolatileRelationHandling decorator. */
    private MDFOutermostPackageStateThreadLocal _isExecWithVolatileRelationHandlingDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    
    /**
     * Cache for volatile relations, mapped by their MDFObjects.
     */
    private Map<MDFObject, VolatileRelationCache<? extends MDFObject>> _volatileRelationsCache = new HashMap<>();
    
    /** Temporary deactivation of the temporary roots. */
    private boolean _disableTemporaryRoots = false;
    
    /**
     * Null until assigned.
     */
    private RelationAccessChecker _relationAccessChecker;

    /**
     * Null until assigned.
     */
    private NearestCommonParentForCheckoutChecker _nearestCommonParentForCheckoutChecker;
    
    /**
     * Map<Class, Class>
     * caches the metaObjectProxyClass2InterfaceClass mapping 
     * to speed up instanceCreation
     */
    private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<>();
    
    /**
     * ddm instances for all metamodelclasses of this metamodel.<br>
     * stored by their meta class objects.<br>
     * e.g. MDFObject has an entry of the key "MDFObject.class">
     */
    protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<>();
    
    /**
     * Null until assigned.
     */
    private MDFOutermostPackage _metaRepository = null;
    
    /** Lock for container instances map */
    private Object _containerInstancesSync = new Object();
    /**
     * Keys are strings; the explicit class arguments give the time-slice map its runtime types.
     * Access is paired with _containerInstancesSync.
     */
    private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, String.class, MContainerInstance.class));
    
    /**
     * volatile makes a reference written by one thread visible to others that read it without a
     * lock.
     */
    private volatile IMDFObjectCreator _mdfObjectCreator;
    
    /**
     * Package-private, so other classes in this package read and write it directly.
     */
    IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;

    /**
     * Package-private int starting at 0, with no atomic or volatile guarantees.
     */
    int _ignoreCheckInStatedAndLocksResultCounter = 0;

    /**
     * Flag forces to use dynamic load.
     */
    ThreadLocal<Boolean> _forceDynamicLoad = new BooleanThreadLocal(Boolean.FALSE);

    /**
     * Holds the active collector or null. The collector's close resets this field to null.
     */
    IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;
    
    /** Flag to disable richtext db checkpoints. */
    private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(Boolean.FALSE);
	/** Disables the movement of existing files on objectUUID overrides */
	private final MDFOutermostPackageStateThreadLocal _movingOfFileOnUuidChangeDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
	
	  /** 
    * Map Containing DeltaModel-Instances mapped by their Branch UUIDs.
    */
   private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
   
   /**
    * A Map containing queued registrations of deltamodels, mapped by branch UUIDs.
    */
   private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
   
   /**
    * A List containing branch uuids for queued deregistrations of deltamodels.
    */
   private List<String> _pendingDeltamodelDeregistrations;

   /** 
    * This Object is used to synchronize when new deltamodels are read for a branch.
    */
   private Object _deltamodelTransactionSync = new Object();
   
   /** Map containing the moved uuids in the case of an object is replaced by a reusableMember of a reuserevision */
   private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<>();
   /**
    * Maps one string to another, unlike the map above, which maps to ComposedUUID values.
    */
   private Map<String,String> _morphedUUIDsForNewVersionObjects = new HashMap<>();

   /**
    * The workspace directory for richtext files.
    */
   private File _richTextWorkspaceDirectory;
   
   /** Listeners for flag changes. */
   private Set<IFlagChangeListener> _flagChangeListeners = new CopyOnWriteArraySet<>();
	
	/** Map containing all reuse units as keys and a flag indicating wheather the newest revision of the unit is present in the model */
	private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
	/** Synchronisation for _cachedIsNewestRevisionOfReuseUnit */
	private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();

	/**
	 * Plain boolean, false by default and not volatile.
	 */
	private boolean _iteratesOverDeltamodelMap;
   /**
    * Starts empty; an ArrayList keeps registration order and allows duplicates.
    */
   private List<MDFSyncContextOnlyListener>_syncContextOnlyListeners = new ArrayList<>();

   /** Policy for file analysis if the current operation should be ignored */
   private final MDFOutermostPackageStateThreadLocal _fileAnalysisDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
   
   /** 
    * This flag describes is this package temporary outer most or not
    */
   private boolean _temporaryOutermost = false;
}
