/*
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

import vellavex.core.mm.container.MContainer;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.utilities.ISafeAutoCloseable;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.THashSet;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IReadModelListener;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * The Implementation of the MDFOutermostPackage
 *
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {

	/**
	 * Handle type returned by execWithIsMerging; the redo methods below open it in
	 * try-with-resources so the merging scope is closed even when the replayed call throws.
	 */
	public interface MDFAutoCloseable extends ISafeAutoCloseable {

	}

	/**
	 * Thread-local counter, starting at zero.
	 */
	private static final class StructuredSyncCheck extends ThreadLocal<Integer> {

		/**
		 * Supplying 0 here means each thread's first get() yields zero rather than null, with no
		 * prior set required.
		 */
		@Override
		protected Integer initialValue() {
			return 0;
		}

	}

	/**
	 * Thread-local counter, starting at zero.
	 */
	private static final class SyncContainers extends ThreadLocal<Integer> {

		/**
		 * Each thread gets its own zero, independent of the StructuredSyncCheck counter.
		 */
		@Override
		protected Integer initialValue() {
			return 0;
		}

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
	 * Holds a serial version id together with a serialization format version.
	 */
	public static class SerializationVersion {

		private long _serialVersionId;

		private long _seralizationFormatVersion;

		public SerializationVersion(final long serialVersionId, final long seralizationFormatVersion) {

			_serialVersionId = serialVersionId;
			_seralizationFormatVersion = seralizationFormatVersion;
		}

		public long getSerialVersionId() {
			return _serialVersionId;
		}

		public long getSeralizationFormatVersion() {
			return _seralizationFormatVersion;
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

					public ProxyType getProxyType(final MDFObject object) {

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
}
