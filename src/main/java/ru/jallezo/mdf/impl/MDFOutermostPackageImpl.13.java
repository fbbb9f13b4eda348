/*
 * Holds the root state of an MDF model: lookup maps from UUID and XMI id to elements, a cache from
 * class name to meta-object proxy used to find objects by a linked attribute value, per-thread
 * switches for rich-text reloading and merging and for structured sync checking, and OSGi service
 * trackers that are opened lazily. Structured sync changes are collected per service identifier
 * into artifact sets, which are created by checker services found in the bundle registry.
 * detachModelReferences clears the model state while the loading states apply and authority
 * management is disabled, then calls cleanup to close trackers and deregister delta-model
 * visitors. finalize also calls cleanup. The writeModel variants all delegate to
 * writeModelInternal.
 */
package ru.jallezo.mdf.impl;
import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.IDefaultValueHandler;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.mdf.dblayer.IDynamicLoadService;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.util.IHiddenArtifactDetector;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.io.NestedObjectOutput;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.model.authority.IAuthorityProvider;
import com.elredor.generalStore.utilities.FilteredMap;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.IMDFNameProvider;
import ru.jallezo.mdf.ext.IMDFStructuredSyncChecker;
import ru.jallezo.mdf.ext.IMDFStructuredSyncCheckerArtifactSet;
import ru.jallezo.mdf.ext.IOperationService;
import ru.jallezo.mdf.ext.IShadowableObject;
import ru.jallezo.mdf.ext.MDFBaseObject;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFile2;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFObjectWrapper;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IUIEventClamp;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.MDFTimeSliceHandler;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements
		MDFOutermostPackage, IModelSequenceProvider,
		ITimeSliceReservation, IInternalMDFOutermostPackage {

	/**
	 * Null until the first call to getMDFNameProviders, which fills it once and caches it.
	 */
	private Set<IMDFNameProvider> _mdfNameProviders;

	private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<MDFSummarizableFeatureListener>();
	private ArrayList<MDFFeatureListener> _listeners = new ArrayList<>();
	/**
	 * UUID lookup. detachModelReferences casts each of its values to MDFObjectImpl, so every
	 * element stored here must be of that type.
	 */
	private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
			new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
	/**
	 * Same structure as the UUID map, but keyed by XMI id.
	 */
	private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
			new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
	/**
	 * Starts true and is set false only inside detachModelReferences.
	 */
	private boolean _valid = true;

	/**
	 * Cache from class local name to meta-object proxy. getLinkedValue and registerLinkedValue
	 * fill it; unregisterLinkedValue only reads it.
	 */
	private Map<String, MDFClass> _className2Proxy = new HashMap<>();

	/**
	 * Starts TRUE. execWithDisabledReloadingOfRichTexts wraps it through exec() and returns the
	 * resulting closeable.
	 */
	private final MDFOutermostPackageStateThreadLocal _isReloadingOfRichTextsEnabled = new MDFOutermostPackageStateThreadLocal(
			Boolean.TRUE);
	
	private final MDFOutermostPackageStateThreadLocal _isReloadingOfEmptyRichTextsEnabled = new MDFOutermostPackageStateThreadLocal(
			Boolean.TRUE);
	
	private MDFOutermostPackageStateThreadLocal _isMergeOfRichTextDataBasesEnabled = new MDFOutermostPackageStateThreadLocal(
			Boolean.TRUE);
	
	private IMDFModelBridge<?, ?, ?> _modelBridge;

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
	 * Time-slice sensitive map. detachModelReferences sets it to null instead of clearing it.
	 */
	private Map<String, MContainerType<?>> _containerTypesObjects = new TimeSliceSensitiveMap<>(this,
			new TimeSliceHashMap<>(this, String.class, MContainerType.class));
	private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
	private IMDFScopeHandler _mdfScopeHandler;
	/**
	 * When non-null, cleanup releases it through ungetService.
	 */
	private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;
	private ServiceTracker<IHiddenArtifactDetector, IHiddenArtifactDetector> _invisibleArtifactDetectorTracker;
	private Collection<MDFFile2> _possibleFileChanges = new HashSet<>();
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
	private IDefaultValueHandler _defaultValueHandler = null;
	private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;
	private ServiceTracker<IOperationService, IOperationService> _operationServiceTracker;
	private ServiceTracker<IUIEventClamp, IUIEventClamp> _uiEventServiceTracker;
	private ServiceTracker<IDynamicLoadService, IDynamicLoadService> _dynamicLoadServiceTracker;
	protected final Map<Class<?>, MDFBaseObject> _metaObjects = new HashMap<>();
	private Map<String, MContainerInstance<?>> _containerInstances = new TimeSliceSensitiveMap<>(this,
			new TimeSliceHashMap<>(this, String.class, MContainerInstance.class));
	/**
	 * In cleanup every visitor in this map is sent deregistered(this) and the map is then cleared,
	 * both while holding _deltamodelTransactionSync.
	 */
	private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
	private Object _deltamodelTransactionSync = new Object();
	private File _richTextWorkspaceDirectory;
	private MDFTimeSliceHandler _timeSliceHandler = null;
	private ServiceTracker<IAuthorityProvider, IAuthorityProvider> _authorityTracker;

	public interface MDFAutoCloseable extends ISafeAutoCloseable {	}
	
	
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
	
	/**
	 * Package-private. While it is null, registerMDFObjectWrapper drops the wrapper silently.
	 */
	IgnoreCheckInStatesAndLocksResult _ignoreCheckInStatedAndLocksResult;
	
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
	
}
