/*
 * Holds the per-session state of the outermost model package: per-thread mode flags, a registry of
 * model change visitors keyed by purpose, flag-change and branch-change listeners, and the
 * access-right caches. Work runs through the transaction handler. runWithStates nests several run
 * modes around one callable so that each mode wraps the next. When transaction membership is
 * requested inside an open transaction, visitor registrations and removals are parked in pending
 * collections; direct changes to the visitor map are guarded by one lock and by a flag that marks
 * an ongoing iteration. Every access-cache call goes either to a per-thread cache provider or to
 * one shared client provider, depending on a single switch.
 */
package ru.jallezo.mdf.impl;
import vellavex.core.mm.container.IModelChangeVisitor;
import vellavex.log.Log;
import vellavex.mdf.ITimeSliceReservation;
import vellavex.utilities.ISafeAutoCloseable;
import vellavex.utilities.concurrent.BooleanThreadLocal;
import vellavex.utilities.concurrent.CallableAdapter;
import vellavex.utilities.concurrent.ICallable;
import vellavex.utilities.status.ResultStatus;
import com.elredor.generalStore.model.IPersistable;
import com.elredor.generalStore.model.authority.IAccessCacheProvider;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.ext.event.IFlagChangeListener;
import ru.jallezo.mdf.ext.event.IMDFBranchChangedListener;
import ru.jallezo.mdf.ext.undo.MDFUndoTemporarilyReadonlyAttributeAction;
import ru.jallezo.mdf.impl.outermost.OutermostPackageTransactionHandler;
import ru.jallezo.mdf.impl.outermost.state.MDFOutermostPackageStateThreadLocal;
import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * Abstract base for the outermost packages. The many ThreadLocal fields let each worker thread
 * carry its own mode flags, while the visitor map, the listeners and the client cache are shared
 * by all threads.
 */
public abstract class MDFOutermostPackageImpl extends MDFPackageImpl implements MDFOutermostPackage, IModelSequenceProvider, ITimeSliceReservation, IInternalMDFOutermostPackage
{	
    /**
     * Per-thread switches, each starting at its given default on a thread's first read: dynamic
     * loading and lock checking start on, and read-only starts off.
     */
    private final MDFOutermostPackageStateThreadLocal _dynamicLoadEnabledThreadLocal = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);
    private final MDFOutermostPackageStateThreadLocal _checkLockState = new MDFOutermostPackageStateThreadLocal(Boolean.TRUE);
    private final MDFOutermostPackageStateThreadLocal _readOnly = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    /**
     * Plain boolean thread locals for undoable runs (default on) and for treating every relation
     * as internal (default off).
     */
    private final ThreadLocal<Boolean> _runUndoable = new BooleanThreadLocal(Boolean.TRUE);
    private final ThreadLocal<Boolean> _treatAllRelationsAsInternal = new BooleanThreadLocal(Boolean.FALSE);
    /**
     * Integer-valued per-thread state whose default comes from SyncContainers.
     */
    private final ThreadLocal<Integer> _syncContainers = new SyncContainers();
    private final ThreadLocal<Boolean> _prohibitedModelChange = new BooleanThreadLocal(Boolean.FALSE);
    private final MDFOutermostPackageStateThreadLocal _isAllowedReadOnlyChange = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    private final MDFOutermostPackageStateThreadLocal _isDefaultValueServicesDisabled = new MDFOutermostPackageStateThreadLocal(Boolean.FALSE);
    /**
     * Transactions for this package run through this handler, which is also asked for the current
     * transaction UUID when visitors are registered or removed.
     */
    private OutermostPackageTransactionHandler _transactionHandler = new OutermostPackageTransactionHandler(this);
    /**
     * Keeps insertion order and holds no duplicates; it is accessed under a lock on the set
     * itself.
     */
    private LinkedHashSet<IMDFBranchChangedListener> _mdfBranchChangedListener = new LinkedHashSet<>();
    /**
     * A plain field, not a thread local, so it chooses for all threads at once whether
     * access-cache calls go to the per-thread provider or to the shared client provider.
     */
    protected boolean _hasThreadLocalAccessCache = false;
    /**
     * Gives each thread its own cache provider; removeThreadLocals drops the current thread's one.
     */
    private final ThreadLocal<IAccessCacheProvider> _threadLocalAccessCacheProvider = new AccessCacheProvider();
    private final ClientAccessCacheProvider _clientAccessCacheProvider = new ClientAccessCacheProvider();
    private final ThreadLocal<Boolean> _richtextDBCheckpointDisabled = new BooleanThreadLocal(Boolean.FALSE);
    /**
     * Visitors registered right now, keyed by purpose; read and written only under
     * _deltamodelTransactionSync.
     */
    private Map<String, IModelChangeVisitor<Object>> _deltamodelMap;
    /**
     * Collects registrations and removals requested with transaction membership while a
     * transaction is open, instead of touching _deltamodelMap.
     */
    private Map<String, IModelChangeVisitor<Object>> _pendingDeltamodelRegistrations;
    private List<String> _pendingDeltamodelDeregistrations;
    /**
     * Single lock for the visitor map, both pending collections and the iteration flag.
     */
    private Object _deltamodelTransactionSync = new Object();
    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and iterating needs no
     * lock even while listeners change.
     */
    private Set<IFlagChangeListener> _flagChangeListeners = new CopyOnWriteArraySet<>();
    /**
     * True while iterateOverModelChangeVisitors runs, so direct map changes can be checked against
     * it.
     */
    private boolean _iteratesOverDeltamodelMap;
    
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
     * Type of the resources returned by execWithDynamicLoadDisabled and closed in
     * try-with-resources blocks; it adds no members of its own.
     */
    public interface MDFAutoCloseable extends ISafeAutoCloseable
    {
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
}
