/*
 * Keeps the model-wide state of an outermost package: registries for refused-action,
 * invalid-undo/redo and feature listeners, UUID and XMI-id lookup maps, the set of root objects,
 * last-parent records for detached children, and the nesting depth of operations. The enlist
 * methods wrap a change in an undo action and hand it to the manager returned by getUndoManager.
 * operationStarted and operationFinished, or operation() in a try-with-resources block, bracket a
 * piece of work, and only the outermost start sends start notifications. Listeners are always
 * called from an array snapshot taken under the list's lock, so registration can change while
 * events are delivered. Several collections are wrapped in time-slice-sensitive types bound to
 * this package.
 */
package ru.jallezo.mdf.impl;
import vellavex.log.Log;
import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.collections.HashSet;
import com.elredor.generalStore.model.GMDObject;
import com.elredor.generalStore.model.ObjectStatusFlagsUtil;
import com.elredor.generalStore.utilities.FilteredMap;
import com.elredor.generalStore.utilities.GNullProgressMonitor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.jmi.reflect.RefEnum;
import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFFeatured;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IMDFInvalidUndoRedoActionListener;
import ru.jallezo.mdf.ext.event.IMDFOperationStartedFinishedListener;
import ru.jallezo.mdf.ext.event.IMDFRefusedActionListener;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFRefusedCreationAccessAction;
import ru.jallezo.mdf.ext.event.MDFRefusedDisabledDynamicLoadAction;
import ru.jallezo.mdf.ext.event.MDFRefusedMetaClassChangeAction;
import ru.jallezo.mdf.ext.event.MDFRefusedNoDynamicLoadInOfflineAction;
import ru.jallezo.mdf.ext.event.MDFRefusedObjectChangeAction;
import ru.jallezo.mdf.ext.event.MDFSummarizableFeatureListener;
import ru.jallezo.mdf.ext.undo.MDFUndoManager;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyRelationChanged;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplaced;
import ru.jallezo.mdf.ext.undo.MDFUndoProxyReplacedInOutermost;
import ru.jallezo.mdf.ext.undo.MDFUndoableAction;
import ru.jallezo.mdf.impl.memory.MDFMemoryHighWatermark;
import ru.jallezo.mdf.impl.outermost.FeatureChangeCallbackDelegate;
import ru.jallezo.mdf.impl.outermost.OutermostPackageTransactionHandler;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveMap;
import ru.jallezo.mdf.impl.timeslice.collections.shadow.TimeSliceSensitiveSet;

public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage {

    public interface MDFAutoCloseable extends ISafeAutoCloseable {
    }

    /**
     * Counts nested operationStarted calls, and 0 means no operation is open. Only the step from 0
     * to 1 sends start notifications, so three nested starts send one notification.
     */
    protected int _operationDepthCount = 0;

    /**
     * Not final because removeRoot may swap in a smaller rebuilt set. Updates go through
     * _rootsSync unless temporary roots are disabled.
     */
    private Set<MDFObject> _roots = new TimeSliceSensitiveSet<>(this, new HashSet());
    private final Object _rootsSync = new Object();
    /**
     * Maps a detached child to the parent and composite attribute it had. Every access
     * synchronizes on _tempLastParentObjectSyncer.
     */
    private Map<MDFObject, LastParentInfo> _tempLastParentObject = new TimeSliceSensitiveMap<>(this,
            new TimeSliceHashMap<>(this, MDFObject.class, LastParentInfo.class));
    private final Object _tempLastParentObjectSyncer = new Object();
    /**
     * Highest root count reached since the last shrink. removeRoot compares it with 8 to decide
     * whether to rebuild the roots set.
     */
    private int _temporaryMaxRootCount = 0;
    /**
     * The value type is Object rather than MDFObject, so the delist methods check instanceof
     * MDFObject before removing an entry. The access filter can hide entries unless authority
     * management is disabled.
     */
    private final ResolvingProxyMap _uuid2element = new ResolvingProxyMap(this,
            new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
    private final ResolvingProxyMap _xmiid2element = new ResolvingProxyMap(this,
            new FilteredMap<>(String.class, Object.class, new MDFObjectAccessFilter(this), this));
    /**
     * Replaced at each outermost operationStarted with the instance returned for this package.
     */
    private MDFMemoryHighWatermark _memoryHighWatermark = null;
    /**
     * Callbacks run in insertion order by preOperationFinished, which removes each one after it
     * runs.
     */
    private Set<FeatureChangeCallbackDelegate> _callBackDelegatesForPreOperationFinished = new TimeSliceSensitiveSet<>(this,
            new LinkedHashSet<>());
    /**
     * May be null, and operationStarted checks for that before iterating.
     */
    private List<IMDFOperationStartedFinishedListener> _operationStartedFinishedListener;
    /**
     * Monitor passed on by the no-argument operationFinished overload.
     */
    private GNullProgressMonitor defaultNullProgressMonitor;
    private OutermostPackageTransactionHandler _transactionHandler = new OutermostPackageTransactionHandler(this);
    /**
     * Bit mask tested with ObjectStatusFlagsUtil.containsFlags. Status-flag changes outside this
     * mask are never enlisted for undo.
     */
    private int _objectStatusFlagConsideredForUndo = 2;
    /**
     * While true, containerChanged leaves the rights-management cache untouched.
     */
    private Boolean _disableAuthorityInvalidation = false;
    /**
     * Once set by disableTemporaryRoots, addRoot and removeRoot keep at most one root and skip the
     * lock and the counter.
     */
    private boolean _disableTemporaryRoots = false;
    /**
     * While true, assertNoIterationOverModelChangeVisitorMap throws.
     */
    private boolean _iteratesOverDeltamodelMap;

    @SuppressWarnings("deprecation")
    @Override
    public RefEnum forNameOld(String enm, String lnm) {
        // Always throws, so callers must use forName.
        throw new RuntimeException("please use forName instead. This method is depricated.");
    }

    //==================================================== EVENT SUPPORT
    private ArrayList<MDFSummarizableFeatureListener> _summarizableListener = new ArrayList<MDFSummarizableFeatureListener>();
    /**
     * removeMDFFeatureListener replaces this list with a fresh copy before removing, so an
     * iteration over the earlier instance is not disturbed by the removal.
     */
    private ArrayList<MDFFeatureListener> _listeners = new ArrayList<MDFFeatureListener>();

    /**
     * Registration of {@link IMDFRefusedActionListener}.
     */
    private List<IMDFRefusedActionListener> _mdfRefusedActionListener = new ArrayList<IMDFRefusedActionListener>();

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
     * Holds all registered {@link IMDFInvalidUndoRedoActionListener}.
     */
    private List<IMDFInvalidUndoRedoActionListener> _mdfUndoRedoActionListener = new ArrayList<>();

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
        boolean result = (_listeners.size() > 0) || (_summarizableListener.size() > 0);
        return result;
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
}
