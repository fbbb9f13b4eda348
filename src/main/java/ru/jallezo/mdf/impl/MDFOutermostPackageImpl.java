/*
 * Holds the shared state of an outermost model package and has no methods of its own here. That
 * state falls into three kinds. Instance-wide fields are guarded by dedicated lock objects.
 * Time-slice sensitive collections are built with this package as their owner. Per-thread flags
 * live in MDFOutermostPackageStateThreadLocal, BooleanThreadLocal or small ThreadLocal subclasses.
 * Most references start null or empty and are filled later, so readers must expect null until
 * then. The inner IgnoreDisabledReuseByBranching collector is linked to the package through the
 * package-private _ignoreDisabledReuseByBranching field and unlinks itself on close.
 *
 * Abstract root package of a model that keeps a UUID-to-element map behind an access filter and a
 * resolving proxy, and stores sparse "lazy" feature values outside the model objects. Values are
 * held per feature name, then per artifact, in separate maps for byte-sized (including boolean),
 * short, int, long, float, double, object, to-one and to-many features. Each outer map stays null
 * until the first non-default value is written, and writing the default again removes the
 * artifact's entry. Object, to-one and to-many values go through shared generic helpers that
 * return the outer map, which the caller stores back into its field. Rights-management activity
 * and rich-text handling are tracked per thread, and both constructors finish by calling
 * initialize().
 *
 * Acts as the top-level container of an MDF model. It keeps the set of root objects, lookup maps
 * from XMI ids and UUIDs to elements, the event policy with its collected feature events, an
 * optional undo manager and an ownership evaluator found through OSGi. initialize() must run
 * before the dynamic-load lookups, the delta-model maps or the refused-action history are used,
 * because it creates the progress monitor, those maps and the listener that fills the history. The
 * bulk lookups first read only loaded objects. They gather the missing ids into one dynamic-load
 * call, then read the loaded map again, so the result holds only what is actually loaded.
 *
 * Collects model-change events and delivers them to listeners in batches, and reports refused
 * model actions to refusal listeners. flushEvents first drains the context-only sync and
 * move-in-context lists to their listeners. It then repeatedly swaps out the pending event list,
 * offers the whole batch to summarizable listeners, and routes each remaining event through
 * internalFireEvent to metaclass, element, global and leftover summarizable listeners. Per-object
 * summarizable listeners are gathered in a multi-value map and served at the end of each batch.
 * Undo, redo and reload deliveries run in full read-only mode, and delivery during dynamic unload
 * runs with dynamic load disabled.
 *
 * Keeps the model-wide state of an outermost package: registries for refused-action,
 * invalid-undo/redo and feature listeners, UUID and XMI-id lookup maps, the set of root objects,
 * last-parent records for detached children, and the nesting depth of operations. The enlist
 * methods wrap a change in an undo action and hand it to the manager returned by getUndoManager.
 * operationStarted and operationFinished, or operation() in a try-with-resources block, bracket a
 * piece of work, and only the outermost start sends start notifications. Listeners are always
 * called from an array snapshot taken under the list's lock, so registration can change while
 * events are delivered. Several collections are wrapped in time-slice-sensitive types bound to
 * this package.
 *
 * Abstract base of an outermost model package. It counts nested operations and does the closing
 * work only when the outermost one ends: auto values, lost-type instances, container and
 * structured-sync checks, pending move-in-context syncs, listeners, event flushing or deferral,
 * and the rich-text database flush. During an operation, scheduleEvent stamps feature events with
 * their causes and queues them until they are flushed. The class also allocates XMI ids, caches
 * meta objects and interface classes per class, and keeps per-thread flags that control access
 * checks. OSGi services are looked up through trackers that are opened lazily and then reused.
 *
 * Acts as the abstract outermost extent of a model: it resolves meta-objects by a path of names,
 * replaces an object and all its reuses with objects of another type, and lazily creates the
 * object creator. It also holds per-attribute volatile maps, the open undo-operation depth,
 * rights-management flags and a set of scoped modes. Each scoped mode is opened by an execWith
 * method or an open call and is ended by close, which restores the saved value or clears the
 * field. Most of this state is plain instance fields seen by every thread. Only the forced dynamic
 * load flag and the objects-to-check-in collection are held per thread.
 *
 * Keeps the per-model behaviour switches for rights management, read-only modes and container
 * synchronisation, with other flags. It also keeps two registries keyed by UUID: reusable
 * container types and reused container instances. Most switches come as scoped helpers. A run...
 * method wraps a callable and restores the old value in a finally block. An exec... method returns
 * an MDFAutoCloseable that saves the old value when it is built and restores it in close(). Scopes
 * must therefore be closed in reverse order of opening, usually with try-with-resources. Rights
 * management is only toggled when _isRightsManagementInitiallyEnabled is true. Otherwise the
 * disabling helpers just run the code.
 *
 * Holds the per-session state of the outermost model package: per-thread mode flags, a registry of
 * model change visitors keyed by purpose, flag-change and branch-change listeners, and the
 * access-right caches. Work runs through the transaction handler. runWithStates nests several run
 * modes around one callable so that each mode wraps the next. When transaction membership is
 * requested inside an open transaction, visitor registrations and removals are parked in pending
 * collections; direct changes to the visitor map are guarded by one lock and by a flag that marks
 * an ongoing iteration. Every access-cache call goes either to a per-thread cache provider or to
 * one shared client provider, depending on a single switch.
 *
 * Holds the model-wide bookkeeping of an MDF model: branch UUID-to-name entries, a two-way mapping
 * between original context UUIDs and their replacements, UUID remappings for new object versions,
 * read-only artifacts and several global or per-thread state flags. Most mutators follow the same
 * path: update the map, notify registered listeners on a snapshot copy, record an undo action when
 * an undo manager exists, and then pass an AbstractMDFModelChange to every model-change visitor.
 * The dynamic load, reload, unload and extended-move states are switched through MDFAutoCloseable
 * handles that restore the earlier value on close. Transaction UUID handling is delegated to
 * OutermostPackageTransactionHandler.
 *
 * Holds the per-repository state of an outermost model package. This covers the rich-text
 * workspace directory and its copy and merge rules, and the UUID and XMI-ID lookup maps of loaded
 * objects and proxies. It also keeps caches for newest-revision status and linked-with lookups,
 * and scoped switches for change documentation, type checks, delayed checkout and local reuse
 * sequence recalculation. Each switch is returned as an MDFAutoCloseable from a state changer and
 * must be closed to restore the state, which the run* helpers do with try-with-resources.
 * Thread-local flags are saved and restored in finally blocks, so nested calls leave the outer
 * value intact.
 *
 * Base outermost package that holds per-thread nesting counters and state flags, a transaction
 * handler, registries for sync-context-only artifacts, move-in-context results and listeners, a
 * numeric ID counter and a set of possibly changed files. runWithNecessaryStatesForModelLoading
 * raises the counters, opens two outer states, starts a transaction and stacks nine disabling or
 * enabling scopes before handing the callable to the scope handler. On the way out the scopes
 * close innermost first, then the transaction stops and the counters drop. markFileAsChanged
 * gathers files under a lock, and analyzeChangedFiles later hands that set to the file manager and
 * replaces it.
 *
 * Holds the root state of an MDF model: lookup maps from UUID and XMI id to elements, a cache from
 * class name to meta-object proxy used to find objects by a linked attribute value, per-thread
 * switches for rich-text reloading and merging and for structured sync checking, and OSGi service
 * trackers that are opened lazily. Structured sync changes are collected per service identifier
 * into artifact sets, which are created by checker services found in the bundle registry.
 * detachModelReferences clears the model state while the loading states apply and authority
 * management is disabled, then calls cleanup to close trackers and deregister delta-model
 * visitors. finalize also calls cleanup. The writeModel variants all delegate to
 * writeModelInternal.
 *
 * Restores an outermost model package from a binary cache stream and creates or swaps in proxy
 * objects that stand in for model elements. The static entry point checks the format version,
 * reads the model header, gets a fresh package from a bridge for the named metamodel and clears
 * its first root. It then hands the stream to the instance reader, which reads container types and
 * instances, proxies, artifacts (full or per class), the branch and context UUID maps and linked
 * caches, and resolves proxies at the end. Rights management and lock checks are off while that
 * read runs and are restored afterwards. The proxy methods share one xmiid-to-element map, so an
 * xmiid points to at most one element or proxy.
 *
 * Abstract outermost package that keeps the repository's uuid and xmiid lookup maps, where loaded
 * objects and proxies share one registry. Unloading marks the given artifacts for removal and
 * walks every root's containment tree, replacing references to them with proxies. It then detaches
 * each artifact and registers its proxy. Proxy id changes rewrite the map entries and enlist
 * reflective undo actions. Structured sync checkers are made ready by ensureStructuredSyncServices
 * before every check, and container sync services come from OSGi on first request. Domain
 * metaclass types come from a properties file read once, and the XMI reader and writer are cached
 * until cleared.
 *
 * Keeps the repository-wide state of an MDF outermost package: per-thread switches that turn
 * marker setting, default values, delayed checkout and similar behaviour on or off, plus work
 * collected during an operation and drained later. Container types to check, auto-value attributes
 * and newly created artifacts are gathered in lazily created collections.
 * checkForInvalidContainerTypes, processAutoValues and resetMarkerAttributesForNewArtifacts each
 * walk their collection once and then set it back to null. Default values come from a handler
 * fetched once from the metamodel metadata. Time-slice calls go to an MDFTimeSliceHandler that
 * exists only after enableTimeSliceMode, so each time-slice method first calls
 * checkTimeSliceActive.
 *
 * Provides the shared base of an MDF repository's outermost package. It holds per-thread switches
 * (merging, read-only change, lock checking, volatile relation handling), each ended through a
 * returned MDFAutoCloseable, and model-wide states read through getOutermostPackageStates. When
 * time slicing is active, those states and all sequence queries come from _timeSliceHandler for
 * the current model sequence. configure must run first: it stores the metamodel identifier and
 * metadata that drive the OSGi authority provider tracker, the isChangeable evaluator and the
 * scope handler setup. It also buffers rich text deletion marks into batched database writes, can
 * drop all UUIDs, and combines serial versions for serialization.
 *
 * The outermost package of an MDF model holds model-wide state, much of it per thread. That state
 * includes the model-change-strategy flag, the active reuse sync hint, objects gathered for
 * checkin, the current ignore-checkin-states-and-locks result and the
 * ignore-disabled-reuse-by-branching scope. Scoped modes are handed out as closeable objects that
 * set state when created and reset it on close, so callers should open them in try-with-resources.
 * Branch names and context UUID replacements are kept in maps whose changes are reverted through
 * undo actions. Delta model visitors are staged as pending registrations and deregistrations,
 * which stopDeltaModelTransaction applies under one sync object.
 *
 * Bundles the nested helper types of the outermost model package: undo entries that replay
 * recorded changes, and the state carried through one serialization run. MethodUndoAction replays
 * a change by invoking a stored Method on a target reflectively. ObjectStatusFlagUndoAction
 * rewrites a single status flag on a GMDObject. Both run redo inside a scope opened by
 * execWithIsMerging and closed by try-with-resources, while undo runs without one.
 * SerializationEnvironment collects, for one run, tables mapping objects, containers and strings
 * to dense integer IDs, the artifacts chosen for a partial save, read listeners, and the rule
 * deciding whether a referenced object is written in full or as a proxy; nothing here ever clears
 * those tables, so an instance serves a single run.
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
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;
import com.elredor.generalStore.model.IFeatureChangeCallback;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TObjectByteHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectFloatHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;
import gnu.trove.map.hash.TObjectShortHashMap;
import ru.jallezo.mdf.ext.IMDFAutoValueSetter;
import ru.jallezo.mdf.ext.MDFTag;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.LoadRequest;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.scope.MDFClientScopeHandler;
import vellavex.utilities.service.OSGIServiceUtil;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.UnmodifiableSet;
import java.util.Collections;
import java.util.TooManyListenersException;
import org.osgi.framework.BundleContext;
import ru.jallezo.mdf.ext.event.MDFRefusedAlreadyDeletedAction;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedFeatureChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMissingSharedLockAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectProxyAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAction;
import ru.jallezo.mdf.ext.event.MDFRefusedReadOnlyAttributeAction;
import ru.jallezo.mdf.ext.event.RefuseReason;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.concurrent.ICallable;
import java.util.Arrays;
import javax.jmi.reflect.RefObject;
import org.eclipse.core.runtime.IProgressMonitor;
import ru.jallezo.mdf.ext.MDFFeatured;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import javax.jmi.reflect.RefEnum;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyRelationChanged;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplacedInOutermost;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import vellavex.core.mm.container.MContainerTypeImpl;
import vellavex.mdf.IMetamodelNLSProvider;
import vellavex.mdf.mdfdeltamodel.ErrorRelevantArtifacts;
import vellavex.mdf.modification.ModifiableState;
import vellavex.utilities.status.MultiResultStatus;
import com.elredor.generalStore.model.GIllegalOppositeObjectAccessException;
import com.elredor.generalStore.model.MDFStructureInfo;
import com.elredor.generalStore.utilities.GProgressMonitor;
import java.sql.SQLException;
import vi.status.nodsl.base.IResultStatus;
import vellavex.mdf.creation.IMDFObjectCreatorFactory;
import vellavex.mdf.util.UUIDFactory;
import com.elredor.generalStore.model.GIllegalModelAccessException;
import com.elredor.generalStore.utilities.mofmodel.MDFObjectUtil;
import java.text.MessageFormat;
import java.util.concurrent.Callable;
import javax.jmi.model.MofContainer;
import javax.jmi.reflect.RefBaseObject;
import ru.jallezo.mdf.ext.IExecutionWithIgnoreCheckInStatesAndLocks;
import ru.jallezo.mdf.ext.IIgnoreCheckInStatesAndLocksResult;
import ru.jallezo.mdf.ext.IIgnoreDisabledReuseByBranching;
import ru.jallezo.mdf.ext.IStateEntry;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;
import com.elredor.generalStore.model.IModelBridge;
import com.elredor.generalStore.utilities.UnmodifiableCollection;
import ru.jallezo.mdf.impl.mdfobject.IRightsManagementCacheInvalidator;
import ru.jallezo.mdf.impl.mdfobject.RightsManagementCacheInvalidator;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.IPersistable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.undo.MDFUndoTemporarilyReadonlyAttributeAction;
import vellavex.core.mm.container.AbstractMDFModelChange;
import vellavex.core.mm.container.MDFBranchChange;
import vellavex.core.mm.container.MDFContextMappingChange;
import vellavex.mdf.filesupport.IMDFFileManager;
import javax.jmi.reflect.RefPackage;
import ru.jallezo.mdf.ext.event.MDFBranchEvent;
import ru.jallezo.mdf.ext.event.MDFContextMappingEvent;
import vellavex.core.mm.container.MContainerInstanceImpl;
import vellavex.log.utility.WorkBenchWorkspaceHelper;
import vellavex.utilities.collections.Triple;
import vellavex.utilities.fileaccess.FileUtil;
import com.elredor.generalStore.model.MDFDuplicateUUIDException;
import com.elredor.generalStore.model.MDFDuplicateXMIIDException;
import java.nio.file.Files;
import java.util.Optional;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageState;
import ru.jallezo.mdf.impl.outermost.state.OutermostPackageStateChanger;
import vellavex.authentication.ILogin;
import vellavex.log.progress.ProgressMonitorRegistry;
import vellavex.mdf.filesupport.CheckForNewerDocumentsEnvironment;
import java.util.EnumSet;
import vellavex.utilities.io.NestedObjectOutput;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import org.osgi.framework.InvalidSyntaxException;
import ru.jallezo.mdf.ext.IShadowableObject;
import com.elredor.generalStore.model.MDFIncorrectSerializationException;
import com.elredor.generalStore.model.MDFInvalidRepositoryRuntimeException;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Date;
import ru.jallezo.mdf.ext.ISerializedModelInfoChecker;
import vellavex.mdf.MDFNoReadAccessProxy;
import vellavex.mmregistry.MetamodelIdentifier;
import vellavex.modelbridge.BridgeFactoryHelper;
import vellavex.utilities.resource.PropertyUtil;
import com.elredor.generalStore.model.MDFMultiStructureSyncCheckInfo;
import java.util.ListIterator;
import ru.jallezo.mdf.ext.MDFFile;
import vellavex.utilities.service.IShortTermedServiceUse;
import vellavex.utilities.service.MandatoryOSGiServiceUse;
import com.elredor.generalStore.model.MDFInvalidTimeSliceException;
import java.util.concurrent.CopyOnWriteArrayList;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.impl.timeslice.DefaultTimeSliceTransaction;
import ru.jallezo.mdf.impl.timeslice.exception.MDFCommitTimeSliceException;
import vellavex.mdf.IMDFBridgeConfiguration;
import vellavex.mdf.scope.MDFScopeConfiguration;
import ru.jallezo.mdf.ext.IAccessFilterProvider;
import ru.jallezo.mdf.ext.ITimeSliceListener;
import ru.jallezo.mdf.impl.timeslice.ExistingModelSequence;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;
import ru.jallezo.mdf.impl.timeslice.collections.ITimeSliceValueCollection;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceReadTransactionException;
import ru.jallezo.mdf.impl.timeslice.exception.MDFMissingTimeSliceWriteTransactionException;
import vellavex.mdf.util.CheckinUtil;
import com.elredor.generalStore.utilities.function.ReuseOfArtifactPredicate;
import ru.jallezo.mdf.ext.IAttributeValue;
import ru.jallezo.mdf.impl.locallychanged.LocallyChangedRelations;
import vellavex.core.mm.container.MContainer;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.THashSet;
import ru.jallezo.mdf.ext.event.IReadModelListener;

/**
 * GS implementation of MDFOutermostPackage.
 * <p>
 *
 * Extent for content of models and persistence manager
 * <p>
 * Abstract base for the outermost packages. The many ThreadLocal fields let each worker thread
 * carry its own mode flags, while the visitor map, the listeners and the client cache are shared
 * by all threads.
 * <p>
 * Zentrale Klasse für jedes MDF-Model. Hier werden Modeländerungs-Events
 * versendet und die Listener verwaltet.
 * <p>
 * Abstract base for the top-level package. Unless a subclass overrides them, getSerialVersionID
 * and both internalReadModel variants throw UnsupportedOperationException, and
 * supportsSerialization returns false.
 * <p>
 * Most time slice methods below first call checkTimeSliceActive and then forward to
 * _timeSliceHandler, so they fail when time slicing is off; the has... and add... methods instead
 * return quietly in that case.
 * <p>
 * The Implementation of the MDFOutermostPackage
 */
@SuppressWarnings({ "UnusedDeclaration", "deprecation" })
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

	/**
	 * When set, generateXmiId asks it for ids and skips the local scan. Setting a non-null value
	 * also deletes every current root in context.
	 */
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
     * Only read in this class: when present, assureCorrectRootType requires an open operation, and
     * resetMarkerAttributesForNewArtifacts only acts while it is executing.
     */
    private MDFUndoManager _undoManager = null;
	
	/**
	 * Only IMMEDIATE makes the flush methods deliver events. With DISABLED, the default, only
	 * marker attributes are reset.
	 */
	protected MDFOutermostPackage.EVENT_POLICY _eventPolicy = EVENT_POLICY.DISABLED;

    /**
     * Counts nested operationStarted calls, and 0 means no operation is open. Only the step from 0
     * to 1 sends start notifications, so three nested starts send one notification.
     */
    protected int _operationDepthCount = 0;
    /**
     * List of external listener to inform about model changes.
     */
    private ArrayList<MDFSummarizableFeatureListener> _summarizableListener =
		new ArrayList<MDFSummarizableFeatureListener>();
    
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
	 * Each thread starts with TRUE; execWithDisabledModelChangeStrategies hands out its exec()
	 * scope and isExecutingModelChangeStrategies reads the current thread's value.
	 */
	private final MDFOutermostPackageStateThreadLocal _executeModelChangeStrategies = new MDFOutermostPackageStateThreadLocal(
			Boolean.TRUE);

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
    /**
     * Holds the collected feature events. When the policy switches to DISABLED, setEventPolicy
     * replaces it with a new empty list.
     */
    private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();
    /**
     * The value type is Object rather than MDFObject, so the delist methods check instanceof
     * MDFObject before removing an entry. The access filter can hide entries unless authority
     * management is disabled.
     */
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
            new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
    /**
     * Both lookup maps send access through MDFObjectAccessFilter over a FilteredMap. Their
     * getLoadedMap() view is used below to see only entries that are already loaded.
     */
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
            new FilteredMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this));

    /**
     * Read only once, when getIsRightsManagementActiveThreadLocal first creates the thread-local.
     * Changing it afterwards does not change the initial value the thread-local already holds.
     */
    protected boolean _isRightsManagementInitiallyEnabled = false;
    /**
     * If this is set to <code>true</code> the check for invisible reuse artifacts in partial
     * checked in models is disabled on check in for this model. Otherwise, it is be enabled.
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
	 * A non-null value turns on foreign outermost proxy support and is returned by
	 * getForeignOutermost.
	 */
	private MDFOutermostPackage _hasForeignOutermost = null;

    /**
     * Per-thread flag, FALSE by default, read by isInvisibleChildrenExceptionDisabled.
     */
    private final MDFOutermostPackageStateThreadLocal _disabledInvisibleChildrenException = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    /**
     * Each thread's starting value comes from the DELAYED_CHECKOUT system property, so the
     * property decides the default and any thread can still override it for itself.
     */
    private final MDFOutermostPackageStateThreadLocal _delayedCheckout = new MDFOutermostPackageStateThreadLocal(DELAYED_CHECKOUT);
    /**
     * Per-thread switches, each starting at its given default on a thread's first read: dynamic
     * loading and lock checking start on, and read-only starts off.
     */
    private final MDFOutermostPackageStateThreadLocal _dynamicLoadEnabledThreadLocal = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);
   
    /** Holds true if rights management is enabled */
    private ThreadLocal<Boolean> _isRightsManagementActive;


	/**
	 * refreshAuthorityManagement only invalidates the per-object rights caches while this is true.
	 */
	private boolean _valid = true;
	
	/**
	 * Copied into each scheduled event as causedByReload. It is also one of the conditions for
	 * handing flushing to the UI event clamp.
	 */
	private boolean _duringDynamicReload;
    /**
     * When true, flushEvents delivers every event that is not caused by undo or redo with dynamic
     * load disabled.
     */
    private boolean _duringDynamicUnload = false;

	/**
	 * Package-wide part of the dynamic-load switch, changed only through
	 * execWithDynamicLoadDisabledForAllThreads.
	 */
	private boolean _dynamicLoadEnabled = true;

	/**
	 * Lock that makes runWithDisabledExtendedMove calls on one package run one after another.
	 */
	private Object _extendedMoveSync = new Object();
    /**
     * Replaced at each outermost operationStarted with the instance returned for this package.
     */
    private MDFMemoryHighWatermark _memoryHighWatermark = null;

	/**
	 * A two-level lazy cache. The attribute name maps to a RefClass, which maps to a
	 * value-to-object map.
	 */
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
	 * Starts TRUE. execWithDisabledReloadingOfRichTexts wraps it through exec() and returns the
	 * resulting closeable.
	 */
	private final MDFOutermostPackageStateThreadLocal _isReloadingOfRichTextsEnabled = new MDFOutermostPackageStateThreadLocal(
			Boolean.TRUE);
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

	/**
	 * Next number generateXmiId tries. It moves past every id checked, taken or not.
	 */
	private long _xmiIdAllocCounter = 0;

    /**
     * Counts separately from _xmiIdAllocCounter and also starts at 0, so temporary and regular ids
     * advance independently.
     */
    private long _temporaryXmiIdAllocCounter = 0l;

    /**
     * Set, together with _versionName, only by setModelAndVersionName, which copies both values
     * from another outermost package.
     */
    private String _modelName;

    /**
     * Null until set.
     */
    private String _versionName;

    /**
     * Stored with wildcard types; getBridge casts it unchecked to whatever type arguments the
     * caller asks for.
     */
    private IMDFModelBridge<?, ?, ?> _modelBridge;

	/**
	 * Branch names are stored interned; setBranchesUuid2NameMap can swap the whole map for the
	 * caller's instance.
	 */
	private Map<String, String> _branchesUuid2name = new HashMap<>();

	/**
	 * Context mapping kept in both directions: one original context UUID may have a set of
	 * replacement UUIDs, while each replacement points back to a single original, and
	 * ContextMappingUndoAction updates both maps together.
	 */
	private AbstractMultiValueMap<String, String, Set<String>> _contextUUIDToReplacement = new MultiValueSetMap<>();

    /**
     * Maps each replacement to one context UUID, while _contextUUIDToReplacement holds a set of
     * replacements per UUID. Where both serve as inverse views of the same mapping, they must be
     * updated together.
     */
    private Map<String, String> _contextReplacementToUUID = new HashMap<>();

	/**
	 * Per-thread value, false unless set on the current thread.
	 */
	private final ThreadLocal<Boolean> _automaticallyPropagateCheckinFromParent = new BooleanThreadLocal(false);
    
    /**
     * One collection per thread that addObjectToCheckin appends to. The calling thread must
     * already hold a collection here before anything is added.
     */
    private final ThreadLocal<Collection<MDFObject>> _objectsToCheckin = new ThreadLocal<Collection<MDFObject>>();

    /**
     * Per-thread flag that starts as TRUE; execWithDisabledCheckLockState opens a scope on it
     * through exec().
     */
    private final MDFOutermostPackageStateThreadLocal _checkLockState = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);

	/**
	 * Per-thread read-only flag; isReadOnly ORs it with the shared full read-only counter.
	 */
	private final MDFOutermostPackageStateThreadLocal _readOnly = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

	  /**
	   * Per-thread flag that starts false and is only set inside
	   * runWithFixingRevisionBranch4NonVersionObjects.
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
    /**
     * Plain boolean thread locals for undoable runs (default on) and for treating every relation
     * as internal (default off).
     */
    private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(Boolean.TRUE);
    /**
     * Callbacks run in insertion order by preOperationFinished, which removes each one after it
     * runs.
     */
    private Set<FeatureChangeCallbackDelegate> _callBackDelegatesForPreOperationFinished = new TimeSliceSensitiveSet<>(this,
            new LinkedHashSet<>());

    /** treatAllRelationsAsInternal */
    private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(Boolean.FALSE);

	/**
	 * Per-thread nesting depth of load runs, raised on entry and lowered in the finally block so
	 * that nested runs stack.
	 */
	private final ThreadLocal<Integer> _syncContainers = new SyncContainers();

	/**
	 * Per-thread nesting counter, where zero means structured sync checking is on. The +1/-1
	 * arithmetic on get() needs StructuredSyncCheck to supply a non-null initial Integer.
	 */
	private final ThreadLocal<Integer> _structuredSyncCheck = new StructuredSyncCheck();
	/**
	 * Starts FALSE, unlike the rich-text flags. execWithEnabledStructuredSyncCheckOnModelInit
	 * wraps it.
	 */
	private final MDFOutermostPackageStateThreadLocal _structuredSyncCheckOnModelInit = new MDFOutermostPackageStateThreadLocal(
			Boolean.FALSE);
	/**
	 * Per-thread flag. When true, scheduleEvent marks each event as a prohibited model change.
	 */
	private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(false);

    /**
     * Per-thread flag, FALSE by default; isAllowedReadOnlyChange falls back to a system property
     * when it is false.
     */
    private final MDFOutermostPackageStateThreadLocal _isAllowedReadOnlyChange = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

    /**
     * Per-thread switch; while it reads true, both getDefaultValue overloads return null at once.
     */
    private final MDFOutermostPackageStateThreadLocal _isDefaultValueServicesDisabled = new MDFOutermostPackageStateThreadLocal(
            Boolean.FALSE);

    /**
     * Starts as a DefaultMDFModelAccess, so it is non-null unless replaced;
     * resetMarkerAttributesForNewArtifacts still checks it for null before use.
     */
    private IMDFModelAccess<?, ?> _database = new DefaultMDFModelAccess<>();

    /**
     * Maps attribute name to its volatile map. Entries are only added under the instance lock in
     * createVolatileMap, and none are removed here.
     */
    private final Map<String, MDFVolatileMap> _volatileMaps = new HashMap<String, MDFVolatileMap>();

    /**
     * Boolean and byte lazy features share this map, with booleans stored as 1 or 0. A feature
     * name should therefore be used with only one of the two types.
     */
    private Map<String,TObjectByteMap<MDFObject>> _lazyByteFeatures;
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
    /**
     * Object-valued features, where the caller passes the default explicitly.
     */
    private Map<String,Map<MDFObject,Object>> _lazyObjectFeatures;
    /**
     * To-one features, whose default is always null.
     */
    private Map<String,Map<MDFObject,Object>> _lazyTo1Features;
    /**
     * To-many features, holding the attached List for each artifact.
     */
    private Map<String,Map<MDFObject,List>> _lazyToManyFeatures;

    /**
     * Null until the first listener is added, so removing before that does nothing. A
     * copy-on-write list can be iterated while listeners are added or removed without
     * ConcurrentModificationException; adding the same listener twice stores it twice, and one
     * remove takes out one copy.
     */
    private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;

    /**
     * Filled by registerNewArtifactForMarkerAttributeReset and set back to null by
     * resetMarkerAttributesForNewArtifacts.
     */
    private Set<MDFObject> _newlyCreatedArtifacts = null;
    /**
     * Monitor passed on by the no-argument operationFinished overload.
     */
    private GNullProgressMonitor defaultNullProgressMonitor;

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
    
    // this flag is used to disable an Exception for relative revisions in outermostRoots
    private final MDFOutermostPackageStateThreadLocal _isDisabledExceptionForReuseRelativeRevisionNotAllowed = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

	/**
	 * When true, enlistArtifact neither checks nor registers the UUID, because the put sits behind
	 * the short-circuiting &&. The XMI-ID map is still filled.
	 */
	private boolean _disableUUIDs = false;

    /**
     * Cached evaluator from the metamodel metadata; may stay null when no metadata was configured.
     */
    private IsChangeableEvaluator _isChangeableEvaluator = null;

    /**
     * Kept apart from the evaluator because the evaluator can legitimately be null, so null alone
     * cannot mean "not looked up yet".
     */
    private boolean _isChangeableEvaluatorInitialized = false;
    /**
     * Transactions for this package run through this handler, which is also asked for the current
     * transaction UUID when visitors are registered or removed.
     */
    private OutermostPackageTransactionHandler _transactionHandler = new OutermostPackageTransactionHandler(this);



	/**
	 * Separate lock object rather than the map itself, because clearMDFContainer replaces the map;
	 * locking on the map would leave threads holding different monitors.
	 */
	private final Object _containerTypesSync = new Object();

	/**
	 * Time-slice sensitive map. detachModelReferences sets it to null instead of clearing it.
	 */
	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<>(this,
			new TimeSliceHashMap<>(this, String.class, MContainerType.class));

	/**
	 * Shall reuseable container be supported in this model.
	 * if this switch is set true, it is possible to use reusable containers otherwise not it has to be aktivated.
	 **/
	private boolean _reusableContainerSupport = false;

    /**
     * Knowledge on reusable containers; a shared dummy instance.
     */
    private static final MDFContainerKnowledge _mdfContainerKnowledge = new DummyMDFContainerKnowledge();

    /**
     * Registration of {@link IMDFRefusedActionListener}.
     */
    private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();

    /**
     * Holds all registered {@link IMDFInvalidUndoRedoActionListener}.
     */
    private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<>();
    /**
     * Keeps insertion order and holds no duplicates; it is accessed under a lock on the set
     * itself.
     */
    private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<>();

	/**
	 * ArrayList keeps duplicates, so a listener added twice is notified twice per event.
	 */
	private List<IMDFContextMappingChangedListener> _mdfContextMappingChangedListener = new ArrayList<>();
	
	/**
	 * Instances that lost their types during the current operation. The whole map is replaced with
	 * a new one when the operation finishes.
	 */
	protected MultiValueMap<MDFObjectWrapper, MDFObjectWrapper> _instancesWithLostTypesDuringOperation = new MultiValueMap<MDFObjectWrapper, MDFObjectWrapper>();

	/**
	 * Holds at most one hint per thread; execWithHintForReuseSync refuses to set a second one.
	 */
	private ThreadLocal<MDFReuseSyncHint> _activeReuseSyncHint = new ThreadLocal<>();
    /**
     * A plain field, not a thread local, so it chooses for all threads at once whether
     * access-cache calls go to the per-thread provider or to the shared client provider.
     */
    protected boolean _hasThreadLocalAccessCache = false;
    /**
     * Gives each thread its own cache provider; removeThreadLocals drops the current thread's one.
     */
    private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheProvider();

	/**
	 * Each thread gets its own provider, created by createInitialAccessCacheProvider on that
	 * thread's first get.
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

	/**
	 * Guarded by synchronizing on the set itself in every mdf* accessor.
	 */
	private Set<MDFObject> _readOnlyArtifacts = new HashSet<>();
    /**
     * Keeps at most the ten most recent refused actions, oldest first. Access is synchronized on
     * the list itself.
     */
    private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<MDFRefusedActionEvent>();
    /**
     * Static, so the value is shared by every instance, and each call to initialize() may
     * overwrite it. It stays -1 while the system property is absent.
     */
    private static long LOG_LONGRUNNING_LISTENER = -1;
    /** Name of the flag to discover which listeners takes to long...*/
    private static final String DEBUG_LONGRUNNING_LISTENER = "LogMDFListenerLongerThan";
    /**
     * Bit mask tested with ObjectStatusFlagsUtil.containsFlags. Status-flag changes outside this
     * mask are never enlisted for undo.
     */
    private int _objectStatusFlagConsideredForUndo = GMDObject.FLAG_CHANGED;

    /** Scope handler for customer specific contexts. */
    private IMDFScopeHandler _mdfScopeHandler;

    /** Ownership evaluator service. */
    private IDetailedOwnershipEvaluator _ownershipEvaluator = null;
	/**
	 * When non-null, cleanup releases it through ungetService.
	 */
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
	 * Paare aus Original und Klon für Artefakte, die wegen eines Moves im Kontext
	 * angelegt wurden.
	 */
	private List<Pair<MDFObject, MDFObject>> _artifactsMovedInContext = new ArrayList<>();

	/**
	 * Move-in-context syncs held back until the outermost operation finishes.
	 */
	private List<MoveInContextSync> _movedInContextSyc = new ArrayList<MoveInContextSync>();

	/**
	 * Starts at 1 and is only moved forward, either by getAndIncrementNextFreeNumericID or by
	 * updateNextFreeNumericID.
	 */
	private long _nextFreeNumericID = 1L;
	/**
	 * Holds one artifact set per structured sync service identifier, created on the first change
	 * reported for that identifier.
	 */
	private Map<String, IMDFStructuredSyncCheckerArtifactSet> _structuredSyncArtifactsToCheck = new HashMap<>();
	/**
	 * Stays null until ensureStructuredSyncServices runs. After that it maps each checker's own
	 * identifier to the checker, and a later service with the same identifier replaces the earlier
	 * one.
	 */
	private Map<String, IMDFStructuredSyncChecker> _structuredSyncCheckers = null;

    /**
     * Cached handler; it stays null when the metadata provides none, and getDefaultValue then
     * returns null.
     */
    private IDefaultValueHandler _defaultValueHandler = null;
	/**
	 * Null means the OSGi lookup has not run yet; once set, the set is reused and the lookup never
	 * runs again.
	 */
	private Set<IMContainerStructuredSync> _containerStructuredSync;
    /**
     * Set of all types of containers that have to be checked after an operation finished.
     */
    private Set<MContainerType<? extends MDFObject>> _containerTypesToCheckInOperationFinished = null;
	/**
	 * Null means not yet loaded; once created it is never reloaded, and an empty instance sends
	 * every query to the metadata service.
	 */
	private Properties _domainMetaClassProperties = null;
    /**
     * Created and opened only when the MDF activator exists, so it stays null outside that
     * runtime.
     */
    private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;
    /** A flag to allow reading mdf file settings modifications for test(not for execrtion). */
    public static final String ALLOW_FACTORY_SETTING_MODIFICATION = "allowFactorySettingModification";

    /**
     * Created and opened lazily by ensureCloneRelationService and then kept open for later calls.
     */
    private ServiceTracker<IPostCloneRelationService, IPostCloneRelationService> _cloneRelationService;

	/**
	 * Each tracker is created and opened on its first lookup, then reused.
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
     * Per-thread flags, false by default, read as Booleans by isMarkerAttributeSettingEnabled;
     * each exec() call yields the handle returned by the matching execWith... method.
     */
    private MDFOutermostPackageStateThreadLocal _disableDefaultAttributeMarkerSetting = new MDFOutermostPackageStateThreadLocal(
            Boolean.FALSE);
    /**
     * Per-thread and FALSE by default, independent of the default-attribute marker flag above.
     */
    private MDFOutermostPackageStateThreadLocal _disableChangedMarkerSetting = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    /**
     * Per-thread flag, FALSE by default; isVolatileRelationHandlingEnabled returns its negation.
     */
    private MDFOutermostPackageStateThreadLocal _isExecWithVolatileRelationHandlingDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    
    /**
     * Cache for volatile relations, mapped by their MDFObjects.
     */
    private Map<MDFObject, VolatileRelationCache<? extends MDFObject>> _volatileRelationsCache = new HashMap<>();
    /**
     * Once set by disableTemporaryRoots, addRoot and removeRoot keep at most one root and skip the
     * lock and the counter.
     */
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
	 * Cache for getInterfaceClassForMetaObjectProxyClass. A null from the factory is not a cache
	 * hit, so it is built again next time.
	 */
	private Map<Class<? extends RefClass>, Class<? extends MDFObject>> _metaObjectProxyClass2InterfaceClass = new HashMap<Class<? extends RefClass>, Class<? extends MDFObject>>();
    
    /**
     * ddm instances for all metamodelclasses of this metamodel.<br>
     * stored by their meta class objects.<br>
     * e.g. MDFObject has an entry of the key "MDFObject.class">
     */
    protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<>();

	/**
	 * The meta model of this repository; set once via setMetaModel.
	 */
	private MDFOutermostPackage _metaRepository = null;


	/**
	 * Guards _containerInstances; it is kept separate from _containerTypesSync so the two
	 * registries never block each other.
	 */
	private Object _containerInstancesSync = new Object();
    /**
     * Keys are strings; the explicit class arguments give the time-slice map its runtime types.
     * Access is paired with _containerInstancesSync.
     */
    private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<>(this, new TimeSliceHashMap<>(this, String.class, MContainerInstance.class));
    
    /**
     * Volatile so that the unsynchronized first check in getMDFObjectCreator sees a creator that
     * is fully built by another thread.
     */
    private volatile IMDFObjectCreator _mdfObjectCreator;

	/**
	 * The active result is what ExecutionWithIgnoreCheckInStatesAndLocks delegates its queries to,
	 * and isNestedExecution treats a counter above 1 as a nested scope.
	 */
	IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;

    /**
     * Package-private int starting at 0, with no atomic or volatile guarantees.
     */
    int _ignoreCheckInStatedAndLocksResultCounter = 0;
    
    /**
     * Per-thread flag, false by default, switched on for a scope by
     * execWithEnabledDynamicLoadForInvisProxyResolve.
     */
    ThreadLocal<Boolean> _forceDynamicLoad = new BooleanThreadLocal(Boolean.FALSE);
    
    /**
     * Non-null while a scope from execWithIgnoreDisabledReuseByBranching is open. Closing that
     * scope sets it back to null.
     */
    IgnoreDisabledReuseByBranching _ignoreDisabledReuseByBranching = null;
    
    /** Flag to disable richtext db checkpoints. */
    private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(Boolean.FALSE);
	/** Disables the movement of existing files on objectUUID overrides */
	private final MDFOutermostPackageStateThreadLocal _movingOfFileOnUuidChangeDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

	/**
	 * Registered visitors keyed by delta id; changes are staged in the pending collections and
	 * only applied by stopDeltaModelTransaction while holding _deltamodelTransactionSync.
	 */
	private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
    /**
     * Collects registrations and removals requested with transaction membership while a
     * transaction is open, instead of touching _deltamodelMap.
     */
    private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
   
   /**
    * A List containing branch uuids for queued deregistrations of deltamodels.
    */
   private List<String> _pendingDeltamodelDeregistrations;
    /**
     * Single lock for the visitor map, both pending collections and the iteration flag.
     */
    private Object _deltamodelTransactionSync = new Object();
   
   /** Map containing the moved uuids in the case of an object is replaced by a reusableMember of a reuserevision */
   private Map<String, ComposedUUID> _illegalReusageUUIDs2OldVersionObjectUUID = new HashMap<>();
   /**
    * Maps one string to another, unlike the map above, which maps to ComposedUUID values.
    */
   private Map<String,String> _morphedUUIDsForNewVersionObjects = new HashMap<>();

	/**
	 * Null until the getter creates it lazily or one of the setters assigns it.
	 */
	private File _richTextWorkspaceDirectory;

	/**
	 * A copy-on-write set lets notifyGMDObjectFlagChanged iterate a snapshot while listeners are
	 * added or removed on other threads, without a ConcurrentModificationException.
	 */
	private Set<IFlagChangeListener> _flagChangeListeners = new CopyOnWriteArraySet<>();
	
	/**
	 * Null until the first setCachedIsNewestRevision call. The flush method drops the whole map by
	 * setting it back to null.
	 */
	private Map<MDFReuseUnit, Boolean> _cachedIsNewestRevisionOfReuseUnit;
	/** Synchronisation for _cachedIsNewestRevisionOfReuseUnit */
	private Object _cachedIsNewestRevisionOfReuseUnitSync = new Object();
    /**
     * True while iterateOverModelChangeVisitors runs, so direct map changes can be checked against
     * it.
     */
    private boolean _iteratesOverDeltamodelMap;
    /**
     * Guarded by synchronizing on the list itself while its listeners are called.
     */
    private List<MDFSyncContextOnlyListener> _syncContextOnlyListeners = new ArrayList<MDFSyncContextOnlyListener>();

	/**
	 * Per-thread flags that default to FALSE; callers read them by casting the stored value to
	 * Boolean.
	 */
	private final MDFOutermostPackageStateThreadLocal _fileAnalysisDisabled = new MDFOutermostPackageStateThreadLocal(
			Boolean.FALSE);
   
   /** 
    * This flag describes is this package temporary outer most or not
    */
   private boolean _temporaryOutermost = false;

    /**
     * Both per-thread flags start as Boolean.FALSE, so flushing and cleanup of rich texts are
     * enabled unless a thread sets them.
     */
    private final MDFOutermostPackageStateThreadLocal _flushingRichTextsDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);

	private final MDFOutermostPackageStateThreadLocal _richTextsCleanupDisabled = new MDFOutermostPackageStateThreadLocal(
			Boolean.FALSE);

    /** The currently supported serialization format version */
    private static long SERIALIZATION_FORMAT_VERSION = 12;

    /**
     * The casts assume the proxy's inner map is a TimeSliceSensitiveMap whose wrapped collection
     * is the FilteredMap built above. If that layering changes, this throws ClassCastException.
     */
    public void setUUIDMapConrolFlag(int flag, boolean active) {
        ((FilteredMap<?, ?>)
                ((TimeSliceSensitiveMap<?, ?>)_uuid2element.getInnerMap()).getWrappedCollection()
            ).setMapConrolFlag(flag, active);
    }

    protected Set<String> _nsURIs;

    /**
     * Set by configure and passed to the AuthorityProviderFilter in initTrackers.
     */
    private IMetamodelIdentifier _metamodelIdentifier;

    /**
     * Set by configure; decides whether an authority provider is mandatory and supplies the
     * isChangeable evaluator.
     */
    private IMDFMetamodelMetadata _metaData;

    /**
     * Same parsing as DELAYED_CHECKOUT. The default is "true", so the evaluation stays on unless
     * the property says otherwise.
     */
    private static final boolean IS_CHANGEABLE_EVALUATION = Boolean.valueOf(System.getProperty("evaluateMDFIsChangeable", "true"));

    private Map<MDFTag, Map<MDFObject, List<String>>> _autoValue2MDFObjectsAutoValueAttribute = null;

    /**
     * Built once per instance by ensureAutoValueSettersInitialized and not replaced afterwards.
     */
    private Set<IMDFAutoValueSetter> _autoValueSetters;

    /** The handler of time slice operations */
    private MDFTimeSliceHandler _timeSliceHandler = null;

    /**
     * Stays null until configure runs with an MDF activator present; getAuthorityProvider handles
     * that null.
     */
    private ServiceTracker<IAuthorityProvider, IAuthorityProvider> _authorityTracker;

    /**
     * Defaults to false. Only the exact text "true", in any letter case, enables it.
     */
    protected static final boolean NO_DEFAULT_VALUE_SERVICE = Boolean.valueOf(System.getProperty("noDefaultValueService", "false"));

    /**
     * Needs _metaData to be set before it is called, since the lookup goes straight through it.
     */
    public IFeatureChangeCallback getModelChangeStrategyForID(String modelChangeStrategyID) {
        return _metaData.getCallbackForStrategyID( modelChangeStrategyID );
    }

    /**
     * Created on first use from the current _isRightsManagementInitiallyEnabled, then reused for
     * every later call.
     */
    private ThreadLocal<Boolean> getIsRightsManagementActiveThreadLocal() {
        if ( _isRightsManagementActive==null)
            _isRightsManagementActive = new BooleanThreadLocal(_isRightsManagementInitiallyEnabled);
        return _isRightsManagementActive;
    }

    // Lazy features: only values that differ from the default are stored
    public void setLazyFeature(String feature, MDFObject artifact, boolean value, boolean defaultValue) {
        // Trace: with no byte map yet, set(f, a, true, false) creates the outer map and f's map
        // and stores 1. A later set(f, a, false, false) takes the last branch and removes a.
        TObjectByteMap<MDFObject> artifactMap = null;
        if (_lazyByteFeatures == null) {
            // A default value is never stored, so the outer map is not created just to record it.
            if (value == defaultValue)
                return;
            _lazyByteFeatures = new THashMap();
            artifactMap = new TObjectByteHashMap();
            _lazyByteFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value ? (byte)1 : (byte)0);
            return;
        }
        artifactMap = _lazyByteFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectByteHashMap();
            _lazyByteFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value ? (byte)1 : (byte)0);
            return;
        }
        // Removing instead of writing the default keeps the map holding only non-default entries.
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value ? (byte)1 : (byte)0);
    }

    /**
     * If no byte map exists, or the feature has never held a non-default value, the caller's
     * default comes back unchanged.
     */
    public boolean getLazyFeature(String feature, MDFObject artifact, boolean defaultValue) {
        if (_lazyByteFeatures == null)
            return defaultValue;
        TObjectByteMap<MDFObject> artifactMap = _lazyByteFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        // Any nonzero stored byte reads as true, matching the 1 written for true by the setter.
        if (artifactMap.get(artifact) != 0)
            return true;
        return false;
    }

    /**
     * Same three-step logic as the boolean variant: create lazily, skip defaults, and remove on
     * reset. The byte is stored as given.
     */
    public void setLazyFeature(String feature, MDFObject artifact, byte value, byte defaultValue) {
        TObjectByteMap<MDFObject> artifactMap = null;
        if (_lazyByteFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyByteFeatures = new THashMap();
            artifactMap = new TObjectByteHashMap();
            _lazyByteFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = _lazyByteFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectByteHashMap();
            _lazyByteFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Reads the shared byte map, so a feature written through the boolean setter reads here as 1
     * or 0.
     */
    public byte getLazyFeature(String feature, MDFObject artifact, byte defaultValue) {
        if (_lazyByteFeatures == null)
            return defaultValue;
        TObjectByteMap<MDFObject> artifactMap = _lazyByteFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Works like the byte variant but on _lazyShortFeatures, creating the outer and per-feature
     * maps on the first non-default write.
     */
    public void setLazyFeature(String feature, MDFObject artifact, short value, short defaultValue) {
        TObjectShortMap<MDFObject> artifactMap = null;
        if (_lazyShortFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyShortFeatures = new THashMap();
            artifactMap = new TObjectShortHashMap();
            _lazyShortFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = _lazyShortFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectShortHashMap();
            _lazyShortFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the caller's default only while the outer map or the feature's map is absent.
     */
    public short getLazyFeature(String feature, MDFObject artifact, short defaultValue) {
        if (_lazyShortFeatures == null)
            return defaultValue;
        TObjectShortMap<MDFObject> artifactMap = _lazyShortFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Works like the byte variant, storing into a TObjectIntHashMap per feature.
     */
    public void setLazyFeature(String feature, MDFObject artifact, int value, int defaultValue) {
        TObjectIntMap<MDFObject> artifactMap = null;
        if (_lazyIntFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyIntFeatures = new THashMap();
            artifactMap = new TObjectIntHashMap();
            _lazyIntFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = _lazyIntFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectIntHashMap();
            _lazyIntFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the default when nothing has yet been stored for this feature.
     */
    public int getLazyFeature(String feature, MDFObject artifact, int defaultValue) {
        if (_lazyIntFeatures == null)
            return defaultValue;
        TObjectIntMap<MDFObject> artifactMap = _lazyIntFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Works like the byte variant but on long values.
     */
    public void setLazyFeature(String feature, MDFObject artifact, long value, long defaultValue) {
        TObjectLongMap<MDFObject> artifactMap = null;
        if (_lazyLongFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyLongFeatures = new THashMap();
            artifactMap = new TObjectLongHashMap();
            _lazyLongFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = _lazyLongFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectLongHashMap();
            _lazyLongFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the default when no long map exists or the feature has no map.
     */
    public long getLazyFeature(String feature, MDFObject artifact, long defaultValue) {
        if (_lazyLongFeatures == null)
            return defaultValue;
        TObjectLongMap<MDFObject> artifactMap = _lazyLongFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Compares the values with ==, so for example -0.0f and 0.0f count as equal and NaN never
     * equals the default, which means a NaN value is always stored.
     */
    public void setLazyFeature(String feature, MDFObject artifact, float value, float defaultValue) {
        TObjectFloatMap<MDFObject> artifactMap = null;
        if (_lazyFloatFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyFloatFeatures = new THashMap();
            artifactMap = new TObjectFloatHashMap();
            _lazyFloatFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = _lazyFloatFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectFloatHashMap();
            _lazyFloatFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the default when no float map exists or the feature has no map.
     */
    public float getLazyFeature(String feature, MDFObject artifact, float defaultValue) {
        if (_lazyFloatFeatures == null)
            return defaultValue;
        TObjectFloatMap<MDFObject> artifactMap = _lazyFloatFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * Has the same == comparison rules as the float variant: NaN is always stored, and signed
     * zeros count as equal.
     */
    public void setLazyFeature(String feature, MDFObject artifact, double value, double defaultValue) {
        TObjectDoubleMap<MDFObject> artifactMap = null;
        if (_lazyDoubleFeatures == null) {
            if (value == defaultValue)
                return;
            _lazyDoubleFeatures = new THashMap();
            artifactMap = new TObjectDoubleHashMap();
            _lazyDoubleFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        artifactMap = _lazyDoubleFeatures.get(feature);
        if (artifactMap == null) {
            if (value == defaultValue)
                return;
            artifactMap = new TObjectDoubleHashMap();
            _lazyDoubleFeatures.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
    }

    /**
     * Returns the default when no double map exists or the feature has no map.
     */
    public double getLazyFeature(String feature, MDFObject artifact, double defaultValue) {
        if (_lazyDoubleFeatures == null)
            return defaultValue;
        TObjectDoubleMap<MDFObject> artifactMap = _lazyDoubleFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * The helper may create the outer map, so its result must be assigned back to the field.
     */
    public void setLazyFeature(String feature, MDFObject artifact, Object value, Object defaultValue) {
        _lazyObjectFeatures = setLazyObjectOrArtifactFeature(_lazyObjectFeatures, feature, artifact, value, defaultValue);
    }

    /**
     * This hook is called once for each feature, when that feature's first non-default value is
     * stored. Here the feature name is ignored and every feature gets a time-slice-aware map,
     * unlike the Trove maps used for primitives. Subclasses can override it to choose a map per
     * feature.
     */
    protected <T_ValueType> Map<MDFObject, T_ValueType> createLazyObjectOrArtifactFeatureMap(String feature) {
        return new TimeSliceSensitiveMap(this, new TimeSliceHashMap(this, MDFObject.class, Object.class));
    }

    /**
     * Values are compared with ==, not equals. A value that is equal to the default but a
     * different instance is therefore stored rather than dropped.
     */
    private <T_ValueType> Map<String,Map<MDFObject,T_ValueType>> setLazyObjectOrArtifactFeature(Map<String,Map<MDFObject,T_ValueType>> lazyFeature, String feature, MDFObject artifact, T_ValueType value, T_ValueType defaultValue) {
        Map<String,Map<MDFObject,T_ValueType>> result = lazyFeature;
        Map<MDFObject,T_ValueType> artifactMap = null;
        if (result == null) {
            // Returning null leaves the caller's field null. For example, detaching when no
            // to-many feature was ever attached changes nothing.
            if (value == defaultValue)
                return null;
            result = new THashMap();
            artifactMap = createLazyObjectOrArtifactFeatureMap(feature);
            result.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return result;
        }
        artifactMap = result.get(feature);
        if (artifactMap == null) {
            // With a null default, storing null for a feature that has no map yet is a no-op.
            if (value == defaultValue)
                return result;
            artifactMap = createLazyObjectOrArtifactFeatureMap(feature);
            result.put(feature, artifactMap);
            artifactMap.put(artifact, value);
            return result;
        }
        if (value == defaultValue)
            artifactMap.remove(artifact);
        else
            artifactMap.put(artifact, value);
        // Returns the same outer map instance it was given unless the outer map had to be created.
        return result;
    }

    public Object getLazyFeature(String feature, MDFObject artifact, Object defaultValue) {
        return getLazyObjectOrArtifactFeature(_lazyObjectFeatures, feature, artifact, defaultValue);
    }

    /**
     * Static and stateless: it reads whichever outer map the public accessor passes in.
     */
    private static <T_ValueType> T_ValueType getLazyObjectOrArtifactFeature(Map<String,Map<MDFObject,T_ValueType>> lazyFeatures, String feature, MDFObject artifact, T_ValueType defaultValue) {
        if (lazyFeatures == null)
            return defaultValue;
        Map<MDFObject,T_ValueType> artifactMap = lazyFeatures.get(feature);
        if (artifactMap == null)
            return defaultValue;
        return artifactMap.get(artifact);
    }

    /**
     * For to-one features null is the default, so setting null removes the artifact's entry
     * instead of storing null.
     */
    public void setLazyFeature(String feature, MDFObject artifact, Object value) {
        _lazyTo1Features = setLazyObjectOrArtifactFeature(_lazyTo1Features, feature, artifact, value, null);
    }

    /**
     * Returns null when nothing has been stored for the artifact.
     */
    public Object getLazyFeature(String feature, MDFObject artifact) {
        return getLazyObjectOrArtifactFeature(_lazyTo1Features, feature, artifact, null);
    }

    @SuppressFBWarnings(value = "BC_BAD_CAST_TO_ABSTRACT_COLLECTION",
            justification = "will be corrected in 9.0; adaption of code generator required: call this method with List")
    public void attachLazyFeature(String feature, MDFObject artifact, Collection<?> featureList) {
        // A non-null collection that is not a List fails this cast with ClassCastException.
        _lazyToManyFeatures = setLazyObjectOrArtifactFeature(_lazyToManyFeatures, feature, artifact, (List)featureList, null);
    }

    /**
     * Passing null both as the value and as the default removes the artifact's list. If no to-many
     * map exists, nothing changes.
     */
    public void detachLazyFeature(String feature, MDFObject artifact) {
        _lazyToManyFeatures = setLazyObjectOrArtifactFeature(_lazyToManyFeatures, feature, artifact, null, null);
    }

    @SuppressWarnings("unchecked")
    public List getLazyValueOfMultiFeature(String feature, MDFObject artifact) {
        return getLazyObjectOrArtifactFeature(_lazyToManyFeatures, feature, artifact, null);
    }

    @SuppressWarnings("unchecked")
    public List getLazyFeature(MDFObject artifact, boolean isOppositeTypeOf, int collectionId,
                               String roleName, int oppositeCollectionId, String oppositeRoleName,
                               boolean isUnique, boolean containsChildren) {
        // The role name is used as the lazy feature key, so the list has to be attached under the
        // same role name.
        List list = getLazyValueOfMultiFeature(roleName, artifact);
        // The wrapper is not stored, so each call without an attached list returns a new wrapper.
        // The cast requires the artifact to be an MDFObjectImpl.
        if (list == null)
            return new MDFRestrictedFeatureListWrapper((MDFObjectImpl) artifact,
                    isOppositeTypeOf, collectionId, roleName, oppositeCollectionId, oppositeRoleName, isUnique,
                    containsChildren);
        return list;
    }

    /**
     * Returns a dummy provider by default. Subclasses override this to supply real access caching.
     */
    protected IAccessCacheProvider createInitialAccessCacheProvider() {
        return new IAccessCacheProvider.DummyAccessCacheProvider();
    }

    /**
     * initialize() runs after all field initializers and the UUID map setup.
     */
    protected MDFOutermostPackageImpl() {
        initialize();
    }

    /**
     * Only the superclass receives r. The lazy feature maps and thread-locals declared here start
     * out fresh rather than copied.
     */
    protected MDFOutermostPackageImpl(MDFOutermostPackageImpl r) {
        super(r);
        initialize();
    }

    /**
     * Initializes the services, checkers and the recording of refused actions
     */
    protected void initialize() {
        // getElementsByUUID passes this monitor to the dynamic-load service, so it must exist
        // before any bulk UUID lookup.
        defaultNullProgressMonitor = new GNullProgressMonitor();
        // The evaluator lookup filters on getMetaModelName(), so the meta-model name must already
        // be available when initialize() runs.
        initializeOwnershipEvaluator();
        _mdfScopeHandler = new MDFClientScopeHandler(this);

        _deltamodelMap = new HashMap<String, IModelChangeVisitor<Object>>();
        _pendingDeltamodelDeregistrations = new ArrayList<String>();
        _pendingDeltamodelRegistrations = new HashMap<String, IModelChangeVisitor<Object>>();

        // A value such as "250" becomes 250. A value that cannot be parsed is logged, and the
        // static field keeps whatever value it already had.
        String longrunning = System.getProperty("LogMDFListenerLongerThan");
        if (longrunning != null) {
            try {
                LOG_LONGRUNNING_LISTENER = Long.parseLong(longrunning);
            } catch (NumberFormatException e) {
                Log.logException("The value ''{0}'' for the property ''{1}'' has to be Long!", e, longrunning,
                        "LogMDFListenerLongerThan");
                // leave LOG_LONGRUNNING_LISTENER at -1;
            }
        }
        // Without an activator there is no bundle context to track services from, so the tracker
        // is skipped.
        if (MDFActivator.getDefault() != null) {
            // Start tracking the IModalContextSynchronizer
            modalContextTracker = new ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer>(MDFActivator
                    .getDefault().getBundle().getBundleContext(), IModalContextSynchronizer.class, null);
            modalContextTracker.open();
        }
        // Both checkers are built once per package here and held for the package's lifetime.
        _relationAccessChecker = RelationAccessChecker.build(this);
        _nearestCommonParentForCheckoutChecker = new NearestCommonParentForCheckoutChecker();

        // keeps the last ten refused actions
        IMDFRefusedActionListener debugListener = new IMDFRefusedActionListener() {

            // When an 11th event arrives, the list grows to 11 and the loop removes the oldest
            // entry, bringing it back to 10.
            private void collectEvent(MDFRefusedActionEvent action) {
                synchronized (_lastActionRefusedEvents) {
                    _lastActionRefusedEvents.add(action);
                    while (_lastActionRefusedEvents.size() > 10) {
                        _lastActionRefusedEvents.removeFirst();
                    }
                }
            }

            @Override
            public void refusedObjectChange(MDFRefusedObjectChangeAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedObjectAccess(MDFRefusedObjectAccessAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedMetaClassChange(MDFRefusedMetaClassChangeAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedMetaClassAccess(MDFRefusedMetaClassAccessAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedFeatureChange(MDFRefusedFeatureChangeAction action, RefuseReason reason) {
                collectEvent(action);
            }

            @Override
            public void refusedFeatureAccess(MDFRefusedFeatureAccessAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedDueReadOnly(MDFRefusedReadOnlyAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedDueMissingLock(MDFRefusedMissingLockAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedDueMissingSharedLock(MDFRefusedMissingSharedLockAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedDueAlreadyDeleted(MDFRefusedAlreadyDeletedAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedDueNoDynamicLoadInOffline(MDFRefusedNoDynamicLoadInOfflineAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedObjectAccess(MDFRefusedObjectProxyAccessAction action) {
                collectEvent(action);
            }

            // Returning false means refusals raised on any thread are recorded, not only those on
            // the thread that registered the listener.
            @Override
            public boolean monitorCallingThreadOnly() {
                return false;
            }

            @Override
            public void refusedCreationAccess(MDFRefusedCreationAccessAction action) {
                collectEvent(action);
            }

            @Override
            public void refusedDueToDisabledDynamicLoad(MDFRefusedDisabledDynamicLoadAction action) {
                collectEvent(action);
            }

			@Override
			public void refusedDueToReadOnlyAttribute(MDFRefusedReadOnlyAttributeAction action) {
                collectEvent(action);
			}

        };
        // The listener is registered last, after all fields it depends on have been set up.
        addMDFRefusedActionListener(debugListener);
    }

    /**
     * Asks for one service reference whose "metaModelName" property equals this package's
     * meta-model name. The evaluator stays null when there is no activator, no matching reference,
     * or getService returns null.
     */
    private void initializeOwnershipEvaluator() {
        final String metaModelName = getMetaModelName();
        if (MDFActivator.getDefault() != null) {
            _ownershipEvaluatorServiceReference = OSGIServiceUtil.getSingleServiceReference(MDFActivator.getDefault()
                    .getBundle().getBundleContext(), IDetailedOwnershipEvaluator.class, "metaModelName", metaModelName);
            if (_ownershipEvaluatorServiceReference != null) {
                BundleContext ctx = MDFActivator.getDefault().getBundle().getBundleContext();
                IDetailedOwnershipEvaluator e = ctx.getService(_ownershipEvaluatorServiceReference);
                if (e != null) {
                    _ownershipEvaluator = e;
                }
            }
        }
    }

    /**
     * May return null when initializeOwnershipEvaluator found no matching service.
     */
    @Override
    public IDetailedOwnershipEvaluator getOwnershipEvaluator() {
        return _ownershipEvaluator;
    }

    /**
     * Sets the event-handling policy; collected events are dropped when switching to disabled.
     */
    @Override
    public final void setEventPolicy(MDFOutermostPackage.EVENT_POLICY eventPolicy) {
        // Collected events are discarded only on a change from an enabled policy to DISABLED.
        // Setting DISABLED again, or switching between enabled policies, keeps them.
        if (_eventPolicy != MDFOutermostPackage.EVENT_POLICY.DISABLED
                && eventPolicy == MDFOutermostPackage.EVENT_POLICY.DISABLED) {
            if (_events.size() != 0) {
                _events = new ArrayList<MDFFeatureEvent>();

            }
        }
        this._eventPolicy = eventPolicy;
    }

    /**
     * Returns the event-handling policy
     */
    @Override
    public final MDFOutermostPackage.EVENT_POLICY getEventPolicy() {
        return _eventPolicy;
    }

    /**
     * Returns the set of root objects
     */
    @Override
    public final Set<MDFObject> getRoots() {
        // Copies the roots while holding the lock, so later changes to the roots do not show up in
        // the returned set. The copy is also wrapped as unmodifiable.
        synchronized (_rootsSync) {
            Set<MDFObject> rootCopy = new HashSet<MDFObject>(_roots);
            return new UnmodifiableSet<MDFObject>(rootCopy);
        }
    }

    /**
     * Returns the single root object
     */
    @Override
    public final MDFObject getRoot() {
        synchronized (_rootsSync) {
            // An empty set and a set with two or more roots both throw. The message lists the
            // roots in the format built by getMultipleRootsInfo.
            if (_roots.size() != 1) {
                throw new MDFRuntimeException("The roots collection of the outermost package "
                        + "does not contain exactly one root element! " + getMultipleRootsInfo(_roots));
            }
            return _roots.iterator().next();
        }
    }

    /**
     * Returns an informal text for the specified roots set
     */
    public static String getMultipleRootsInfo(Set<MDFObject> roots) {
        // For two roots the text reads " size: 2 objects: " followed by "type; uuid: u; xmiid: x -
        // " for each root. An empty set gives " size: 0 objects: ".
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(" size: ");
        sbuf.append(roots.size());
        sbuf.append(" objects: ");
        for (MDFObject root : roots) {
            String type = root.mdfGetQualifiedType();
            sbuf.append(type);
            sbuf.append("; uuid: ");
            sbuf.append(root.getUUID());
            sbuf.append("; xmiid: ");
            sbuf.append(root.getXMIID());
            sbuf.append(" - ");
        }

        return sbuf.toString();
    }

    /**
     * Returns the element with given UUID
     *
     * @see MDFOutermostPackage#getElementByUUID(java.lang.String)
     */
    @Override
    public final MDFObject getElementByUUID(String uuid) {
        // When UUIDs are disabled, the argument is looked up as an XMI id instead.
        if (areUUIDsDisabled()) {
            return getElementByXmiId(uuid);
        } else {
            return getUUID2MDFObject().get(uuid);
        }
    }

    @Override
    public final Set<MDFObject> getElementsByUUID(Collection<String> uuids) {
        // Duplicate UUIDs collapse into one entry in the result set, and ids that cannot be found
        // are left out silently. So three ids with one unknown yield at most two objects.
        Set<MDFObject> mdfObjects = new HashSet<MDFObject>();
        if (isDynamicLoadEnabled()) {
            Set<String> elements2Load = new HashSet<String>();
            for (String uuid : uuids) {
                MDFObject mdfObject = getLoadedUUID2MDFObject().get(uuid);
                // If an object is not loaded and there is no dynamic-load service, the UUID is
                // skipped rather than queued for loading.
                if (mdfObject == null && getDB().getDynamicLoadService() != null) {
                    elements2Load.add(uuid);
                } else if (mdfObject != null) {
                    mdfObjects.add(mdfObject);
                }
            }
            if (!elements2Load.isEmpty() && getDB().getDynamicLoadService() != null) {
                // All missing UUIDs go into a single load request instead of one load per id.
                getDB().getDynamicLoadService().loadObjects(
                        new LoadRequest(null, elements2Load, Collections.<String> emptyList(), 0,
                                StrategyHint.LoadObjects, false, false, false), defaultNullProgressMonitor);
            }

            // now we have the objects loaded, so these should not fail
            for (String uuid : elements2Load) {
                MDFObject mdfObject = getLoadedUUID2MDFObject().get(uuid);
                if (mdfObject != null) {
                    mdfObjects.add(mdfObject);
                }
            }
            return mdfObjects;

        } else {
            // Without dynamic loading, the UUID map is queried directly for each id.
            for (String uuid : uuids) {
                MDFObject mdfObject = _uuid2element.get(uuid);
                if (mdfObject != null) {
                    mdfObjects.add(mdfObject);
                }
            }
            return mdfObjects;
        }
    }

    /**
     * @see MDFOutermostPackage#getReusesByUUID(java.lang.String)
     */
    @Override
    public Set<MDFObject> getReusesByUUID(String rootVersionUUID) {
        // Uses the same UUID both to find the root container and as the version UUID.
        return getReusesByUUID(rootVersionUUID, rootVersionUUID);
    }

    /**
     * @see MDFOutermostPackage#getReusesByUUID(java.lang.String, java.lang.String)
     */
    @Override
    public Set<MDFObject> getReusesByUUID(String rootVersionUUID, String versionUUID) {
        Set<MDFObject> elementsOfSameTypeUUID = null;
        // If no reusable container matches the root UUID, an empty immutable set is returned
        // before anything is parsed.
        MContainerType<?> rootContainerByUUID = getReusableContainerByUUID(rootVersionUUID);
        if (rootContainerByUUID == null) {
            return Collections.emptySet();
        }
        Collection<?> mdfGetInstances = rootContainerByUUID.mdfGetInstances();
        elementsOfSameTypeUUID = new HashSet<MDFObject>();

        // Only the object part of the parsed composed UUID is used to find the element in each
        // instance.
        ComposedUUID parsedVersionUUID = ComposedUUIDParser.parseComposedUUID(versionUUID);

        for (Object object : mdfGetInstances) {
            // Every instance of the container type is cast to MContainerInstance. An instance of
            // any other type would throw ClassCastException.
            MContainerInstance<?> instance = (MContainerInstance<?>) object;

            // ask a reuse for a specific type
            MDFObject elementByUUID = instance.mdfGetElementByTypeUUID(parsedVersionUUID.getObjectUUID());
            if (elementByUUID != null) {
                elementsOfSameTypeUUID.add(elementByUUID);
            }
        }

        return elementsOfSameTypeUUID;
    }

    /**
     * Returns the element with given XML id
     *
     * @see MDFOutermostPackage#getElementByXmiId(java.lang.String)
     */
    @Override
    public final MDFObject getElementByXmiId(String xmiId) {
        return getXMIID2MDFObject().get(xmiId);
    }

    @Override
    public final Set<MDFObject> getElementsByXMIID(Collection<String> xmiids) {
        Set<MDFObject> mdfObjects = new HashSet<MDFObject>();
        if (isDynamicLoadEnabled()) {
            // Unloaded XMI ids are gathered as proxies. An existing MDFObjectProxy is reused when
            // getProxy returns one; otherwise a temporary proxy with a null first argument is
            // created and marked in scope.
            Set<MDFObjectProxy> elements2Load = new HashSet<MDFObjectProxy>();
            for (String xmiid : xmiids) {
                MDFObject mdfObject = _xmiid2element.getLoadedMap().get(xmiid);
                if (mdfObject == null && getDB().getDynamicLoadService() != null) {
                    AbstractMDFObjectProxy proxy = getProxy(xmiid);
                    if (proxy instanceof MDFObjectProxy) {
                        elements2Load.add((MDFObjectProxy) proxy);
                    } else {
                        MDFObjectProxy temporaryObjectXmiProxy = new MDFObjectProxy(null, xmiid);
                        temporaryObjectXmiProxy.setInScope(true);
                        elements2Load.add(temporaryObjectXmiProxy);
                    }
                } else if (mdfObject != null) {
                    mdfObjects.add(mdfObject);
                }
            }
            if (!elements2Load.isEmpty() && getDB().getDynamicLoadService() != null) {
                // All proxies are loaded in one call to the dynamic-load service.
                getDB().getDynamicLoadService().loadMDFObjectProxies(null,
                        elements2Load.toArray(new MDFObjectProxy[elements2Load.size()]));
            }

            // now we have the objects loaded, so these should not fail
            for (MDFObjectProxy mdfObjectProxy : elements2Load) {
                // Each proxy is resolved again through its XMI id against the loaded map. Ids
                // still unloaded are omitted from the result.
                MDFObject mdfObject = _xmiid2element.getLoadedMap().get(mdfObjectProxy.getXmiid());
                if (mdfObject != null) {
                    mdfObjects.add(mdfObject);
                }
            }
            return mdfObjects;

        } else {
            for (String xmiid : xmiids) {
                MDFObject mdfObject = _xmiid2element.get(xmiid);
                if (mdfObject != null) {
                    mdfObjects.add(mdfObject);
                }
            }
            return mdfObjects;
        }
    }

    /**
     * Returns the XMI id/element map
     */
    @Override
    public Map<String, MDFObject> getXMIID2MDFObject() {
        // Returns a new read-only UnmodifableMap wrapper around the internal map on every call.
        return new UnmodifableMap<String, MDFObject>(_xmiid2element);
    }

    /**
     * Returns the UUID/element map
     *
     * @see MDFOutermostPackage#getUUID2MDFObject()
     */
    @Override
    public Map<String, MDFObject> getUUID2MDFObject() {
        // When UUIDs are disabled, the XMI id map stands in for the UUID map.
        if (areUUIDsDisabled()) {
            return getXMIID2MDFObject();
        } else {
            return new UnmodifableMap<String, MDFObject>(_uuid2element);
        }
    }

    @Override
    public int getEstimatedSizeOfModel() {
        // The estimate always comes from the UUID map, even when UUIDs are disabled.
        return _uuid2element.getEstimatedSize();
    }

    /**
     * set new UndoManager. Only one Undomanager is allowed per outermost-package.
     *
     * @see ru.jallezo.mdf.ext.MDFOutermostPackage#addUndoManager(ru.jallezo.mdf.ext.undo.MDFUndoManager)
     */
    @Override
    public final void addUndoManager(MDFUndoManager um) throws TooManyListenersException {
        // Registering the same manager again, or passing null, is accepted; null clears the
        // current manager. A different manager while one is set throws, and the current one is
        // kept.
        if (um != null && _undoManager != null && !um.equals(_undoManager)) {
            throw new TooManyListenersException("only one undo manager is allowed");
        }
        this._undoManager = um;
    }

    /**
     * remove specified Undomanager. Only updates if specified manager is the cached one.
     *
     * @see ru.jallezo.mdf.ext.MDFOutermostPackage#removeUndoManager(ru.jallezo.mdf.ext.undo.MDFUndoManager)
     */
    @Override
    public final void removeUndoManager(MDFUndoManager um) {
        // Compares by identity, while addUndoManager uses equals. On a mismatch the current
        // manager is kept, and an error is logged with a stack dump. Passing null while none is
        // set matches and changes nothing.
        if (um == _undoManager) {
            this._undoManager = null;
        } else {
            Log.errorMessage("unable to remove undo-manager as it does not match the currently assigned one");
            Thread.dumpStack();
        }
    }

    /**
     * @see ru.jallezo.mdf.ext.MDFOutermostPackage#getUndoManager()
     */
    @Override
    public final MDFUndoManager getUndoManager() {
        return _undoManager;
    }

    /**
     * Handle returned by the execWith... methods; it adds nothing to ISafeAutoCloseable and is
     * used in try-with-resources blocks, as resetMarkerAttributesForNewArtifacts does, so close
     * runs when the block is left, even by an exception.
     */
    public interface MDFAutoCloseable extends ISafeAutoCloseable {
}

    /**
     * Flushes the internal list of events to the external listeners.
     */
    public final void flushEvents(IProgressMonitor monitor)
    {
        // Loops because listeners may queue new artifacts while being notified. Each list is
        // swapped out before the calls, so additions go to the fresh lists and the loop repeats
        // until both are empty. Every listener receives both lists, even when one of them is
        // empty.
        while (!_syncContextOnlyArtifacts.isEmpty() || !_artifactsMovedInContext.isEmpty())
        {
            List<MDFObject> syncContextOnly = _syncContextOnlyArtifacts;
            _syncContextOnlyArtifacts = new ArrayList<MDFObject>();

            List<Pair<MDFObject, MDFObject>> artifactsMovedInContext = _artifactsMovedInContext;
            _artifactsMovedInContext = new ArrayList<Pair<MDFObject, MDFObject>>();

			// The lock is held during the listener calls, so this listener list cannot be changed
			// by another thread that synchronizes on it.
			synchronized (_syncContextOnlyListeners)
			{
				for (MDFSyncContextOnlyListener syncContextOnlyListener : _syncContextOnlyListeners)
				{
					syncContextOnlyListener.contextOnlySyncOccured(syncContextOnly);
					syncContextOnlyListener.moveInContext(artifactsMovedInContext);
				}
			}
        }
        // Repeats until no event is queued, because listeners can fire further events that collect
        // in the new _events list.
        while(_events.size() != 0)
        {
            List<MDFFeatureEvent> old = _events;
            _events = new ArrayList<MDFFeatureEvent>();
            // The batch size drives both the summarizable thresholds and the progress scaling
            // below.
            int eventCount = old.size();

			List<MDFSummarizableFeatureListener> remainingSummarizableListenerList;
			MDFUndoManager undoManager = getUndoManager();
			// During undo or redo, summarizable listeners see the batch in full read-only mode.
			if ((undoManager != null) && (undoManager.isUndoing() || undoManager.isRedoing()))
			{
				try (MDFAutoCloseable readOnlyMode = execWithFullReadOnlyMode())
				{
					// Returns the listeners that took neither a summary count nor the whole list;
					// they receive the events one at a time in the loop below.
					remainingSummarizableListenerList = fireSummarizedEvents(eventCount, old);
				}
			}
			else
				remainingSummarizableListenerList = fireSummarizedEvents(eventCount, old);

            // Always true here, since the loop only runs on a non-empty list.
            if (eventCount > 0)
            {
                // Keeps progress at about 100 ticks or fewer. With 250 events, divisor is 2 and
                // eventCount becomes 125, and worked is called at i = 0, 2, …, 248, which is 125
                // calls. With 1050 events, divisor is 10, giving 105 ticks.
                int divisor = 1;
                if (eventCount > 100)
                {
                    divisor = eventCount / 100;
                    eventCount = eventCount / divisor;
                }
                monitor.beginTask("", eventCount);
                // Filled by fireEvent for per-object summarizable listeners on the metaclass or
                // the source element, which defers them instead of calling them per event.
                AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObjectFeatureListener2Events = new MultiValueMap<>();
                int i = 0;
                // Fetched once per batch and used for every event in it.
                List<MDFFeatureListener> featureListeners = mdfGetFeatureListeners();
				for (MDFFeatureEvent evt : old)
				{
					// An event caused by undo or redo is delivered in full read-only mode,
					// whatever the undo manager's current state.
					if (evt.isCausedByUndo() || evt.isCausedByRedo())
					{
						try (MDFAutoCloseable readOnlyMode = execWithFullReadOnlyMode())
						{
							internalFireEvent(remainingSummarizableListenerList, evt, summarizableOnObjectFeatureListener2Events,
									featureListeners);
						}
					}
					else
					{
						if (_duringDynamicUnload)
						{
							try(MDFAutoCloseable disabledDynamicLoad = execWithDynamicLoadDisabled())
							{
								internalFireEvent(remainingSummarizableListenerList, evt, summarizableOnObjectFeatureListener2Events,
										featureListeners);
							}
						}
						else
							internalFireEvent(remainingSummarizableListenerList, evt, summarizableOnObjectFeatureListener2Events,
									featureListeners);
					}

					if (i % divisor == 0)
					{
						monitor.worked(1);
					}
					i++;
				}
                // Only after the whole batch has gone through does each collected per-object
                // summarizable listener get its events, all at once.
                fireSummarizableOnObjectEvents(summarizableOnObjectFeatureListener2Events);
                monitor.done();
            }
        }
    }

    /**
     * Mirrors the undo/redo check in flushEvents, but here the read-only mode is entered through
     * runInFullReadOnlyMode with a callable instead of try-with-resources.
     */
    private void fireSummarizableOnObjectEvents(final AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObjectFeatureListener2Events)
    {
        if (!summarizableOnObjectFeatureListener2Events.keySet().isEmpty())
        {
			MDFUndoManager undoManager = getUndoManager();
			if ((undoManager != null) && (undoManager.isUndoing() || undoManager.isRedoing()))
			{
				runInFullReadOnlyMode(new ICallable<Void, RuntimeException>()
				{
					@Override
					public Void call()
					{
						for (MDFSummarizableFeatureListener summarizableOnObjectFeatureListener : summarizableOnObjectFeatureListener2Events.keySet())
						{
							fireSummarizedEvents(summarizableOnObjectFeatureListener,
									summarizableOnObjectFeatureListener2Events.get(summarizableOnObjectFeatureListener));
						}
						return null;
					}
				});
			}
			else
			{
				for (MDFSummarizableFeatureListener summarizableOnObjectFeatureListener : summarizableOnObjectFeatureListener2Events.keySet())
				{
					fireSummarizedEvents(summarizableOnObjectFeatureListener,
							summarizableOnObjectFeatureListener2Events.get(summarizableOnObjectFeatureListener));
				}
			}
        }
    }

    /**
     * Delivery order is metaclass listeners first (only when the source's refGetClass is
     * MDFFeatured), then the source element's listeners, then global listeners, then leftover
     * summarizable listeners. Only the first two pass the map, so only their summarizable
     * listeners are deferred. The cast requires every event source to be an MDFFeatured.
     */
    protected void internalFireEvent(List<MDFSummarizableFeatureListener> remainingSummarizableListenerList,
									 MDFFeatureEvent evt,
									 AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableOnObjectFeatureListener2Events,
									 List<MDFFeatureListener> featureListeners)
	{
		MDFFeatured e = (MDFFeatured)evt.getSource();
		if (e instanceof RefObject)
		{
			RefClass refClass = ((RefObject)e).refGetClass();
			if (refClass instanceof MDFFeatured)
			{
				MDFFeatured me = (MDFFeatured)refClass;
				fireEvent(evt, me.mdfGetElementListeners(), summarizableOnObjectFeatureListener2Events);
			}
		}
		fireEvent(evt, e.mdfGetElementListeners(), summarizableOnObjectFeatureListener2Events);
		fireEvent(evt, featureListeners, null);
		fireEvent(evt, remainingSummarizableListenerList, null);
	}
	
	/**
	 * For each listener: if the batch exceeds its single-event maximum, it gets only the count;
	 * otherwise a listener that handles lists gets the whole batch, and any other listener is
	 * returned for per-event delivery. For example, with a maximum of 50 and 120 events, the
	 * listener gets summarizedEventsOccured(120). A listener that throws is logged and left out of
	 * the returned list.
	 */
	private List<MDFSummarizableFeatureListener> fireSummarizedEvents(int eventCount, List<MDFFeatureEvent> summarizedEvents)
	{
		List<MDFSummarizableFeatureListener> remainingSummarizableListenerList = new ArrayList<MDFSummarizableFeatureListener>();
		// Iterates a clone taken under the lock, so listeners added meanwhile cannot disturb the
		// loop.
		List<MDFSummarizableFeatureListener> summarizableListenerList = getClonedSummarizableListenerList();
		for (MDFSummarizableFeatureListener listener : summarizableListenerList)
		{
			try
			{
				if (eventCount > listener.getMaximumAllowedSingleEvents())
				{
					listener.summarizedEventsOccured(eventCount);
				}
				else if (listener.supportsProcessingEventLists())
				{
					listener.eventsOccured(summarizedEvents);
				}
				else
				{
					remainingSummarizableListenerList.add(listener);
				}
			}
			catch (Throwable t)
			{
				Log.logException("error while informing listener {0}", t, listener.getClass().getName());
			}
		}
		return remainingSummarizableListenerList;
	}

	/**
	 * Same decision as the batch variant, but for one listener and its own collected events. Its
	 * fallback delivers the events one by one instead of returning the listener.
	 */
	private void fireSummarizedEvents(MDFSummarizableFeatureListener listener, List<MDFFeatureEvent> summarizedEvents)
	{
		int eventCount = summarizedEvents.size();
		try
		{
			if (eventCount > listener.getMaximumAllowedSingleEvents())
			{
				listener.summarizedEventsOccured(eventCount);
			}
			else
			{
				if (listener.supportsProcessingEventLists())
				{
					listener.eventsOccured(summarizedEvents);
				}
				else
				{
					for (MDFFeatureEvent evt : summarizedEvents)
					{
						// Passing a null map forces a direct call. With the map, this summarizable
						// listener would only be queued again.
						fireEvent(evt, Arrays.asList(listener), null);
					}
				}
			}
		}
		catch (Throwable t)
		{
			Log.logException("error while informing listener {0}", t, listener.getClass().getName());
		}
	}

    /**
     * Locks on this, the same monitor as the synchronized addMDFFeatureListener, so the clone
     * never sees a half-finished add.
     */
    public ArrayList<MDFSummarizableFeatureListener> getClonedSummarizableListenerList()
    {
		synchronized(this)
		{
		    return (ArrayList<MDFSummarizableFeatureListener>)_summarizableListener.clone();
		}
    }

    /**
     * Reload-caused events are wrapped in full read-only mode at the level of each listener list.
     * The undo/redo and dynamic-unload wrapping happens earlier in flushEvents.
     */
    private void fireEvent(MDFFeatureEvent evt, List<?> list, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableMDFListener2Event)
    {
        if (evt.isCausedByReload())
        {
            // reload events are delivered in full read-only mode so that the listeners don't change anything
            try (MDFAutoCloseable readOnly = execWithFullReadOnlyMode())
            {
                internalFireEvent(evt, list, summarizableMDFListener2Event);
            }
		}
        else
        {
        	internalFireEvent(evt, list, summarizableMDFListener2Event);
        }
    }

    private void internalFireEvent(MDFFeatureEvent evt, List<?> list, AbstractMultiValueMap<MDFSummarizableFeatureListener, MDFFeatureEvent, List<MDFFeatureEvent>> summarizableMDFListener2Event)
    {
        // A null list, such as an element without listeners, delivers nothing.
        if (list == null)
            return;

		long startTimeMillis = -1;
        for (Object listener : list)
        {
			if (LOG_LONGRUNNING_LISTENER != -1)
			{
				startTimeMillis = System.currentTimeMillis();
			}
			MDFFeatureListener l = (MDFFeatureListener)listener;
			try
			{
				// A summarizable listener is only collected when a map is given; otherwise it is
				// called like any other listener.
				if((summarizableMDFListener2Event != null) && (l instanceof MDFSummarizableFeatureListener))
				{
					summarizableMDFListener2Event.put((MDFSummarizableFeatureListener)l, evt);
				}
				else
				{
					// Type 0 goes to removed, type 1 to created, and the listed types to
					// propertyChanged. Any other type is logged as an error, and no listener
					// method is called.
					switch (evt.getType())
					{
					case 0 :
						l.removed(evt);
						break;
					case 1 :
						l.created(evt);
						break;
					case 2 :
					case 5 :
					case 6 :
					case 7 :
					case 8 :
					case 10 :
						l.propertyChanged(evt);
						break;
					default :
						Log.errorMessage("bad event: " + evt.getType());
					}
				}
			}
			catch (Exception ex)
			{
				Log.logException("Exception while fireing propertyChange to listener " + l, ex);
				ex.printStackTrace();
			}
			// The elapsed time includes the exception handling above. With a threshold of 200 and
			// a listener taking 350 ms, an info line is logged.
			if (LOG_LONGRUNNING_LISTENER != -1)
			{
				long endTimeMillis = System.currentTimeMillis();
				long runningTime = endTimeMillis - startTimeMillis;
				if (runningTime > LOG_LONGRUNNING_LISTENER)
				{
					Log.printInfoText("The MDFFeatureListener ''{0}'' took a very long time ({1} ms) for this event: {2}", l, Long.valueOf(runningTime), evt);
				}
			}
		}
    }

    /**
     * Duplicates are ignored through contains. Summarizable listeners go to their own list, which
     * is changed in place because readers clone it under this lock. Other listeners go to the
     * copy-on-write list.
     */
    @Override
    public final synchronized void addMDFFeatureListener(MDFFeatureListener l)
    {
        if(l instanceof MDFSummarizableFeatureListener)
        {
            if(!_summarizableListener.contains(l))
                _summarizableListener.add((MDFSummarizableFeatureListener)l);
        }
        else
        {
            if(!_listeners.contains(l))
            {
                // Copying before the add leaves any previously handed-out list unchanged.
                _listeners = new ArrayList<MDFFeatureListener>(_listeners);
                _listeners.add(l);
            }
        }
    }

    /**
     * Adds an MDFActionListener to the list of listeners.
     */
    @Override
    public final void addMDFRefusedActionListener(IMDFRefusedActionListener listener)
    {
        // Every access to the refusal listener list synchronizes on the list itself.
        synchronized (_mdfRefusedActionListener)
        {
            _mdfRefusedActionListener.add(listener);
        }
    }

    /**
     * Remove a MDFRefusedActionListener from the list of MDFRefusedActionListeners
     */
    @Override
    public final void removeMDFRefusedActionListener(IMDFRefusedActionListener listener)
    {
        synchronized (_mdfRefusedActionListener)
        {
            _mdfRefusedActionListener.remove(listener);
        }
    }

    /**
     * Query if a RefusedActionListener is present
     */
    @Override
    public final boolean hasMDFRefusedActionListener(IMDFRefusedActionListener listener)
    {
        synchronized (_mdfRefusedActionListener)
        {
            return _mdfRefusedActionListener.contains(listener);
        }
    }

    /**
     * All fireRefuse methods follow one pattern: fetch the listener array, build the action only
     * when there is a listener, and pass that same action instance to every listener.
     */
    protected void fireRefuseActionAttributeChange(MDFObject source, String attribute, RefuseReason refuseReason)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            // The refuse reason is not stored in the action; it is passed to each listener as a
            // separate argument.
            MDFRefusedFeatureChangeAction action = new MDFRefusedFeatureChangeAction(source, attribute);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedFeatureChange(action, refuseReason);
        }
    }

    protected void fireRefuseActionAttributeAccess(MDFObject source, String attribute)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedFeatureAccessAction action = new MDFRefusedFeatureAccessAction(source, attribute);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedFeatureAccess(action);
        }
    }

    /**
     * Public, unlike most of the other fireRefuse methods, so callers outside this class hierarchy
     * can report a missing lock.
     */
    public void fireRefuseActionNotLocked(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedMissingLockAction action = new MDFRefusedMissingLockAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueMissingLock(action);
        }
    }

    protected void fireRefuseActionNotSharedLocked(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedMissingSharedLockAction action = new MDFRefusedMissingSharedLockAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueMissingSharedLock(action);
        }
    }

    /**
     * Also public, so a read-only refusal can be reported from outside the subclass chain.
     */
    public void fireRefuseActionReadOnly(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedReadOnlyAction action = new MDFRefusedReadOnlyAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueReadOnly(action);
        }
    }

    protected void fireRefuseActionReadOnlyAttribute(MDFObject source, String attributeName)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if (listenerCopy.length > 0)
        {
            MDFRefusedReadOnlyAttributeAction action = new MDFRefusedReadOnlyAttributeAction(source, attributeName);
            for (IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueToReadOnlyAttribute(action);
        }
    }

    protected void fireRefuseActionAlreadyDeleted(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedAlreadyDeletedAction action = new MDFRefusedAlreadyDeletedAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedDueAlreadyDeleted(action);
        }
    }

    /**
     * Takes an MDFFeatured rather than an MDFObject, so metaclass access on any featured element
     * can be reported.
     */
    protected void fireRefuseActionMetaClassAccess(MDFFeatured source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedMetaClassAccessAction action = new MDFRefusedMetaClassAccessAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedMetaClassAccess(action);
        }
    }

    protected void fireRefuseActionObjectAccess(MDFObject source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedObjectAccessAction action = new MDFRefusedObjectAccessAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedObjectAccess(action);
        }
    }

    /**
     * Overload for object proxies. It calls the same listener method, refusedObjectAccess, with a
     * proxy-specific action type.
     */
    protected void fireRefuseActionObjectAccess(AbstractMDFObjectProxy source)
    {
        IMDFRefusedActionListener[] listenerCopy = createListenerCopy();
        if(listenerCopy.length > 0)
        {
            MDFRefusedObjectProxyAccessAction action = new MDFRefusedObjectProxyAccessAction(source);
            for(IMDFRefusedActionListener listener : listenerCopy)
                listener.refusedObjectAccess(action);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public RefEnum forNameOld(String enm, String lnm) {
        // Always throws, so callers must use forName.
        throw new RuntimeException("please use forName instead. This method is depricated.");
    }

    /**
     * Fires refused-access actions due to a change of the meta-class of an object.
     *
     * @param source the object whose meta-class change was refused.
     */
    protected void fireRefuseActionMetaClassChange(MDFObject source) {
        // Snapshot first, so a listener may register or unregister during delivery without a
        // ConcurrentModificationException. The action object is only built when at least one
        // listener exists.
        IMDFRefusedActionListener listeners[] = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedMetaClassChangeAction action = new MDFRefusedMetaClassChangeAction(source);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedMetaClassChange(action);
            }
        }
    }

    /**
     * Fires refused-access action due to a change on the given source object.
     *
     * @param source the object whose change was refused.
     */
    protected void fireRefuseActionObjectChange(MDFObject source) {
        IMDFRefusedActionListener listeners[] = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedObjectChangeAction action = new MDFRefusedObjectChangeAction(source);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedObjectChange(action);
            }
        }
    }

    /**
     * Fires refused-access actions due to no dynamic load in offline database.
     *
     * @param source the object that caused this refusal.
     */
    protected void fireRefuseDueNoDynamicLoadInOffline(MDFObject source) {
        IMDFRefusedActionListener listeners[] = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedNoDynamicLoadInOfflineAction action = new MDFRefusedNoDynamicLoadInOfflineAction(source);
            for (IMDFRefusedActionListener listener : createListenerCopy()) {
                listener.refusedDueNoDynamicLoadInOffline(action);
            }
        }
    }

    /**
     * Fires refused-access actions due to disabled dynamic load.
     *
     * @param source the object that caused this refusal.
     */
    protected void fireRefusedDueToDisabledDynamicLoad(MDFObject source) {
        IMDFRefusedActionListener listeners[] = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedDisabledDynamicLoadAction action = new MDFRefusedDisabledDynamicLoadAction(source);
            for (IMDFRefusedActionListener listener : createListenerCopy()) {
                listener.refusedDueToDisabledDynamicLoad(action);
            }
        }
    }

    /**
     * Creates a copy of the listener-registrations of {@link #_mdfRefusedActionListener}.
     *
     * @return the copy.
     */
    private IMDFRefusedActionListener[] createListenerCopy() {
        IMDFRefusedActionListener refusedListeners[];
        synchronized (_mdfRefusedActionListener) {
            // Copying under the list's own monitor matches the add, remove and contains methods,
            // which lock the same object.
            refusedListeners = _mdfRefusedActionListener.toArray(new IMDFRefusedActionListener[_mdfRefusedActionListener.size()]);
        }
        return refusedListeners;
    }

    /**
     * Fires a refused-object-creation action.
     *
     * @param source the refused object's meta-class.
     */
    protected void fireRefuseActionCreationAccess(MDFClass source) {
        // Same pattern as the other refusal events: no listeners means no action object is
        // created.
        IMDFRefusedActionListener listeners[] = createListenerCopy();
        if (listeners.length > 0) {
            MDFRefusedCreationAccessAction action = new MDFRefusedCreationAccessAction(source);
            for (IMDFRefusedActionListener listener : listeners) {
                listener.refusedCreationAccess(action);
            }
        }
    }

    /**
     * Registration of undo/redo listeners.
     *
     * @param listener the listener to register.
     */
    @Override
    public final void addMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        // Synchronizes on the list itself so that createInvalidUndoRedoListenerCopy never sees a
        // half-applied change.
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.add(listener);
        }
    }

    /**
     * Unregisters undo/redo listeners.
     *
     * @param listener the listener to unregister.
     */
    @Override
    public final void removeMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            _mdfUndoRedoActionListener.remove(listener);
        }
    }

    /**
     * Queries whether the given listener is registered.
     *
     * @param listener the listener to query for.
     *
     * @return <code>true</code> if and only if the given is registered.
     */
    @Override
    public final boolean hasMDFInvalidUndoRedoActionListener(IMDFInvalidUndoRedoActionListener listener) {
        synchronized (_mdfUndoRedoActionListener) {
            return _mdfUndoRedoActionListener.contains(listener);
        }
    }

    /**
     * Fires invalid undo/redo actions for the given source.
     *
     * @param source   the source that caused this error.
     * @param errorString the type of the error.
     */
    protected void fireInvalidUndoRedoAction(MDFObject source, IMDFInvalidUndoRedoActionListener.ErrorType errorString) {
        // No length check is needed because an empty snapshot simply skips the loop.
        IMDFInvalidUndoRedoActionListener listeners[] = createInvalidUndoRedoListenerCopy();
        for (IMDFInvalidUndoRedoActionListener listener : listeners) {
            listener.invalidUndoRedoAction(source, errorString);
        }
    }

    /**
     * Creates a copy of the listener-registrations of {@link #_mdfUndoRedoActionListener}.
     *
     * @return the copy.
     */
    private IMDFInvalidUndoRedoActionListener[] createInvalidUndoRedoListenerCopy() {
        IMDFInvalidUndoRedoActionListener undoRedoListeners[];
        synchronized (_mdfUndoRedoActionListener) {
            undoRedoListeners = _mdfUndoRedoActionListener.toArray(new IMDFInvalidUndoRedoActionListener[_mdfUndoRedoActionListener.size()]);
        }
        return undoRedoListeners;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final synchronized void removeMDFFeatureListener(MDFFeatureListener l) {

        // Summarizable listeners live in their own list, so they are removed there and the plain
        // list is left as it is.
        if (l instanceof MDFSummarizableFeatureListener) {
            _summarizableListener.remove(l);
        } else {
            _listeners = new ArrayList<MDFFeatureListener>(_listeners);
            _listeners.remove(l);
        }
    }

    protected final synchronized boolean needEvent() {
        // Lets callers skip building event objects when nobody of either kind is listening.
        return (_listeners.size() > 0) || (_summarizableListener.size() > 0);
    }

    //==========================================================================
    final void enlistElementWithUUID(MDFObject e) {
        // Objects without a UUID are never indexed.
        String uuid = e.mdfGetUUID();
        if (uuid != null) {
            addToMapAuthorityDisabled(_uuid2element, uuid, e);
        }
    }

    final void delistElementWithUUID(MDFObject e) {
        String fullUUID = e.mdfGetUUID();
        if (fullUUID != null) {
            // The lookup runs with authority management disabled so the access filter cannot hide
            // the entry. The resource is closed before the removal, which re-disables authority
            // management itself.
            try (MDFAutoCloseable closeable = execWithAuthorityManagementDisabled()) {
                Object result = _uuid2element.getInnerMap().get(fullUUID);
                // If the slot no longer holds an MDFObject, for example because it is already
                // gone, there is nothing to remove and the method returns.
                if (!(result instanceof MDFObject)) {
                    // concurrent access: another transaction has already removed the element.
                    return;
                }
            }
            removeFromMapAuthorityDisabled(_uuid2element, fullUUID);
        }
    }

    final void enlistElementWithXmiId(MDFObjectImpl e) {
        // Objects whose generated XMI id is null are not indexed.
        String id = e.mdfGenXmiId();
        if (id == null) {
            return;
        }

        // If a proxy currently stands for this id, an undo action for replacing it is recorded
        // before the map entry is overwritten with the real element, so undo can bring the proxy
        // back.
        AbstractMDFObjectProxy proxy = getProxy(id);
        if (proxy != null) {
            enlistUndoProxyReplaced(proxy);
        }
        addToMapAuthorityDisabled(_xmiid2element, id, e);
    }

    final void delistElementWithXmiId(MDFObjectImpl e) {
        if (e.mdfGenXmiId() != null) {
            final String xmiId = e.mdfGenXmiId();
            try (MDFAutoCloseable closeable = execWithAuthorityManagementDisabled()) {
                // Same guarded check as delistElementWithUUID: the entry is read unfiltered, and
                // removal happens only if it still holds an MDFObject.
                Object result = _xmiid2element.getInnerMap().get(xmiId);
                if (!(result instanceof MDFObject)) {
                    // concurrent access: another transaction has already removed the element.
                    return;
                }
            }
            removeFromMapAuthorityDisabled(_xmiid2element, xmiId);
        }

    }

    final void containerChanged(MDFObject object) {
        // Removed objects, disabled invalidation and reloads all skip the rights-cache
        // invalidation.
        if (!object.refIsRemoved() && !_disableAuthorityInvalidation && !isInReload()) {
            object.invalidateRightsManagementCache();
        }
    }

    public final synchronized List<MDFFeatureListener> mdfGetFeatureListeners() {
        // Returns an unmodifiable snapshot, so later registration changes do not show up in it.
        return Collections.unmodifiableList(new ArrayList<MDFFeatureListener>(_listeners));
    }

    /**
     * Disable the usage of temporary roots.
     */
    public void disableTemporaryRoots() {
        _disableTemporaryRoots = true;
    }

    @Override
    public final void addRoot(MDFObject e) {
        // In this mode only the first root is kept. Adding to an empty set succeeds, and every
        // later add is ignored.
        if (_disableTemporaryRoots) {
            if (_roots.isEmpty()) {
                _roots.add(e);
            }
            return;
        }
        synchronized (_rootsSync) {
            // The counter grows only when the object was not already a root, so a duplicate add
            // leaves it unchanged.
            if (_roots.add(e)) {
                _temporaryMaxRootCount++;
            }
        }
    }

    @Override
    public final void removeRoot(MDFObject e) {
        if (_disableTemporaryRoots) {
            // Removes only when e is the sole root; any other call does nothing.
            if (_roots.size() == 1 && _roots.contains(e)) {
                _roots.remove(e);
            }
            return;
        }
        synchronized (_rootsSync) {
            // Removing a non-root returns early and leaves the counter unchanged.
            if (!_roots.remove(e)) {
                return;
            }
            // Worked example: if the maximum reached 10 and a removal leaves 7 roots, the set is
            // rebuilt holding those 7 and the counter becomes 7. If the maximum was 5 and 4
            // remain, the counter only drops to 4. While 8 or more roots remain, the counter is
            // not touched.
            if (_roots.size() < 8) {
                if (_temporaryMaxRootCount >= 8) {
                    // shrink the backing set after it had grown large
                    if (!isTimeSliceActive()) {
                        Set<MDFObject> newRoots = new TimeSliceSensitiveSet<>(this, (new HashSet()));
                        newRoots.addAll(_roots);
                        _roots = newRoots;
                    }
                    _temporaryMaxRootCount = _roots.size();
                } else {
                    _temporaryMaxRootCount--;
                }
            }
        }
    }

    /**
     * Stores the last parent object of the given child.
     * An error is logged if a parent was already stored for that child.
     *
     * @param child  the object which was remove from the parent
     * @param parent the parent of the child
     */
    public void storeLastParentObject(MDFObject child, MDFFeatured parent) {
        synchronized (_tempLastParentObjectSyncer) {
            // put returns the earlier record. A non-null result means an existing record was
            // overwritten by the new one, and this is logged as an error.
            if (_tempLastParentObject.put(child, new LastParentInfo(parent, child.mdfGetImmediateCompositeAttribute())) != null) {
                Log.errorMessage("parent already stored!");
            }
        }
    }

    /**
     * Returns the stored last parent info of the given child.
     *
     * @param child the object to check
     *
     * @return the stored parent info, or null if none was stored for the given child
     */
    public LastParentInfo getLastParentObject(MDFObject child) {
        synchronized (_tempLastParentObjectSyncer) {
            // Returns null when nothing was stored for the child or the record was already
            // removed.
            return _tempLastParentObject.get(child);
        }
    }

    /**
     * Removes the stored parent info of the specified object.
     *
     * @param child the object for which to remove the stored parent info
     */
    public void removeLastParentObject(MDFObject child) {
        synchronized (_tempLastParentObjectSyncer) {
            _tempLastParentObject.remove(child);
        }
    }

    final void enlistUndo(MDFFeatured e, Method um, Object ua[], Method rm, Object ra[]) {
        // Unlike enlistUndo(MDFUndoableAction), this calls getUndoManager() without a null check,
        // so an undo manager must exist. The current check-access and merging modes are captured
        // inside the action.
        getUndoManager().enlistUndo(new MethodUndoAction(e, um, ua, rm, ra, isCheckAccess(), isMerging()));
    }

    @Override
    public final void enlistUndo(MDFUndoableAction undoAction) {
        // With no undo manager the action is silently dropped.
        if (getUndoManager() != null) {
            getUndoManager().enlistUndo(undoAction);
        }

    }

    final void enlistUndo(MDFListImpl list, Method um, Object ua[], Method rm, Object ra[]) {
        getUndoManager().enlistUndo(new MethodUndoAction(list, um, ua, rm, ra, isCheckAccess(), isMerging()));
    }

    final void enlistObjectStatusFlagUndo(GMDObject gmdObject, int objectStatusFlag, boolean oldStatus, boolean newStatus) {
        MDFUndoManager undoManager = getUndoManager();
        // The undo action is enlisted only when all of these hold: the object is an MDFObject, a
        // manager exists, the package is undoable, the status really changes, and the flag lies
        // inside the mask. A call with oldStatus equal to newStatus therefore records nothing.
        if (gmdObject instanceof MDFObject && undoManager != null && isUndoable() && oldStatus != newStatus && ObjectStatusFlagsUtil.containsFlags(_objectStatusFlagConsideredForUndo, objectStatusFlag)) {
            undoManager.enlistUndo(new ObjectStatusFlagUndoAction(gmdObject, objectStatusFlag, oldStatus, newStatus, isMerging()));
        }
    }

    final void enlistUndoProxyReplaced(AbstractMDFObjectProxy proxy) {
        MDFUndoManager undoManager = getUndoManager();
        if (undoManager != null) {
            // Records that the package-level proxy for an id is being replaced, so the map entry
            // can be restored.
            undoManager.enlistUndo(new MDFUndoProxyReplacedInOutermost(this, proxy));
        }
    }

    public void enlistUndoProxyReplaced(MDFFeatured featured, String role, AbstractMDFObjectProxy proxy, int pos) {
        MDFUndoManager undoManager = getUndoManager();
        if (undoManager != null) {
            // Records the replacement of a proxy at position pos of the given role on the featured
            // object.
            undoManager.enlistUndo(new MDFUndoProxyReplaced(featured, role, proxy, pos));
        }

    }

    public void enlistUndoProxyRelationChanged(MDFObject mdfObject, String role, AbstractMDFObjectProxy proxy, int pos, boolean isCreated) {
        MDFUndoManager undoManager = getUndoManager();
        if (undoManager != null) {
            // isCreated is passed through so the undo action knows whether the proxy relation was
            // created or removed.
            undoManager.enlistUndo(new MDFUndoProxyRelationChanged(mdfObject, role, proxy, pos, isCreated));
        }
    }

    public void enlistUndo(MDFFeatured e, Method um, Object ua[], Method rm, Object ra[], boolean ignoreRemovedUndo, boolean ignoreRemovedRedo) {
        // This overload also has no null check on the undo manager. It passes the two
        // ignore-removed flags along with the current check-access and merging modes.
        getUndoManager().enlistUndo(new MethodUndoAction(e, um, ua, rm, ra, ignoreRemovedUndo, ignoreRemovedRedo, this.isCheckAccess(), isMerging()));
    }

    /**
     * {@inheritDoc}
     */
    public final MDFAutoCloseable operation() {

        // The instance initializer calls operationStarted while the object is being built, so the
        // operation is already open when operation() returns. close ends it, which makes the
        // result fit a try-with-resources block.
        MDFAutoCloseable result = new MDFAutoCloseable() {
            {
                operationStarted();
            }

            @Override
            public void close() {
                operationFinished();
            }
        };

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public final void operationStarted() {
        int oldOperationDepthCount = _operationDepthCount;
        _operationDepthCount++;

        // Only the outermost start notifies the database, refreshes the memory high watermark and
        // calls the started listeners. Nested starts only raise the depth.
        if (oldOperationDepthCount == 0) {
            notifyDeltaOperationStarted();
            _memoryHighWatermark = MDFMemoryHighWatermark.getInstance(this);
            if (_operationStartedFinishedListener != null) {
                for (IMDFOperationStartedFinishedListener operationFinishedListener : _operationStartedFinishedListener) {
                    operationFinishedListener.operationStarted();
                }
            }
        }
    }

    /**
     * Notifies the database, if any, that a delta operation has started.
     */
    protected void notifyDeltaOperationStarted() {
        IMDFModelAccess<?, ?> database = getDB();
        // With no database attached, the notification is skipped.
        if (database == null) {
            return;
        }
        database.notifyDeltaOperationStarted();
    }

    /**
     * Notifies the database, if any, that a delta operation has finished.
     */
    protected void notifyDeltaOperationFinished() {
        IMDFModelAccess<?, ?> database = getDB();
        if (database == null) {
            return;
        }
        database.notifyDeltaOperationFinished();
    }

    /**
     * Notifies the database, if any, that the delta operation count was reset.
     */
    protected void notifyDeltaOperationCountReset() {
        IMDFModelAccess<?, ?> database = getDB();
        if (database == null) {
            return;
        }
        database.notifyDeltaOperationCountReset();
    }

    /**
     * {@inheritDoc}
     */
    public final void operationFinished() {
        // Delegates to the monitor overload, using the default null progress monitor.
        operationFinished(defaultNullProgressMonitor);
    }

    /**
     * {@inheritDoc}
     */
    public boolean currentThreadIsRegistered() {
        // Registration state is tracked entirely by the transaction handler.
        return _transactionHandler.currentThreadIsRegistered();
    }

    @Override
    public boolean currentThreadBelongsToTransactionThread() {
        return _transactionHandler.currentThreadBelongsToTransactionThread();
    }

    /**
     * Throws if the model-change-visitor-map is currently being iterated over.
     */
    private void assertNoIterationOverModelChangeVisitorMap() {
        if (_iteratesOverDeltamodelMap) {
            // The flag guards against changing the visitor map while it is being iterated, failing
            // early instead of leaving a ConcurrentModificationException to surface later.
            throw new UnsupportedOperationException(
                    "Change of model-change-visitor-map during iteration. This may lead into " +
                            ConcurrentModificationException.class.getCanonicalName() + ". Caller stack-trace:"
            );
        }
    }

    /**
     * Internal function to execute callbacks marked for being called during pre-operation-finish.
     */
    private final void preOperationFinished() {
        Iterator<FeatureChangeCallbackDelegate> iterator = _callBackDelegatesForPreOperationFinished.iterator();
        while (iterator.hasNext()) {
            FeatureChangeCallbackDelegate next = iterator.next();
            // A delegate is removed only after execute returns. If execute throws, that delegate
            // and every later one stay in the set.
            next.execute();

            iterator.remove();
        }
    }

    /**
     * Adds the given delegate with the set of delegates of {@link #_callBackDelegatesForPreOperationFinished}.
     *
     * @param delegate the delegate to add.
     */
    public void addOperationFinishedFeatureChangeCallbackDelegate(FeatureChangeCallbackDelegate delegate) {
        // The delegate runs at the next preOperationFinished and is then discarded.
        _callBackDelegatesForPreOperationFinished.add(delegate);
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
		if (_isCheckAccessDisabledForAllThreads || _isMerging.get() || isInCleanupState()) {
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

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(String n1, String n2, String n3) {
        // Each overload resolves one name fewer and then looks for the last name among the
        // "contents" of that result. For example, ("A","B","C") resolves ("A","B") and then finds
        // the child named "C".
        RefObject m = getMofMetaObject(n1, n2);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n3);
    }

    @Override
    public final RefObject getMofMetaObject(String n1, String n2, String n3, String n4) {
        RefObject m = getMofMetaObject(n1, n2, n3);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n4);
    }

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(String n1, String n2, String n3, String n4, String n5) {
        RefObject m = getMofMetaObject(n1, n2, n3, n4);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n5);
    }

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(String n1, String n2, String n3, String n4, String n5,
            String n6) {
        RefObject m = getMofMetaObject(n1, n2, n3, n4, n5);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n6);
    }

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(String n1, String n2, String n3, String n4, String n5,
            String n6, String n7) {
        RefObject m = getMofMetaObject(n1, n2, n3, n4, n5, n6);
        return lookup((Collection)((MDFObjectImpl)m).mdfGetValue("contents"), n7);
    }

    @Override
    @Deprecated
    public final RefObject getMofMetaObject(final String[] names) {
        // An empty array yields null. The first name goes through the single-name lookup, and each
        // later name is searched in the "contents" of the previous hit. The walk stops with null
        // at the first name not found, so {"P","X","a"} returns null if "X" is missing under "P".
        if (names.length > 0) {
            RefObject me = getMofMetaObject(names[0]);
            for (int j = 1; j < names.length; j++) {
                me = lookup((Collection)((MDFObjectImpl)me).mdfGetValue("contents"), names[j]);
                if (me == null) {
                    return null;
                }
            }
            return me;
        }
        return null;
    }

    /**
     * Returns the first element that is a RefObject but not a MofContainer and whose "name" value
     * equals the given name, or null if there is none. The name must be non-null because equals is
     * called on it.
     */
    public static RefObject lookup(Collection<?> metaobjects, String name) {
        for (Object metaobject : metaobjects) {
            if (!(metaobject instanceof MofContainer)) {
                if (!(metaobject instanceof RefObject)) {
                    continue;
                }
                if (name.equals(((MDFObjectImpl)metaobject).mdfGetValue("name"))) {
                    return (RefObject)metaobject;
                }
            }
        }
        return null;
    }
    
    /**
     * Counterpart of lookup that considers only MofContainer elements and returns the first one
     * with a matching "name", or null.
     */
    public static MofContainer lookupContainer(Collection<?> metaobjects, String name) {
        for (Object metaobject : metaobjects) {
            if (metaobject instanceof MofContainer) {
                if (name.equals(((MDFObjectImpl)metaobject).mdfGetValue("name"))) {
                    return (MofContainer)metaobject;
                }
            }
        }
        return null;
    }
    
    public RefBaseObject getMetaObject(RefObject metaobject) {
        // At this level it always throws. Likewise create always throws here, and
        // internalReplaceSingleObject depends on create, so replaceObject only works where a
        // subclass overrides it.
        throw new RuntimeException("This package is not outermost extent");
    }
    
    @Override
    public MDFObject create(Class<?> interfaceClass) {
        throw new RuntimeException("This package is not outermost extent");
    }
    
    @Override
    public IMDFObjectCreator getMDFObjectCreator() {
        // Double-checked lazy initialization. The second check inside the lock stops two threads
        // that both saw null from each building a creator.
        if (_mdfObjectCreator == null) {
            synchronized(this) {
                if (_mdfObjectCreator != null) {
                    return _mdfObjectCreator;
                }
                // The factory from the metamodel metadata builds the creator and is handed this
                // package as its extent.
                IMDFObjectCreatorFactory factory = _metaData.getMDFObjectCreatorFactory();
                _mdfObjectCreator = factory.newMDFObjectCreator(this);
                return _mdfObjectCreator;
            }
        }
        return _mdfObjectCreator;
    }
    
    /**
     * This method can be used to get meta model specific meta data regarding the meta model represented by the outermost package.
     */
    @Override
    public IMDFMetamodelMetadata getMDFMetamodelMetadata() {
        return _metaData;
    }
    
    @Override
    public MDFClass getMetaObjectProxyFromInterface(Class<? extends MDFObject> mdfInterface) {
        // Finds the proxy class by appending "Class" to the interface name, for example x.Foo
        // becomes x.FooClass. It loads that class through the interface's own class loader so both
        // come from the same loader.
        ClassLoader classLoader = mdfInterface.getClassLoader();
        try {
            return (MDFClass) getMetaObject(classLoader.loadClass(mdfInterface.getName() + "Class"));
        } catch (ClassNotFoundException e) {
            throw new MDFRuntimeException("Cannot find proxy class for the given interface class.");
        }
    }
    

    /**
     * 
     * Replaces the given object and all of its reuses by new objects of the destination type.
     * 
     * @param src
     *            the object to replace
     * @param base
     *            base class shared by the source object and the destination type
     * @param destination
     *            type of the replacement object
     * @return new replacement object
     */
    @Override
    public final MDFObject replaceObject(final MDFObject src, final Class<?> base, final Class<?> destination) {
        // With access checking on, both the element and its immediate owner, if any, must be
        // checked out before the element may be replaced.
        if (isCheckAccess()) {
            if (!src.mdfIsCheckedOut()
                    || (src.refImmediateComposite() != null && !src.refImmediateComposite().mdfIsCheckedOut())) {
                throw new GIllegalModelAccessException("Element is not allowed to change, because it is checked in.",
                        src); // this is
                              // catches
                              // if
                              // you
                              // change
                              // an
                              // attribute
                              // of an
                              // object
                              // being
                              // only an
                              // external
                              // reference
            }
        }
        // base must be a supertype of both the current interface and the destination, since only
        // the features declared through base are carried over.
        if (!base.isAssignableFrom(src.mdfGetInterfaceClass())) {
            throw new IllegalArgumentException(src.mdfGetInterfaceClass().getName() + " does not support "
                    + base.getName());
        }

        if (!base.isAssignableFrom(destination)) {
            throw new IllegalArgumentException(destination.getName() + " does not support " + base.getName());
        }

        // Ownership check done before anything is changed. The owner's role type, or its element
        // type for collection roles, must accept base, so any destination below base fits into the
        // same slot.
        MDFObjectImpl parent = (MDFObjectImpl) src.refImmediateComposite();
        String parentRoleName;
        Class<?> childType;
        if (parent != null) {
            parentRoleName = src.mdfGetImmediateCompositeAttribute();
            childType = parent.mdfGetFeatureType(parentRoleName);
            if (Collection.class.isAssignableFrom(childType)) {
                childType = parent.mdfGetFeatureElementType(parentRoleName);
            }
            if (!childType.isAssignableFrom(base)) {
                throw new IllegalArgumentException("ownership would be broken as " + childType.getName()
                        + " is not superclass of " + base.getName());
            }
        }

        MDFObject replaced;
        try {
            // Every reuse of src is replaced inside runDisabledSyncContainers. Only the
            // replacement of src itself is returned; if the reuse set does not contain src, the
            // result is null.
            replaced = runDisabledSyncContainers(new Callable<MDFObject>() {
                @Override
                public MDFObject call() throws Exception {
                    
                    Set<MDFObject> reuses = MDFObjectUtil.getReUsesOfObject(src);
                    MDFObject result = null;
                    for (MDFObject reusedSrc : reuses) {
                        MDFObject replacement = internalReplaceSingleObject(reusedSrc, // source
                                                                                                   // object
                                                                                                   // to
                                                                                                   // replace
                                base, // base class of the src object
                                destination// destination class of the new replacement
                                                                                                   // object
                        );
                        if (reusedSrc == src) {
                            result = replacement; // the result is only the replacement object of the desired
                                                  // source object.
                        }
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            // The failure is logged. Runtime exceptions are rethrown unchanged, while checked
            // exceptions from the callable end in a null result.
            Log.logException("error while replacing object {0} from type {1} to {2}", e, new Object[] {src, base, destination});
            if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            return null;
        }

        return replaced;
    }

    /**
     * 
     * @param src
     *            source object to replace
     * @param base
     *            base class of the src object
     * @param destination
     *            destination class of the new replacement object
     */
    private MDFObject internalReplaceSingleObject(MDFObject src, Class<?> base, Class<?> destination) {
        // Steps: create the new object with a fresh UUID and copy data through base, detach src
        // from its owner while remembering its list index, and capture its ids. Then copy meta
        // infos, delete src, restore the ids on the replacement and reattach it in the same slot.
        MDFObjectImpl replacement = (MDFObjectImpl) create(destination);
        replacement.setUUID(UUIDFactory.createUUID());
        replacement.mdfReplaceData(src, base);
        
        MDFObjectImpl parent = (MDFObjectImpl) src.refImmediateComposite();
        String parentRoleName = null;
        Class<?> childType = null;
        boolean multipleChilds = false;
        int insertionPosition = -1;
        if (parent != null) {
            parentRoleName = src.mdfGetImmediateCompositeAttribute();
            childType = parent.mdfGetFeatureType(parentRoleName);
            if (Collection.class.isAssignableFrom(childType)) {
                multipleChilds = true;
                if (List.class.isAssignableFrom(childType)) {
                    List<?> children = (List<?>) parent.mdfGetValue(parentRoleName);
                    // Removing by index keeps the ordering. With src at index 2 of [a,b,src,c],
                    // the list becomes [a,b,c], and the replacement is later inserted at 2, giving
                    // [a,b,r,c].
                    insertionPosition = children.indexOf(src);
                    children.remove(insertionPosition);
                } else {
                    // Unordered collection roles remove by value and leave insertionPosition at
                    // -1, so the replacement is later appended with mdfAddValue.
                    parent.mdfRemoveValue(parentRoleName, src);
                }
            }
        }
        // now we have to save the XmiId of the old object, to set in to new replacement object after deleting the old one.
        String xmiId = ((MDFObjectImpl) src).mdfGenXmiId();
        // The type UUID is read before the deletion too, and it overwrites the fresh UUID set on
        // the replacement at creation.
        String uuid = ((MDFObjectImpl) src).mdfGetTypeUUID();
        // Meta infos are copied while src still exists, because it is deleted on the next line.
        MDFObjectUtil.copyAllPossibleMetainfos(replacement, src);
        src.mdfDeleteInContext();
        replacement.mdfInternalSetXmiId(xmiId);
        replacement.mdfInternalSetUUID(uuid);
        
        // Set the "src" RefContainer to the new value
        if (parent != null && parentRoleName != null) {
            if (multipleChilds) {
                if (insertionPosition > -1) {
                    // put the replacement at the position of the removed source object
                    @SuppressWarnings("unchecked")
                    List<Object> children = (List<Object>) parent.mdfGetValue(parentRoleName);
                    children.add(insertionPosition, replacement);
                } else {
                    parent.mdfAddValue(parentRoleName, replacement);
                }
            } else {
                // Single-valued composite role: the replacement is set directly in place of the
                // deleted src.
                parent.mdfSetValue(parentRoleName, replacement);
            }
        }
        return replacement;
    }

    /**
     * Get MOF name of this RefPackage.
     * 
     * @return name, e.g. "CORA"
     */
    @Override
    public String mdfGetMofName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!"); // this should be handled by a deriving
                                                                // class
    }

    /**
     * Get name of this RefPackage
     * 
     * @return name, e.g. "CORA"
     */
    @Override
    public String mdfGetModelName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!"); // this should be handled by a deriving
                                                                // class

    }

    /**
     * Get version of this RefPackage
     * 
     * @return version, e.g. 1.0.1
     */
    @Override
    public String mdfGetModelVersion() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!"); // this should be handled by a deriving
                                                                // class

    }

    /**
     * Like the model name and version methods above, these always throw at this level, so
     * getMetaModelInfo fails unless a subclass overrides all of them.
     */
    @Override
    public String mdfGetMetaModelName() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public String mdfGetMetaModelVersion() {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!");
    }

    @Override
    public String mdfGetMetaModelJavaPkgPrefix() {
        // Fixed Java package prefix for generated metamodel classes; subclasses may override it.
        return "vellavex.mm";
    }


    /**
     * Get java class instance of the given metaobject.
     * 
     * @param metaobject
     *            MDFObject (= metaobject)
     * @return java.lang.Class
     */
    public Class<?> getClassClass(final RefObject metaobject) {
        throw new RuntimeException(" !!! NOT IMPLEMENTED !!!"); // this should be handled by a deriving
                                                                // class

    }

    /**
     * Return information about this package, its model and its meta model. <b>This method is only for debugging purposes.</b>
     * 
     * @return information string about MOF name, hash code, model and meta model.
     */
    public String getMetaModelInfo() {
        // Calls the six name and version methods, so any exception they throw propagates out of
        // this method.
        return MessageFormat.format("{0}:{1} {2}:{3} {4}:{5}", mdfGetMofName(), hashCode(), mdfGetModelName(),
                mdfGetModelVersion(), mdfGetMetaModelName(), mdfGetMetaModelVersion());

    }

    /**
     * This method takes the model- and versionName from the given OutermostPackage.
     * 
     * @param theOutermostPackage
     */
    @Override
    public void setModelAndVersionName(MDFOutermostPackage theOutermostPackage) {
        // Copies by calling the other package's getters, so their values at the time of the call
        // are stored here.
        this._modelName = theOutermostPackage.mdfGetModelName();
        this._versionName = theOutermostPackage.mdfGetModelVersion();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T_Object,T_Attribute,T_Relation> IMDFModelBridge<T_Object,T_Attribute,T_Relation> getBridge() {
        return (IMDFModelBridge<T_Object,T_Attribute,T_Relation>) _modelBridge;
    }
    
    @Override
    public <T_Object,T_Attribute,T_Relation> void setBridge(IMDFModelBridge<T_Object,T_Attribute,T_Relation> theBridge) {
        _modelBridge = theBridge;
    }

    @Override
    public MDFVolatileMap getVolatileAttributeMap(String theAttributeName) {
        // The fast path reads without the lock. On a miss, createVolatileMap re-checks under the
        // lock, so two threads that miss at once still end up with one map per name.
        MDFVolatileMap attMap = _volatileMaps.get(theAttributeName);
        if(attMap == null) {
            attMap = createVolatileMap(theAttributeName);
        }
       
        return attMap;
    }
      
    private synchronized MDFVolatileMap createVolatileMap(String theAttributeName) {
        
        MDFVolatileMap attMap = _volatileMaps.get(theAttributeName);
        
        if(attMap == null) {
            // The new map is bound to the inherited repository and to the attribute name it is
            // keyed under.
            attMap = new MDFVolatileMapImpl(repository, theAttributeName);
            _volatileMaps.put(theAttributeName, attMap);
        }
        
        return attMap;
    }

    public MDFVolatileMap checkVolatileAttributeMap(String theAttributeName) {
        // Unlike getVolatileAttributeMap, it never creates a map, so it returns null for an
        // attribute with no map yet.
        return _volatileMaps.get(theAttributeName);
    }
    
    public Map<String, MDFVolatileMap> getVolatileMaps() {
        // Returns the live internal map, not a copy.
        return _volatileMaps;
    }

    /**
     * <p>
     * Reset the current number of open undo-operations.
     * </p>
     * <p>
     * Caution: <strong>Only an UndoManager shall perform this reset!</strong>
     * </p>
     * 
     * @param undoManager
     * @return the current operation count before the reset.
     * @throws IllegalArgumentException
     *             when another instance as the current undo-manager to be rejected.
     */
    public int resetOperationCount(MDFUndoManager undoManager) {
        // Only the undo manager currently returned by getUndoManager may reset the count; this is
        // an identity comparison.
        if (undoManager != getUndoManager()) {
            throw new IllegalArgumentException("rejected undo-manager to reset operation count");
        }
        // Returns the depth before the reset. For example, a depth of 3 returns 3 and leaves 0,
        // after which listeners are notified through notifyDeltaOperationCountReset.
        int oldOperationDepthCount = _operationDepthCount;
        _operationDepthCount = 0;
        notifyDeltaOperationCountReset();
        return oldOperationDepthCount;
    }

    @Override
    public boolean hasOpenOperation() {
        if (_operationDepthCount > 0) {
            return true;
        }

        return false;
    }

    public int getOperationCount() {
        return _operationDepthCount;
    }

    @Override
    public boolean isRightsManagementActive() {
        // Precedence: disabled for all threads wins, then a false initial flag, then the calling
        // thread's value. For example, initially enabled with a thread-local false gives false.
        if (_isRightsManagementDisabledForAllThreads) {
            return false;
        }
        if (_isRightsManagementInitiallyEnabled == true) {
            return getIsRightsManagementActiveThreadLocal().get();
        }
        return false;
    }

    @Override
    public void setRightsManagementInitiallyEnabled(boolean isRightsManagementInitiallyEnabled) {
        this._isRightsManagementInitiallyEnabled = isRightsManagementInitiallyEnabled;
    }

    @Override
    public boolean isRightsManagementInitiallyEnabled() {
        return _isRightsManagementInitiallyEnabled;
    }

    @Override
    public MDFAutoCloseable execWithRightsManagementInitiallyEnabled() {
        // The initializer saves the old flag and sets it to true; close puts the saved value back,
        // so nested scopes unwind in reverse order. The field is per instance, not per thread, so
        // the change is seen by all threads.
        return new MDFAutoCloseable() {

            private Boolean _oldState;

            {
                this._oldState = _isRightsManagementInitiallyEnabled; 
                _isRightsManagementInitiallyEnabled = true;
            }

            @Override
            public void close() {
                _isRightsManagementInitiallyEnabled = this._oldState;
            }
        };
    }
    
    public MDFAutoCloseable execWithInvisibleReuseArtifactCheckDisabled() {
        // Same save, set and restore pattern as above, applied to the invisible-reuse-artifact
        // check flag.
        return new MDFAutoCloseable() {

            private Boolean _oldState;

            {
                this._oldState = _isInvisibleReuseArtifactCheckDisabled; 
                _isInvisibleReuseArtifactCheckDisabled = true;
            }

            @Override
            public void close() {
                _isInvisibleReuseArtifactCheckDisabled = this._oldState;
            }
        };
    }
    
    @Override
    public boolean isInvisibleReuseArtifactCheckDisabled() {
        return _isInvisibleReuseArtifactCheckDisabled;
    }
    
    /**
     * Run the given execution with the state: ignore check in states in storage for illegal changes.
     * @param callable is the execution to run.
     */
    public <T_Result, T_CallException extends Exception> T_Result runWithIgnoreCheckinStatesInStorageForIllegalChanges(ICallable<T_Result, T_CallException> callable) throws T_CallException {
        // When already ignoring, the callable runs directly. Otherwise the state changer's
        // closeable enables the state for the call and restores it on exit, even when the call
        // throws.
        if(isIgnoreCheckinStatesInStorageForIllegalChanges()) {
            // corner case: do nothing special, if already ignoring.
            return callable.call();
        }
        
        try (MDFAutoCloseable state = getStateChanger(getOutermostPackageStates().getIgnoreCheckinStatesInStorageForIllegalChanges()).buildAutoClosable(this)) {
            return callable.call();
        }
    }
    
    /**
     * Get the value of the state: ignore check in states in storage for illegal changes.
     * <p>
     * When enabled, then illegal changes to objects not loaded from storage (i.e. as search result) are not complained about.
     * Used by mechanism calling "runWithIgnoreCheckinStatesInStorageForIllegalChanges()".
     * @return true or false.
     */
    @Override
    public boolean isIgnoreCheckinStatesInStorageForIllegalChanges() {
        // Read from the shared outermost package states object, the same entry that
        // runWithIgnoreCheckinStatesInStorageForIllegalChanges switches.
        return getOutermostPackageStates().getIgnoreCheckinStatesInStorageForIllegalChanges().getValue();
    }

    @Override
    public IIgnoreCheckInStatesAndLocksResult getIgnoreCheckInStatesAndLocksResult() {
        return _ignoreCheckInStatedAndLocksResult;
    }

    @Override
    public boolean isExecWithIgnoreCheckInStatesAndLocks() {
        // A non-null result object means at least one openIgnoreCheckInStatesAndLocks is not yet
        // matched by a close.
        if(_ignoreCheckInStatedAndLocksResult != null) {
            return true;
        }
        return false;
    }
    

    public <T_Result> T_Result runDisabledIgnoreCheckInStatesAndLocksResult(Callable<T_Result> callable) throws Exception {
        // Clears the result object only for the duration of the callable, so code inside sees the
        // mode as inactive. The finally block restores the old value even when the callable
        // throws.
        IgnoreCheckInStatesAndLocksResult oldValue = _ignoreCheckInStatedAndLocksResult;
        try {
            _ignoreCheckInStatedAndLocksResult = null;
            return callable.call();
        } finally {
            _ignoreCheckInStatedAndLocksResult = oldValue;
        }
    }
    
    public boolean isForceDynamicLoad() {
        return _forceDynamicLoad.get();
    }
        
    public IStateEntry execWithEnabledDynamicLoadForInvisProxyResolve() {
        return new IStateEntry() {
            
            boolean oldValue;
            {
                // Saves the calling thread's current value so close can restore it; this lets the
                // scopes nest within one thread.
                this.oldValue = _forceDynamicLoad.get();
                _forceDynamicLoad.set(true);
            }

            @Override
            public void close() {
                _forceDynamicLoad.set(this.oldValue);
            }
        };
    }

    public IgnoreDisabledReuseByBranching execWithIgnoreDisabledReuseByBranching() {
        
        // Time-slice mode rejects this scope before any state changes.
        if (isTimeSliceActive()) {
            throw new MDFTimeSliceUnsupportedOperationException("execWithIgnoreDisabledReuseByBranching not supported for timeslice");
        }
        // Opening again replaces any scope still open instead of nesting. The earlier object keeps
        // its artifacts, but the outer field no longer points to it.
        _ignoreDisabledReuseByBranching = new IgnoreDisabledReuseByBranching();
        return _ignoreDisabledReuseByBranching ;
    }
    
    public boolean isExecWithIgnoreDisabledReuseByBranching() {
        
        if(_ignoreDisabledReuseByBranching != null) {
            return true;
        }
        
        return false;
    }
    
    public IIgnoreDisabledReuseByBranching getIgnoreDisabledReuseByBranching() {
        return _ignoreDisabledReuseByBranching;
    }

    @Override
    public IExecutionWithIgnoreCheckInStatesAndLocks execWithIgnoreCheckInStatesAndLocks() {
        // Each call returns a new execution object bound to this package.
        return new ExecutionWithIgnoreCheckInStatesAndLocks(this);
    }
    
    
    @Override
    public void openIgnoreCheckInStatesAndLocks() {
        // Reference-counted opening. The first open creates the result object and later opens only
        // increment the counter. Example: open, open gives a count of 2; one close leaves 1 and
        // keeps the result; the second close clears it.
        if(_ignoreCheckInStatedAndLocksResult != null) {
            _ignoreCheckInStatedAndLocksResultCounter++;
        } else {
            _ignoreCheckInStatedAndLocksResult = new IgnoreCheckInStatesAndLocksResult(this);
            _ignoreCheckInStatedAndLocksResultCounter = 1;
        } 
    }
    
    @Override
    public void closeIgnoreCheckInStatesAndLocks() {
        // Decrements, and once the count drops below 1 it clears the result and clamps the counter
        // to 0, so an extra close never leaves a negative count.
        _ignoreCheckInStatedAndLocksResultCounter--;
        if(_ignoreCheckInStatedAndLocksResultCounter < 1) {
            _ignoreCheckInStatedAndLocksResult = null;
            _ignoreCheckInStatedAndLocksResultCounter = 0;
        }
    }
    
    public IStateEntry execWithAutomaticallyPropagateCheckin() {
        return new AutomaticallyPropagateCheckinStateEntry();
    }
    
    public void addObjectToCheckin(MDFObject mdfObject) {
        // Appends to the calling thread's collection only; other threads' collections are
        // untouched.
        _objectsToCheckin.get().add(mdfObject);
    }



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
    
    @Override
    public <T_Result> T_Result runWithStates(final Callable<T_Result> p_callable, List<RunStates> p_runStates, final Map<RunStates, Object> p_callableParameters) throws Exception
    {
        Callable<T_Result> toWrap = p_callable;

        // The passed list itself is reversed, so the caller sees it in reverse order afterwards,
        // and the loop builds wrappers from the last listed state outward. For [TRANSACTIONAL,
        // SYNC_CONTAINERS_DISABLDED] the list becomes [SYNC_CONTAINERS_DISABLDED, TRANSACTIONAL].
        // Sync is wrapped first and the transaction around it, so the call opens the transaction,
        // then disables sync, then runs the callable: the first listed state ends up outermost.
        Collections.reverse(p_runStates);
        toWrap = p_callable;
        for (RunStates runState : p_runStates)
        {
            // Captures the wrapper built so far in an effectively final variable, because the
            // anonymous classes cannot read toWrap, which keeps changing.
            final Callable<T_Result> toWrap2 = toWrap;
            switch (runState)
            {
            case SYNC_CONTAINERS_DISABLDED:
                toWrap = new Callable<T_Result>()
                {
                
                    @Override
                    public T_Result call() throws Exception
                    {
                        return runDisabledSyncContainers(toWrap2);
                    }
                    
                };
                break;
            case TRANSACTIONAL:
                toWrap = new Callable<T_Result>()
                {
                
                    @Override
                    public T_Result call() throws Exception
                    {
                        // The transaction information is looked up under the TRANSACTIONAL key
                        // when the wrapper runs, not when it is built; a missing entry passes
                        // null.
                        return runTransactional(toWrap2, (IAdaptable) p_callableParameters.get(RunStates.TRANSACTIONAL));
                    }
                    
                };
                break;
            case AUTHORITY_MANAGEMENT_DISABLED:
                toWrap = new Callable<T_Result>()
                {
                
                    @Override
                    public T_Result call() throws Exception
                    {
                        return runAuthorityManagementDisabled(toWrap2);
                    }
                    
                };
                break;
            case DYNAMIC_ATTRIBUTE_LOAD_DISABLED:
                toWrap = new Callable<T_Result>()
                {
                
                    @Override
                    public T_Result call() throws Exception
                    {
                    
                        // The resource turns dynamic loading off for this thread, and closing it
                        // at the end of the block undoes that even when the callable throws.
                        try (MDFAutoCloseable disableDynamicLoad = execWithDynamicLoadDisabled())
                        {
                            return toWrap2.call();
                        }
                    }
                    
                };
                break;
            case LOCAL_REUSE_NO_SEQUENCE_RECALCULATION_ENABLED:
                toWrap = new Callable<T_Result>()
                {
                    
                    @Override
                    public T_Result call() throws Exception
                    {
                        return runDisabledLocalReuseSequenceRecalculation(toWrap2);
                    }
                    
                };
                break;
            case WITHOUT_DOCUMENTATION:
                toWrap = new Callable<T_Result>()
                {              
                    @Override
                    public T_Result call() throws Exception
                    {
                        return runWithChangeDocumentationDisabled(toWrap2);
                    }
                    
                };
                break;
            default:
                // An unhandled state is only logged and toWrap stays as it was, so that state is
                // skipped and the remaining ones still apply.
                Log.errorMessage("A callable for the run state {0} is not available. Please implement it.", new Object[] {runState});
            }
        };
        // Runs the outermost wrapper, which calls inward down to the original callable; with an
        // empty list this is the callable itself.
        return toWrap.call();
    }
	
    @Override
    public <T> T runTransactional(Callable<T> p_callable, IAdaptable p_additionalTransactionInformation) throws Exception
    {
        // Delegates to the handler; this form lets the callable throw any Exception.
        return _transactionHandler.runTransactional(p_callable, p_additionalTransactionInformation);
    }

    @Override
    public <T_Result, T_Exception extends Exception> T_Result runTransactional(ICallable<T_Result, T_Exception> p_callable, IAdaptable p_additionalTransactionInformation) throws T_Exception
    {
        // Same delegation, but the exception type stays generic, so a caller whose callable throws
        // nothing checked need not catch Exception.
        return _transactionHandler.runTransactional(p_callable, p_additionalTransactionInformation);
    }

	/**
	 * Versucht, das gegebene Callable transaktional auszuführen; delegiert an den Transaktions-Handler.
	 */
	public <T> ResultStatus<T> runTransactionalIfPossible(Callable<T> p_callable, IAdaptable p_additionalTransactionInformation) throws Exception
	{
		// The handler returns a ResultStatus wrapping the outcome rather than the plain result.
		return _transactionHandler.runTransactionalIfPossible(p_callable, p_additionalTransactionInformation);
	}	

    @Override
    public void registerDelta(String p_purpose, IModelChangeVisitor<Object> p_modelChangeVisitor,
                    boolean p_ensureTransactionMembership)
    {
        // A null visitor fails here, before the lock is taken and before either map is touched.
        Assert.isNotNull(p_modelChangeVisitor);
        synchronized (_deltamodelTransactionSync)
        {
            // The visitor is deferred only when membership is requested and the handler reports an
            // open transaction; otherwise it is registered at once, even inside a transaction.
            if (p_ensureTransactionMembership && _transactionHandler.getTransactionUUID() != null)
            {
                // A parked visitor is not notified yet, and getDelta cannot find it while it stays
                // here; a second request for the same purpose replaces the first.
                _pendingDeltamodelRegistrations.put(p_purpose, p_modelChangeVisitor);
            }
            else
            {
                // Checks that no iteration over the map is in progress, since a change here would
                // alter the values view held by the iterating adapter.
                assertNoIterationOverModelChangeVisitorMap();
                // An existing visitor under the same purpose is replaced in the map, and only the
                // new one receives registered(this).
                _deltamodelMap.put(p_purpose, p_modelChangeVisitor);
                // Notified while the lock is still held, so the callback finishes before any other
                // thread can use the map.
                p_modelChangeVisitor.registered(this);
            }
        }
    }

    @Override
    public void deregisterDelta(String p_purpose, boolean p_ensureTransactionMembership)
    {
        synchronized (_deltamodelTransactionSync)
        {
            if (p_ensureTransactionMembership && _transactionHandler.getTransactionUUID() != null)
            {
                // Removals are queued in a list, so the same purpose may appear more than once.
                _pendingDeltamodelDeregistrations.add(p_purpose);
            }
            else
            {
                assertNoIterationOverModelChangeVisitorMap();
                // deregistered is sent only when a visitor was actually stored under the purpose;
                // an unknown purpose does nothing.
                IModelChangeVisitor<Object> modelChangeVisitor = _deltamodelMap.remove(p_purpose);
                if (modelChangeVisitor != null)
                {
                    modelChangeVisitor.deregistered(this);
                }
            }
        }
    }
    
    @Override
    public void registerFlagChangeListener(IFlagChangeListener p_listener)
    {
        // A listener added twice is kept once by the set.
        _flagChangeListeners.add(p_listener);
    }

    @Override
    public void deregisterFlagChangeListener(IFlagChangeListener p_listener)
    {
        _flagChangeListeners.remove(p_listener);
    }

    /**
     * Führt einen {@link CallableAdapter} aus, welcher über alle in dieser Session registrierten {@link IModelChangeVisitor}s iteriert.
     * Während der Adaptee ausgeführt wird, werden keine Änderungen an der Deltamodel-Map vorgenommen.
     * @param <T_Result> Der Rückgabetype.
     * @param <T_Exception> Die Exception, welche ggf. beim Aufruf geworfen werden kann.
     * @param p_visitorIterator Der {@link CallableAdapter}, dem die Collection der {@link IModelChangeVisitor}s injiziert wird.
     * @return Gibt das Ergebnis des {@link CallableAdapter} zurück.
     * @throws T_Exception Die Exception, die vom {@link CallableAdapter} ggf. geworfen wird. 
     */
    <T_Result, T_Exception extends Exception> T_Result iterateOverModelChangeVisitors(CallableAdapter<T_Result, Collection<IModelChangeVisitor<Object>>, T_Exception> p_visitorIterator)
            throws T_Exception
    {
        // The lock also keeps other threads from registering or removing visitors while the
        // adapter runs; the same thread can re-enter because Java monitors are reentrant.
        synchronized (_deltamodelTransactionSync)
        {
            boolean oldIteratesOverDeltamodelMap = false;
            try (MDFAutoCloseable disableDynamicLoad = execWithDynamicLoadDisabled()) /* Dynamisches Nachladen während der Iteration abschalten. */
            {
                /* Flag ändern und vorherigen Wert merken. */
                oldIteratesOverDeltamodelMap = _iteratesOverDeltamodelMap;
                // Because the saved value is restored in finally, a nested call on the same thread
                // leaves the flag true until the outermost iteration ends.
                _iteratesOverDeltamodelMap = true;

                /* Iterator Register aufsetzen und ausführen. */
                p_visitorIterator.setInput(_deltamodelMap.values());
                // The adapter received the map's live values view, which stays unchanged only
                // while the lock and the flag keep the map untouched.
                return p_visitorIterator.call();
            }
            finally
            {
                /* Vorherigen Wert wiedereintragen. */
                _iteratesOverDeltamodelMap = oldIteratesOverDeltamodelMap;
            }
        }
    }

    /**
     * Überprüft, ob für diese Session {@link IModelChangeVisitor}s registriert sind.
     * @return Gibt zurück, ob die {@link #_deltamodelMap} {@link Map} Keys enthält.
     */
    boolean hasModelChangeVisitors()
    {
        synchronized (_deltamodelTransactionSync)
        {
            // Taken under the lock so the answer is consistent with registrations made by other
            // threads; pending registrations do not count.
            return !_deltamodelMap.isEmpty();
        }
    }

    @Override
    public IModelChangeVisitor<Object> getDelta(String p_purpose)
    {
        synchronized (_deltamodelTransactionSync)
        {
            // Finds only directly registered visitors; one parked in the pending map yields null.
            return _deltamodelMap.get(p_purpose);
        }
    }

    @Override
    public void setAccessCache(boolean p_hasAccessCache)
    {
        // Switches routing for every thread at once. Entries already stored in the other provider
        // stay there and are not carried over.
        _hasThreadLocalAccessCache = p_hasAccessCache;
    }

    /**
     * Every access-cache method follows this pattern: ask the current thread's provider when the
     * switch is set, otherwise ask the shared client provider.
     */
    public boolean hasReadAccessCached(MDFBaseObjectImpl p_object)
    {
        if (_hasThreadLocalAccessCache)
        {
            // On one thread, get() returns the same provider for repeated calls until
            // removeThreadLocals clears it.
            return _threadLocalAccessCacheProvider.get().hasReadAccess(p_object);
        }
        return _clientAccessCacheProvider.hasReadAccess(p_object);
    }

    @Override
    public void setReadAccessCached(IPersistable p_object, boolean value)
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().setReadAccess(p_object, value);
        }
        else
        {
            _clientAccessCacheProvider.setReadAccess(p_object, value);
        }
    }

    public boolean hasWriteAccessCached(MDFBaseObjectImpl p_object)
    {
        if (_hasThreadLocalAccessCache)
        {
            return _threadLocalAccessCacheProvider.get().hasWriteAccess(p_object);
        }
        return _clientAccessCacheProvider.hasWriteAccess(p_object);
    }

    public void setWriteAccessCached(MDFBaseObjectImpl p_object, boolean value)
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().setWriteAccess(p_object, value);
        }
        else
        {
            _clientAccessCacheProvider.setWriteAccess(p_object, value);
        }
    }

    /**
     * Attribute-level form of the object-level read check, answered by the same provider choice.
     */
    public boolean hasReadAccessCached(MDFBaseObjectImpl p_object, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            return _threadLocalAccessCacheProvider.get().hasReadAccess(p_object, p_attributeName);
        }
        return _clientAccessCacheProvider.hasReadAccess(p_object, p_attributeName);
    }

    public void setReadAccessCached(MDFBaseObjectImpl p_object, boolean value, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().setReadAccess(p_object, value, p_attributeName);
        }
        else
        {
            _clientAccessCacheProvider.setReadAccess(p_object, value, p_attributeName);
        }
    }

    public void setWriteAccessCached(MDFBaseObjectImpl p_object, boolean value, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().setWriteAccess(p_object, value, p_attributeName);
        }
        else
        {
            _clientAccessCacheProvider.setWriteAccess(p_object, value, p_attributeName);
        }
    }

    public boolean hasWriteAccessCached(MDFBaseObjectImpl p_object, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            return _threadLocalAccessCacheProvider.get().hasWriteAccess(p_object, p_attributeName);
        }
        return _clientAccessCacheProvider.hasWriteAccess(p_object, p_attributeName);
    }

    /**
     * Stores through the provider's not-locked write entry, which is separate from the plain write
     * access set by setWriteAccessCached.
     */
    public void setWriteAccessIfNoLockedCached(MDFBaseObjectImpl p_object, boolean value, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().setWriteAccessIfNotLocked(p_object, value, p_attributeName);
        }
        else
        {
            _clientAccessCacheProvider.setWriteAccessIfNotLocked(p_object, value, p_attributeName);
        }
    }

    /**
     * Reads the old flag before overwriting it so the enlisted undo action can restore it; an undo
     * action is enlisted even when the value does not change.
     */
    public void setTemporarilyNotWriteable(MDFBaseObjectImpl p_object, boolean value, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            boolean oldReadonly = _threadLocalAccessCacheProvider.get().isTemporarilyNotWriteable(p_object, p_attributeName);
            _threadLocalAccessCacheProvider.get().setTemporarilyNotWriteable(p_object, value, p_attributeName);
            // The undo action holds the provider that was changed, so undoing works on that
            // provider rather than on whichever one the switch selects later.
            getUndoManager().enlistUndo(new MDFUndoTemporarilyReadonlyAttributeAction(_threadLocalAccessCacheProvider.get(), p_object, p_attributeName, oldReadonly,
                    value));
        }
        else
        {
            boolean oldReadonly = _clientAccessCacheProvider.isTemporarilyNotWriteable(p_object, p_attributeName);
            _clientAccessCacheProvider.setTemporarilyNotWriteable(p_object, value, p_attributeName);
            getUndoManager().enlistUndo(new MDFUndoTemporarilyReadonlyAttributeAction(_clientAccessCacheProvider, p_object, p_attributeName, oldReadonly,
                    value));
        }
    }
    
    /**
     * Clears the temporary flags only in the currently selected provider; the other provider keeps
     * its entries.
     */
    public void resetTemporarilyNotWriteableAttributes()
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().resetTemporarilyNotWriteableAttributes();
        }
        else
        {
            _clientAccessCacheProvider.resetTemporarilyNotWriteableAttributes();
        }
    }

    /**
     * Writes only the selected provider; reading back with a different switch setting fills the
     * other provider.
     */
    public void writeAccessCaches(OutputStream p_outputStream) throws IOException
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().write(p_outputStream);
        }
        else
        {
            _clientAccessCacheProvider.write(p_outputStream);
        }
    }

    public void readAccessCaches(InputStream p_inputStream, MDFOutermostPackage p_outermostPackage) throws IOException
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().read(p_inputStream, p_outermostPackage);
        }
        else
        {
            _clientAccessCacheProvider.read(p_inputStream, p_outermostPackage);
        }
    }

    
    /**
     * Reads what setWriteAccessIfNoLockedCached stored for the object and attribute.
     */
    public boolean hasWriteAccessIfNoLockedCached(MDFBaseObjectImpl p_object, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            return _threadLocalAccessCacheProvider.get().hasWriteAccessIfNotLocked(p_object, p_attributeName);
        }
        return _clientAccessCacheProvider.hasWriteAccessIfNotLocked(p_object, p_attributeName);
    }

    /**
     * Explicit write access is kept apart from both the plain and the not-locked write access
     * entries.
     */
    public void setExplicitWriteAccessCached(MDFBaseObjectImpl p_object, boolean value, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().setExplicitWriteAccess(p_object, value, p_attributeName);
        }
        else
        {
            _clientAccessCacheProvider.setExplicitWriteAccess(p_object, value, p_attributeName);
        }
    }
    
    public boolean hasExplicitWriteAccessCached(MDFBaseObjectImpl p_object, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            return _threadLocalAccessCacheProvider.get().hasExplicitWriteAccess(p_object, p_attributeName);
        }
        return _clientAccessCacheProvider.hasExplicitWriteAccess(p_object, p_attributeName);
    }
    
    /**
     * Reports, per persisted object, whether rights management was set up in the selected
     * provider.
     */
    @Override
    public boolean isRightsManagementInitialized(IPersistable p_object)
    {
        if (_hasThreadLocalAccessCache)
        {
            return _threadLocalAccessCacheProvider.get().isRightsManagementInitialized(p_object);
        }
        return _clientAccessCacheProvider.isRightsManagementInitialized(p_object);
    }
    
    @Override
    public void setRightsManagementInitialized(IPersistable p_object, boolean value)
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().setRightsManagementInitialized(p_object, value);
        }
        else
        {
            _clientAccessCacheProvider.setRightsManagementInitialized(p_object, value);
        }
    }
    
    /**
     * Takes object, attribute name, then value, unlike the access setters, which take the value
     * before the name.
     */
    public void setAttributeInitialized(MDFBaseObjectImpl p_object, String p_attributeName, boolean value)
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().setAttributeInitialized(p_object, p_attributeName, value);
        }
        else
        {
            _clientAccessCacheProvider.setAttributeInitialized(p_object, p_attributeName, value);
        }
    }

    public boolean isAttributeInitialized(MDFBaseObjectImpl p_object, String p_attributeName)
    {
        if (_hasThreadLocalAccessCache)
        {
            return _threadLocalAccessCacheProvider.get().isAttributeInitialized(p_object, p_attributeName);
        }
        return _clientAccessCacheProvider.isAttributeInitialized(p_object, p_attributeName);
    }
    
    /**
     * Forgets every initialized attribute of the object in the selected provider.
     */
    public void clearAttributesCache(MDFBaseObjectImpl p_object)
    {
        if (_hasThreadLocalAccessCache)
        {
            _threadLocalAccessCacheProvider.get().clearInitializedAttributes(p_object);
        }
        else
        {
            _clientAccessCacheProvider.clearInitializedAttributes(p_object);
        }
    }

    /**
     * Bereinigt die ThreadLocals dieses Pakets für den aktuellen Thread.
     */
    public void removeThreadLocals()
    {
        // Each remove affects only the calling thread, and the next read there starts again from
        // the default, so a pooled thread does not carry flags, a transaction UUID or a cache
        // provider into later work. The shared client provider, the visitor map and the listeners
        // are untouched.
        _syncContainers.remove();
        _checkLockState.remove();
        // Also clears the rights-management thread local obtained from the superclass.
        getIsRightsManagementActiveThreadLocal().remove();
        _prohibitedModelChange.remove();
        _isAllowedReadOnlyChange.remove();
        _readOnly.remove();
        _runUndoable.remove();
        // The handler drops its own per-thread transaction UUID.
        _transactionHandler.removeThreadUUID();
        _treatAllRelationsAsInternal.remove();
        _threadLocalAccessCacheProvider.remove();
        _richtextDBCheckpointDisabled.remove();
        _dynamicLoadEnabledThreadLocal.remove();
        _isDefaultValueServicesDisabled.remove();
    }

	public String getThreadLocalTransactionUUID()
	{
		// Delegates to the handler's per-thread UUID accessor, which is separate from the
		// getTransactionUUID check used when deferring visitors.
		return _transactionHandler.getThreadLocalTransactionUUID();
	}

	public void clearAuthorityCaches()
	{
		// Clears both providers regardless of the switch; for the thread-local one, only the
		// calling thread's provider is reached.
		_threadLocalAccessCacheProvider.get().clearAuthorityCaches();
		_clientAccessCacheProvider.clearAuthorityCaches();
		
	}
	
    @Override
    public void addMDFBranchChangedListener(IMDFBranchChangedListener p_mdfBranchChangedListener)
    {
        // Locks on the set itself because LinkedHashSet is not thread-safe; a listener already
        // present is not added again.
        synchronized (_mdfBranchChangedListener)
        {
            _mdfBranchChangedListener.add(p_mdfBranchChangedListener);
        }
    }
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
			return _mdfBranchChangedListener
					.toArray(new IMDFBranchChangedListener[_mdfBranchChangedListener.size()]);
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
			return _mdfContextMappingChangedListener
					.toArray(new IMDFContextMappingChangedListener[_mdfContextMappingChangedListener.size()]);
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
		if (_dynamicLoadEnabled && _dynamicLoadEnabledThreadLocal.get().booleanValue()) {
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

	 /**
	  * Returns the directory for the rich texts.
	  * 
	  * @return The returned value is always present
	  */
	 @Override
	 public File getRichTextWorkspaceDirectory() {	 
		 // On the first call a new subfolder "richtexts/" plus a fresh UUID is chosen under the
		 // workspace. Later calls return that same File until a setter replaces it.
		 if(_richTextWorkspaceDirectory == null) {
 			_richTextWorkspaceDirectory = WorkBenchWorkspaceHelper.getWorkspaceFolderAsFile("richtexts/"+UUIDFactory.createUUID(), false);
		 }
		return _richTextWorkspaceDirectory;
	 }
	 
	 /**
	  * Forces setting the rich text directory. The connection to a different, existing previous directory is closed.
	  * If mergeDB is set and the previous directory holds a rich text database, its content is copied or merged
	  * into the new directory.
	  * 
	  * @param richTextWorkspaceDirectory the new directory
	  * @param mergeDB whether the rich text database of the previous directory is taken over
	  */
	 @Override
	 public void forceSetRichTextWorkspaceDirectory(final File richTextWorkspaceDirectory, final boolean mergeDB) {
		// The previous directory is captured before the field is overwritten, because it is the
		// source for the later copy or merge.
		final File sourceForMerge = _richTextWorkspaceDirectory;

		// The old connection is closed only when the old directory exists and differs from the new
		// one. Re-setting the same directory keeps its connection open.
		if(_richTextWorkspaceDirectory != null && _richTextWorkspaceDirectory.exists() && !_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
			MDFRichTextLocalDataBaseManager.closeConnection(_richTextWorkspaceDirectory);
		}
		
		_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
		// Taking over content requires mergeDB, an existing previous directory and a rich-text
		// database in it. Otherwise the method only switches the field.
		if(mergeDB && sourceForMerge != null && sourceForMerge.exists() && MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(sourceForMerge)) {
			try {
				// There are three cases. A missing target is created and receives a full copy. A
				// target that already has a database gets a merge. An existing target without a
				// database receives a copy over its contents.
				if(!richTextWorkspaceDirectory.exists()) {
					// just make a copy of the whole directory
					Files.createDirectories(richTextWorkspaceDirectory.toPath());
					FileUtil.copyDir(sourceForMerge, richTextWorkspaceDirectory, true);
				}
				else if(MDFRichTextLocalDataBaseManager.directoryHasRichTextDatabase(richTextWorkspaceDirectory)) {
					// The field was assigned before this call, so this package already reports the
					// new directory as the merge target while sourceForMerge is the source.
					MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(sourceForMerge, this);
				}
				else {
					FileUtil.copyDir(sourceForMerge, richTextWorkspaceDirectory, true);
				}
			} catch (Exception e) {
				// Any I/O or database failure is rethrown unchecked. The field already points to
				// the new directory at this point.
				throw new MDFRuntimeException(e);
			}			
		}	
	}
	 	 
	 /**
	  * Sets the directory for the rich texts without forcing it.<br/>
	  * If a different, existing directory is already set, the rich texts of the new directory are merged into it
	  * instead (when merging is enabled).
	  * 
	  * @param richTextWorkspaceDirectory - the new directory.
	  */
	 @Override
	 public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory) {
			// Delegates with force false, so an existing different directory is kept and the new
			// one is merged into it rather than replacing it.
			setRichTextWorkspaceDirectory(richTextWorkspaceDirectory, false);
	 }	 
	
	 
	 public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, boolean force) {
			// Without force, a current directory that exists and differs is kept. For example,
			// with A current and B given, the field stays A, and B's texts are merged into A only
			// if B exists and merging is enabled. Otherwise nothing changes. In every other case
			// (force, no current, current missing, or the same directory) the field is simply
			// replaced, without closing any connection.
			if (force == false && _richTextWorkspaceDirectory != null
					&& _richTextWorkspaceDirectory.exists() && !_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
							
				if (    richTextWorkspaceDirectory != null
						&& richTextWorkspaceDirectory.exists() 
						&& isMergeOfRichTextDataBasesEnabled()) {
					try {
						MDFRichTextLocalDataBaseManager.mergeRichTextDatabases(richTextWorkspaceDirectory, this);
					} catch (Exception e) {
						throw new MDFRuntimeException(e);
					}
				}
			} else {
				_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			}
		}
	
	 /**
	  * Like {@link #setRichTextWorkspaceDirectory(File)}, but only copies the given rich texts from the new directory
	  * if a different, existing directory is already set.
	  * 
	  * @param richTextWorkspaceDirectory
	  * @param richTextsToMerge
	  */
	 @Override
	 public void setRichTextWorkspaceDirectory(File richTextWorkspaceDirectory, List<MDFRichText> richTextsToMerge) {
		 // A null list falls back to the full-merge behavior of the non-forcing setter.
		 if (richTextsToMerge == null) {
			 setRichTextWorkspaceDirectory(richTextWorkspaceDirectory);
		 } else if (_richTextWorkspaceDirectory != null
					&& _richTextWorkspaceDirectory.exists() && !_richTextWorkspaceDirectory.equals(richTextWorkspaceDirectory)) {
	        // If the new directory does not exist, nothing is copied and the current directory
	        // stays.
	        if (richTextWorkspaceDirectory.exists() ) {				
					try {
						//We copy only those that are found in this list!
						Set<String> uuidOfRichTexts = new HashSet<String>();
						for (MDFRichText richText : richTextsToMerge) {
							uuidOfRichTexts.add(richText.getUUID());
						}
						// Only texts whose UUID is in the set are copied from the given directory
						// into this package's current one. The field itself is not changed.
						MDFRichTextLocalDataBaseManager.copyRichTexts(richTextWorkspaceDirectory, this, uuidOfRichTexts);
					} catch (Exception e) {
						throw new MDFRuntimeException(e);
					}
			}
		 } else {
				// When there is no different, existing current directory, the given one is adopted
				// without copying anything.
				_richTextWorkspaceDirectory = richTextWorkspaceDirectory;
			}		 
	 }
	 
	/**
	   * Disables ACL and removes a specified key from the map
	   * 
	   * @param map
	   *          Map to get object from
	   * @param key
	   *          the specified key to be removed.
	   */
	  private void removeFromMapAuthorityDisabled(Map<String, MDFObject> map, String key) {
	    // The previous value is saved so that a caller that had already disabled rights management
	    // is not re-enabled on exit.
	    Boolean oldValue = getIsRightsManagementActiveThreadLocal().get();
	    // Rights management is switched off for this thread only, while the map operation runs,
	    // and is restored in finally even if remove throws.
	    getIsRightsManagementActiveThreadLocal().set(false);
	    try {
	      map.remove(key);
	    } finally {
	      getIsRightsManagementActiveThreadLocal().set(oldValue);
	    }
	  }
	  

	  /**
	   * Disables ACL and adds a specified key/value pair to the map.
	   * 
	   * @param map
	   *          Map to enlist object in
	   * @param key
	   *          the specified key
	   * @param objectToEnlist
	   *          the object to be added
	   */
	  private void addToMapAuthorityDisabled(Map<String, MDFObject> map, String key, MDFObject objectToEnlist) {

	    // Unlike the remove helper, the put is serialized on the map itself, so concurrent
	    // enlistments into the same map do not interleave.
	    synchronized (map) {
	      Boolean oldValue = getIsRightsManagementActiveThreadLocal().get();
	      getIsRightsManagementActiveThreadLocal().set(false);
	      try {
	        map.put(key, objectToEnlist);
	      } finally {
	        getIsRightsManagementActiveThreadLocal().set(oldValue);
	      }
	    }

	  }
	  
	  /**
		 * Runs a callable with the recalculation of local reuse sequences disabled.
		 * 
		 * @param callable
		 *            the callable
		 * @return the result from call
		 * @throws Exception
		 *             the exception
		 */
		public <T_Result> T_Result runDisabledLocalReuseSequenceRecalculation(final Callable<T_Result> callable) throws Exception {

			// The auto-closeable changes the reuse-sequence state for the block and reverts it on
			// close, also when the callable throws. The variable is never read, hence the
			// suppression.
			try (@SuppressWarnings("unused")
			MDFAutoCloseable timeSliceContext = getStateChanger(
					getOutermostPackageStates().getRecalculateLocalReuseSequences())
							.buildAutoClosable(this)) {
				return callable.call();
			}
		}
		
		 /**
	     * Runs a callable with the recalculation of local reuse sequences disabled.
	     * 
	     * @param <T_Result>
	     *            the generic type
	     * @param <T_CallException>
	     *            the generic type
	     * 
	     * @param callable
	     *            the eclosed {@link ICallable} object.
	     * @return The result of the {@link ICallable}.
	     * @throws T_CallException
	     *             the exception thrown from the {@link ICallable}.
	     */
	    public <T_Result, T_CallException extends Exception> T_Result runDisabledLocalReuseSequenceRecalculation(
	        final ICallable<T_Result, T_CallException> callable) throws T_CallException {
	    	// Same behavior as the Callable overload, but the thrown type is generic. Callers
	    	// whose ICallable throws only unchecked exceptions therefore need not catch Exception.
	    	try (@SuppressWarnings("unused")
			MDFAutoCloseable timeSliceContext = getStateChanger(
					getOutermostPackageStates().getRecalculateLocalReuseSequences())
							.buildAutoClosable(this)) {
	    		return callable.call();
	    	}
	    }
		
		public boolean isRecalculateLocalReuseSequences() {
			// Reads the current state, so inside a disabling block this reflects the change made
			// for that block.
			return getOutermostPackageStates().getRecalculateLocalReuseSequences().getValue();
		}

	  /**
	   * Gets the fixing revision branch4 non version objects.
	   * 
	   * @return the fixing revision branch4 non version objects
	   */
	  public boolean isFixingRevisionBranch4NonVersionObjects() {
	    return _fixingRevisionBranch4NonVersionObjects.get().booleanValue();
	  }

	  /**
	   * Runs a callable with fixing of the revision branch for non version objects enabled.
	   * 
	   * @param <T_Result>
	   *            the generic type
	   * @param <T_CallException>
	   *            the generic type
	   * 
	   * @param callable
	   *            the eclosed {@link ICallable} object.
	   * @return The result of the {@link ICallable}.
	   * @throws T_CallException
	   *             the exception thrown from the {@link ICallable}.
	   */
	  public <T_Result, T_CallException extends Exception> T_Result runWithFixingRevisionBranch4NonVersionObjects(
	      final ICallable<T_Result, T_CallException> callable) throws T_CallException {

	    // The prior value is saved so that nested runs restore true rather than false when the
	    // inner call finishes.
	    Boolean oldFixingRevisionBranch4NonVersionObjects = _fixingRevisionBranch4NonVersionObjects.get();
	    _fixingRevisionBranch4NonVersionObjects.set(true);

	    try {
	      return callable.call();
	    } finally {
	      _fixingRevisionBranch4NonVersionObjects.set(oldFixingRevisionBranch4NonVersionObjects);

	    }
	  }
	  
	  
	  /**
	   * This method looks up a container instance in the list of reused container instance.<br>
	   * If it finds one, the method returns it.<br>
	   * If it does not find one it creates a new instance, puts it in the list and returns it<br>
	   * In both cases a MContainerInstance is returned.
	   * 
	   * @param contextUUID - the reuse-unit contextUUID of the container instance
	   * @return the found or created container instance
	   */
	@Override
	public MContainerInstance<?> getOrCreateMDFContainer(String contextUUID)
	  {
		  // The lookup and the insert happen under one lock. Two threads asking for the same
		  // contextUUID therefore cannot both miss and each add a new container.
		  synchronized(_containerInstancesSync) {
			  MContainerInstance<?> containerInstance =  mdfGetOutermostPackage().getReusedContainerByUUID(contextUUID);
			  if(containerInstance == null) {
			    containerInstance = new MContainerInstanceImpl<>(mdfGetOutermostPackage());
			    containerInstance.setUUID(contextUUID);
				mdfGetOutermostPackage().addReusedContainer(containerInstance);
			  }
			  return containerInstance;
		  }
	  }
	

	/**
	 * Notifies all registered flag change listeners about a changed status flag of the given object.
	 * 
	 * @param gmdObject
	 * @param objectStatusFlag
	 * @param oldStatus
	 * @param newStatus
	 */	 
	public void notifyGMDObjectFlagChanged(GMDObject gmdObject, int objectStatusFlag, boolean oldStatus,
			boolean newStatus) {
		// Each listener is called in its own try block. An exception is logged and printed, and
		// the loop continues, so the remaining listeners are still notified.
		for (IFlagChangeListener iFlagChangeListener : _flagChangeListeners) {
			try {
				iFlagChangeListener.notifyFlagSet(gmdObject, objectStatusFlag, oldStatus, newStatus);
			} catch (Exception e) {
				Log.logException("Exception while fireing Flag Change to listener " + iFlagChangeListener, e);
				e.printStackTrace();
			}
		}		
	}	  
	
	/**
	 * Returns empty when the cache is absent or has no entry for this unit, and the cached value
	 * otherwise. Callers must compute the status themselves on empty.
	 */
	public Optional<Boolean> getCachedIsNewestRevision(MDFReuseUnit reuseUnit) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				return Optional.ofNullable(_cachedIsNewestRevisionOfReuseUnit.get(reuseUnit));
			} 
		}
		return Optional.empty();
	}


	/**
	 * Sets the cached revision status for the reuseUnit Has no effect on other
	 * reuse units.
	 * 
	 * @param reuseUnit
	 * @param isNewestRevision
	 *            the is newest revision status to set
	 * @return the new cached isNewestRevision status of the reuseUnit
	 */
	public boolean setCachedIsNewestRevision(MDFReuseUnit reuseUnit, boolean isNewestRevision) {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit == null) {
				_cachedIsNewestRevisionOfReuseUnit = new HashMap<>();
			}
			// Replaces any earlier value for the same unit. Entries for other units are untouched.
			_cachedIsNewestRevisionOfReuseUnit.put(reuseUnit, Boolean.valueOf(isNewestRevision));
		}
		// Returns the argument so a caller can store and return the computed status in one
		// expression.
		return isNewestRevision;
	}

	public void flushCachedIsNewestRevisionOfReuseUnit() {
		synchronized (_cachedIsNewestRevisionOfReuseUnitSync) {
			if (_cachedIsNewestRevisionOfReuseUnit != null) {
				// The map is discarded rather than cleared, so the next set starts with a fresh
				// HashMap.
				_cachedIsNewestRevisionOfReuseUnit = null;
			}
		}
	}
 
	@Override
	public Collection<MDFClass> getFileBaseClasses() {
		// The base implementation reports no file base classes.
		return Collections.emptyList();
	}

	@Override
	public Collection<MDFClass> getReuseUnitBaseClasses() {
		// The base implementation reports no reuse-unit base classes.
		return Collections.emptyList();
	}

	@Override
	public IMDFScopeHandler getMdfScopeHandler() {
		return _mdfScopeHandler;
	}

	@Override
	public void setMdfScopeHandler(IMDFScopeHandler mdfScopeHandler) {
		// The old handler is cleaned up before it is replaced. Passing null therefore cleans up
		// and leaves no handler.
		if (_mdfScopeHandler != null) {
			_mdfScopeHandler.cleanup();
		}

		_mdfScopeHandler = mdfScopeHandler;
	}

	

	/**
	 * 
	 * Runs a callable inside a "CHANGE DOCUMENTATION DISABLED" block.
	 * 
	 */
	public <T_Result> T_Result runWithChangeDocumentationDisabled(final Callable<T_Result> callable) throws Exception {

		// The Callable is adapted to an ICallable with Exception as its thrown type, so both
		// overloads share the same try-with-resources implementation.
		ICallable<T_Result, Exception> iCallable = new ICallable<T_Result, Exception>() {
			@Override
			public T_Result call() throws Exception {
				return callable.call();
			}
		};
		
		return runWithChangeDocumentationDisabled(iCallable);
	}
	
	/**
	 * Runs a callable inside a "CHANGE DOCUMENTATION DISABLED" block.
	 * 
	 */
	
	public <T_Result, T_CallException extends Exception> T_Result runWithChangeDocumentationDisabled(final ICallable<T_Result, T_CallException> callable)
			throws T_CallException {

		// Change documentation stays disabled while the callable runs and is restored when the
		// closeable is closed, including on an exception.
		try (@SuppressWarnings("unused")
		MDFAutoCloseable timeSliceContext = execWithChangeDocumentationDisabled()) {
			return callable.call();
		} 
		
	}

	/**
	 * Steps into a block with delayed checkout disabled.
	 * 
	 * ATTENTION: Do it only in try with resource with extra care concerning "early return" checks.
	 * 
	 * @return the closeable
	 */
	public MDFAutoCloseable execWithDisabledDelayedCheckout() {
		// Sets the flag to FALSE for the current thread only. The returned closeable restores it,
		// which is why it must be opened in try-with-resources and never skipped by an early
		// return.
		return _delayedCheckout.exec(Boolean.FALSE);
	}
	 
	  public boolean isChangeDocumentationEnabled() {
		  return getOutermostPackageStates().getChangeDocumentationEnabled().getValue();
	  }
	  
	  public boolean isContainerTypeCheckEnabled() {
		  return getOutermostPackageStates().getContainerTypeCheckEnabled().getValue();
	  }

	  @Override
	  public MDFAutoCloseable execWithChangeDocumentationDisabled() {
			return getStateChanger(getOutermostPackageStates().getChangeDocumentationEnabled()).buildAutoClosable(this);
	}
	 
	@Override
	public MDFAutoCloseable execWithContainerTypeCheckDisabled() {
		return getStateChanger(getOutermostPackageStates().getContainerTypeCheckEnabled()).buildAutoClosable(this);
	}
	 
	private OutermostPackageStateChanger getStateChanger(MDFOutermostPackageState outermostPackageState) {
		// Each state has its own changer from the states object. All exec* and run* switches build
		// their closeables through this.
		return getOutermostPackageStates().getStateDisablerForState(outermostPackageState);
	}

	
	public MDFAutoCloseable execWithLostTypeCheckingDisabled() {
		return getStateChanger(getOutermostPackageStates().getLostTypeCheckingEnabled()).buildAutoClosable(this);
	}
	 
		
	public boolean isLostTypeCheckingEnabled() {
		return getOutermostPackageStates().getLostTypeCheckingEnabled().getValue();
	}

	/**
	 * Returns the cache of linked objects for the given class and attribute, creating it if needed.
	 * 
	 * @param refclass
	 * @param attributeName
	 * @return the cache
	 */
	public Map<Object, MDFObject> getLinkedWithCache(RefClass refclass, String attributeName) {
		// For example, the first call with (C, "name") creates the outer map, then the inner map
		// for "name", then the map for C. A second call with the same arguments returns the same
		// map instance, so its entries persist.
		if (_linkedWithCacheByAttribute == null) {
			_linkedWithCacheByAttribute = new HashMap<>();
		}
		Map<RefClass, Map<Object, MDFObject>> attributeLinkedWithCache = _linkedWithCacheByAttribute.get(attributeName);
		if (attributeLinkedWithCache == null) {
			attributeLinkedWithCache = new HashMap<>();
			_linkedWithCacheByAttribute.put(attributeName, attributeLinkedWithCache);
		}

		Map<Object, MDFObject> linkedWithCache = attributeLinkedWithCache.get(refclass);
		if (linkedWithCache == null) {
			// Both layers of the per-class map receive this package.
			linkedWithCache = new TimeSliceSensitiveMap<Object, MDFObject>(this,
					new TimeSliceHashMap<Object, MDFObject>(this, Object.class, MDFObject.class));
			attributeLinkedWithCache.put(refclass, linkedWithCache);
		}
		return linkedWithCache;
	}

	/**
	 * A proxy is registered under both its UUID and its XMI ID, so a lookup by either key finds
	 * it.
	 */
	public void addProxyToMaps(AbstractMDFObjectProxy proxy) {
		_uuid2element.put(proxy.getUuid(), proxy);
		_xmiid2element.put(proxy.getXmiid(), proxy);
	}

	/**
	 * Clears both maps together, so they never disagree about which IDs are known.
	 */
	public void clearElementMaps() {
		_uuid2element.clear();
		_xmiid2element.clear();
	}
	
	 void enlistArtifact(String uuid, String xmiid, MDFObject mdfObject) {
		// The duplicate check relies on put returning the previous value for the key. A non-null
		// result raises MDFDuplicateUUIDException.
		if (!_disableUUIDs && (_uuid2element.put(uuid, mdfObject) != null)) {
			throw new MDFDuplicateUUIDException("Element with UUID: " + uuid + " already exists in the repository");
		}
		// The XMI-ID check runs even when UUIDs are disabled. If the UUID check already threw, the
		// XMI ID is not registered.
		if (_xmiid2element.put(xmiid, mdfObject) != null) {
			throw new MDFDuplicateXMIIDException("Element with XMIID: " + xmiid + " already exists in the repository");
		}
	}

	@Override
	public Map<String, MDFObject> getLoadedUUID2MDFObject() {
		// Wraps the loaded entries in a read-only view.
		return new UnmodifableMap<String, MDFObject>(_uuid2element.getLoadedMap());
	}

	public Collection<Triple<String, String, Boolean>> getArtifactsUuidToXmiId() {

		final Collection<Triple<String, String, Boolean>> result = new ArrayList();

		// Iterates the inner map directly, so it sees both loaded objects and unresolved proxies.
		Set<Map.Entry<String, Object>> entrySet = _uuid2element.getInnerMap().entrySet();
		for (final Map.Entry<String, Object> entry : entrySet) {
			if (entry.getValue() instanceof MDFObject) {
				final MDFObject object = (MDFObject) entry.getValue();
				// For a loaded object, UUID, XMI ID and read access are read inside a temporarily
				// enabled authority block. Values of any other type are skipped.
				runWithTemporaryEnabledAuthority(new ICallable<Object, RuntimeException>() {

					@Override
					public Object call() {
						result.add(new Triple(object.getUUID(), object.getXMIID(), object.hasReadAccess()));
						return null;
					}
				});
			} else if (entry.getValue() instanceof AbstractMDFObjectProxy) {
				AbstractMDFObjectProxy proxy = (AbstractMDFObjectProxy) entry.getValue();
				// Proxies are always reported with read access true, because no access check is
				// made for them here.
				result.add(new Triple(proxy.getUuid(), proxy.getXmiid(), true));
			}
		}
		return result;
	}

	@Override
	public Map<String, MDFObject> getLoadedXMIID2MDFObject() {
		// Unlike the UUID variant, the loaded map is returned without a read-only wrapper.
		return _xmiid2element.getLoadedMap();
	}
	
	@Override
	public IStatus renameBranch(MDFObject context, String newName) {
		// check boundaries
		String nonVersionedObjectsBranchUUID = context.mdfGetBranch();
		// Checks run in a fixed order: branch UUID present, new name non-empty, name at most 255
		// characters, and rename allowed for the context. Each failure returns an ERROR status
		// with its own message key. For example, a 300-character name yields the too-long message
		// with 255 and 300.
		if ((nonVersionedObjectsBranchUUID != null) && (nonVersionedObjectsBranchUUID.length() != 0)) {
			// check for valid name
			if ((newName != null) && (newName.length() != 0)) {
				if (newName.length() > MAX_BRANCH_NAME_LENGTH) {
					return new Status(IStatus.ERROR, "vellavex.mdf",
							Messages.getString("MDFOutermostPackageImpl.error.renameBranch.BranchNameTooLong",
									MAX_BRANCH_NAME_LENGTH, newName.length()));
				}

				if (MDFObjectUtil.isRenameOfBranchAllowed(context)) {
					// After storing the name, it is read back from the branch map. A value other
					// than newName is reported as ActionFailed.
					addBranchUuid2Name(nonVersionedObjectsBranchUUID, newName);

					// check if that was successful
					String newNonVersionedBranchName = getBranchesUuid2NameMap().get(nonVersionedObjectsBranchUUID);
					if (!newName.equals(newNonVersionedBranchName)) {
						return new Status(IStatus.ERROR, "vellavex.mdf", 
								Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionFailed"));
					}

					return Status.OK_STATUS;
				} else {
					return new Status(IStatus.ERROR, "vellavex.mdf",
							Messages.getString("MDFOutermostPackageImpl.error.renameBranch.ActionNotAllowed"));
				}
			} else {
				return new Status(IStatus.ERROR, "vellavex.mdf",
						Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchName"));
			}
		} else {
			return new Status(IStatus.ERROR, "vellavex.mdf",
					Messages.getString("MDFOutermostPackageImpl.error.renameBranch.InvalidBranchId"));
		}
	
	}

	@Override
	public boolean isInTrustworthyMode() {
		// The base implementation never reports trustworthy mode.
		return false;
	}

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
		if (_fileAnalysisDisabled.get()) {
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
		Boolean oldValue = this._fileAnalysisDisabled.get();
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
		return _fileAnalysisDisabled.get();
	}

	public MDFAutoCloseable execWithDisabledRichTextCleanup() {
		return _richTextsCleanupDisabled.exec();
	}

	public boolean isRichtextsCleanupDisabled() {
		return _richTextsCleanupDisabled.get();
	}

	public MDFAutoCloseable execWithDisabledFlushingRichTexts() {
		return _flushingRichTextsDisabled.exec();
	}

	public boolean isFlushingOfBendingRichtextsDisabled() {
		return _flushingRichTextsDisabled.get();
	}
	
	
	/**
	 * Resolves the class name to a meta-object proxy and caches it, then looks the value up in
	 * that class's linked-with cache for the attribute. If a time slice is active and the hit is a
	 * shadow object, the original is returned, or the shadow itself when it has no original.
	 */
	public MDFObject getLinkedValue(String classname, String attribute, Object value) {
		MDFClass metaObject = _className2Proxy.get(classname);
		
		if (metaObject == null) {
			// asSubclass throws ClassCastException if the class found for the local name is not an
			// MDFObject type.
			Class<? extends MDFObject> interfaceClass = repository.getXMIReader().getClass4LocalName(classname).asSubclass(MDFObject.class);
			metaObject = getMetaObjectProxyFromInterface(interfaceClass);
			
			_className2Proxy.put(classname, metaObject);
		}
		
		Map<Object, MDFObject> linkedWithCache = getLinkedWithCache(metaObject, attribute);
		MDFObject mdfObject = linkedWithCache.get(value);
		// A null hit, or any hit while no time slice is active, is returned unchanged.
		if (mdfObject != null && isTimeSliceActive()) {
			if (((IShadowableObject) mdfObject).isShadowObject()) {
				MDFObject original = (MDFObject) _timeSliceHandler.getOriginalForShadow((IShadowableObject) mdfObject);
				if (original == null) {
					return mdfObject;
				} else {
					return original;
				}
				
			}
		}
		
		
		return mdfObject;
	}

	/**
	 * Uses the same proxy resolution as getLinkedValue. The put replaces any artifact already
	 * registered under the same value.
	 */
	public void registerLinkedValue(String classname, String attribute, Object value, MDFObject artifact) {
		MDFClass metaObject = _className2Proxy.get(classname);
		
		if (metaObject == null) {
			Class<? extends MDFObject> interfaceClass = repository.getXMIReader().getClass4LocalName(classname).asSubclass(MDFObject.class);
			metaObject = getMetaObjectProxyFromInterface(interfaceClass);
			
			_className2Proxy.put(classname, metaObject);
		}
		
		Map<Object, MDFObject> linkedWithCache = getLinkedWithCache(metaObject, attribute);
		linkedWithCache.put(value, artifact);
		
		
	}

	/**
	 * Never creates a proxy. If the class name was never resolved by a get or register call,
	 * nothing is removed.
	 */
	public void unregisterLinkedValue(String classname, String attribute, Object value) {
		MDFClass metaObject = _className2Proxy.get(classname);
		if (metaObject != null) {
			Map<Object, MDFObject> linkedWithCache = getLinkedWithCache(metaObject, attribute);
			linkedWithCache.remove(value);
		}	
	}	
	
	@Override
	public boolean isHiddenArtifact(MDFObject mdfObject, boolean ignoreForEffectiveVisibility) {
		ensureInvisibleArtifactsDetectorTracker();
		Object[] services = _invisibleArtifactDetectorTracker.getServices();
		if (services != null) {
			for (Object service : services) {
				IHiddenArtifactDetector invisibleArtifactDetector = (IHiddenArtifactDetector) service;
				if (invisibleArtifactDetector.isHiddenArtifact(mdfObject, ignoreForEffectiveVisibility)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	private void ensureInvisibleArtifactsDetectorTracker() {
		if (_invisibleArtifactDetectorTracker == null) {
			// Opened with a null customizer, so getServices returns the registered service
			// objects. cleanup closes the tracker and resets it to null, so a later call opens a
			// new one.
			_invisibleArtifactDetectorTracker = new ServiceTracker<IHiddenArtifactDetector, IHiddenArtifactDetector>(MDFActivator.getDefault().getBundle().getBundleContext(), IHiddenArtifactDetector.class, null);
			_invisibleArtifactDetectorTracker.open();
		}
	}

	/**
	 * synchronized, and bracketed by operationStarted/operationFinished. The body runs with
	 * authority management disabled and inside runWithNecessaryStatesForModelLoading. cleanup runs
	 * only after the operation has finished.
	 */
	public synchronized void detachModelReferences() {
		operationStarted();
		try {
			try (MDFAutoCloseable execWithAuthorityManagementDisabled = execWithAuthorityManagementDisabled()) {
				runWithNecessaryStatesForModelLoading(new ICallable<Void, Exception>() {
					@Override
					public Void call() throws Exception {
						// Each element detaches its own references before the maps that hold it
						// are detached.
						Collection<MDFObject> values = _uuid2element.values();
						for (MDFObject object : values) {
							((MDFObjectImpl)object).detachModelReferences();
						}
						_uuid2element.detachModelReferences();
						_xmiid2element.detachModelReferences();
						_possibleFileChanges.clear();
						_containerInstances=null;
						_containerTypesObjects=null;
						_valid = false;
						_clientAccessCacheProvider.detachModelReferences();
						_metaObjects.clear();
						internalDetachModelReferences();
						_summarizableListener.clear();
						_listeners.clear();
						_modelBridge = null;
						// Called without a null check, so the scope handler must already be set
						// when the model is detached.
						_mdfScopeHandler.cleanup();
						if (_defaultValueHandler != null) {
							_defaultValueHandler.dispose();
						}
						// Reset after dispose so that the later call to cleanup does not dispose
						// the handler a second time.
						_defaultValueHandler = null;
						return null;
					}
				});
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so operationFinished and cleanup still run
			// afterwards.
			Log.logException("",e);
		}

		operationFinished();
		
		cleanup();
	}

	/**
	 * Can run more than once, from detachModelReferences and again from finalize. The trackers
	 * that are reset to null after closing are skipped on any later pass.
	 */
	private void cleanup() {
		if (_ownershipEvaluatorServiceReference != null) {
			MDFActivator.getDefault().getBundle().getBundleContext().ungetService(_ownershipEvaluatorServiceReference);
		}
		if (modalContextTracker != null) {
			modalContextTracker.close();
		}
		if (_authorityTracker != null) {
			_authorityTracker.close();
		}
		if (_defaultValueHandler != null) {
			_defaultValueHandler.dispose();
		}
		if (_invisibleArtifactDetectorTracker != null) {
			_invisibleArtifactDetectorTracker.close();
			_invisibleArtifactDetectorTracker = null;
		}
		if (_operationServiceTracker != null) {
			_operationServiceTracker.close();
			_operationServiceTracker = null;
		}
		if (_uiEventServiceTracker != null) {
			_uiEventServiceTracker.close();
			_uiEventServiceTracker = null;
		}
		if (_dynamicLoadServiceTracker != null) {
			_dynamicLoadServiceTracker.close();
			_dynamicLoadServiceTracker = null;
		}

		synchronized (_deltamodelTransactionSync) {
			// The visitors are copied into a list first, so deregistered callbacks do not iterate
			// the map while it is being walked.
			ArrayList<IModelChangeVisitor<Object>> toDeregisterFrom = new ArrayList<>();
			for (IModelChangeVisitor<Object> modelChangeVisitor : _deltamodelMap.values()) {
				toDeregisterFrom.add(modelChangeVisitor);
			}
			for (IModelChangeVisitor<Object> modelChangeVisitor : toDeregisterFrom) {
				modelChangeVisitor.deregistered(this);
			}
			_deltamodelMap.clear();
		}
		_defaultValueHandler = null;
		// Closes the rich-text database connection only if the workspace directory was set and
		// still exists on disk.
		if (_richTextWorkspaceDirectory != null && _richTextWorkspaceDirectory.exists()) {
			MDFRichTextLocalDataBaseManager.closeConnection(this, false);
		}
		
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			cleanup();
		}
		finally {
			super.finalize();
		}
	}
	
	/**
	 * Empty hook. detachModelReferences calls it after _metaObjects is cleared and before the
	 * listener lists are cleared.
	 */
	public void internalDetachModelReferences() {
		
	}

	/**
	 * Records a change only when this thread's counter is zero and no undo is running; a null undo
	 * manager counts as not undoing. An identifier with no matching checker records nothing, and
	 * the lookup is tried again on the next call.
	 */
	public void registerStructuredSyncChangedArtifact(MDFObject source, String roleName, Object target, String oppositeRoleName, String serviceIdentifier) {
		MDFUndoManager undoManager = getUndoManager();
		boolean isUndoNotActive = undoManager == null ? true : !undoManager.isUndoing();
		if (isStructuredSyncChecking() && isUndoNotActive) { 
			IMDFStructuredSyncCheckerArtifactSet mdfStructuredSyncCheckerArtifactSet = _structuredSyncArtifactsToCheck.get(serviceIdentifier);
			if (mdfStructuredSyncCheckerArtifactSet == null) {
				ensureStructuredSyncServices();
				IMDFStructuredSyncChecker checker = _structuredSyncCheckers.get(serviceIdentifier);
				if (checker != null) {
					mdfStructuredSyncCheckerArtifactSet = checker.createArtifactSet();
					_structuredSyncArtifactsToCheck.put(serviceIdentifier, mdfStructuredSyncCheckerArtifactSet);
				}
			}
			
			// A target that is neither null nor an MDFObject is skipped. Both ends are first
			// mapped through getReferenceObjectForTimeSlice.
			if (mdfStructuredSyncCheckerArtifactSet != null && (target instanceof MDFObject || target == null)) {
				mdfStructuredSyncCheckerArtifactSet.registerArtifact(MDFObjectImpl.getReferenceObjectForTimeSlice(source), roleName, MDFObjectImpl.getReferenceObjectForTimeSlice((MDFObject) target), oppositeRoleName);
			}
		}
	}

	private void ensureStructuredSyncServices() {
		if (_structuredSyncCheckers == null) {
			// The map is created before the registry lookup. If MDFActivator.getDefault() is null,
			// the map stays empty and the lookup is never tried again.
			_structuredSyncCheckers = new HashMap<String, IMDFStructuredSyncChecker>();
			try {
				if (MDFActivator.getDefault() != null) {
					BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
					Collection<ServiceReference<IMDFStructuredSyncChecker>> serviceReferences = bundleContext.getServiceReferences(IMDFStructuredSyncChecker.class, null);
					if (serviceReferences != null) {
						for (ServiceReference<IMDFStructuredSyncChecker> serviceReference : serviceReferences) {
							IMDFStructuredSyncChecker mdfStructuredSyncChecker = bundleContext.getService(serviceReference);
							_structuredSyncCheckers.put(mdfStructuredSyncChecker.getStructuredSyncIdentifier(), mdfStructuredSyncChecker);
						}
					}
				} 
				
			} catch (InvalidSyntaxException e) {
				// Wrapped in MDFRuntimeException because the enclosing methods declare no checked
				// exceptions.
				throw new MDFRuntimeException("Could not initialize structure sync service", e);
			}
		}
	}
	
	/**
	 * The counter is decremented in finally, so it is restored even when the callable throws. With
	 * two nested calls the counter reaches 2, and checking resumes only after both have returned.
	 */
	public <T_Result, T_CallException extends Exception> T_Result runDisabledStructuredSyncCheck(ICallable<T_Result, T_CallException> callable) throws T_CallException {
		try {
			_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
			return callable.call();
		} finally {
			_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
		}
	}

	public MDFAutoCloseable execWithDisabledStructuredSyncCheck() {
		return new MDFAutoCloseable() {
			{
				// The counter is incremented when the object is constructed, not when a try block
				// is entered. The caller must therefore close it exactly once, on the same thread
				// that created it.
				_structuredSyncCheck.set(_structuredSyncCheck.get() + 1);
			}
			
			@Override
			public void close() {
				_structuredSyncCheck.set(_structuredSyncCheck.get() - 1);
			}
		};
	}

	public boolean isStructuredSyncChecking() {
		// Any nonzero count, for example 1 inside one disabling scope, makes this method return
		// false.
		if (_structuredSyncCheck.get() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public MDFAutoCloseable execWithEnabledStructuredSyncCheckOnModelInit() {
		return _structuredSyncCheckOnModelInit .exec();
	}
	
	public boolean isStructuredSyncCheckingEnabledOnModelInit() {
		return _structuredSyncCheckOnModelInit.get();
	}
	
	@Override
	public boolean hasQuickAttributeAccess() {
		return false;
	}
	
	public boolean isValid() {
		return _valid;
	}
	
	@Override
	public void registerMDFObjectWrapper(MDFObjectWrapper mdfObjectWrapper) {
		if (_ignoreCheckInStatedAndLocksResult != null) {
			_ignoreCheckInStatedAndLocksResult.registerMDFObjectWrapper(mdfObjectWrapper);
		}
	}
	
	@Override
	public boolean isReloadingOfEmptyRichTextsEnabled() {
		return _isReloadingOfEmptyRichTextsEnabled.get();
	}

	public boolean isReloadingOfRichTextsEnabled() {
		return _isReloadingOfRichTextsEnabled.get();
	}

	public MDFAutoCloseable execWithDisabledReloadingOfRichTexts() {
		return _isReloadingOfRichTextsEnabled.exec();
	}

	public MDFAutoCloseable execWithDisabledReloadingOfEmptyRichTexts() {
		return _isReloadingOfEmptyRichTextsEnabled.exec();
	}

	public boolean isMergeOfRichTextDataBasesEnabled() {
		return _isMergeOfRichTextDataBasesEnabled.get();
	}

	public MDFAutoCloseable execWithDisabledMergeOfRichTextDatabases() {
		return _isMergeOfRichTextDataBasesEnabled.exec();
	}
	
	/**
	 * Looks the providers up in the bundle registry once and caches them. References whose service
	 * is null are logged and skipped. The returned set is the cached field itself, not a copy.
	 */
	public Set<IMDFNameProvider> getMDFNameProviders() {
		if (_mdfNameProviders == null) {
			_mdfNameProviders = new HashSet<IMDFNameProvider>();
			try {
				// If there is no activator, the empty set is cached and the lookup is never
				// repeated.
				if (MDFActivator.getDefault() != null) {
					BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();
					ServiceReference<?>[] serviceReferences = bundleContext.getServiceReferences(IMDFNameProvider.class.getName(), null);
					if (serviceReferences != null) {
						for (ServiceReference<?> serviceReference : serviceReferences) {
							IMDFNameProvider mdfNameProvider = (IMDFNameProvider) bundleContext.getService(serviceReference);
							if (mdfNameProvider != null) {
								_mdfNameProviders.add(mdfNameProvider);
							} else {
								Log.errorMessage("MDFNameProvider Service could not be provided for {0}", serviceReference.toString());
							}
						}
					}
				}
			} catch (InvalidSyntaxException e) {
				throw new MDFRuntimeException("Could not initialize mdf name service (to obtain name for elements which have no native name)", e);
			}
		}
		return _mdfNameProviders;
	}	
	
	public void writeModel(File file, SerializationEnvironment saveEnvironment) throws IOException {
		// Passes false for both compressUUIDs and useStringCache.
		writeModel(file, saveEnvironment, false, false);
	}

	/**
	 * Opens the file as a buffered stream wrapped in an ObjectOutputStream by NestedObjectOutput.
	 * try-with-resources closes it even if the write fails. The write runs inside
	 * runAuthorityManagementDisabled, and the last argument passed to writeModelInternal is true.
	 */
	public void writeModel(File file, SerializationEnvironment saveEnvironment, boolean compressUUIDs, boolean useStringCache) throws IOException {
		runAuthorityManagementDisabled(new ICallable<Void, IOException>() {
			@Override
			public Void call() throws IOException {
				try (NestedObjectOutput<ObjectOutputStream> outputStream = new NestedObjectOutput<>(ObjectOutputStream::new,
						new BufferedOutputStream(
								new FileOutputStream(file)))) 
				{
					writeModelInternal(outputStream.getStream(), saveEnvironment, compressUUIDs, useStringCache, true);
				}
				return null;
			}
		});
	}

	@Override
	public void writeModel(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment) throws IOException {
		// Writes to the caller's stream without the runAuthorityManagementDisabled wrapper that
		// the file variant uses.
		writeModelInternal(outputStream, saveEnvironment, false, false, true);
	}
	
	/**
	 * Writes the model like {@link #writeModel(ObjectOutputStream, SerializationEnvironment)},
	 * but without running in full read-only mode.
	 */
	public void writeModelUnsafe(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment) throws IOException {
		// The only difference from the overload above is the final flag, which is false here.
		writeModelInternal(outputStream, saveEnvironment, false, false, false);
	}

    /**
     * Private Store-Model for deserializing the ObjectStream
     */
    private static class MDFSerializedModelInfo
    {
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

    private void writeModelInternal(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment,
                                    boolean compressUUIDs, boolean useStringCache, boolean execWithFullReadOnly) throws IOException
    {
        if (!_valid)
        {
            throw new MDFInvalidRepositoryRuntimeException("cannot serialize invalid OutermostPackage");
        }

        // full read only mode is only used without a time slice handler
        try (MDFAutoCloseable fullReadOnlyMode = _timeSliceHandler == null && execWithFullReadOnly
                ? execWithFullReadOnlyMode() : null)
        {
            MDFDefaultSerilizationWriter writer = createSerializationWriter(outputStream, saveEnvironment, compressUUIDs, useStringCache);
            outputStream.writeLong(SERIALIZATION_FORMAT_VERSION);
            outputStream.writeLong(getSerialVersionID());
            outputStream.writeBoolean(saveEnvironment.hasLazyLoadingSupport());
            writer.writeWriterConfiguration();
            writeModelInfo(outputStream, saveEnvironment); // write model name, model version and further model info
            writeContainerInfo(saveEnvironment, outputStream);

            // after serializing the container we know, which container ids to model
            // artifacts have, so we can store the model object graph

            outputStream.writeLong(getSerialVersionID());

            internalWriteProxies(outputStream, saveEnvironment);

            if (repository.supportsReferenceIterator())
            {
                boolean reducedMode = saveEnvironment._reducedMode;
                outputStream.writeBoolean(reducedMode);

                if (reducedMode)
                {
                    internalWriteReducedModel(saveEnvironment.getArtifactsToSave(), writer, outputStream);
                }
                else
                {
                    internalWriteModel(writer);
                }
            }
            else
            {
                internalWriteModel(outputStream, saveEnvironment);
            }
            writeMaps(outputStream, saveEnvironment);
            writeLinkedWithCache(outputStream, saveEnvironment);
        }
    }

    private MDFDefaultSerilizationWriter createSerializationWriter(ObjectOutputStream outputStream,
                                                                   SerializationEnvironment saveEnvironment,
                                                                   boolean compressUUIDs, boolean useStringCache)
    {
        if (saveEnvironment.hasLazyLoadingSupport())
        {
            return new MDFLazyLoadingSerializationWriter(saveEnvironment, outputStream, this, compressUUIDs, useStringCache);
        }
        else
        {
            return new MDFDefaultSerilizationWriter(saveEnvironment, outputStream, this, compressUUIDs, useStringCache);
        }
    }

    private void internalWriteReducedModel(Map<MDFClass, Set<MDFObject>> artifactsToSave,
                                           MDFDefaultSerilizationWriter writer, ObjectOutputStream outputStream)
            throws IOException
    {
        Set<Map.Entry<MDFClass, Set<MDFObject>>> entrySet = artifactsToSave.entrySet();

        // create artifacts first
        outputStream.writeInt(artifactsToSave.keySet().size());
        for (Map.Entry<MDFClass, Set<MDFObject>> entry : entrySet)
        {
            MDFClass mdfClass = entry.getKey();
            outputStream.writeUTF(mdfClass.mdfGetQualifiedMofName());
            writer.writeInstanceArtifactsOfMDFClass(mdfClass);
        }

        writer.writeSerialVersionID(getSerialVersionID());
        // now handle links
        for (Map.Entry<MDFClass, Set<MDFObject>> entry : entrySet)
        {
            MDFClass mdfClass = entry.getKey();

            writer.writeRelationsOfArtifactsOfProxyClass(mdfClass);
        }
        writer.writeSerialVersionID(getSerialVersionID());
    }

    private void internalWriteProxies(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment)
            throws IOException
    {
        // first write proxies
        if (!saveEnvironment.isSerializeProxies())
        {
            outputStream.writeInt(0);
            return;
        }

        // now write all proxies
        Set<Map.Entry<String, Object>> entrySet = _xmiid2element.getInnerMap().entrySet();

        Set<AbstractMDFObjectProxy> proxies = new HashSet<AbstractMDFObjectProxy>();

        // gather all proxies
        for (Map.Entry<String, Object> entry : entrySet)
        {
            if (entry.getValue() instanceof AbstractMDFObjectProxy)
            {
                proxies.add((AbstractMDFObjectProxy) entry.getValue());
            }
            else if (saveEnvironment.isGenerateProxiesForMissingArtifacts() && !saveEnvironment.getArtifactsToSave().isEmpty())
            {
                MDFObject mdfObject = (MDFObject) entry.getValue();
                Set<MDFObject> artifactsToSave = saveEnvironment.getArtifactsToSave().get(mdfObject.mdfGetClass());

                if (artifactsToSave != null && artifactsToSave.contains(mdfObject))
                {
                    continue;
                }

                short proxyType = saveEnvironment.getProxyTypeProvider().getProxyType(mdfObject);
                AbstractMDFObjectProxy objectProxy = AbstractMDFObjectProxy.buildProxy(proxyType, mdfObject.getUUID(), mdfObject.getXMIID());
                proxies.add(objectProxy);
            }
        }

        outputStream.writeInt(proxies.size());

        // write all proxies for deserialization
        for (AbstractMDFObjectProxy proxy : proxies)
        {
            outputStream.writeShort(proxy.getSerializationIdentifier());
            outputStream.writeUTF(proxy.getUuid());
            outputStream.writeUTF(proxy.getXmiid());
        }
    }

    private void writeLinkedWithCache(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment) throws IOException
    {
        if (_linkedWithCacheByAttribute != null && !saveEnvironment.isMergeModel())
        {
            outputStream.writeBoolean(true);

            Set<Map.Entry<String, Map<RefClass, Map<Object, MDFObject>>>> attribute2refClassCache = _linkedWithCacheByAttribute
                    .entrySet();
            outputStream.writeInt(attribute2refClassCache.size());

            for (Map.Entry<String, Map<RefClass, Map<Object, MDFObject>>> attributeEntry : attribute2refClassCache)
            {
                outputStream.writeUTF(attributeEntry.getKey());

                Map<RefClass, Map<Object, MDFObject>> value = attributeEntry.getValue();
                Set<Map.Entry<RefClass, Map<Object, MDFObject>>> refClass2ValuesCache = value.entrySet();

                outputStream.writeInt(refClass2ValuesCache.size());

                for (Map.Entry<RefClass, Map<Object, MDFObject>> refClassEntry : refClass2ValuesCache)
                {
                    Set<Map.Entry<Object, MDFObject>> linkedValueCache = refClassEntry.getValue().entrySet();

                    outputStream.writeUTF(refClassEntry.getKey().refMetaObject()
                                                       .refGetElementName());
                    outputStream.writeInt(linkedValueCache.size());

                    for (Map.Entry<Object, MDFObject> linkedValueEntry : linkedValueCache)
                    {
                        outputStream.writeObject(linkedValueEntry.getKey());
                        // the linked object is written as its serialization ID
                        outputStream.writeInt(saveEnvironment.getObjectID(linkedValueEntry.getValue()));
                    }
                }
            }
        }
        else
        {
            outputStream.writeBoolean(false);
        }
    }

    private void readLinkedWithCache(SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException
    {

        if (inputStream.readBoolean())
        {
            _linkedWithCacheByAttribute = new HashMap<String, Map<RefClass, Map<Object, MDFObject>>>();

            int cacheSize = inputStream.readInt();

            for (int i = 0; i < cacheSize; i++)
            {
                String attribute = inputStream.readUTF();

                Map<RefClass, Map<Object, MDFObject>> refClass2LinkedWithCache = new HashMap<RefClass, Map<Object, MDFObject>>();

                _linkedWithCacheByAttribute.put(attribute, refClass2LinkedWithCache);

                int cacheSizePerAttribute = inputStream.readInt();

                for (int j = 0; j < cacheSizePerAttribute; j++)
                {
                    String className = inputStream.readUTF();

                    MDFClass proxyClass = _className2Proxy.get(className);
                    if (proxyClass == null)
                    {
                        Class<? extends MDFObject> interfaceClass = repository.getXMIReader().getClass4LocalName(className)
                                .asSubclass(MDFObject.class);
                        proxyClass = this.getMetaObjectProxyFromInterface(interfaceClass);
                        _className2Proxy.put(className, proxyClass);
                    }
                    int objectsSize = inputStream.readInt();

                    Map<Object, MDFObject> value2MDFObject = new HashMap<Object, MDFObject>();

                    refClass2LinkedWithCache.put(proxyClass, value2MDFObject);

                    // read objects
                    for (int k = 0; k < objectsSize; k++)
                    {
                        Object value = inputStream.readObject();

                        Object mdfObject = serializationEnvironment.getObjectForID(inputStream.readInt());
                        value2MDFObject.put(value, (MDFObject) mdfObject);
                    }
                }
            }
        }
    }

    private void writeModelInfo(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment)
            throws IOException
    {
        outputStream.writeUTF(mdfGetModelName());
        outputStream.writeUTF(mdfGetModelVersion());
        outputStream.writeUTF(saveEnvironment.getModelUUID() != null ? saveEnvironment.getModelUUID() : "");
        outputStream.writeBoolean(saveEnvironment.isDynamicLoadActive());
        outputStream.writeUTF(saveEnvironment.getDeltaId() != null ? saveEnvironment.getDeltaId() : "");

        outputStream.writeLong(getNextFreeNumericID());
        outputStream.writeBoolean(_disableUUIDs);
        outputStream.writeLong(new Date().getTime());

        Set<String> activeScopeRootXMIIDs = getMdfScopeHandler().getActiveScopeRootXmiids(true);
        if (activeScopeRootXMIIDs != null && saveEnvironment.isRestoreLastActiveScopeUUID())
        {
            outputStream.writeInt(activeScopeRootXMIIDs.size());
            for (String xmiid : activeScopeRootXMIIDs)
            {
                outputStream.writeUTF(xmiid);
            }
        }
        else
        {
            outputStream.writeInt(0);
        }
    }

    private void writeMaps(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment) throws IOException
    {
        Map<String, String> branchesUuid2nameToSave;
        if (!saveEnvironment.getBranchUuid2NameToSave().isEmpty() || saveEnvironment._reducedMode)
        {
            branchesUuid2nameToSave = saveEnvironment.getBranchUuid2NameToSave();
        }
        else
        {
            // write all branches
            branchesUuid2nameToSave = _branchesUuid2name;
        }

        outputStream.writeInt(branchesUuid2nameToSave.size());
        for (Map.Entry<String, String> entry : branchesUuid2nameToSave.entrySet())
        {
            outputStream.writeUTF(entry.getKey());

            if (entry.getValue() == null)
            {
                outputStream.writeUTF("-");
            }
            else
            {
                outputStream.writeUTF(entry.getValue());
            }
        }

        // explicit replacement storage
        outputStream.writeInt(_contextReplacementToUUID.size());
        for (Map.Entry<String, String> entry : _contextReplacementToUUID.entrySet())
        {
            outputStream.writeUTF(entry.getKey());
            outputStream.writeUTF(entry.getValue());
        }

        // implicit replacement storage
        outputStream.writeInt(_contextUUIDToReplacement.size());
        for (Map.Entry<String, Set<String>> entry : _contextUUIDToReplacement.entrySet())
        {
            outputStream.writeUTF(entry.getKey());
            outputStream.writeInt(entry.getValue().size());

            for (String val : entry.getValue())
            {
                outputStream.writeUTF(val);
            }
        }
    }

    /**
     * Writes the container types and the reused container instances.
     *
     * @param saveEnvironment
     * @param outputStream
     * @throws IOException
     */
    private void writeContainerInfo(SerializationEnvironment saveEnvironment, ObjectOutputStream outputStream)
            throws IOException
    {
        outputStream.writeBoolean(hasReusableContainerSupport());
        if (hasReusableContainerSupport())
        {
            Map<String, MContainerType<?>> containerTypes;
            Collection<MContainerInstance<?>> reusedContainers;
            if (saveEnvironment.getContainerTypesToSave().isEmpty() && !saveEnvironment._reducedMode)
            {
                containerTypes = _containerTypesObjects;
                reusedContainers = getReusedContainers();
            }
            else
            {
                containerTypes = saveEnvironment.getContainerTypesToSave();
                reusedContainers = saveEnvironment.getContainerInstancesToSave();
            }

            outputStream.writeInt(containerTypes.size());
            for (Map.Entry<String, MContainerType<?>> entry : containerTypes.entrySet())
            {
                MContainerType<?> containerType = entry.getValue();
                int containerTypeID = saveEnvironment.registerContainerAndGetID(containerType);

                outputStream.writeInt(containerTypeID);
                if (containerType.getUUID() != null)
                {
                    outputStream.writeUTF(containerType.getUUID());
                }
                else
                {
                    // without UUID the map key is written
                    outputStream.writeUTF(entry.getKey());
                }
                // serialize name
                outputStream.writeUTF(containerType.mdfGetName());
                // serialize branch
                if (containerType.mdfGetBranch() != null)
                {
                    outputStream.writeBoolean(true);
                    outputStream.writeUTF(containerType.mdfGetBranch());
                }
                else
                {
                    outputStream.writeBoolean(false);
                }

                // serialize revision
                if (containerType.mdfGetRevision() != null)
                {
                    outputStream.writeBoolean(true);
                    outputStream.writeUTF(containerType.mdfGetRevision());
                }
                else
                {
                    outputStream.writeBoolean(false);
                }
            }

            // first remove containers without container type
            reusedContainers = new ArrayList<MContainerInstance<?>>(reusedContainers);
            Iterator<MContainerInstance<?>> iterator = reusedContainers.iterator();

            while (iterator.hasNext())
            {
                MContainerInstance<?> container = iterator.next();

                if (container.mdfGetContainerType() == null)
                {
                    Log.logInfoText("Container is not serialized because of missing container type: " + container.toString());
                    iterator.remove();
                }
            }

            int size = reusedContainers.size();
            outputStream.writeInt(size);
            for (MContainerInstance<?> containerInstance : reusedContainers)
            {
                int containerInstanceID = saveEnvironment.registerContainerAndGetID(containerInstance);

                outputStream.writeInt(saveEnvironment.getContainerID(containerInstance.mdfGetContainerType()));
                outputStream.writeInt(containerInstanceID);
                outputStream.writeUTF(containerInstance.getUUID());
                outputStream.writeInt(containerInstance.mdfGetLocalReuseSequence());
            }
        }
    }

    /**
     * Writes the model to the given stream; not supported by default.
     *
     * @param outputStream
     * @param saveEnvironment
     * @throws IOException
     */
    @Deprecated
    protected void internalWriteModel(ObjectOutputStream outputStream, SerializationEnvironment saveEnvironment)
            throws IOException
    {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    /**
     * Writes the model with the given writer; not supported by default.
     *
     * @param writer
     * @throws IOException
     */
    protected void internalWriteModel(IMDFModelSerializationWriter writer) throws IOException
    {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    public <T_Exception extends Exception> boolean readModel(File file,
            ISerializedModelInfoChecker<T_Exception> modelInfoChecker) throws IOException, T_Exception,
            ClassNotFoundException, MDFIncorrectSerializationException
    {
        try (ObjectInputStream inputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            return readModel(inputStream, modelInfoChecker, new SerializationEnvironment(), null);
        }
    }

    public <T_Exception extends Exception> boolean readModel(File file,
            ISerializedModelInfoChecker<T_Exception> modelInfoChecker, IProgressMonitor progressMonitor)
            throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
    {
        try (ObjectInputStream inputStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file))))
        {
            return readModel(inputStream, modelInfoChecker, new SerializationEnvironment(), progressMonitor);
        }
    }

    @Override
    public <T_Exception extends Exception> boolean readModel(ObjectInputStream inputStream,
            ISerializedModelInfoChecker<T_Exception> modelInfoChecker) throws IOException, T_Exception,
            ClassNotFoundException, MDFIncorrectSerializationException
    {
        return readModel(inputStream, modelInfoChecker, new SerializationEnvironment(), null);
    }

    @Override
    public <T_Exception extends Exception> boolean readModel(ObjectInputStream inputStream,
                                                            ISerializedModelInfoChecker<T_Exception> modelInfoChecker,
                                                            SerializationEnvironment serializationEnvironment,
                                                            IProgressMonitor progressMonitor)
            throws IOException, T_Exception, ClassNotFoundException, MDFIncorrectSerializationException
    {
        boolean readModelInfo = false;
        long serializationFormatVersion = inputStream.readLong();
        if (SERIALIZATION_FORMAT_VERSION != serializationFormatVersion)
        {
            throw new MDFIncorrectSerializationException(
                    "Serialization format version does not match! Expected "
                            + SERIALIZATION_FORMAT_VERSION + " but was " + serializationFormatVersion);
        }

        long storageSerialVersion = inputStream.readLong();
        if (this.getSerialVersionID() != storageSerialVersion)
        {
            throw new MDFIncorrectSerializationException(
                    "Generated SerialversionID does not match! Expected " + this.getSerialVersionID() + " but was " + storageSerialVersion);
        }

        MDFDefaultSerializationReader reader = createSerializationReader(this, inputStream,
                serializationEnvironment, progressMonitor);
        reader.readReaderConfiguration();

        MDFSerializedModelInfo serializedModelInfo = readModelInfo(inputStream);
        readModelInfo = this.checkModelInfo(serializedModelInfo, modelInfoChecker);

        if (readModelInfo)
        {
            _disableUUIDs = serializedModelInfo._modelWasWrittenWithNoUUIDs;
            readFromStream(inputStream, serializedModelInfo, serializationEnvironment, reader);
            if (serializedModelInfo._activeScopeXMIIDs != null && serializationEnvironment.isRestoreLastActiveScopeUUID())
            {
                getMdfScopeHandler().setLastActiveScopeXMIIDs(serializedModelInfo._activeScopeXMIIDs);
            }
        }

        return readModelInfo;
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
            return _mdfClass;
        }

        public int getCount() {
            return _count;
        }
    }

    /**
     * Creates the serialization reader according to the lazy-loading flag read from the stream.
     */
    private static MDFDefaultSerializationReader createSerializationReader(MDFOutermostPackageImpl outermostPackage,
            ObjectInputStream inputStream, SerializationEnvironment serializationEnvironment,
            IProgressMonitor progressMonitor) throws IOException {
        // This flag is the first value the reader consumes, so it must come before the reader
        // configuration in the stream; true selects the lazy-loading reader.
        boolean hasLazyLoadingSupport = inputStream.readBoolean();
        if (hasLazyLoadingSupport) {
            return new MDFLazyLoadingSerializationReader(serializationEnvironment, inputStream, outermostPackage,
                    progressMonitor);
        }
        return new MDFDefaultSerializationReader(serializationEnvironment, inputStream, outermostPackage,
                progressMonitor);
    }

    /**
     * Reads the artifacts of the model.
     *
     * @param inputStream             the {@link ObjectInputStream} to read from
     * @param modelInfo               the model info read before
     * @param serializationEnvironment the {@link SerializationEnvironment} to use
     * @param reader                  the serialization reader used to carry out the reading
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    private void readFromStream(ObjectInputStream inputStream, MDFSerializedModelInfo modelInfo,
            SerializationEnvironment serializationEnvironment, IMDFModelSerializationReader reader) throws IOException,
            ClassNotFoundException, MDFIncorrectSerializationException {
        serializationEnvironment.addObjectFlagsToIgnoreOnRead();

        // Disable RMS
        Boolean oldState = getIsRightsManagementActiveThreadLocal().get();
        // Switched off on the thread-local flag and put back to the saved value in the finally
        // block, whether reading succeeds or throws.
        getIsRightsManagementActiveThreadLocal().set(false);

        // Disable lock-checks
        boolean oldCheckLockState = isCheckLockState();
        // Lock checks are handled the same way: saved here and restored in finally.
        setCheckLockState(false);

        // Applied before any element is read, using the counter saved in the header.
        updateNextFreeNumericID(modelInfo._nextNumericId);

        try {
            // Read in Container types and instances, if any
            readContainerInfo(serializationEnvironment, inputStream);

            // A serial version ID is written after the container section as a checkpoint; a
            // mismatch means the container data was not read in step with the writer.
            if (getSerialVersionID() != inputStream.readLong()) {
                throw new MDFIncorrectSerializationException("SerialversionID does not match - containers where not read correct");
            }

            // Proxies are created before any artifact is read.
            internalReadProxies(serializationEnvironment, inputStream);

            // When the repository supports a reference iterator, one more boolean chooses between
            // the reduced per-class layout and the full reader. Otherwise the deprecated
            // stream-based reader is used, and no such flag is read.
            if (repository.supportsReferenceIterator()) {
                boolean reducedModel = inputStream.readBoolean();
                if (reducedModel) {
                    /*
                     * Reduced serialization; read the artifacts per class, then their relations.
                     */
                    internalReadReducedModel(reader, inputStream);
                } else {
                    /*
                     * Full serialization read by the given reader.
                     */
                    internalReadModel(reader);
                }
            } else {
                internalReadModel(serializationEnvironment, inputStream);
            }

            /* Reads the branches map */
            int branch2UUIDEntryCount = inputStream.readInt();
            for (int i = 0; i < branch2UUIDEntryCount; i++) {
                // Each entry is two UTF strings, UUID then name; only the name is interned.
                _branchesUuid2name.put(inputStream.readUTF(), inputStream.readUTF().intern());
            }

            /* Read in UUID-maps for context resolving */
            int contextReplacementToUUIDCount = inputStream.readInt();
            for (int i = 0; i < contextReplacementToUUIDCount; i++) {
                // Each entry is replacement string then UUID.
                _contextReplacementToUUID.put(inputStream.readUTF(), inputStream.readUTF());
            }
            int contextUUIDToReplacementCount = inputStream.readInt();
            // Each key is followed by its value count and that many values. All are added to the
            // key's set, so repeated values collapse.
            for (int i = 0; i < contextUUIDToReplacementCount; i++) {
                String key = inputStream.readUTF();
                int valueCount = inputStream.readInt();
                for (int j = 0; j < valueCount; j++) {
                    _contextUUIDToReplacement.put(key, inputStream.readUTF());
                }
            }

            // Proxy resolution runs only after artifacts, maps and linked caches are all read, so
            // the tasks collected during reading run against the complete model.
            readLinkedWithCache(serializationEnvironment, inputStream);
            serializationEnvironment.getProxyResolvingTaskCollector().resolveProxies();

            // Loads the checkers first so the map is filled before the loop. Each checker inspects
            // the whole package, and the exception-disabled setting is passed to it.
            ensureStructuredSyncServices();

            if (isStructuredSyncChecking()) {
                for (IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {
                    structuredSyncChecker.checkOutermostPackage(this, isStructuredCheckExceptionDisabled());
                }
            }
        } finally {
            // re-enable RMS
            getIsRightsManagementActiveThreadLocal().set(oldState);
            // Restores lock checking to its saved state, just as rights management is restored
            // above.
            setCheckLockState(oldCheckLockState);
        }
    }

    /**
     * Tries to read the reduced data for the model.
     */
    private void internalReadReducedModel(IMDFModelSerializationReader reader, ObjectInputStream inputStream)
            throws IOException, MDFIncorrectSerializationException {
        // Layout: a class count; for each class its local name, its artifact count and those
        // artifacts; a serial version ID; the relations per class in the same order; and another
        // serial version ID. For example, two classes with 3 and 5 artifacts read 3 then 5
        // artifacts, then relations for 3 then 5 artifacts.
        int mdfClassCount = inputStream.readInt();
        List<DeSerializationClassCount> mdfClassesOfOutermost = new ArrayList<>(mdfClassCount);
        for (int i = 0; i < mdfClassCount; i++) {
            final String className = inputStream.readUTF();
            // The local name is mapped to its interface class by the XMI reader, then to this
            // package's metaclass object.
            Class<? extends MDFClass> classForName = getXMIReader().getClassClass4LocalName(className);
            MDFClassImpl mdfClass = (MDFClassImpl) this.getMetaObject(classForName);
            final int artifactCount = inputStream.readInt();
            reader.readInstanceArtifactsOfMDFClass(mdfClass, artifactCount);

            // The count is kept so the relation pass reads exactly as many entries per class as
            // the artifact pass did.
            mdfClassesOfOutermost.add(new DeSerializationClassCount(mdfClass, artifactCount));
        }
        // Checkpoint between the artifact pass and the relation pass; a mismatch aborts before any
        // relation is read.
        if (this.getSerialVersionID() != reader.readSerialVersionID()) {
            throw new MDFIncorrectSerializationException(
                    "SerialversionID does not match - artifacts and attributes where not read correctly");
        }

        // Relations are read only after the artifacts of every class, in the class order of the
        // first pass, which is the order the stream holds them.
        for (DeSerializationClassCount clazzAndCount : mdfClassesOfOutermost) {
            reader.readRelationsOfArtifactsOfProxyClass(clazzAndCount.getMdfClass(), clazzAndCount.getCount());
        }
        // Final checkpoint after all relations.
        if (this.getSerialVersionID() != reader.readSerialVersionID()) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match - relations where not read correctly");
        }
    }

    /**
     * Reads the proxies stored in the cache.
     *
     * @param serializationEnvironment the {@link SerializationEnvironment} to use
     * @param inputStream              the stream to read from
     * @throws java.io.IOException in case of an I/O error
     */
    private void internalReadProxies(SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream) throws IOException {
        // Each proxy record is a short type, a UUID and an xmiid. When merging, a record whose
        // xmiid already has an inner-map entry is skipped so the existing entry stays; otherwise
        // buildProxy creates a proxy for it.
        int numberOfProxies = inputStream.readInt();
        for (int i = 0; i < numberOfProxies; i++) {
            short proxyType = inputStream.readShort();
            String uuid = inputStream.readUTF();
            String xmiid = inputStream.readUTF();
            Object object;
            if (!serializationEnvironment.isMergeModel() || (object = _xmiid2element.getInnerMap().get(xmiid)) == null) {
                buildProxy(proxyType, uuid, xmiid, this);
            }
        }
    }

    // Stream order read here: format version, serial version ID, the lazy-loading flag and reader
    // configuration, then the model header. Only then is a package obtained, because the metamodel
    // name and version come from that header.
    public static MDFOutermostPackage readFromSerializedCache(ObjectInputStream inputStream) throws IOException, ClassNotFoundException,
            MDFIncorrectSerializationException {
        long serialVersion = inputStream.readLong();
        if (SERIALIZATION_FORMAT_VERSION != serialVersion) {
            throw new MDFIncorrectSerializationException("Serialization format version does not match! Expected "
                    + SERIALIZATION_FORMAT_VERSION + " but was " + serialVersion);
        }

        final long serialVersionID = inputStream.readLong();

        SerializationEnvironment serializationEnvironment = new SerializationEnvironment();
        // The reader starts without a package, since the package is unknown until the header is
        // read; setOutermostPackage supplies it below.
        MDFDefaultSerializationReader reader = createSerializationReader(null, inputStream,
                serializationEnvironment, ProgressMonitorRegistry.NULL_PROGRESS_MONITOR);
        reader.readReaderConfiguration();
        MDFSerializedModelInfo serializedModelInfo = readModelInfo(inputStream);
        MetamodelIdentifier metamodelIdentifier = new MetamodelIdentifier(serializedModelInfo._modelName,
                serializedModelInfo._modelVersion);

        // The bridge is built for the metamodel name and version from the header, and the package
        // is its generic extent.
        IMDFModelBridge<?, ?, ?> bridge = (IMDFModelBridge<?, ?, ?>) BridgeFactoryHelper.createBridge(
                MDFActivator.getDefault().getBundle().getBundleContext(), metamodelIdentifier, true);
        MDFOutermostPackageImpl outermostPackageImpl = (MDFOutermostPackageImpl) bridge.getGenericExtend();
        reader.setOutermostPackage(outermostPackageImpl);
        // The stored ID must match the new package's own ID; a package class that does not
        // override getSerialVersionID throws UnsupportedOperationException here.
        if (outermostPackageImpl.getSerialVersionID() != serialVersionID) {
            throw new MDFIncorrectSerializationException("SerialversionID does not match! Expected "
                    + outermostPackageImpl.getSerialVersionID() + " but was " + serialVersionID);
        }

        // Deletes the first root of the fresh package before the stream contents are read into it;
        // the package needs at least one root, otherwise next() throws NoSuchElementException.
        outermostPackageImpl.getRoots().iterator().next().mdfDeleteInContext();

        //Initialize the package
        outermostPackageImpl._disableUUIDs = serializedModelInfo._modelWasWrittenWithNoUUIDs;

        // The header is passed on so readFromStream can apply its next numeric ID.
        outermostPackageImpl.readFromStream(inputStream, serializedModelInfo, serializationEnvironment, reader);

        return outermostPackageImpl;
    }

    /**
     * Reads the container types and instances, if the stream holds any.
     */
    @SuppressWarnings("unchecked")
    private void readContainerInfo(SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream) throws IOException {

        // A leading boolean says whether a container section exists; false means nothing is read
        // here. Types come first so instance records can refer to them by stream ID.
        if (inputStream.readBoolean()) {

            int containerTypeCount = inputStream.readInt();
            for (int i = 0; i < containerTypeCount; i++) {
                int containerTypeID = inputStream.readInt();
                String containerTypeUUID = inputStream.readUTF();
                String containerName = inputStream.readUTF().intern();

                String branch = null;
                // Branch and revision are optional, each preceded by a presence flag and interned
                // when present.
                if (inputStream.readBoolean())
                    branch = inputStream.readUTF().intern();

                String revision = null;
                if (inputStream.readBoolean())
                    revision = inputStream.readUTF().intern();

                // An existing type with this UUID is reused unchanged; name, branch and revision
                // from the stream are applied only when a new type is created.
                MContainerType<?> containerType = _containerTypesObjects.get(containerTypeUUID);
                if (containerType == null) {
                    containerType = new MContainerTypeImpl(this, containerTypeUUID, branch, revision);
                    containerType.mdfSetName(containerName);
                    _containerTypesObjects.put(containerTypeUUID, containerType);
                }

                // Stream-local integer IDs for both types and instances go into the same
                // environment registry, so an instance record's type ID resolves to a type read in
                // the loop above.
                serializationEnvironment.registerContainerWithID(containerTypeID, containerType);
            }

            int containerInstanceCount = inputStream.readInt();
            for (int i = 0; i < containerInstanceCount; i++) {

                int containerTypeID = inputStream.readInt();
                int containerInstanceID = inputStream.readInt();
                String instanceUUID = inputStream.readUTF();
                // Passed to the constructor only when a new instance is created; for an existing
                // UUID it is read and not used.
                int lrs = inputStream.readInt();

                // The type ID must have been registered by the first loop.
                MContainerType<?> containerType = (MContainerType<?>) serializationEnvironment.getContainerForID(containerTypeID);

                MContainerInstance<?> containerInstance = _containerInstances.get(instanceUUID);
                if (containerInstance == null) {
                    containerInstance = new MContainerInstanceImpl(this, instanceUUID, lrs);
                    _containerInstances.put(instanceUUID, containerInstance);
                }

                serializationEnvironment.registerContainerWithID(containerInstanceID, containerInstance);

                // The instance is added to its type on every record, even when both already
                // existed.
                containerType.mdfAddInstance(containerInstance);
            }

        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends MDFObject> VolatileRelationCache<T> getVolatileRelationsCache(MDFObject owner) {
        // Returns the owner's cache, creating and storing it on first request. The unchecked cast
        // relies on callers using the same T for a given owner.
        VolatileRelationCache<?> volatileRelationCache = _volatileRelationsCache.get(owner);
        if (volatileRelationCache == null) {
            volatileRelationCache = new VolatileRelationCache<>(owner);
            _volatileRelationsCache.put(owner, volatileRelationCache);
        }
        return (VolatileRelationCache<T>) volatileRelationCache;
    }

    // Fields are read in a fixed order that must match the writer: name, version, UUID,
    // dynamic-load flag, delta ID, next numeric ID, no-UUID flag, date as milliseconds, then a
    // counted list of active-scope xmiids.
    private static MDFSerializedModelInfo readModelInfo(ObjectInputStream inputStream) throws IOException {
        MDFSerializedModelInfo serializedModelInfo = new MDFSerializedModelInfo();

        serializedModelInfo._modelName = inputStream.readUTF();
        serializedModelInfo._modelVersion = inputStream.readUTF();
        serializedModelInfo._modelUUID = inputStream.readUTF();
        serializedModelInfo._dynamicLoadActive = inputStream.readBoolean();
        serializedModelInfo._deltaId = inputStream.readUTF();
        serializedModelInfo._nextNumericId = inputStream.readLong();
        serializedModelInfo._modelWasWrittenWithNoUUIDs = inputStream.readBoolean();
        serializedModelInfo._serializationDate = new Date(inputStream.readLong());

        int activeScopeXMIIDCount = inputStream.readInt();
        for (int i = 0; i < activeScopeXMIIDCount; i++) {
            // The set is created on the first iteration and sized to the count; with a count of
            // zero the field stays null.
            if (serializedModelInfo._activeScopeXMIIDs == null) {
                serializedModelInfo._activeScopeXMIIDs = new HashSet(activeScopeXMIIDCount);
            }
            serializedModelInfo._activeScopeXMIIDs.add(inputStream.readUTF());
        }

        return serializedModelInfo;
    }

    /**
     * Performs a check on the readed modelInfo.
     *
     * @param serializedModelInfo the {@link MDFSerializedModelInfo} to use
     * @param modelInfoChecker    optional checker for the model info, may be null
     * @return False if the serialization should be aborted, because the {@code modelInfoChecker}
     *         rejected the model info
     * @throws MDFIncorrectSerializationException if model name or version differ
     * @throws T_Exception if the {@code modelInfoChecker} throws it
     */
    private <T_Exception extends Exception> boolean checkModelInfo(MDFSerializedModelInfo serializedModelInfo,
            ISerializedModelInfoChecker<T_Exception> modelInfoChecker) throws T_Exception, MDFIncorrectSerializationException {
        // A name or version mismatch throws, while the optional checker can only veto by returning
        // false. With a null checker only name and version are checked; otherwise UUID, dynamic
        // load, delta ID and date are checked in that order, stopping at the first rejection.
        if (!mdfGetModelName().equals(serializedModelInfo._modelName)) {
            throw new MDFIncorrectSerializationException("Different model name in serialization file");
        }
        if (!mdfGetModelVersion().equals(serializedModelInfo._modelVersion)) {
            throw new MDFIncorrectSerializationException("Different model version in serialization file");
        }

        if (modelInfoChecker != null && !modelInfoChecker.checkModelUUID(serializedModelInfo._modelUUID)) {
            return false;
        }
        if (modelInfoChecker != null && !modelInfoChecker.checkDynamicLoad(serializedModelInfo._dynamicLoadActive)) {
            return false;
        }
        if (modelInfoChecker != null && !modelInfoChecker.checkDeltaId(serializedModelInfo._deltaId)) {
            return false;
        }
        if (modelInfoChecker != null && !modelInfoChecker.checkSerializationDate(serializedModelInfo._serializationDate)) {
            return false;
        }
        return true;
    }

    /**
     * @param serializationEnvironment the {@link SerializationEnvironment} to use
     * @param inputStream              the {@link ObjectInputStream} to read from
     */
    @Deprecated
    protected void internalReadModel(SerializationEnvironment serializationEnvironment, ObjectInputStream inputStream)
            throws IOException, ClassNotFoundException, MDFIncorrectSerializationException {
        // Used by readFromStream when the repository has no reference iterator; throws unless a
        // subclass overrides it.
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    /**
     * Reads the full model with the given reader.
     * @param reader the configured serialization reader to use
     */
    protected void internalReadModel(IMDFModelSerializationReader reader) throws IOException, MDFIncorrectSerializationException {
        // Used for the full, non-reduced layout when the repository supports a reference iterator.
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    // Serves both as the checkpoint value inside the stream and as the identity check in
    // readFromSerializedCache.
    protected long getSerialVersionID() {
        throw new UnsupportedOperationException("Serialization is not supported");
    }

    public void setTemporaryOutermost() {
        _temporaryOutermost = true;
    }

    public boolean isTemporaryOutermost() {
        return _temporaryOutermost;
    }

    // Always false at this level.
    public boolean mdfSupportsNameUniquenessSuffix() {
        return false;
    }

    public void registerLostTypeForInstance(MDFObject instance, MDFObject type) {
        // Both sides are wrapped here and in unregisterLostTypeForInstance, so removal finds
        // entries by wrapper equality; several types can be recorded for one instance.
        _instancesWithLostTypesDuringOperation.put(MDFObjectWrapper.wrap(instance), MDFObjectWrapper.wrap(type));
    }

    public void unregisterLostTypeForInstance(MDFObject instance, MDFObject type) {
        MDFObjectWrapper wrappedInstance = MDFObjectWrapper.wrap(instance);
        // Only the matching type is removed, and the instance key is dropped once its list is
        // empty, so the map holds no empty lists. An unknown instance is ignored.
        List<MDFObjectWrapper> typeList = _instancesWithLostTypesDuringOperation.get(wrappedInstance);
        if (typeList != null) {
            typeList.remove(MDFObjectWrapper.wrap(type));
            if (typeList.isEmpty()) {
                _instancesWithLostTypesDuringOperation.remove(wrappedInstance);
            }
        }
    }

    public boolean supportsSerialization() {
        return false;
    }

    @Override
    public AbstractMDFObjectProxy createAbstractMDFObjectProxy(IMDFObjectProxyBuilder proxyBuilder, String uuid, String xmiId) {
        // The builder decides the proxy kind; unlike the methods below, no existing entry for the
        // xmiid is checked before registering.
        AbstractMDFObjectProxy proxy = proxyBuilder.createProxy(uuid, xmiId);
        addProxyToMaps(proxy);
        return proxy;
    }

    @Override
    public MDFObjectProxy createMDFObjectProxy(String uuid, String xmiId) {
        // An xmiid already bound to a real element is an error. One bound to a readable proxy
        // returns that proxy, so repeated calls give the same object. No entry, or a proxy of
        // another kind, leads to a new proxy being registered.
        Object object = _xmiid2element.getInnerMap().get(xmiId);
        if (object instanceof MDFObject) {
            throw new MDFRuntimeException(String.format("Trying to create a proxy for an already existing MDFObject! xmiid: %s uuid: %s", xmiId, uuid));
        } else if (object instanceof MDFObjectProxy) {
            return (MDFObjectProxy) object;
        }
        MDFObjectProxy mdfObjectProxy = new MDFObjectProxy(uuid, xmiId);
        addProxyToMaps(mdfObjectProxy);
        return mdfObjectProxy;
    }

    @Override
    public MDFNoReadAccessProxy createNoReadAccessProxy(String uuid, String xmiId) {
        // Same rules as createMDFObjectProxy, but reuse happens only for an existing
        // no-read-access proxy.
        Object object = _xmiid2element.getInnerMap().get(xmiId);
        if (object instanceof MDFObject) {
            throw new MDFRuntimeException(String.format("Trying to create a proxy for an already existing MDFObject! xmiid: %s uuid: %s", xmiId, uuid));
        } else if (object instanceof MDFNoReadAccessProxy) {
            return (MDFNoReadAccessProxy) object;
        }
        MDFNoReadAccessProxy mdfObjectProxy = new MDFNoReadAccessProxy(uuid, xmiId);
        addProxyToMaps(mdfObjectProxy);
        return mdfObjectProxy;
    }

    @Override
    public AbstractMDFObjectProxy replaceMdfObjectByProxy(String uuid, String xmiId, boolean visible) {
        // With an empty ignore set, every object in the subtree is replaced.
        return replaceMdfObjectByProxy(uuid, xmiId, Collections.<String>emptySet(), visible);
    }

    /**
     * Replaces an element by a proxy and of course any contained object.
     *
     * @param uuid uuid of the new proxy
     * @param xmiId xmiid of the new proxy
     * @param ignoreXmiids xmiids of objects not to replace
     * @param visible if the currently active user is allowed to read the object he will be allowed to read the proxy
     * @return a proxy for the given artifact
     */
    public AbstractMDFObjectProxy replaceMdfObjectByProxy(String uuid, String xmiId, Set<String> ignoreXmiids, boolean visible) {
        // An existing proxy of the requested visibility is returned as is; a proxy of the other
        // visibility is not reused, so a new proxy of the requested kind is made. For a real
        // element, its contents are replaced first, depth first, then the element itself unless
        // its xmiid is in ignoreXmiids; contents of an ignored element are still replaced.
        Object object = _xmiid2element.getInnerMap().get(xmiId);
        if (object instanceof MDFNoReadAccessProxy && !visible) {
            return (MDFNoReadAccessProxy) object;
        } else if (object instanceof MDFObjectProxy && visible) {
            return (MDFObjectProxy) object;
        }

        AbstractMDFObjectProxy proxy = visible ? new MDFObjectProxy(uuid, xmiId) : new MDFNoReadAccessProxy(uuid, xmiId);
        if (object instanceof MDFObject) {
            MDFObjectImpl mdfObject = (MDFObjectImpl) object;

            // Contents are handled before their parent, so by the time the parent is detached its
            // children are already proxies.
            Set<MDFObject> children = mdfObject.mdfGetElementContents();
            for (MDFObject child : children) {
                replaceMdfObjectByProxy(child.getUUID(), child.getXMIID(), ignoreXmiids, visible);
            }

            if (!ignoreXmiids.contains(mdfObject.getXMIID())) {
                replaceSingleMDFObjectByProxy(proxy, mdfObject);
            }
            return proxy;
        }
        // Reached with no entry or a proxy of the other visibility; the new proxy is registered
        // for the xmiid.
        addProxyToMaps(proxy);
        return proxy;
    }

    @Override
    public void replaceSingleMDFObjectByProxy(AbstractMDFObjectProxy proxy, MDFObject mdfObject) {
        // Order: references move to the proxy first, then the object is detached and deleted, and
        // only then is the proxy added to the maps and its scope state set to unknown.
        MDFObjectUtil.replaceArtifactWithProxy(mdfObject, proxy);
        ((MDFObjectImpl) mdfObject).mdfDetach();
        mdfObject.mdfDeleteInContext();

        addProxyToMaps(proxy);
        proxy.setUnknownScopeState(true);
    }

	/**
	 * Replaces every relation in <code>currentArtifact</code> to artefacts scheduled for removal by a proxy.
	 * 
	 * @param currentArtifact The artefact whose relations are processed
	 * @param artifact2Proxy - Proxies created so far, shared between calls
	 */
	private void replaceArtifactToUnloadWithProxy(final MDFObjectImpl currentArtifact, final Map<MDFObject, MDFObjectProxy> artifact2Proxy) {
		// An artifact that is itself being unloaded is not processed, and neither are its
		// contents, since they leave with it.
		if (currentArtifact.isScheduledForRemove()) {
			return;
		}
		// Only relation features are examined; attribute values never hold artifacts to replace.
		for (final MDFRelationInfo relationInfo : currentArtifact.mdfGetClass().mdfGetRelationInfos()) {
			// get property value
			final Object value = currentArtifact.mdfGetValue(relationInfo.getName());

			// check objects of current property
			if (value instanceof MDFObjectImpl) {
				final MDFObjectImpl artifact = (MDFObjectImpl) value;
				// One proxy per artifact: if objects A and B both reference X, the first visit
				// creates X's proxy and the second finds it in artifact2Proxy, so both point to
				// the same proxy.
				if (artifact.isScheduledForRemove()) {
					MDFObjectProxy proxy = artifact2Proxy.get(artifact);
					if (proxy == null) {
						proxy = new MDFObjectProxy(artifact.getUUID(), artifact.getXMIID());
						artifact2Proxy.put(artifact, proxy);
					}

					currentArtifact.mdfSetValue(relationInfo.getName(), proxy);
				}
			} else if (value instanceof MDFFeatureListImpl) {
				final MDFFeatureListImpl featureList = (MDFFeatureListImpl) value;
				// Detached lists are skipped and keep their elements.
				if (!featureList.isDetached()) {
					// atLeastOneProxy records any replacement; allProxies stays true only while no
					// element is left unreplaced.
					boolean atLeastOneProxy = false;
					boolean allProxies = true;
					final ListIterator<Object> i = featureList.internalListIterator();
					while (i.hasNext()) {
						final Object object = i.next();
						if (object instanceof MDFObjectImpl && ((MDFObjectImpl) object).isScheduledForRemove()) {
							atLeastOneProxy = true;

							final MDFObject artifact = (MDFObject) object;
							MDFObjectProxy proxy = artifact2Proxy.get(artifact);
							if (proxy == null) {
								proxy = new MDFObjectProxy(artifact.getUUID(), artifact.getXMIID());
								artifact2Proxy.put(artifact, proxy);
							}
							// Replaces the element in place through the list's internal iterator,
							// so positions in the list are kept.
							i.set(proxy);

						} else {
							allProxies = false;
						}
					}

					// For an empty list allProxies stays true but atLeastOneProxy is false, so its
					// flags are untouched; for a list of two removed artifacts both flags change.
					if (atLeastOneProxy) {
						featureList.setHasProxies(true);
						if (allProxies) {
							featureList.setHasMDFObject(false);
						}
					}
				}

			}
		}


		// recursively go through child ordering
		for (final MDFObject child : currentArtifact.mdfGetElementContents()) {
			replaceArtifactToUnloadWithProxy((MDFObjectImpl) child, artifact2Proxy);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<MDFObject, MDFObjectProxy> unload(final Collection<MDFObject> artifactsToUnload, final boolean keepProxy) {

		// disable events
		final MDFOutermostPackage.EVENT_POLICY oldEventPolicy = _eventPolicy;

		try {
			// The unload scope is closed before the finally block restores the event policy.
			try (MDFAutoCloseable unloading = repository.execAsUnload()) {
				_eventPolicy = EVENT_POLICY.DISABLED;

				// mark all artifacts for removal
				for (final MDFObject artifact : artifactsToUnload) {
					// Every artifact must be both a GMDObject and an MDFObjectImpl, or the casts
					// here and below throw ClassCastException.
					final GMDObject gmdArtifact = (GMDObject) artifact;
					gmdArtifact.setScheduledForRemove(true);
					// Reuses that are not themselves being unloaded are marked as invisible reuses
					// rather than removed.
					final Set<MDFObject> reUsesOfObject = MDFObjectUtil.getReUsesOfObject(artifact, false);

					for (final MDFObject reuse : reUsesOfObject) {
						if (!((GMDObject) reuse).isScheduledForRemove()) {
							((GMDObject) reuse).setInvisibleReuse(true);
						}
					}
				}

				// detach the artefact from repository by replacing references with MDFProxyObject's.
				final Map<MDFObject, MDFObjectProxy> artifact2ProxyMap = new HashMap<MDFObject, MDFObjectProxy>();
				// All artifacts must be marked before this walk starts, otherwise references to
				// artifacts later in the collection would not be recognised and replaced.
				for (final MDFObject root : getRoots()) {
					replaceArtifactToUnloadWithProxy((MDFObjectImpl) root, artifact2ProxyMap);
				}

				for (final MDFObject artifactToDelete : artifactsToUnload) {
					// The map only holds a proxy if something still referenced the artifact; with
					// keepProxy a proxy is created for an unreferenced artifact, but it is not
					// added to the returned map.
					MDFObjectProxy proxy = artifact2ProxyMap.get(artifactToDelete);
					if (proxy == null && keepProxy) {
						proxy = new MDFObjectProxy(artifactToDelete.getUUID(), artifactToDelete.getXMIID());
					}

					final MDFObjectImpl mdfObjectImpl = (MDFObjectImpl) artifactToDelete;
					// The remove is only redone for artifacts not already removed, so none is
					// removed twice.
					if (!artifactToDelete.refIsRemoved()) {
						mdfObjectImpl.internalRedoRemove();
					}

					mdfObjectImpl.detachModelReferences();

					mdfObjectImpl.cleanupLazyAndVolatileAttributes();

					_clientAccessCacheProvider.removeFromCache((MDFBaseObjectImpl) artifactToDelete);

					// Registering the proxy lets id lookups find it in place of the unloaded
					// artifact; its scope state is marked unknown.
					if (proxy != null) {
						addProxyToMaps(proxy);
						proxy.setUnknownScopeState(true);
					}

				}

				return artifact2ProxyMap;

			}
		} finally {
			_eventPolicy = oldEventPolicy;
		}
	}

	/**
	 * @see vellavex.mdf.ext.MDFOutermostPackage#changeProxyUuid(vellavex.mdf.AbstractMDFObjectProxy, java.lang.String)
	 *      {@inheritDoc}
	 */
	@Override
	public void changeProxyUuid(final AbstractMDFObjectProxy proxy, final String newUUID) {
		final String uuid = proxy.getUuid();
		// The old uuid key is removed before the change; addProxyToMaps then registers the proxy
		// again, so changing from uuid A to B leaves one entry under B and none under A.
		_uuid2element.getInnerMap().remove(uuid);

		proxy.changeUuid(newUUID);

		addProxyToMaps(proxy);
		// The undo action gets the old uuid and the redo action the new one.
		enlistUndoProxyChangeId("changeProxyUuid", proxy, newUUID, uuid);
	}

	/**
	 * @see vellavex.mdf.ext.MDFOutermostPackage#changeProxyXmiId(vellavex.mdf.AbstractMDFObjectProxy, java.lang.String)
	 *      {@inheritDoc}
	 */
	@Override
	public void changeProxyXmiId(final AbstractMDFObjectProxy proxy, final String newXmiId) {
		final String xmiId = proxy.getXmiid();
		// As with the uuid, only the old xmiid key is removed here; the proxy is added again under
		// its new xmiid.
		_xmiid2element.getInnerMap().remove(xmiId);

		proxy.changeXmiId(newXmiId);

		addProxyToMaps(proxy);
		enlistUndoProxyChangeId("changeProxyXmiId", proxy, newXmiId, xmiId);
	}

	/**
	 * Creates and enlists undo actions for changing the id of a proxy.
	 * 
	 * @param methodName
	 * @param proxy
	 * @param newId
	 * @param oldId
	 */
	private void enlistUndoProxyChangeId(final String methodName, final AbstractMDFObjectProxy proxy, final String newId, final String oldId) {
		final MDFUndoManager undoManager = getUndoManager();
		//only add undos when really wanted
		if (undoManager != null && isUndoable()) {
			try {
				// The method is looked up by name with signature (AbstractMDFObjectProxy, String),
				// which both id-changing methods have; undo calls it with oldId and redo with
				// newId.
				final Method method = MDFOutermostPackageImpl.class.getDeclaredMethod(methodName, AbstractMDFObjectProxy.class, String.class);
				undoManager.enlistUndo(new MethodUndoAction(this, method, new Object[] { proxy, oldId }, method, new Object[] { proxy, newId }, isCheckAccess(), isMerging()));
			} catch (final Exception e) {
				// A failed lookup is only logged; the id change itself stays in effect without an
				// undo action.
				Log.logException("", e, new Object[] {});
			}
		}
	}

	/**
	 * @see vellavex.mdf.ext.MDFOutermostPackage#getProxy(java.lang.String)
	 *      {@inheritDoc}
	 */
	@Override
	public AbstractMDFObjectProxy getProxy(final String xmiId) {
		// Returns null both when nothing is registered under the xmiid and when a loaded object,
		// not a proxy, is registered there.
		final Object object = _xmiid2element.getInnerMap().get(xmiId);
		if (object instanceof AbstractMDFObjectProxy) {
			return (AbstractMDFObjectProxy) object;
		} else {
			return null;
		}
	}

	/**
	 * fetch all objects of type {@link MDFNoReadAccessProxy} of this outermostPackage
	 * 
	 * @return Collection of all {@link MDFNoReadAccessProxy} of this outermostPackage
	 */
	public Collection<MDFNoReadAccessProxy> getAllNoReadAccessProxies() {
		// Scans every xmiid entry, so the cost grows with the number of registered objects and
		// proxies.
		final Collection<MDFNoReadAccessProxy> result = new vellavex.utilities.collections.HashSet<MDFNoReadAccessProxy>();
		for (final Object artifact : _xmiid2element.getInnerMap().values()) {
			if (artifact instanceof MDFNoReadAccessProxy) {
				result.add((MDFNoReadAccessProxy) artifact);
			}
		}
		return result;
	}

	/**
	 * Resets the scope flags of all registered objects and proxies.
	 */
	public void internalDeactivateScopeFlagForAllObjects() {
		// Loaded objects and proxies both lose their in-scope and scope-boundary flags; proxies
		// are also marked as having unknown scope state.
		for (final Object artifact : _uuid2element.getInnerMap().values()) {
			if (artifact instanceof MDFObject) {
				((GMDObject) artifact).setInScope(false);
				((GMDObject) artifact).setInScopeBoundary(false);
			} else if (artifact instanceof AbstractMDFObjectProxy) {
				((AbstractMDFObjectProxy) artifact).setInScope(false);
				((AbstractMDFObjectProxy) artifact).setInScopeBoundary(false);
				((AbstractMDFObjectProxy) artifact).setUnknownScopeState(true);
			}
		}
	}

	/**
	 * Returns the entry registered for the given xmiid without resolving it.
	 */
	public Object getUnresolvedObjectByXmiid(final String xmiid) {
		return _xmiid2element.getInnerMap().get(xmiid);
	}

	/**
	 * Returns the proxy registered for the given uuid, or null.
	 */
	@Override
	public AbstractMDFObjectProxy getProxyByUuid(final String uuid) {
		final Object object = _uuid2element.getInnerMap().get(uuid);
		if (object instanceof AbstractMDFObjectProxy) {
			return (AbstractMDFObjectProxy) object;
		} else {
			return null;
		}

	}

	/**
	 * fetch a mdfProxy with the given xmiid and delete its entries in the xmiid and uuid maps
	 */
	@Override
	public void deleteProxy(final String xmiid) {
		// deleteProxy and deleteProxyByUuid call each other; for proxy x/u, x is removed, then u,
		// then the lookup of x finds nothing and the recursion stops.
		final Object object = _xmiid2element.getInnerMap().get(xmiid);
		if (object instanceof AbstractMDFObjectProxy) {
			final String uuid = ((AbstractMDFObjectProxy) object).getUuid();
			_xmiid2element.getInnerMap().remove(xmiid);
			deleteProxyByUuid(uuid);
		}
	}

	/**
	 * fetch a mdfProxy with the given uuid and delete its entries in the uuid and xmiid maps
	 */
	public void deleteProxyByUuid(final String uuid) {
		final Object object = _uuid2element.getInnerMap().get(uuid);
		// If a loaded object rather than a proxy is stored under the uuid, nothing is removed from
		// either map.
		if (object instanceof AbstractMDFObjectProxy) {
			final String xmiid = ((AbstractMDFObjectProxy) object).getXmiid();
			_uuid2element.getInnerMap().remove(uuid);
			deleteProxy(xmiid);
		}
	}

	/**
	 * Leitet den Strukturabgleich ein, indem alle Structured Sync Checker zum Strukturabgleich aufgefordert werden. Die Ergebnisse werden zurückgeliefert.
	 * 
	 * @return Ergebnisse aller IMDFStructuredSyncCheckers.
	 */
	public IResultStatus<MDFMultiStructureSyncCheckInfo> checkStructuredSync() {
		// Called first because _structuredSyncCheckers may still be null.
		ensureStructuredSyncServices();
		final MDFMultiStructureSyncCheckInfo resultInfo = new MDFMultiStructureSyncCheckInfo();
		// Every checker's structure info is collected in the shared resultInfo under its
		// identifier; checkers returning null add nothing.
		final MultiResultStatus<MDFMultiStructureSyncCheckInfo> result = MultiResultStatus.create("", resultInfo);
		for (final IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {
			final IResultStatus<MDFStructureInfo> currentCheck = structuredSyncChecker.checkOutermostPackage(this, isStructuredCheckExceptionDisabled());
			if (currentCheck != null) {
				resultInfo.addStructureInfo(structuredSyncChecker.getStructuredSyncIdentifier(), currentCheck.getResult());
				result.add(currentCheck);
			}
		}
		return result;
	}

	/**
	 * For the given checkerID, the corresponding StructuredSyncChecker is determined and the check is triggered, but the results are ignored.
	 * 
	 * @param checkerID The identifier of the respective StructuredSyncChecker.
	 */
	public void checkStructuredSync(final String checkerID) {
		// Results are discarded; if several checkers share the identifier, all of them run.
		ensureStructuredSyncServices();
		for (final IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {
			if (structuredSyncChecker.getStructuredSyncIdentifier().equals(checkerID)) {
				structuredSyncChecker.checkOutermostPackage(this, isStructuredCheckExceptionDisabled());
			}
		}
	}

	/**
	 * Calls the structured sync on a ArtifactSet containing only the given artifacts
	 * 
	 * @param artifactsToCheck a Collection containing the artifacts
	 * @return The combined result of the checks
	 */
	public IResultStatus<MDFStructureInfo> checkStructuredSyncForArtifacts(final Collection<? extends RefObject> artifactsToCheck) {
		ensureStructuredSyncServices();
		// The combined status has no result object; only the individual statuses added to it carry
		// results.
		final MultiResultStatus<MDFStructureInfo> result = MultiResultStatus.create("", null);

		for (final IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {

			// Each checker gets its own artifact set built by that checker, so the artifacts are
			// registered once per checker.
			final IMDFStructuredSyncCheckerArtifactSet artifactSet = structuredSyncChecker.createArtifactSet();
			for (final RefObject mdfObject : artifactsToCheck) {
				// Every element must be an MDFObject or the cast throws.
				artifactSet.registerArtifact((MDFObject) mdfObject, null, null, null);
			}

			final IResultStatus<MDFStructureInfo> currentCheck = structuredSyncChecker.checkArtifactSet(artifactSet, isStructuredCheckExceptionDisabled());
			if (currentCheck != null) {
				result.add(currentCheck);
			}
		}

		return result;
	}

	/**
	 * Calls the structured sync on a ArtifactSet containing only the given artifacts
	 * 
	 * @param checkerID The identifier of the respective StructuredSyncChecker.
	 * @param artifactsToCheck a Collection containing the artifacts
	 * @return The combined result of the checks
	 */
	public IResultStatus<MDFStructureInfo> checkStructuredSyncForArtifacts(final String checkerID, final Collection<? extends RefObject> artifactsToCheck) {
		ensureStructuredSyncServices();
		final MultiResultStatus<MDFStructureInfo> result = MultiResultStatus.create("", null);

		for (final IMDFStructuredSyncChecker structuredSyncChecker : _structuredSyncCheckers.values()) {
			// Only checkers whose identifier equals checkerID run; with no match the returned
			// status is empty.
			if (structuredSyncChecker.getStructuredSyncIdentifier().equals(checkerID)) {
				final IMDFStructuredSyncCheckerArtifactSet artifactSet = structuredSyncChecker.createArtifactSet();
				for (final RefObject mdfObject : artifactsToCheck) {
					artifactSet.registerArtifact((MDFObject) mdfObject, null, null, null);
				}

				final IResultStatus<MDFStructureInfo> currentCheck = structuredSyncChecker.checkArtifactSet(artifactSet, isStructuredCheckExceptionDisabled());
				if (currentCheck != null) {
					result.add(currentCheck);
				}
			}
		}

		return result;
	}

	/**
	 * Returns true as soon as any checker denies cloning the relation; with no checkers the answer
	 * is false.
	 */
	public boolean deniedByStrucuturedSync(final MDFObject artifactToClone, final MDFRelationInfo relationInfo, final String roleName) {
		ensureStructuredSyncServices();
		for (final IMDFStructuredSyncChecker checker : _structuredSyncCheckers.values()) {
			if (checker.denyCloneExternalRelation(artifactToClone, relationInfo, roleName)) {
				return true;
			}
		}
		return false;
	}

	public Collection<IMContainerStructuredSync> getContainerStructuredSyncServices() {
		if (_containerStructuredSync == null) {
			_containerStructuredSync = new HashSet<>();
			// Without an activator the set stays empty and, being cached, stays empty on later
			// calls.
			if (MDFActivator.getDefault() != null) {
				final BundleContext bc = MDFActivator.getDefault().getBundle().getBundleContext();
				try {
					final Collection<ServiceReference<IMContainerStructuredSync>> serviceReferences = bc.getServiceReferences(IMContainerStructuredSync.class, null);
					if (serviceReferences != null) {
						for (final ServiceReference<IMContainerStructuredSync> sr : serviceReferences) {
							final IMContainerStructuredSync sync = bc.getService(sr);
							_containerStructuredSync.add(sync);
						}
					}
				} catch (final InvalidSyntaxException e) {
					// The null filter passed above cannot fail to parse, yet the checked exception
					// must still be handled.
					throw new MDFRuntimeException("could not initialize container structured sync", e);
				}
			}
		}
		return _containerStructuredSync;
	}


	@Override
	public Set<String> getNsURIs() {
		// Created lazily with a single namespace URI when no set was assigned before.
		if (_nsURIs == null) {
			_nsURIs = new vellavex.utilities.collections.HashSet<String>();
			_nsURIs.add("omg.org/UML/1.4");
		}
		return _nsURIs;
	}

	@Override
	public boolean hasNamespaceSupport() {
		return false;
	}

	public IMDFMetamodelMetadata.DomainMetaClassType getDomainMetaClassType(final String mofClassName) {
		IMDFMetamodelMetadata.DomainMetaClassType result = IMDFMetamodelMetadata.DomainMetaClassType.NONFUNCTIONAL;
		// _metaData must be set before this method is first called, and again whenever the
		// properties are empty, because both paths call it.
		final IMDFMetamodelMetadata metamodelMetadataService = _metaData;
		// Without a stored identifier one is built from this package's metamodel name and version.
		final IMetamodelIdentifier metamodelIdentifier = (_metamodelIdentifier != null) ? _metamodelIdentifier : new MetamodelIdentifier(this.getMetaModelName(), this.getMetaModelVersion());

		if (_domainMetaClassProperties == null) {
			_domainMetaClassProperties = new Properties();
			final Class<? extends RefClass> domainMetaClassesClass = metamodelMetadataService.getDomainMetaClassesClass();
			if (domainMetaClassesClass != null) {
				final Collection<RefObject> domainMetaClasses = MDFObjectUtil.getAllOfType(this, metamodelMetadataService.getDomainMetaClassesClass());
				// Only exactly one domain metaclasses file is read; with none or several the
				// properties stay empty and the metadata service answers every query.
				if (domainMetaClasses.size() == 1) {
					final MDFFile file = (MDFFile) domainMetaClasses.iterator().next();
					final IResultStatus<File> localCopy = file.getFile().fetchLocalCopy();
					if (localCopy != null) {
						final File theFile = localCopy.getResult();
						if (theFile != null) {
							try {
								PropertyUtil.loadPropertiesFromFileAndCloseStream(_domainMetaClassProperties, theFile);
								Log.logInfoText("DomainMetaClasses properties read for " + metamodelIdentifier.toString());
								// The file must name the metamodel as id and version joined by a
								// colon, e.g. id X and version 2 give X:2; a mismatch is only
								// logged and the properties are still used.
								final String nameVersion = _domainMetaClassProperties.getProperty("metamodel.nameversion", "");
								final String neededNameVersion = metamodelIdentifier.getId() + ":" + metamodelIdentifier.getVersion();
								if (!nameVersion.equals(neededNameVersion)) {
									Log.errorMessage(vellavex.mdf.mmregistry.Messages.getString("MDFDMetamodelModelMetadata.Error.WrongMetaclassTypeVersion", theFile.getPath(), nameVersion, neededNameVersion), new Object[] {}); //$NON-NLS-1$
								}
							} catch (final IOException e) {
								Log.logException(vellavex.mdf.mmregistry.Messages.getString("MDFDMetamodelModelMetadata.Exception.ReadingMetaclassTypeFile"), e, new Object[] {}); //$NON-NLS-1$
							}
						}
					}
				}
			}
		}

		// A class name missing from the file defaults to nonfunctional, and any value other than
		// the two known words keeps the NONFUNCTIONAL default.
		if (!_domainMetaClassProperties.isEmpty()) {
			final String value = _domainMetaClassProperties.getProperty(mofClassName, "nonfunctional");
			switch (value) {
			case "functional":
				result = IMDFMetamodelMetadata.DomainMetaClassType.FUNCTIONAL;
				break;
			case "nonfunctional":
				result = IMDFMetamodelMetadata.DomainMetaClassType.NONFUNCTIONAL;
				break;
			}
		} else {
			result = metamodelMetadataService.getDomainMetaClassType(mofClassName, metamodelIdentifier);
		}

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XMI11ReaderSAX2 getXMIReader() {
		// Built once through getXMIReader with an empty argument; the result must be an
		// XMI11ReaderSAX2, and its repository is set to this package.
		if (_xmiReader == null) {
			_xmiReader = (XMI11ReaderSAX2) getXMIReader("");
			_xmiReader.repository = this;
		}
		return _xmiReader;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public XMI11WriterSAX2 getXMIWriter() {
		// Built the same way as the reader and cached until clearXmiReaderWriter runs.
		if (_xmiWriter == null) {
			_xmiWriter = (XMI11WriterSAX2) getXMIWriter("");
			_xmiWriter.repository = this;
		}
		return _xmiWriter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearXmiReaderWriter() {
		// The next getter call creates fresh reader and writer instances bound to this package.
		_xmiReader = null;
		_xmiWriter = null;
	}

    /**
     * Handle for a time-slice transaction; close is redeclared here with no checked exceptions,
     * while both commit overloads may fail with MDFCommitTimeSliceException.
     */
    public interface MDFTimeSliceAutoCloseable extends MDFAutoCloseable {
        @Override
        void close();

        void commit() throws MDFCommitTimeSliceException;

        void commit(int newSequenceNumber) throws MDFCommitTimeSliceException;
    }

    @Override
    public boolean isDelayedCheckout() {
        // Delayed checkout needs three things at once: the per-thread flag is true, a database is
        // present, and that database reports branch support; a true flag with a database lacking
        // branch support still gives false.
        if (_delayedCheckout.get().booleanValue() == true && getDB() != null) {
            return getDB().getDatabaseSupportKnowledge().hasBranchSupport() ? true : false;
        }

        return false;
    }

    @Override
    public void addOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener) {
        if (_operationStartedFinishedListener == null) {
            _operationStartedFinishedListener = new CopyOnWriteArrayList<>();
        }
        _operationStartedFinishedListener.add(listener);
    }

    @Override
    public void removeOperationStartedFinishedListener(IMDFOperationStartedFinishedListener listener) {
        if (_operationStartedFinishedListener != null) {
            _operationStartedFinishedListener.remove(listener);
        }
    }

    /**
     * Reads the cleanup flag from the shared outermost-package state object, not from a field of
     * this class.
     */
    public boolean isInCleanupState() {
        return getOutermostPackageStates().getIsInCleanup().getValue();
    }

    /**
     * Does nothing until setMemoryHighWatermark has been given a non-null watermark; after that
     * the watermark alone decides how an estimated size is handled.
     */
    @SuppressWarnings("resource")
    public void checkFreeMemoryForArtifactCreation(long estimatedObjectSize) {
        if (_memoryHighWatermark != null) {
            _memoryHighWatermark.checkArtifactSizeAgainstWatermark(estimatedObjectSize);
        }
    }

    public void setMemoryHighWatermark(MDFMemoryHighWatermark memoryHighWatermark) {
        this._memoryHighWatermark = memoryHighWatermark;
    }

    @Override
    public long getAllObjectsCount() {
        return _uuid2element.getAllObjectsCount();
    }

    @Override
    public long getLoadedObjectsCount() {
        return _uuid2element.getLoadedObjectsCount();
    }

    @Override
    public void setNewXmiidPrefix(String prefix) {
        this._newXmiidPrefix = prefix;
    }

    /**
     * Checks nothing yet: it queues the container type, once per type since the set drops
     * duplicates, for checkForInvalidContainerTypes to examine later. With the check disabled
     * nothing is queued; without an undo manager the call is also accepted outside an operation.
     */
    public <T_DestinationRootType extends MDFObject> void assureCorrectRootType(MContainerType<T_DestinationRootType> containerType) {
        if (!isContainerTypeCheckEnabled()) {
            return;
        }
        if (_undoManager != null && !hasOpenOperation()) {
            throw new MDFRuntimeException("Checking for possible cast is only valid during an operation!"); //$NON-NLS-1$
        }

        if (_containerTypesToCheckInOperationFinished == null) {
            _containerTypesToCheckInOperationFinished = new HashSet<>();
        }
        _containerTypesToCheckInOperationFinished.add(containerType);
    }

    /**
     * Within each queued container type, every instance root must have the same interface class as
     * the first non-null root. For roots of classes A, null, A, B, the null is skipped, A is
     * remembered, the next A matches, and B throws a ClassCastException naming A and B. If the
     * check is disabled when this runs, the queue is kept.
     */
    private void checkForInvalidContainerTypes() {
        if (_containerTypesToCheckInOperationFinished != null && isContainerTypeCheckEnabled()) {
            try {
                for (MContainerType<? extends MDFObject> containerType : _containerTypesToCheckInOperationFinished) {
                    Class<? extends MDFObject> firstInstanceType = null;
                    for (MContainerInstance<? extends MDFObject> instance : containerType.mdfGetInstances()) {
                        MDFObject instanceRoot = instance.mdfGetRoot();
                        if (instanceRoot == null) {
                            continue;
                        }
                        // asSubclass throws ClassCastException when the root's interface class is
                        // not an MDFObject type.
                        Class<? extends MDFObject> currentInstanceType = instanceRoot.mdfGetInterfaceClass()
                                .asSubclass(MDFObject.class);
                        if (firstInstanceType == null) {
                            firstInstanceType = currentInstanceType;
                            continue;
                        }
                        if (!firstInstanceType.equals(currentInstanceType)) {
                            throw new ClassCastException(
                                    "Different container instance root classes in one container type found: " //$NON-NLS-1$
                                            + firstInstanceType.getCanonicalName() + " <-> " //$NON-NLS-1$
                                            + currentInstanceType.getCanonicalName());
                        }
                    }
                }
            } finally {
                // Cleared even when a mismatch throws, so the next call does not report the same
                // types again.
                _containerTypesToCheckInOperationFinished = null;
            }
        }
    }

    /**
     * Builds the tag to artifact to attribute-names nesting read by processAutoValues, creating
     * each level on demand. Names are appended to a list, so enlisting the same attribute twice
     * under one tag makes every setter run twice for it.
     */
    public void enlistAutoValueSet(MDFTag autoValueTag, MDFObject artifact, String attributeName) {
        if (_autoValue2MDFObjectsAutoValueAttribute == null) {
            _autoValue2MDFObjectsAutoValueAttribute = new HashMap<>();
        }

        Map<MDFObject, List<String>> artifact2AttributeNames = _autoValue2MDFObjectsAutoValueAttribute
                .get(autoValueTag);
        if (artifact2AttributeNames == null) {
            artifact2AttributeNames = new HashMap<>();
            _autoValue2MDFObjectsAutoValueAttribute.put(autoValueTag, artifact2AttributeNames);
        }

        List<String> autoValueAttributes = artifact2AttributeNames.get(artifact);

        if (autoValueAttributes == null) {
            autoValueAttributes = new ArrayList<>(1);
            artifact2AttributeNames.put(artifact, autoValueAttributes);
        }

        autoValueAttributes.add(attributeName);
    }

    /**
     * Runs every auto value setter on every enlisted attribute. For example, two attributes under
     * one tag and three setters give six setAutoValue calls. The setters come from the repository
     * field, not from this object's own getAutoValueSetters.
     */
    protected void processAutoValues() {
        if (_autoValue2MDFObjectsAutoValueAttribute != null) {
            for (Map.Entry<MDFTag, Map<MDFObject, List<String>>> tag2AutoValueArtifactsEntry : _autoValue2MDFObjectsAutoValueAttribute
                    .entrySet()) {
                MDFTag tag = tag2AutoValueArtifactsEntry.getKey();

                Map<MDFObject, List<String>> artifact2AttributeNames = tag2AutoValueArtifactsEntry.getValue();

                for (Map.Entry<MDFObject, List<String>> artifact2AttributesEntry : artifact2AttributeNames
                        .entrySet()) {
                    MDFObject mdfObject = artifact2AttributesEntry.getKey();
                    // Artifacts removed since they were enlisted are skipped without notice.
                    if (!mdfObject.refIsRemoved()) {
                        List<String> attributes = artifact2AttributesEntry.getValue();

                        for (String attribute : attributes) {
                            for (IMDFAutoValueSetter autoValueSetter : this.repository.getAutoValueSetters()) {
                                autoValueSetter.setAutoValue(mdfObject, attribute, tag);
                            }
                        }
                    }
                }
            }
        }

        // Reset so that already processed auto values are not processed
        // again.
        _autoValue2MDFObjectsAutoValueAttribute = null;
    }

    /**
     * Returns the live set rather than a copy, so every call sees the same instance.
     */
    public Collection<IMDFAutoValueSetter> getAutoValueSetters() {
        ensureAutoValueSettersInitialized();
        return _autoValueSetters;
    }

    /**
     * The set is assigned before the service lookup, so if the lookup throws, later calls find a
     * non-null empty set and do not try again. When MDFActivator.getDefault() is null the set
     * stays empty; otherwise one IMDFAutoValueSetter service is added. Any Throwable is passed to
     * rethrow$.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void ensureAutoValueSettersInitialized() {
        try {
            // auto value setter not yet initialized. Do this one time on first
            // use in every opened object repository...
            if (_autoValueSetters == null) {
                _autoValueSetters = new HashSet<>();

                // ... in OSGi mode...
                if (MDFActivator.getDefault() != null) {
                    // The service use is closed when this block ends, but the setter object taken
                    // from it stays in the set.
                    try (IShortTermedServiceUse<IMDFAutoValueSetter> serviceUse = (IShortTermedServiceUse) new MandatoryOSGiServiceUse(
                            this.getClass(), IMDFAutoValueSetter.class)) {
                        IMDFAutoValueSetter autoValueSetter = serviceUse.getService();
                        _autoValueSetters.add(autoValueSetter);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    @Override
    public boolean isVolatileAttribute(String mdfFeatureName) {
        // A name in MDFObjectImpl's volatile attribute names is volatile regardless of the bridge;
        // only other names are passed to the bridge.
        if (MDFObjectImpl.getVolatileAttributeNames().contains(mdfFeatureName)) {
            return true;
        }

        return getBridge().isVolatileAttribute(mdfFeatureName);
    }

    /**
     * Works only when repository is an MDFOutermostPackageImpl; any other implementation fails the
     * cast with ClassCastException.
     */
    public static AbstractMDFObjectProxy buildProxy(IMDFObjectProxyBuilder proxyCreator, String uuid, String xmiid,
            MDFOutermostPackage repository) {
        return ((MDFOutermostPackageImpl) repository).createAbstractMDFObjectProxy(proxyCreator, uuid, xmiid);
    }

    /**
     * Maps a short code to a proxy kind: identifier 2 yields createMDFObjectProxy, while 0 or 3
     * reaches the RuntimeException that names uuid, xmiid and the code.
     */
    public static AbstractMDFObjectProxy buildProxy(short identifier, String uuid, String xmiid,
            MDFOutermostPackage repository) {

        // 1: proxy without read access, 2: ordinary MDF object proxy
        if (identifier == 1) {
            return ((MDFOutermostPackageImpl) repository).createNoReadAccessProxy(uuid, xmiid);
        }
        if (identifier == 2) {
            return ((MDFOutermostPackageImpl) repository).createMDFObjectProxy(uuid, xmiid);
        }
        throw new RuntimeException(
                MessageFormat.format("Proxy not available. UUID:{0} XMIID:{1} Identifier:{2}", uuid, xmiid, identifier)); //$NON-NLS-1$
    }

    /**
     * Registers only while the ChangedMarker setting is enabled for the current thread, so
     * artifacts created inside execWithDisabledChangedMarkerSetting never have their markers reset
     * here. A second registration of the same artifact adds nothing to the set.
     */
    void registerNewArtifactForMarkerAttributeReset(MDFObject artifact) {
        if (isMarkerAttributeSettingEnabled("ChangedMarker")) { //$NON-NLS-1$
            if (_newlyCreatedArtifacts == null) {
                _newlyCreatedArtifacts = new HashSet<>();
            }
            _newlyCreatedArtifacts.add(artifact);
        }
    }

    /**
     * Resets the marker attributes of the registered artifacts for every tag whose isResetOnNew is
     * true. Change documentation and isChangeable evaluation are switched off meanwhile. The
     * finally block also runs on the early return, so registrations are always discarded and never
     * carried into a later pass.
     */
    private void resetMarkerAttributesForNewArtifacts() {
        try {
            try {
                // Nothing to reset without an undo manager or while it is not
                // executing.
                if (_undoManager == null || !_undoManager.isExecuting()) {
                    return;
                }

                // The DisableMarkerRemovalSetting state, changed through
                // execWithDisabledMarkerRemovalSetting, suppresses the reset, yet the
                // registrations are still discarded in the finally block.
                if (!getOutermostPackageStates().getDisableMarkerRemovalSetting().getValue()
                        && _newlyCreatedArtifacts != null) {
                    // The inner handle closes before the outer one, whether the loop ends normally
                    // or throws.
                    try (@SuppressWarnings("unused")
                    MDFAutoCloseable disableChangeDocumentation = execWithChangeDocumentationDisabled()) {
                        try (@SuppressWarnings("unused")
                        MDFAutoCloseable disableIsChangeableEvaluation = execWithDisabledIsChangeableEvaluation()) {
                            for (MDFObject artifact : _newlyCreatedArtifacts) {
                                if (artifact.mdfIsRemoved()) {
                                    continue;
                                }

                                // Artifacts for which the database reports
                                // isNoNewObjectIfIllegalModelChange keep their markers.
                                if (_database != null && _database.isNoNewObjectIfIllegalModelChange(artifact)) {
                                    continue;
                                }

                                // The tags come from the repository field and are fetched again
                                // for each artifact.
                                Set<MarkerAttributeTag> markerAttributeTags = this.repository.getMarkerAttributeTags();
                                for (MarkerAttributeTag markerAttributeTag : markerAttributeTags) {
                                    if (markerAttributeTag.isResetOnNew()) {
                                        artifact.mdfResetAllMarkerAttributes(markerAttributeTag.getMarker());
                                    }
                                }
                            }
                        }
                    }
                }

            } finally {
                // reset always
                _newlyCreatedArtifacts = null;

            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Returns no tags here, so hasMarkerAttributes answers false unless a subclass overrides this
     * method.
     */
    @Override
    public Set<MarkerAttributeTag> getMarkerAttributeTags() {
        return Collections.emptySet();
    }

    public boolean hasMarkerAttributes() {
        return !getMarkerAttributeTags().isEmpty();
    }

    /**
     * Returns null for every marker name unless overridden.
     */
    @Override
    public MarkerAttributeTag getMarkerTag(String marker) {
        return null;
    }

    public MDFAutoCloseable execWithDisabledDefaultMarkerAttributeSetting() {
        return _disableDefaultAttributeMarkerSetting.exec();
    }

    /**
     * Disables the setting of the changed marker.
     */
    @Override
    public MDFAutoCloseable execWithDisabledChangedMarkerSetting() {
        return _disableChangedMarkerSetting.exec();
    }

    /**
     * Disables the reset of marker attributes of newly created artifacts.
     */
    public MDFAutoCloseable execWithDisabledMarkerRemovalSetting() {
        // Unlike the switches above, this one goes through the shared outermost-package state,
        // which resetMarkerAttributesForNewArtifacts reads before touching any markers.
        return getStateChanger(getOutermostPackageStates().getDisableMarkerRemovalSetting())
                .buildAutoClosable(this);
    }

    /**
     * Only the names "ChangedMarker" and "DefaultMarker" can be switched off; any other name, null
     * included, gives true.
     */
    public boolean isMarkerAttributeSettingEnabled(String marker) {
        // If in a change marker context and change marker is globally disabled,
        // return false.
        if ("ChangedMarker".equals(marker) //$NON-NLS-1$
                && _disableChangedMarkerSetting.get().booleanValue() == true) {
            return false;
        }

        // If in a default marker context and default marker is globally
        // disabled, return false.
        if ("DefaultMarker".equals(marker) //$NON-NLS-1$
                && _disableDefaultAttributeMarkerSetting.get().booleanValue() == true) {
            return false;
        }

        // Return true if nothing else applies.
        return true;
    }

    /**
     * Changes the IsMarkerAttributeSetting state that isMarkerAttributeSetting reads.
     */
    public MDFAutoCloseable execWithMarkerAttributeSetting() {
        return getStateChanger(getOutermostPackageStates().getIsMarkerAttributeSetting())
                .buildAutoClosable(this);
    }

    public boolean isMarkerAttributeSetting() {
        return getOutermostPackageStates().getIsMarkerAttributeSetting().getValue();
    }

    /**
     * Resolves the feature type first; an IllegalArgumentException from mdfGetFeatureType marks an
     * unknown feature and yields null. The three-argument overload repeats the null and disabled
     * checks and does the actual lookup.
     */
    @SuppressWarnings("deprecation")
    public Object getDefaultValue(MDFObject mdfObject, String featureName) {
        // Do not calculate default values if either mdfObject or featureName is
        // <code>null</code>.
        // Do neither calculate default values if currently disabled for this
        // thread.
        if (mdfObject == null || featureName == null || isDefaultValueServicesDisabled()) {
            return null;
        }

        // Try to get the feature type; an unknown feature has no default value.
        Class<?> mdfGetFeatureType = null;
        try {
            mdfGetFeatureType = mdfObject.mdfGetFeatureType(featureName);
        } catch (IllegalArgumentException e) {
            // no feature type -> so no value
            return null;
        }
        // Get default value using the already known feature type.
        return getDefaultValue(mdfObject, featureName, mdfGetFeatureType);
    }

    /**
     * Only a bridge whose metamodel identifier is the default gets default values; with no bridge,
     * another metamodel or no handler, the result is null.
     */
    public Object getDefaultValue(MDFObject mdfObject, String featureName, Class<?> typeClass) {
        // Do not calculate default values if either mdfObject or featureName is
        // <code>null</code>.
        // Do neither calculate default values if currently disabled for this
        // thread.
        if (mdfObject == null || featureName == null || isDefaultValueServicesDisabled()) {
            return null;
        }

        // Get the registered default value handler for this MDFOutermostPackage
        // and use it to determine the value.
        if ((IMDFModelBridge<?, ?, ?>) getBridge() != null && getBridge().getMetamodelIdentifier().isDefault()) {

            // Entered at most once per instance, because the flag is set right after the lookup
            // whatever it returns.
            if (!_isDefaultValueHandlerInitialized && _defaultValueHandler == null) {
                IMDFMetamodelMetadata metamodelMetadata = _metaData;
                this._defaultValueHandler = metamodelMetadata.getDefaultValueHandler(this);
                _isDefaultValueHandlerInitialized = true;
            }

            if (_defaultValueHandler != null) {
                return _defaultValueHandler.getDefaultValue(mdfObject, featureName, typeClass);
            }
        }

        // Return null in any other case.
        return null;
    }

    /**
     * Returns a new {@link MDFAutoCloseable} instance that allows to disable
     * all default value services for this repository.
     *
     * @return a new {@link MDFAutoCloseable} instance
     */
    public MDFAutoCloseable execWithDisabledDefaultValueServices() {
        return _isDefaultValueServicesDisabled.exec();
    }

    public boolean isDefaultValueServicesDisabled() {
        return _isDefaultValueServicesDisabled.get().booleanValue();
    }

    /**
     * Throws MDFInvalidTimeSliceException before enableTimeSliceMode has been called; otherwise
     * both arguments go unchanged to the handler.
     */
    @Override
    public <T_Result extends IShadowableObject> T_Result getShadowArtifact(T_Result artifact,
            boolean ensureShadowArtifact) {
        checkTimeSliceActive();
        return _timeSliceHandler.getShadowArtifact(artifact, ensureShadowArtifact);
    }

    /**
     * Enables time slice mode on this MDF instance. After enabling, a time
     * slice transaction can be opened.
     * Time slice mode is permanent, if the instance is in time slice mode it
     * won't be changed, no matter which parameters are used.
     */
    @Override
    public void enableTimeSliceMode(long initialModelSequenceNumber) {
        // A second call is ignored: enableTimeSliceMode(5) followed by enableTimeSliceMode(10)
        // keeps the handler created with 5.
        if (!isTimeSliceActive()) {
            _timeSliceHandler = new MDFTimeSliceHandler(initialModelSequenceNumber);
        }
    }

    /**
     * Enables time slice mode on this MDF instance. After enabling, a time
     * slice transaction can be opened.
     * Time slice mode is permanent, if the instance is in time slice mode it
     * won't be changed, no matter which parameters are used.
     */
    public void enableTimeSliceMode(long initialModelSequenceNumber, boolean allowParallelWrite) {
        // allowParallelWrite selects PARALLEL_WRITE or SEQUENTIAL_WRITE; the one-argument overload
        // leaves the mode to the handler's one-argument constructor. Once the mode is on, a call
        // with a different mode changes nothing.
        if (!isTimeSliceActive()) {
            _timeSliceHandler = new MDFTimeSliceHandler(initialModelSequenceNumber,
                    allowParallelWrite ? MDFTimeSliceHandler.TimeSliceMode.PARALLEL_WRITE
                            : MDFTimeSliceHandler.TimeSliceMode.SEQUENTIAL_WRITE);
        }
    }

    @Override
    public boolean reserveExistingModelSequence(long sequenceNumber, String reservationOwnerId) {
        checkTimeSliceActive();
        // Any non-null result from the handler counts as true.
        if (_timeSliceHandler.reserveExistingModelSequence(sequenceNumber, reservationOwnerId) != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void reserveExistingModelSequence(long sequenceNumber) {
        checkTimeSliceActive();
        _timeSliceHandler.reserveExistingModelSequence(sequenceNumber);
    }

    @Override
    public long getTimeSliceForReservationOwnerId(String reservationOwnerId) {
        checkTimeSliceActive();
        return _timeSliceHandler.getTimeSliceForReservationOwnerId(reservationOwnerId);
    }

    @Override
    public void removeReservationOwnerId(String reservationOwnerId) {
        checkTimeSliceActive();
        _timeSliceHandler.removeReservationOwnerId(reservationOwnerId);
    }

    /**
     * Returns if the time slice of this model is active.
     */
    @Override
    public boolean isTimeSliceActive() {
        // Active exactly when a handler exists; nothing in this class sets it back to null, so
        // once enabled the mode stays on.
        if (_timeSliceHandler != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fixed at false in this class and independent of isTimeSliceActive.
     */
    public boolean mdfSupportsTimeSlice() {
        return false;
    }

    /**
     * Checks if the time slice is active.
     */
    public void checkTimeSliceActive() {
        if (!isTimeSliceActive()) {
            throw new MDFInvalidTimeSliceException("MDF is not in TimeSliceMode"); //$NON-NLS-1$
        }
    }

    /**
     * Starts a read or write time slice transaction. If a time slice
     * transaction is already open, an empty transaction is returned.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceMode(boolean write, long sequenceNumber) {
        // a write transaction may not be opened inside a read transaction
        if (write && hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException(
                    "Time slice write transaction could not be executed inside a time slice read transaction!"); //$NON-NLS-1$
        }

        // The write-in-read test above runs first, so that case throws instead of reaching this
        // branch. With a read transaction open, write=false returns the empty
        // DefaultTimeSliceTransaction; with a write transaction open, either value returns it.
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            return new DefaultTimeSliceTransaction();
        }

        // Only reached with nothing open; the chosen method still calls checkTimeSliceActive, so a
        // repository not in time slice mode throws there.
        if (write) {
            return execWithTimeSliceWrite(sequenceNumber);
        } else {
            return execWithTimeSliceRead(sequenceNumber);
        }
    }

    /**
     * Starts a read time slice transaction without a given model sequence
     * number.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceRead() {
        // -1L is the number this class passes when no sequence number is given; its meaning lies
        // with the handler.
        return execWithTimeSliceRead(-1L);
    }

    /**
     * Starts a read time slice transaction for the given model sequence number.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceRead(long sequenceNumber) {
        // Unlike execWithTimeSliceMode, an already open transaction makes this method throw rather
        // than return an empty one.
        checkTimeSliceActive();

        // nested write and read transactions are not supported
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!"); //$NON-NLS-1$
        }

        return _timeSliceHandler.execWithTimeSliceRead(sequenceNumber);
    }

    /**
     * Starts a write time slice transaction.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceWrite() {
        return execWithTimeSliceWrite(-1L);
    }

    /**
     * Starts a write time slice transaction.
     */
    public MDFTimeSliceAutoCloseable execWithTimeSliceWrite(long sequenceNumber) {
        // The mode check comes first, so a missing handler gives the "not in TimeSliceMode" error
        // instead of the nesting error.
        checkTimeSliceActive();

        // nested write and read transactions are not supported
        if (hasOpenTimeSliceWriteTransaction() || hasOpenTimeSliceReadTransaction()) {
            throw new MDFInvalidTimeSliceException("Nested time slice is not allowed!"); //$NON-NLS-1$
        }

        return _timeSliceHandler.execWithTimeSliceWrite(sequenceNumber);
    }

    /**
     * Commits the open time slice write transaction, if there is one.
     */
    public void commitTimeSlice() throws MDFCommitTimeSliceException {
        // Without an open write transaction this returns silently; the open-transaction test goes
        // through the repository field rather than this.
        checkTimeSliceActive();

        if (repository.hasOpenTimeSliceWriteTransaction()) {
            this._timeSliceHandler.commit();
        }
    }

    /**
     * Commits the open time slice write transaction, if there is one, with the
     * given sequence number.
     */
    public void commitTimeSlice(long newSequenceNumber) throws MDFCommitTimeSliceException {
        // Behaves like commitTimeSlice(), passing newSequenceNumber on to the handler's commit.
        checkTimeSliceActive();

        if (repository.hasOpenTimeSliceWriteTransaction()) {
            this._timeSliceHandler.commit(newSequenceNumber);
        }
    }

    /**
     * Immutable pair of the model's serial version id and the format version;
     * getSerializationVersion fills it with the static format version, currently 12.
     */
    public static class SerializationVersion {

        private long _serialVersionId;
        private long _seralizationFormatVersion;

        public SerializationVersion(final long serialVersionId, final long seralizationFormatVersion) {
            super();
            _serialVersionId = serialVersionId;
            _seralizationFormatVersion = seralizationFormatVersion;
        }

        /**
         * @return the serialVersionId
         */
        public long getSerialVersionId() {
            return _serialVersionId;
        }

        /**
         * @return the _seralizationFormatVersion
         */
        public long getSeralizationFormatVersion() {
            return _seralizationFormatVersion;
        }
    }
	/**
     * If the current repository is in the allowed read only change state or the system property
     * <b>allowFactorySettingModification</b> is set to <code>true</code>, this method returns
     * <code>true</code>, <code>false</code> else.
     *
     * @return <code>true</code> if the current model state allows read only changes, <code>false</code> else
     */
    public boolean isAllowedReadOnlyChange() {
        // The per-thread state wins; only when it is false is the property read, and
        // Boolean.getBoolean yields true only if the property equals "true" ignoring case.
        Boolean isAllowedReadOnlyChange = _isAllowedReadOnlyChange.get();
        if (!isAllowedReadOnlyChange) {
            isAllowedReadOnlyChange = Boolean.getBoolean("allowFactorySettingModification");
        }
        return isAllowedReadOnlyChange;
    }

    /**
     * Switches the model to an allowed read only change state.
     *
     * @return a {@link MDFAutoCloseable} to deactivate this state
     */
    public MDFAutoCloseable execWithAllowedReadOnlyChange() {
        // exec() without argument switches to the allowed state until the returned object is
        // closed.
        return _isAllowedReadOnlyChange.exec();
    }

    @Override
    public MDFAutoCloseable execWithIsMerging() {
        // Shorthand for entering merging mode.
        return execWithIsMerging(true);
    }

    @Override
    public MDFAutoCloseable execWithIsMerging(final boolean isMerging) {
        // The explicit value lets a caller also set false for the scope, for example inside an
        // outer merging scope.
        return _isMerging.exec(isMerging);
    }

    /**
     * True only while an undo manager exists and is undoing or redoing; with no undo manager it
     * returns false.
     */
    public boolean isInTrustedModelChange() {
        MDFUndoManager undoManager = getUndoManager();
        if (undoManager != null) {
            return undoManager.isUndoing() || undoManager.isRedoing();
        }
        return false;
    }

    @Override
    public boolean isMerging() {
        // The thread-local holds a Boolean, FALSE unless an execWithIsMerging scope is open on
        // this thread.
        return _isMerging.get();
    }

    /**
     * @return true, if the outermost package is checking the reuse unit constraints.
     */
    public boolean isCheckingReuseUnitConstraints() {
        // Read through getOutermostPackageStates, so with time slicing active the value belongs to
        // the current model sequence.
        return this.getOutermostPackageStates().getIsCheckingReuseUnitConstraints().getValue();
    }

    /**
     * Context wrapper method adding an command 'disable the checking of
     * reuse unit constraints'
     *
     * @return AutoCloseable with deactivating the mandatory checking reuse unit constraints
     */
    public MDFAutoCloseable execWithDisabledCheckingReuseUnitConstraints() {
        // The state changer is built on the same state object isCheckingReuseUnitConstraints
        // reads, so closing the result restores checking.
        return getStateChanger(getOutermostPackageStates().getIsCheckingReuseUnitConstraints())
            .buildAutoClosable(this);
    }

    /**
     * @return the currently active model sequence associated with the current thread.
     */
    public IModelSequence getThreadAssociatedModelSequence() {
        // After the activity check the handler's thread-local sequence is read; it can be null
        // when no transaction is open.
        checkTimeSliceActive();
        return _timeSliceHandler.getThreadAssociatedModelSequence().get();
    }

    /**
     * Returns the number of the current existing model sequence.
     *
     * @return The number.
     */
    public long getExistingModelSequenceNumber() {
        // Number of the sequence the handler treats as existing, as opposed to the future one.
        checkTimeSliceActive();
        return _timeSliceHandler.getExistingModelSequenceNumber();
    }

    /**
     * {@inheritDoc IModelSequenceProvider#getReadModelSequenceNumber}
     */
    @Override
    public long getReadModelSequenceNumber() {
        // Reads are served from the existing sequence, so this returns the same number as
        // getExistingModelSequenceNumber.
        checkTimeSliceActive();
        return _timeSliceHandler.getExistingModelSequenceNumber();
    }

    /**
     * {@inheritDoc IModelSequenceProvider#getFutureModelSequenceNumber}
     */
    @Override
    public long getFutureModelSequenceNumber() {
        // Sequence number that the next write will produce, as reported by the handler.
        checkTimeSliceActive();
        return _timeSliceHandler.getFutureModelSequenceNumber();
    }

    /**
     * Returns false instead of throwing when time slicing is off, because
     * getThreadAssociatedModelSequence would otherwise fail its activity check.
     */
    public boolean hasOpenTimeSliceReadTransaction() {
        if(isTimeSliceActive() == false) {
            return false;
        }
        IModelSequence sequence = getThreadAssociatedModelSequence();
        // A read transaction is a valid, immutable sequence bound to this thread.
        if ((sequence != null) && (sequence.isMutable() == false) && (sequence.isValid())) {
            return true;
        }
        return false;
    }

    /**
     * Same guard as the read check, so callers can probe without time slicing.
     */
    public boolean hasOpenTimeSliceWriteTransaction() {
        if(isTimeSliceActive() == false) {
            return false;
        }
        IModelSequence sequence = getThreadAssociatedModelSequence();
        // A write transaction is a valid, mutable sequence bound to this thread.
        if ((sequence != null) && sequence.isMutable() && sequence.isValid()) {
            return true;
        }
        return false;
    }

    /**
     * @param newArtifact
     *            the new created shadowed Artifact
     */
    void registerNewArtifactInTimeSlice(final IShadowableObject newArtifact) {
        // Hands the newly created artifact to the handler so it is tracked in the current time
        // slice.
        checkTimeSliceActive();
        _timeSliceHandler.registerNewArtifact(newArtifact);
    }

    /**
     * Check if the given object registered as Shadow
     *
     * @param result
     *            the object to check
     */
    void checkShadhow(final IShadowableObject result) {
        // Non-shadow objects are rejected before the handler validates the shadow.
        checkTimeSliceActive();
        if (!result.isShadowObject()) {
            throw new IllegalArgumentException("Given object is no shadow");
        }
        _timeSliceHandler.validateShadowObject(result);
    }

    /**
     * {@inheritDoc IModelSequenceProvider#mdfHasTimeSliceSupport}
     */
    public boolean mdfHasTimeSliceSupport() {
        // The base implementation always reports no time slice support.
        return false;
    }

    /**
     * {@inheritDoc IModelSequenceProvider#checkTimeSliceTransaction}
     */
    public void checkTimeSliceTransaction(final boolean write) {
        // The check runs against the repository outermost package, not necessarily this one; a
        // write needs a write transaction, while a read accepts either a read or a write
        // transaction.
        if (write) {
            if (!repository.hasOpenTimeSliceWriteTransaction()) {
                throw new MDFMissingTimeSliceWriteTransactionException(
                        "No time slice write transaction on " + mdfGetModelName());
            }
        } else if (!repository.hasOpenTimeSliceReadTransaction()
                && !repository.hasOpenTimeSliceWriteTransaction()) {

            // Logs both metamodel infos so a mismatch between this package and the repository
            // package is visible.
            Log.errorMessage("This outermost: {0} - repository outermost: {1}", getMetaModelInfo(), repository.getMetaModelInfo());
            String logInfo = repository.getMetaModelInfo();

            // DB and context details are appended only when a DB is present.
            IMDFModelAccess<?, ?> db = repository.getDB();
            if (db != null) {
                logInfo += " - DB: " + db + " - Context: " + db.getContext();
            }

            logInfo += " - Bridge: " + repository.getModelBridge();
            logInfo += " - Sequence: " + repository.getThreadAssociatedModelSequence();

            // The collected diagnostics travel inside the exception, next to the short message.
            throw new MDFMissingTimeSliceReadTransactionException(logInfo, "No time slice read transaction " + mdfGetModelName());
        }
    }

    /**
     * Gets the current sequence number for time sliced model read operations.
     */
    public long getCurrentTimeSliceModelSequenceNumber() {
        // Sequence number used for time-sliced reads on the current thread, as reported by the
        // handler.
        checkTimeSliceActive();
        return _timeSliceHandler.getCurrentModelSequenceNumber();
    }

    /**
     * @return the non shadow Object of the Given Entity.If the Entity is no Shadow Object itself is returned
     */
    public IShadowableObject getOriginalForShadow(final IShadowableObject object) {
        // Returns the object itself when it is no shadow, otherwise the original it shadows.
        checkTimeSliceActive();
        return _timeSliceHandler.getOriginalForShadow(object);
    }

    /**
     * {@inheritDoc ITimeSliceOutermostPackage#createTimeSliceSensitiveMap}
     */
    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> createTimeSliceSensitiveMap(final Map<K, V> wrappedMap) {
        // A null map is rejected up front instead of failing later inside the wrapper.
        if (wrappedMap == null) {
            throw new IllegalArgumentException("The wrapped map may not be null.");
        }
        return new TimeSliceSensitiveMap(this, wrappedMap);
    }

    /**
     * Ensures that the clone relation service is available.
     *
     * @return cloneRelationService
     */
    public IPostCloneRelationService ensureCloneRelationService() {
        // The tracker is created once and never closed here; without an MDF activator this line
        // would fail on getDefault().
        if (_cloneRelationService == null) {
            _cloneRelationService = new ServiceTracker<IPostCloneRelationService, IPostCloneRelationService>(MDFActivator.getDefault().getBundle().getBundleContext(), IPostCloneRelationService.class, null);
            _cloneRelationService.open();
        }

        // ServiceTracker.getService returns null while no matching service is registered, so
        // callers must handle null.
        return _cloneRelationService.getService();
    }

    /**
     * All state-based toggles pass through here, so their values follow the current model sequence
     * when time slicing is active.
     */
    private MDFOutermostPackageStates getOutermostPackageStates() {
        if (isTimeSliceActive()) {
            // The handler derives the per-sequence states from the package-wide states kept in
            // _outermostPackageStates.
            return _timeSliceHandler.getOutermostPackageStatesForCurrentModelSequence(_outermostPackageStates);
        }
        return _outermostPackageStates;
    }

    /**
     * Gets the time slice related model sequence reservation.
     *
     * @return time slice related model sequence reservation
     */
    public Collection<ExistingModelSequence> getTimeSliceReservedModelSequences() {
        checkTimeSliceActive();
        // The handler owns the reservation list; this method only guards activity first.
        return _timeSliceHandler.getReservedModelSequences();
    }

    /**
     * @return all active {@link IModelSequence} iterating all concurrent sequences,
     *         so use it wisely!
     */
    @Override
    public Set<IModelSequence> getTimeSliceActiveModelSequences() {
        checkTimeSliceActive();
        // The handler iterates all concurrent sequences to build the set.
        return _timeSliceHandler.getActiveModelSequences();
    }

    /**
     * @return IDs of all reservation owners so use it wisely!
     */
    @Override
    public Collection<String> getAllReservationOwnerIds() {
        checkTimeSliceActive();
        // The set merges owner ids that appear in several reserved sequences into one entry.
        Set<String> allAcitveReservationIds = new HashSet<String>();
        Collection<ExistingModelSequence> activeModelSequences = this.getTimeSliceReservedModelSequences();
        // Owner ids come from the reserved sequences returned by
        // getTimeSliceReservedModelSequences.
        for (ExistingModelSequence modelSequence : activeModelSequences) {
            allAcitveReservationIds.addAll(modelSequence.getReservationOwnerIds());
        }
        return allAcitveReservationIds;
    }

    @Override
    public long getOldestReservedModelSequenceNumber() {
        checkTimeSliceActive();
        // The handler reports the oldest sequence still held by a reservation.
        return _timeSliceHandler.getOldestReservedSequenceNumber();
    }

    @Override
    public boolean supportsFeatureInfo() {
        // the default implementation does not support feature info!
        return false;
    }

    public boolean supportsReferenceIterator() {
        // the default implementation does not support reference iterator!
        return false;
    }

    @Override
    public IAccessFilterProvider getAccessFilterProvider() {
        // The filter provider comes from the client access cache provider held by this package.
        return _clientAccessCacheProvider.getFilterAccessProvider();
    }

    public void checkTimeSliceHandlerValid() {
        // Delegates the validity check to the handler; addTimeSliceListener calls it before
        // registering a listener.
        _timeSliceHandler.checkValid();
    }

    @Override
    public IAuthorityProvider<?, ?, ?> getAuthorityProvider() {
        // Stays null when no tracker exists, i.e. without an activator or before configure.
        IAuthorityProvider<?, ?, ?> authorityProvider = null;
        if(_authorityTracker != null) {
            authorityProvider = _authorityTracker.getService();
        }
        // A missing provider is only an error when metadata is configured and declares authority
        // support; otherwise null is returned.
        if(authorityProvider == null && _metaData != null && _metaData.supportsAuthority()) {
            throw new RuntimeException("No Rights and Roles available, even if they are required.");
        }
        return authorityProvider;
    }

    private void initTrackers() {
        // Outside a running MDF bundle no trackers are created, so getAuthorityProvider has no
        // tracker to ask.
        if(MDFActivator.getDefault() == null) {
            return;
        }

        // Built from the identifier and metadata set by configure, and passed as the tracker's
        // customizer, so it decides which IAuthorityProvider registrations are tracked.
        AuthorityProviderFilter authorityProviderFilter = new AuthorityProviderFilter(_metamodelIdentifier, _metaData);

        BundleContext bundleContext = MDFActivator.getDefault().getBundle().getBundleContext();

        _authorityTracker = new ServiceTracker<IAuthorityProvider, IAuthorityProvider>(bundleContext, IAuthorityProvider.class, authorityProviderFilter);
        _authorityTracker.open();
    }

    public void markRichTextAsDeletionCandidate(final String theRichtextUUID, final boolean theMarkAsDeletionCandidate) {
        // With rich text cleanup disabled, marks are neither buffered nor written.
        if (isRichtextsCleanupDisabled()) {
            return;
        }
        if (_allMarkedRichTextAsDeletionCandidateMap == null) {
            _allMarkedRichTextAsDeletionCandidateMap = new HashMap();
        }
        // A later mark for the same UUID overwrites the earlier one, so only the last flag per
        // UUID is written.
        _allMarkedRichTextAsDeletionCandidateMap.put(theRichtextUUID, theMarkAsDeletionCandidate);
        // The flush triggers when the buffer holds more than 1000 entries, e.g. on the 1001st
        // distinct UUID, and writes them all in one batch.
        if (_allMarkedRichTextAsDeletionCandidateMap.size() > 1000) {
            try {
                MDFRichTextLocalDataBaseManager.markRichTextAsDeletionCandidateBatch(this, _allMarkedRichTextAsDeletionCandidateMap);
            }
            catch (SQLException e) {
                throw new MDFRuntimeException(e);
            }
            finally {
                // The buffer is dropped even when the batch fails, so after an SQLException those
                // marks are lost and the error is rethrown as MDFRuntimeException.
                _allMarkedRichTextAsDeletionCandidateMap = null;
            }
        }
    }

    public void markRichtextDBActivity() {
        // Nothing is recorded while flushing of pending rich texts is disabled.
        if (isFlushingOfBendingRichtextsDisabled()) {
            return;
        }
        _richtextDBActivity = true;
    }

    public static boolean hasCreationRightsInRightsmanagement(MDFOutermostPackage outermostPackage, final Class<?> mdfclass) {
        // The authority check applies only when rights management is active and an MDF activator
        // exists; otherwise creation is allowed.
        if ((outermostPackage.isRightsManagementActive() && MDFActivator.getDefault() != null)) {
            IAuthorityProvider<?, ?, ?> authorityProvider = outermostPackage.getAuthorityProvider();
            if (authorityProvider != null) {
                // The Java class is mapped to its MDF metaclass, whose authority the provider
                // reports.
                MDFClass mdfMetaclass = (MDFClass) outermostPackage.getMetaObject(mdfclass);
                RefEnum authority = authorityProvider.getMetaClassAuthority(mdfMetaclass);
                // Either creation authority, with or without lock, permits creation; any other
                // value denies it.
                if (!(authorityProvider.getCreationAuthorityEnum().equals(authority) || authorityProvider.getCreationWithoutLockAuthorityEnum().equals(authority))) {
                    return false;
                }
            }
            else {
                // With no provider present creation is still allowed, after logging a warning.
                Log.warning("Authority Provider is not present.");
            }
        }
        return true;
    }

    @Override
    public void configure(final IMDFBridgeConfiguration configuration) {
        // A null configuration leaves the package unconfigured without error.
        if (configuration != null) {
            _metamodelIdentifier = configuration.getMetamodelIdentifier();
            _metaData = (IMDFMetamodelMetadata) configuration.getMetamodelMetadata();
            // initTrackers must run after the identifier and metadata are set, since its filter is
            // built from both.
            initTrackers();

            // A scope handler is required only when scope definition mode is requested; its
            // absence is then an error.
            if (configuration.hasScopeDefinitionMode()) {
                IMDFScopeHandler scopeHandler = getMdfScopeHandler();

                if(scopeHandler == null) {
                    throw new RuntimeException("MDFOutermostPackageImpl.missingScopeDefinitionHandler");
                }
                MDFScopeConfiguration scopeConfiguration = new MDFScopeConfiguration();
                scopeConfiguration.setScopeDefinitionMode(configuration.hasScopeDefinitionMode());
                scopeHandler.configure(scopeConfiguration);
            }
        }
    }

    public void addTimeSliceListener(final ITimeSliceListener timeSliceListener) {
        if (isTimeSliceActive()) {
            checkTimeSliceHandlerValid();
            _timeSliceHandler.addTimeSliceListener(timeSliceListener);
        }
    }

    public boolean supportsMarkerAttributes() {
        // Marker attributes are reported as unsupported exactly when the noDefaultValueService
        // property is "true".
        if (NO_DEFAULT_VALUE_SERVICE) {
            return false;
        }

        return true;
    }

    @Override
    public long getCombinedSerialVersionId() {
        // The model's serial version plus the format version, e.g. 3 + 12 = 15.
        return getSerialVersionID() + SERIALIZATION_FORMAT_VERSION;
    }

    @Override
    public String getCombinedSerialVersionString() {
        // Yields the model name and combined id joined by a colon, e.g. name ":15" for the values
        // above.
        return mdfGetModelName() + ":" + getCombinedSerialVersionId();
    }

    /**
     * @return the serial version used for (de)serialization, made of the model's serial version id and the
     *         serialization format version.
     */
    public SerializationVersion getSerializationVersion() {
        // Unlike getCombinedSerialVersionId, both parts are kept separate.
        return new SerializationVersion(getSerialVersionID(), SERIALIZATION_FORMAT_VERSION);
    }

    public void disableUUIDs() {
      // Repeated calls return immediately, so the removal runs at most once.
      if (_disableUUIDs) {
          return;
      }
      // Models with reusable container support keep their UUIDs; the call then throws.
      if (hasReusableContainerSupport()) {
          throw new IllegalStateException("disabling UUIDs is not possible for models with reuse support");
      }
      // The flag is set before removal, so it stays set even if removing a UUID fails.
      _disableUUIDs = true;
      // remove all existing UUIDs and clear the map
      try(final MDFAutoCloseable autoClose = execWithAuthorityManagementDisabled()) { // silent change
          for (Map.Entry<String, MDFObject> entry : _uuid2element.entrySet()) {
              // Each mapped value is cast to MDFObjectImpl to reach its silent removal.
              MDFObjectImpl value = (MDFObjectImpl) entry.getValue();
              value.removeUUIDSilent();
          }
          // Clearing afterwards leaves the map empty even for entries whose removal changed
          // nothing.
          _uuid2element.clear();
      }
    }

    public boolean areUUIDsDisabled() {
        return _disableUUIDs;
    }

    public MDFAutoCloseable execDisabledAuthorityInvalidation() {

        // The instance initializer saves the previous flag value and sets the flag when the object
        // is created; close restores the saved value, so nested scopes unwind in reverse order.
        return new MDFAutoCloseable() {

            private Boolean _oldState = _disableAuthorityInvalidation;

            /**
             * Constructor setting to disabled state.
             */
            {
                _oldState = _disableAuthorityInvalidation;
                _disableAuthorityInvalidation = true;
            }

            @Override
            public void close() {
                // Restores only a non-null saved value.
                if (_oldState != null) {
                    _disableAuthorityInvalidation = _oldState;
                }
            }
        };
    }

    public boolean isInvisibleChildrenExceptionDisabled() {
        // The stored Boolean is unboxed; it is FALSE unless changed on this thread.
        return _disabledInvisibleChildrenException.get().booleanValue();
    }

  	@Override
    public void registerTimeSliceValueCollection(final ITimeSliceValueCollection valueCollection) {
    	// Forwards to the handler without the activity check the other time slice methods do.
    	_timeSliceHandler.registerTimeSliceValueCollection(valueCollection);
    }

    void removeArtifactFromAuthorityCaches(MDFBaseObjectImpl object) {
    	// When a thread-local access cache is in use, the shared client cache is left as it is.
    	if(!_hasThreadLocalAccessCache) {
    		_clientAccessCacheProvider.removeFromCache(object);
    	}
    }

    public IsChangeableEvaluator getIsChangeableEvaluator() {
        // The lookup happens once; later calls return the cached result, even null.
        if (!_isChangeableEvaluatorInitialized) {
            if (_metaData != null) {
                _isChangeableEvaluator = _metaData.getIsChangeableEvaluator();
            }
            _isChangeableEvaluatorInitialized = true;
        }
        return _isChangeableEvaluator;
    }

    /**
     * Context wrapper method adding a command 'disable the evaluation of isChangeable of all properties'.
     *
     * @return {@link MDFAutoCloseable}
     */
    public MDFAutoCloseable execWithDisabledIsChangeableEvaluation() {
      // Closing the result restores isChangeable evaluation for the current states.
      return getStateChanger(getOutermostPackageStates().getEvaluateIsChangeable())
          .buildAutoClosable(this);
    }

    /**
     * @return the state of evaluation is isChangeable.
     */
    public boolean isEvaluatingIsChangeable() {
      // Evaluation needs all three: the evaluateMDFIsChangeable property not switched off, the
      // current state enabled, and an evaluator from the metadata.
      return IS_CHANGEABLE_EVALUATION
          && getOutermostPackageStates().getEvaluateIsChangeable().getValue()
          && getIsChangeableEvaluator() != null;
    }

    /**
     * Disables the inferred identity handling.
     *
     * @return AutoCloseable with deactivating the inferred identity handling
     */
    public MDFAutoCloseable execWithDisabledInferredIdentityHandling() {
        // The state is looked up through getOutermostPackageStates, so time slicing picks the
        // current sequence's state.
        return getStateChanger(getOutermostPackageStates().getDisabledInferredIdentityHandling()).buildAutoClosable(this);
    }

    public boolean isDisabledInferredIdentityHandling() {
        // Reads the same state object the method above toggles.
        return getOutermostPackageStates().getDisabledInferredIdentityHandling().getValue();
    }

    public MDFAutoCloseable execAsOperation() {
        // operationStarted runs when the object is created and operationFinished on close, so
        // try-with-resources keeps each start paired with one finish.
        return new MDFAutoCloseable() {
            {
                operationStarted();
            }

            @Override
            public void close() {
                operationFinished();
            }
        };
    }

    /**
     * Disables the lock state checking.
     * @return a {@link MDFAutoCloseable} to restore the lock state checking
     */
    public MDFAutoCloseable execWithDisabledCheckLockState() {
        // Restores lock state checking when the returned object is closed.
        return _checkLockState.exec();
    }

    public MDFAutoCloseable execWithVolatileRelationHandlingDisabled() {
        // exec() opens the disabled scope; isVolatileRelationHandlingEnabled returns false until
        // it is closed.
        return _isExecWithVolatileRelationHandlingDisabled.exec();
    }

    public boolean isVolatileRelationHandlingEnabled() {
        // Enabled unless a disabling scope is open on the current thread.
        return !_isExecWithVolatileRelationHandlingDisabled.get();
    }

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

	/**
	 * Replays a change through reflection: undo calls _undoMethod on _obj with _undoArgs, redo
	 * calls _redoMethod with _redoArgs. The values tested by isSet(4) and isSet(8) decide whether
	 * a removed target is detected first, and isSet(2) selects the merging state used during redo.
	 */
	public static final class MethodUndoAction implements MDFUndoableAction {

		/**
		 * Receiver of both reflective calls; also the object whose removal is checked and whose
		 * outermost package is looked up.
		 */
		private Object _obj;
		private Method _undoMethod;

		/**
		 * Arguments for the undo call; toString prints "no undoArgs" when this is null.
		 */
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

		@Override
		public String toString() {
			// Identifies the target by identity hash instead of its own toString, so printing an
			// action never calls into _obj; for a null _obj System.identityHashCode yields 0.
			return new StringBuilder().append(getIdentifier()).append(" Undo ").append(_undoMethod.getName()).append(" <- ").append(_undoArgs != null ? Arrays.toString(_undoArgs) : "no undoArgs")
					.append(" |-| Redo ").append(_redoMethod.getName()).append(" -> ").append(_redoArgs != null ? Arrays.toString(_redoArgs) : "no redoArgs").toString();
		}

		private int getIdentifier() {
			return System.identityHashCode(_obj);
		}

		public String getUndoMethodName() {
			return _undoMethod.getName();
		}

		/**
		 * Outcome of checkObjectRemoved: whether the target or its owning object is removed, the
		 * error type to report, the package to report it to, and the removed object itself.
		 */
		private static class CheckRemovedResult {
			private final MDFOutermostPackageImpl _outermostPackage;
			private final IMDFInvalidUndoRedoActionListener.ErrorType _error;
			private final boolean _isRemoved;
			private final MDFObject _source;

			/**
			 * The parameter sourceObjectRemoved carries the error type; the not-removed result
			 * passes null for everything except the flag.
			 */
			public CheckRemovedResult(final boolean isRemoved, final IMDFInvalidUndoRedoActionListener.ErrorType sourceObjectRemoved, final MDFOutermostPackageImpl outermostPackage, final MDFObject source) {

				_isRemoved = isRemoved;
				_error = sourceObjectRemoved;
				_outermostPackage = outermostPackage;
				_source = source;
			}

			public MDFOutermostPackageImpl getOutermostPackage() {

				return _outermostPackage;
			}

			public IMDFInvalidUndoRedoActionListener.ErrorType getErrorString() {

				return _error;
			}

			public boolean isRemoved() {

				return _isRemoved;
			}

			public MDFObject getSource() {

				return _source;
			}
		}

		@Override
		public void undo() {
			// The removal check runs only when isSet(4) holds; otherwise the method is invoked
			// even on a removed target.
			if (isSet((short) 4)) {
				final CheckRemovedResult result = checkObjectRemoved();

				// A removed target is reported to the package's listeners and the call is skipped;
				// if no package was resolved, execution falls through and the invocation is still
				// attempted.
				if (result.isRemoved() && result.getOutermostPackage() != null) {
					result.getOutermostPackage().fireInvalidUndoRedoAction(result.getSource(), result.getErrorString());
					return;
				}
			}

			// Any exception, including a wrapped exception thrown inside the target method, is
			// logged with method, target and arguments, then rethrown as an IllegalStateException.
			try {
				_undoMethod.invoke(_obj, _undoArgs);
			} catch (final Exception ex) {
				Log.errorMessage("undoMethod = " + _undoMethod); //$NON-NLS-1$
				Log.errorMessage("obj = " + _obj); //$NON-NLS-1$
				Log.errorMessage("undoArgs = " + Arrays.toString(_undoArgs)); //$NON-NLS-1$
				throw new IllegalStateException("invalid undo object", ex); //$NON-NLS-1$
			}
		}

		@Override
		public void redo() {
			// Same guard as in undo, keyed on isSet(8) instead.
			if (isSet((short) 8)) {
				final CheckRemovedResult result = checkObjectRemoved();

				if (result.isRemoved() && result.getOutermostPackage() != null) {
					result.getOutermostPackage().fireInvalidUndoRedoAction(result.getSource(), result.getErrorString());
					return;
				}
			}

			try {
				// The package is resolved before invoking because the redo call must run inside
				// its merging scope.
				final MDFOutermostPackageImpl mdfGetOutermostPackage = getOutermostPackage(_obj);

				// isSet(2) chooses the merging flag passed to execWithIsMerging, and the scope is
				// closed before the catch below runs. When _obj is none of the handled types, the
				// package is null and the resulting NullPointerException is wrapped by that catch.
				try (MDFAutoCloseable closer = mdfGetOutermostPackage.execWithIsMerging(isSet((short) 2))){
					_redoMethod.invoke(_obj, _redoArgs);
				}
			} catch (final Exception ex) {
				throw new IllegalStateException("invalid undo object", ex); //$NON-NLS-1$
			}
		}

		/**
		 * Resolves the package from _obj: an MDFObject asks itself, an MDFListImpl asks its
		 * _owner, a package is its own answer, and anything else gives null.
		 */
		private MDFOutermostPackageImpl getOutermostPackage(final Object object) {
			if (_obj instanceof MDFObject) {
				return (MDFOutermostPackageImpl)((MDFObject)_obj).mdfGetOutermostPackage();
			}
			if (_obj instanceof MDFListImpl) {
				return (MDFOutermostPackageImpl)((MDFListImpl<?>)_obj)._owner.mdfGetOutermostPackage();
			}
			if (_obj instanceof MDFOutermostPackageImpl) {
				return (MDFOutermostPackageImpl)_obj;
			}
			return null;
		}

		/**
		 * Starts from a not-removed result and only replaces it for the two types checked below; a
		 * target of any other type always counts as not removed.
		 */
		private CheckRemovedResult checkObjectRemoved() {
			CheckRemovedResult result = new CheckRemovedResult(false, null, null, null);
			if (_obj instanceof MDFObjectImpl) {
				final MDFObjectImpl mdfObj = (MDFObjectImpl)_obj;
				if (mdfObj.refIsRemoved()) {
					final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl)mdfObj.mdfGetOutermostPackage();
					result = new CheckRemovedResult(true, IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, outermostPackage, mdfObj);
				}
			} else if (_obj instanceof MDFRestrictedFeatureListWrapper) {
				final MDFRestrictedFeatureListWrapper listWrapper = (MDFRestrictedFeatureListWrapper)_obj;
				if (listWrapper._owner.refIsRemoved()) {
					final MDFOutermostPackageImpl outermostPackage = (MDFOutermostPackageImpl)listWrapper._owner.mdfGetOutermostPackage();
					result = new CheckRemovedResult(true, IMDFInvalidUndoRedoActionListener.ErrorType.SOURCE_OBJECT_REMOVED, outermostPackage, listWrapper._owner);
				}
			}
			return result;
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

	/**
	 * Undo entry for one status-flag change on a GMDObject, holding both the previous and the new
	 * value so each direction sets an absolute value rather than toggling.
	 */
	static final class ObjectStatusFlagUndoAction implements MDFUndoableAction {

		private final int _ojectStatusFlag;

		private final GMDObject _gmdObject;

		private final boolean _newStatus;

		private final boolean _oldStatus;

		/**
		 * Merging state in effect when the change was made; it is reapplied only on redo.
		 */
		private boolean _causedByMerging;

		public ObjectStatusFlagUndoAction(final GMDObject gmdObject, final int objectStatusFlag, final boolean oldStatus, final boolean newStatus, final boolean merging) {
			_ojectStatusFlag = objectStatusFlag;
			_gmdObject = gmdObject;
			_oldStatus = oldStatus;
			_newStatus = newStatus;
			_causedByMerging = merging;
		}

		@Override
		public void undo() {
			// Restores the old value directly, without opening a merging scope.
			_gmdObject.setFlag(_ojectStatusFlag, _oldStatus);
		}

		@Override
		public void redo() {
			// Requires _gmdObject to also be an MDFObject; otherwise this cast throws
			// ClassCastException.
			final MDFOutermostPackageImpl mdfGetOutermostPackage = (MDFOutermostPackageImpl)((MDFObject)_gmdObject).mdfGetOutermostPackage();

			try (MDFAutoCloseable closeable = mdfGetOutermostPackage.execWithIsMerging(_causedByMerging)) {
				_gmdObject.setFlag(_ojectStatusFlag, _newStatus);
			}
		}

	}

	/**
	 * Per-run serialization context: option flags fixed at construction, ID tables in both
	 * directions, the partial-save selection, read listeners and the proxy decision.
	 */
	public static class SerializationEnvironment {

		private String _modelUUID;

		private boolean _dynamicLoadActive = false;

		private boolean _saveOnlyDefaultStatusFlags = false;

		private boolean _generateProxiesForMissingArtifacts = false;

		private String _deltaId;

		private boolean _mergeModel;

		/**
		 * Proxies are serialized unless turned off; the other boolean options start false.
		 */
		private boolean _serializeProxies = true;

		/**
		 * Leaves _modelUUID and _deltaId null.
		 */
		public SerializationEnvironment() {

		}

		public SerializationEnvironment(final String modelUUID, final boolean dynamicLoadActive) {

			_modelUUID = modelUUID;
			_dynamicLoadActive = dynamicLoadActive;
		}

		public SerializationEnvironment(final String modelUUID, final boolean dynamicLoadActive, final boolean saveOnlyDefaultStatusFlags) {

			this(modelUUID, dynamicLoadActive);
			_saveOnlyDefaultStatusFlags = saveOnlyDefaultStatusFlags;
		}

		/**
		 * Only this constructor sets _objectFlagsToIgnore; the others leave it 0 until
		 * addObjectFlagsToIgnoreOnRead adds to it.
		 */
		public SerializationEnvironment(final String modelUUID, final boolean dynamicLoadActive, final boolean saveOnlyDefaultStatusFlags, final boolean generateProxiesForMissingArtifacts,
				final int objectFlagsToIgnore) {

			this(modelUUID, dynamicLoadActive, saveOnlyDefaultStatusFlags);
			_generateProxiesForMissingArtifacts = generateProxiesForMissingArtifacts;
			_objectFlagsToIgnore = objectFlagsToIgnore;
		}

		/**
		 * Delta variant: saveOnlyDefaultStatusFlags stays false and no ignore mask is set.
		 */
		public SerializationEnvironment(final String modelUUID, final boolean dynamicLoadActive, final String deltaId) {

			this(modelUUID, dynamicLoadActive);
			_deltaId = deltaId;
		}

		public String getModelUUID() {

			return _modelUUID;
		}

		public boolean isDynamicLoadActive() {

			return _dynamicLoadActive;
		}

		public String getDeltaId() {

			return _deltaId;
		}

		public boolean isSaveOnlyDefaultStatusFlags() {

			return _saveOnlyDefaultStatusFlags;
		}

		/**
		 * The no-entry value is -1, so getObjectID returns -1 for an object never registered,
		 * while 0 remains a valid first ID.
		 */
		private TObjectIntHashMap<Object> _object2ID = new TObjectIntHashMap<>(10, 0.5F, -1);

		private TIntObjectHashMap<Object> _id2Object = new TIntObjectHashMap<>();

		/**
		 * Built with Trove defaults, so unlike _object2ID its lookups do not use -1 as the absent
		 * marker.
		 */
		private TObjectIntHashMap<MContainer<?>> _container2ID = new TObjectIntHashMap<>();

		private TIntObjectHashMap<MContainer<?>> _id2Container = new TIntObjectHashMap<>();

		public static final int STRING_NOT_REGISTERED = -1;

		// think about performance of that hash map
		private TObjectIntHashMap<String> _string2ID = new TObjectIntHashMap<>(10, 0.5F, STRING_NOT_REGISTERED);

		private TIntObjectHashMap<String> _id2String = new TIntObjectHashMap<>();

		private ProxyResolvingTaskCollector _proxyResolvingTaskCollector = new ProxyResolvingTaskCollector();

		public int getObjectID(final Object mdfObject) {

			return _object2ID.get(mdfObject);
		}

		public boolean containsObjectID(final Object mdfObject) {
			return _object2ID.contains(mdfObject);
		}

		/**
		 * The ID is the map size before insertion, so distinct objects get 0, 1, 2 in registration
		 * order; after three objects the fourth gets 3. Only _object2ID is updated; _id2Object is
		 * filled separately through registerArtifactWithID.
		 */
		public int registerObjectAndGenerateID(final Object mdfObject) {

			final int size = _object2ID.size();
			_object2ID.put(mdfObject, size);
			return size;
		}

		public void registerArtifactWithID(final int objectID, final Object mdfObject) {

			_id2Object.put(objectID, mdfObject);
		}

		public Object getObjectForID(final int id) {

			return _id2Object.get(id);
		}

		/**
		 * Same size-based numbering for containers, again filling only the container-to-ID
		 * direction.
		 */
		public int registerContainerAndGetID(final MContainer<?> container) {

			final int size = _container2ID.size();
			_container2ID.put(container, size);
			return size;
		}

		public int getContainerID(final MContainer<?> container) {

			return _container2ID.get(container);
		}

		public void registerContainerWithID(final int containerID, final MContainer<?> container) {

			_id2Container.put(containerID, container);
		}

		public MContainer<?> getContainerForID(final int id) {

			return _id2Container.get(id);
		}

		/**
		 * Returns the values held in _id2Object as an array; no ordering by ID is applied here.
		 */
		public Object[] getRegisteredObjects() {

			return _id2Object.values();
		}

		/**
		 * Returns the existing ID for a known string, or records the next ID and returns
		 * STRING_NOT_REGISTERED to mark the string as new. Example: "a" stores 0 and returns -1,
		 * "a" again returns 0, then "b" stores 1 and returns -1.
		 */
		public int registerStringAndGetID(final String string) {

			final int id = _string2ID.get(string);

			if (id != STRING_NOT_REGISTERED) {
				return id;
			}
			_string2ID.put(string, _string2ID.size());
			// return a -1 to indicate that this is a new string
			return STRING_NOT_REGISTERED;
		}

		/**
		 * Stores the string under the next dense ID, so passing strings in the order they were
		 * first seen by registerStringAndGetID reproduces the same IDs.
		 */
		public void registerString(final String string) {

			_id2String.put(_id2String.size(), string);
		}

		public String getStringForID(final int id) {

			return _id2String.get(id);
		}

		/**
		 * Artifacts selected for a partial save, grouped by class; package-private and returned
		 * as-is by getArtifactsToSave.
		 */
		Map<MDFClass, Set<MDFObject>> _partialModelMap = new HashMap<>();

		private Map<String, MContainerType<?>> _containerTypesToSave = new HashMap<>();

		private Set<MContainerInstance<?>> _containerInstancesToSave = new THashSet<>();

		private Map<String, String> _branchUuid2NameToSave = new HashMap<>();

		private List<IReadModelListener> _modelListeners = new ArrayList<>();

		/**
		 * Mask of object flags; set by the five-argument constructor and extended by
		 * addObjectFlagsToIgnoreOnRead.
		 */
		private int _objectFlagsToIgnore;

		private ISerializationObjectFlagProvider _serializationObjectFlagProvider;

		private ISerializationProxyTypeProvider _proxyTypeProvider;

		/**
		 * This is used to get to the way proxies need to be built
		 */
		public IMDFObjectProxyBuilder _proxyCreator;

		private boolean _restoreLastActiveScopeUUID = false;

		private boolean _reducedMode;

		private boolean _hasLazyLoadingSupport = false;

		/**
		 * @param artifacts
		 *            the params needed for partial model save
		 */
		public void addArtifactsToSave(final Collection<MDFObject> artifacts) {

			// Each artifact joins the group for its class, created on first use; the THashSet
			// drops repeated artifacts.
			for (final MDFObject mdfObject : artifacts) {
				final MDFClass mdfClass = mdfObject.mdfGetClass();
				Set<MDFObject> artifactsOfClass = _partialModelMap.get(mdfClass);

				if (artifactsOfClass == null) {
					artifactsOfClass = new THashSet<>();
					_partialModelMap.put(mdfClass, artifactsOfClass);
				}
				artifactsOfClass.add(mdfObject);
				// Container data is collected only when the artifact's package has
				// reusable-container support; types are keyed by UUID so a repeated type keeps one
				// entry, and only MContainerInstance containers enter the instance set.
				if (mdfObject.mdfGetOutermostPackage().hasReusableContainerSupport()) {
					final MContainer<?> container = mdfObject.mdfGetMDFContainer();
					final MContainerType<?> containerType = container.mdfGetContainerType();
					_containerTypesToSave.put(containerType.getUUID(), containerType);
					if (container instanceof MContainerInstance<?>) {
						_containerInstancesToSave.add((MContainerInstance<?>)container);
					}
				}

				// Records a display name for each non-null branch; a later artifact on the same
				// branch overwrites the earlier name.
				final String branch = mdfObject.mdfGetBranch();
				if (branch != null) {
					_branchUuid2NameToSave.put(branch, mdfObject.mdfGetBranchDisplayName());
				}
			}

		}

		public void addReadModelListener(final IReadModelListener modelListener) {

			_modelListeners.add(modelListener);
		}

		/**
		 * Listeners are notified in the order they were added.
		 */
		protected void fireRelationCreated(final String rolename, final String sourceXmiid, final String targetXmiid, final int position) {
			for (final IReadModelListener readModelListener : _modelListeners) {
				readModelListener.relationCreated(rolename, sourceXmiid, targetXmiid, position);
			}
		}

		public void fireArtifactCreated(final MDFObject obj) {
			for (final IReadModelListener readModelListener : _modelListeners) {
				readModelListener.artifactCreated(obj);
			}
		}

		/**
		 * This returns {@link SerializationEnvironment#_partialModelMap}.
		 *
		 * @return {@link SerializationEnvironment#_partialModelMap}
		 */
		public Map<MDFClass, Set<MDFObject>> getArtifactsToSave() {

			return _partialModelMap;
		}

		/**
		 * This returns {@link SerializationEnvironment#_containerTypesToSave}.
		 *
		 * @return {@link SerializationEnvironment#_containerTypesToSave}.
		 */
		public Map<String, MContainerType<?>> getContainerTypesToSave() {

			return _containerTypesToSave;
		}

		/**
		 * This returns {@link SerializationEnvironment#_containerInstancesToSave}.
		 *
		 * @return {@link SerializationEnvironment#_containerInstancesToSave}.
		 */
		public Set<MContainerInstance<?>> getContainerInstancesToSave() {

			return _containerInstancesToSave;
		}

		/**
		 * This returns {@link SerializationEnvironment#_branchUuid2NameToSave}.
		 *
		 * @return {@link SerializationEnvironment#_branchUuid2NameToSave}.
		 */
		public Map<String, String> getBranchUuid2NameToSave() {

			return _branchUuid2NameToSave;
		}

		public boolean isGenerateProxiesForMissingArtifacts() {

			return _generateProxiesForMissingArtifacts;
		}

		public boolean isMergeModel() {

			return _mergeModel;
		}

		public int getObjectFlagsToIgnore() {

			return _objectFlagsToIgnore;
		}

		public void setMergeModel(final boolean mergeModel) {

			_mergeModel = mergeModel;
		}

		/**
		 * This returns {@link SerializationEnvironment#_restoreLastActiveScopeUUID}.
		 *
		 * @return {@link SerializationEnvironment#_restoreLastActiveScopeUUID}.
		 */
		public boolean isRestoreLastActiveScopeUUID() {

			return _restoreLastActiveScopeUUID;
		}

		/**
		 * This returns {@link SerializationEnvironment#_serializeProxies}.
		 *
		 * @return {@link SerializationEnvironment#_serializeProxies}.
		 */
		public boolean isSerializeProxies() {

			return _serializeProxies;
		}

		/**
		 * This sets {@link SerializationEnvironment#_restoreLastActiveScopeUUID} to restoreLastActiveScopeUUID.
		 *
		 * @param restoreLastActiveScopeUUID
		 *            The new value for {@link SerializationEnvironment#_restoreLastActiveScopeUUID}.
		 */
		public void setRestoreLastActiveScopeUUID(final boolean restoreLastActiveScopeUUID) {

			_restoreLastActiveScopeUUID = restoreLastActiveScopeUUID;
		}

		/**
		 * This sets {@link SerializationEnvironment#_serializeProxies} to serializeProxies.
		 *
		 * @param serializeProxies
		 *            The new value for {@link SerializationEnvironment#_serializeProxies}.
		 */
		public void setSerializeProxies(final boolean serializeProxies) {

			_serializeProxies = serializeProxies;
		}

		/**
		 * This returns {@link SerializationEnvironment#_serializationObjectFlagProvider}.
		 *
		 * @return {@link SerializationEnvironment#_serializationObjectFlagProvider}.
		 */
		public ISerializationObjectFlagProvider getSerializationObjectFlagProvider() {

			return _serializationObjectFlagProvider;
		}

		public void setSerializationObjectFlagProvider(final ISerializationObjectFlagProvider serializationObjectFlagProvider) {

			_serializationObjectFlagProvider = serializationObjectFlagProvider;
		}

		/**
		 * This returns {@link SerializationEnvironment#_proxyTypeProvider}, creating a default one if none was set.
		 *
		 * @return {@link SerializationEnvironment#_proxyTypeProvider}.
		 */
		public ISerializationProxyTypeProvider getProxyTypeProvider() {

			// The default provider is created on first request and cached; a provider given
			// earlier through setProxyTypeProvider is returned instead.
			if (_proxyTypeProvider == null) {
				_proxyTypeProvider = new ISerializationProxyTypeProvider() {

					public short getProxyType(final MDFObject object) {

						// A non-null object must be an MDFObjectImpl for this cast. Null and
						// removed objects always get COMPLETE. The test is by class, so any object
						// whose class has at least one selected artifact gets NONE, even if that
						// object itself was not selected.
						if ((object != null) && !((MDFObjectImpl)object).refIsRemoved()) {
							if (getArtifactsToSave().containsKey(object.mdfGetClass())) {
								return ProxyType.NONE;
							}
							// With container support, an object inside a container instance chosen
							// for saving is also written without a proxy.
							if (object.mdfGetOutermostPackage().hasReusableContainerSupport() && getContainerInstancesToSave().contains(object.mdfGetMDFContainer())) {
								return ProxyType.NONE;
							}
							return ProxyType.COMPLETE;
						}
						return ProxyType.COMPLETE;
					}
				};
			}
			return _proxyTypeProvider;
		}

		/**
		 * This sets {@link SerializationEnvironment#_proxyTypeProvider} to proxyTypeProvider.
		 *
		 * @param proxyTypeProvider
		 *            The new value for {@link SerializationEnvironment#_proxyTypeProvider}.
		 */
		public void setProxyTypeProvider(final ISerializationProxyTypeProvider proxyTypeProvider) {

			_proxyTypeProvider = proxyTypeProvider;
		}

		public ProxyResolvingTaskCollector getProxyResolvingTaskCollector() {

			return _proxyResolvingTaskCollector;
		}

		public void addObjectFlagsToIgnoreOnRead() {

			// Adds the flag given by this constant to the ignore mask through
			// ObjectStatusFlagsUtil.setFlags.
			_objectFlagsToIgnore = ObjectStatusFlagsUtil.setFlags(_objectFlagsToIgnore, 33554432);
		}

		public void setReducedMode(final boolean b) {

			_reducedMode = b;
		}

		public void setGenerateProxiesForMissingArtifacts(final boolean b) {

			_generateProxiesForMissingArtifacts = b;
		}

		/**
		 * @return {@link SerializationEnvironment#_hasLazyLoadingSupport}
		 */
		public boolean hasLazyLoadingSupport() {

			return _hasLazyLoadingSupport;
		}

		/**
		 * @param lazyLoadingSupport
		 *            set the new state of the {@link SerializationEnvironment#_hasLazyLoadingSupport}
		 */
		public void setLazyLoadingSupport(final boolean lazyLoadingSupport) {

			_hasLazyLoadingSupport = lazyLoadingSupport;
		}

	}

	/**
	 * Throws the given throwable unchanged, checked ones included, without declaring them; the
	 * return type only lets callers write {@code throw rethrow$(t)}.
	 */
	private static RuntimeException rethrow$(final Throwable throwable) {
		throw MDFOutermostPackageImpl.<RuntimeException> throwUnchecked(throwable);
	}

	@SuppressWarnings("unchecked")
	private static <T_Throwable extends Throwable> T_Throwable throwUnchecked(final Throwable throwable) throws T_Throwable {
		throw (T_Throwable) throwable;
	}
}
