/*
 * Acts as the top-level container of an MDF model. It keeps the set of root objects, lookup maps
 * from XMI ids and UUIDs to elements, the event policy with its collected feature events, an
 * optional undo manager and an ownership evaluator found through OSGi. initialize() must run
 * before the dynamic-load lookups, the delta-model maps or the refused-action history are used,
 * because it creates the progress monitor, those maps and the listener that fills the history. The
 * bulk lookups first read only loaded objects. They gather the missing ids into one dynamic-load
 * call, then read the loaded map again, so the result holds only what is actually loaded.
 */
package ru.jallezo.mdf.impl;

import vellavex.commonresources.uidispatch.IModalContextSynchronizer;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.core.mm.container.MContainerInstance;
import vellavex.core.mm.container.MContainerType;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.mdf.MDFActivator;
import vellavex.mdf.MDFObjectProxy;
import vellavex.mdf.dblayer.LoadRequest;
import vellavex.mdf.dblayer.StrategyHint;
import vellavex.mdf.scope.IMDFScopeHandler;
import vellavex.mdf.scope.MDFClientScopeHandler;
import vellavex.utilities.collections.HashSet;
import vellavex.utilities.service.OSGIServiceUtil;
import vellavex.uuid.ComposedUUID;
import vellavex.uuid.ComposedUUIDParser;
import com.elredor.generalStore.model.MDFRuntimeException;
import com.elredor.generalStore.utilities.FilteredMap;
import com.elredor.generalStore.utilities.GNullProgressMonitor;
import com.elredor.generalStore.utilities.UnmodifableMap;
import com.elredor.generalStore.utilities.UnmodifiableSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFRefusedActionEvent;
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
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.impl.mdfobject.NearestCommonParentForCheckoutChecker;
import ru.jallezo.mdf.impl.mdfobject.RelationAccessChecker;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;
import ru.jallezo.mdf.ownership.IDetailedOwnershipEvaluator;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage,
        IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {
    /**
     * Reads of the roots set in this class happen while holding _rootsSync. The set is time-slice
     * sensitive and is bound to this package.
     */
    private Set<MDFObject> _roots = new TimeSliceSensitiveSet<MDFObject>(this, new HashSet<MDFObject>());
    /**
     * Holds the collected feature events. When the policy switches to DISABLED, setEventPolicy
     * replaces it with a new empty list.
     */
    private ArrayList<MDFFeatureEvent> _events = new ArrayList<MDFFeatureEvent>();

    protected MDFOutermostPackage.EVENT_POLICY _eventPolicy = MDFOutermostPackage.EVENT_POLICY.DISABLED;
    /**
     * Static, so the value is shared by every instance, and each call to initialize() may
     * overwrite it. It stays -1 while the system property is absent.
     */
    private static long LOG_LONGRUNNING_LISTENER = -1;
    /**
     * Keeps at most the ten most recent refused actions, oldest first. Access is synchronized on
     * the list itself.
     */
    private LinkedList<MDFRefusedActionEvent> _lastActionRefusedEvents = new LinkedList<MDFRefusedActionEvent>();
    private MDFUndoManager _undoManager = null;
    private final Object _rootsSync = new Object();
    /**
     * Both lookup maps send access through MDFObjectAccessFilter over a FilteredMap. Their
     * getLoadedMap() view is used below to see only entries that are already loaded.
     */
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
            new FilteredMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
            new FilteredMap<String, Object>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
    /**
     * Progress monitor used when objects are loaded dynamically
     */
    private GNullProgressMonitor defaultNullProgressMonitor;
    /**
     * scope handler of this package
     */
    private IMDFScopeHandler _mdfScopeHandler;
    /**
     * Created and opened only when the MDF activator exists, so it stays null outside that
     * runtime.
     */
    private ServiceTracker<IModalContextSynchronizer, IModalContextSynchronizer> modalContextTracker;
    private RelationAccessChecker _relationAccessChecker;
    private NearestCommonParentForCheckoutChecker _nearestCommonParentForCheckoutChecker;
    /**
     * These three delta-model collections stay null until initialize() creates them.
     */
    private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
    private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
    private List<String> _pendingDeltamodelDeregistrations;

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

    private IDetailedOwnershipEvaluator _ownershipEvaluator = null;
    private ServiceReference<IDetailedOwnershipEvaluator> _ownershipEvaluatorServiceReference = null;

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
            UnmodifiableSet<MDFObject> result = new UnmodifiableSet<MDFObject>(rootCopy);
            return result;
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
                MDFObject mdfObject = (MDFObject) _xmiid2element.getLoadedMap().get(xmiid);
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
                MDFObject mdfObject = (MDFObject) _xmiid2element.getLoadedMap().get(mdfObjectProxy.getXmiid());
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

}
