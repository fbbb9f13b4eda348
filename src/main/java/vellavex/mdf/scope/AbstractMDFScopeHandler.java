/*
 * Provides the shared scope-handling logic for an MDF outermost package: it creates and stores
 * scopes, answers which objects and root xmiids belong to a scope, and keeps per-thread switches
 * that turn scope filtering, adding new artifacts to the scope and the scope boundary on or off.
 * Subclasses own the scope map through getScopes() and supply the active scope UUID and the scope
 * state provider. Every query here reads that map. A feature listener registered on the package
 * removes deleted or re-identified xmiids from every scope. The run and exec helpers save each
 * thread-local flag, change it and restore it afterwards; cleanup() unregisters the listener.
 */
package vellavex.mdf.scope;

import vellavex.mdf.AbstractMDFObjectProxy;
import vellavex.mdf.scope.dynamicLoad.ScopeLoadService;
import vellavex.utilities.concurrent.ICallable;

import com.vector.cfg.util.annotations.publishedApi.PublishedMethod;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jmi.model.AttributeKindEnum;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.event.MDFFeatureEvent;
import ru.jallezo.mdf.ext.event.MDFFeatureListener;
import ru.jallezo.mdf.ext.event.MDFVolatileFeatureEvent;
import ru.jallezo.mdf.impl.IInternalMDFOutermostPackage;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.mof.impl.model.MOFModelPackageImpl;

/**
 * MDF scope handler implementation
 *
 */
public abstract class AbstractMDFScopeHandler implements IMDFScopeHandler, Cloneable {

    /**
     * Per-thread flag for whether scope filtering applies. IsScopeEnabled makes each new thread
     * start with true.
     */
    protected ThreadLocal<Boolean> _isScopeActiveThreadLocal = new IsScopeEnabled();
    /**
     * Created lazily in runWithScopeStates, so it may stay null; isBoundaryEnabled() treats both a
     * null field and a null value as true.
     */
    protected ThreadLocal<Boolean> _isBoundaryEnabledThreadLocal;
    /**
     * Contains the state, if the artifacts created by a preceding function in the same thread should be automatically added
     * to the active scope
     */
    protected ThreadLocal<Boolean> _isAddingNewArtifactsToScope = new IsAddingNewArtifactsToScope();
    private IInternalMDFOutermostPackage _outermostPackage;
    private HashSet<IMDFScopeChangeListener> _scopeChangeListeners = new HashSet<>();
    private MDFFeatureListener _featureListener;

    public AbstractMDFScopeHandler(IInternalMDFOutermostPackage outermostPackage) {
        _outermostPackage = outermostPackage;
        // The meta model package gets no listener, so _featureListener stays null there and
        // cleanup() skips the unregister step.
        if (!(_outermostPackage instanceof MOFModelPackageImpl)) {
            // no listener is registered for the meta model package
            _featureListener = new MDFFeatureListener() {

                @PublishedMethod
                @Override
                public void removed(MDFFeatureEvent e) {
                    // don't remove elements it's only a reload of the artifact
                    if (e.isCausedByReload() || e.isCausedByUnload()) {
                        return;
                    }
                    // Only removal events of type 0 drop the xmiid from the scopes; removal events
                    // of other types leave every scope unchanged.
                    if (e.getEventType() == 0) {
                        removeXmiidFromScopes(e.getRemovedXMIID());
                    }
                }

                // Walks every stored scope and skips null map values, so a removed element
                // disappears from permanent and temporary membership alike, as each scope's
                // removeFromScope decides.
                private void removeXmiidFromScopes(String removedXMIID) {
                    Map<String, IMDFScope> mdfScopes = getScopes();
                    for (IMDFScope mdfScope : mdfScopes.values()) {
                        if (mdfScope != null) {
                            mdfScope.removeFromScope(removedXMIID);
                        }
                    }
                }

                @PublishedMethod
                @Override
                public void propertyChanged(MDFFeatureEvent e) {
                    if (e instanceof MDFVolatileFeatureEvent) {
                        // prevent handling of volatile MDF feature event's
                        return;
                    }
                    // don't remove elements it's only a reload of the artifact
                    if (e.isCausedByReload() || e.isCausedByUnload()) {
                        return;
                    }
                    // xmiid reset to null: drop the old xmiid from all scopes
                    if (AttributeKindEnum.XMIID_ATTRIBUTE.equals(e.getAttributeKind())) {
                        // Acts only on type-2 events where the xmiid went from a non-null value to
                        // null; setting a new xmiid while an old one exists does not touch the
                        // scopes.
                        if (e.getEventType() == 2
                            && e.getAddedValue() == null
                            && e.getRemovedValue() != null) {
                            removeXmiidFromScopes(e.getRemovedValue().toString());
                        }
                    }
                }

                @PublishedMethod
                @Override
                public void created(MDFFeatureEvent e) {
                }
            };
            // Registered here and removed again in cleanup(); without that call the package would
            // keep notifying a discarded handler.
            _outermostPackage.addMDFFeatureListener(_featureListener);
        }
    }


    /**
     * Does nothing when a scope with this UUID already exists, unlike the three-argument overload,
     * which replaces it.
     */
    @Override
    public void createScope(String scopeUUID, String name) {
        IMDFScope mdfScope = getScopes().get(scopeUUID);
        if (mdfScope == null) {
            // Don't add the initial scope elements to the scope
            createScope(scopeUUID, name, null);
        }
    }

    @Override
    public abstract Map<String, IMDFScope> getScopes();

    /**
     * Builds a new load service and recomputes the initial xmiids from the package on each call,
     * then stores the scope under its UUID, overwriting any earlier scope with that key.
     */
    @Override
    public void createScope(String scopeUUID, String name, Set<MDFScopeRoot> scopeElements) {
        IInternalMDFOutermostPackage outermostPackage = getOutermostPackage();
        Set<String> defaultXMIIDs = InitialScopeContentHelper.getInitialScopeXMIIDs(outermostPackage);
        ScopeLoadService scopeLoadService = new ScopeLoadService(
                                                                 outermostPackage,
                                                                 outermostPackage.getDB().getDynamicLoadService());
        MDFScope scope =
            new MDFScope(outermostPackage, scopeLoadService, scopeUUID, scopeElements, defaultXMIIDs, name);
        getScopes().put(scopeUUID, scope);
    }

    /**
     * Like createScope, this replaces an existing entry with the same UUID without a check.
     */
    @Override
    public void createPredefinedScope(String scopeUUID, IScopeDefinition scopeDefinition) {
        IInternalMDFOutermostPackage internalMDFOutermostPackage = getOutermostPackage();
        IMDFScope scope = new MDFPredefinedScope(
                                                 internalMDFOutermostPackage,
                                                 internalMDFOutermostPackage.getDB().getDynamicLoadService(),
                                                 scopeUUID,
                                                 scopeDefinition);
        getScopes().put(scopeUUID, scope);

    }

    /**
     * When scope filtering is already off for this thread, the runnable runs directly. Otherwise
     * the saved value is restored in finally, so an exception from the runnable cannot leave the
     * thread with filtering disabled.
     */
    @Override
    public void runScopeDisabled(Runnable runnable) {
        if (!isScopeActive()) {
            runnable.run();
            return;
        }
        Boolean orgState = _isScopeActiveThreadLocal.get();
        _isScopeActiveThreadLocal.set(false);
        try {
            runnable.run();
        }
        finally {
            _isScopeActiveThreadLocal.set(orgState);
        }
    }

    /**
     * The flag is switched in the instance initializer, at creation and not at the try, so the
     * object must be closed on the same thread. Each close restores the value seen at creation, so
     * nested blocks unwind correctly only in LIFO order.
     */
    @Override
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledScope() {
        return new MDFOutermostPackageImpl.MDFAutoCloseable() {

            Boolean _orgState;

            {
                _orgState = _isScopeActiveThreadLocal.get();
                _isScopeActiveThreadLocal.set(false);
            }

            @Override
            public void close() {
                _isScopeActiveThreadLocal.set(_orgState);
            }
        };
    }

    /**
     * Mirror of execWithDisabledScope that forces filtering on until close() restores the previous
     * per-thread value.
     */
    @Override
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithEnabledScope() {
        return new MDFOutermostPackageImpl.MDFAutoCloseable() {

            Boolean _orgState;

            {
                _orgState = _isScopeActiveThreadLocal.get();
                _isScopeActiveThreadLocal.set(true);
            }

            @Override
            public void close() {
                _isScopeActiveThreadLocal.set(_orgState);
            }
        };
    }

    @Override
    public void runWithDisabledAddNewArtifactsToScope(Runnable runnable) {
        // Unboxing is safe here because the thread-local's initial value is TRUE.
        final boolean oldState = _isAddingNewArtifactsToScope.get();
        _isAddingNewArtifactsToScope.set(false);
        try {
            runnable.run();
        }
        finally {
            _isAddingNewArtifactsToScope.set(oldState);
        }
    }

    @Override
    public MDFOutermostPackageImpl.MDFAutoCloseable execWithDisabledAddNewArtifactsToScope() {
        return new MDFOutermostPackageImpl.MDFAutoCloseable() {

            Boolean _orgState;

            {
                _orgState = _isAddingNewArtifactsToScope.get();
                _isAddingNewArtifactsToScope.set(false);
            }

            @Override
            public void close() {
                // A null saved value is restored as false instead of null, so later unboxing reads
                // of this flag cannot fail.
                if (_orgState != null && _orgState) {
                    _isAddingNewArtifactsToScope.set(true);
                }
                else {
                    _isAddingNewArtifactsToScope.set(false);
                }
            }
        };
    }

    /**
     * Same save-and-restore pattern as the Runnable overload, but it returns the callable's result
     * and lets its checked exception propagate after the flag is restored.
     */
    @Override
    public <T_Result, T_CallException extends Exception> T_Result runScopeDisabled(ICallable<T_Result, T_CallException> callable)
        throws T_CallException {
        if (!isScopeActive()) {
            return callable.call();
        }
        Boolean orgState = _isScopeActiveThreadLocal.get();
        _isScopeActiveThreadLocal.set(false);
        try {
            return callable.call();
        }
        finally {
            _isScopeActiveThreadLocal.set(orgState);
        }
    }

    /**
     * Depends on the subclass's active UUID; an unknown UUID gives an empty set.
     */
    @Override
    public Collection<MDFObject> getElementsInActiveScope() {
        return getElementsInScope(getActiveScopeUUID());
    }

    @Override
    public Collection<MDFObject> getElementsInActiveTemporaryScope() {
        return getElementsTemporarilyAddedToScope(getActiveScopeUUID());
    }

    @Override
    public Collection<MDFObject> getElementsTemporarilyAddedToScope(String scopeUUID) {
        IMDFScope mdfScope = getScopes().get(scopeUUID);
        if (mdfScope != null) {
            Set<String> scope = mdfScope.getTemporaryScopeElementXmiids();
            return getOutermostPackage().getElementsByXMIID(scope);
        }
        return Collections.emptySet();
    }

    @Override
    public Collection<MDFObject> getElementsInScope(String scopeUUID) {
        // Unknown UUIDs yield an immutable empty set, while known ones return a fresh mutable
        // HashSet.
        IMDFScope mdfScope = getScopes().get(scopeUUID);
        if (mdfScope != null) {
            Set<MDFObject> artifactsInScope = new HashSet<>();
            // get scope elements without boundary isInScope == true -> no scope elements are filtered out
            try (MDFOutermostPackageImpl.MDFAutoCloseable scopeDisabled = execWithDisabledScope()) {
                // Filtering is switched off during resolution so the package lookup does not drop
                // elements through the scope's own in-scope or boundary checks.
                artifactsInScope.addAll(getOutermostPackage().getElementsByXMIID(mdfScope.getScopeElementXmiids()));
            }
            return artifactsInScope;
        }
        return Collections.emptySet();
    }

    @Override
    public Collection<String> getElementXmiIdsInScope(String scopeUUID) {
        IMDFScope mdfScope = getScopes().get(scopeUUID);
        if (mdfScope != null) {
            return mdfScope.getScopeElementXmiids();
        }
        return Collections.emptySet();
    }

    @Override
    public boolean hasArtifactsInTemporaryScope(String scopeUUID) {
        // The lookup uses the given scope UUID, so the result reflects that scope's
        // temporary elements.
        IMDFScope mdfScope = getScopes().get(scopeUUID);
        if (mdfScope != null && !mdfScope.getTemporaryScopeElementUuids().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Returned to subclasses and to createScope, which derives the load service and initial xmiids
     * from it.
     */
    public IInternalMDFOutermostPackage getOutermostPackage() {
        return _outermostPackage;
    }

    @Override
    public boolean hasScope(String scopeUUID) {
        return getScopes().containsKey(scopeUUID);
    }

    @Override
    public void addScopeChangeListener(IMDFScopeChangeListener listener) {
        // Backed by a HashSet, so adding the same listener twice keeps one entry and a single
        // remove call drops it.
        _scopeChangeListeners.add(listener);
    }

    @Override
    public void removeScopeChangeListener(IMDFScopeChangeListener listener) {
        _scopeChangeListeners.remove(listener);
    }

    /**
     * Returns the internal set itself, not a copy, so subclasses see later additions and removals.
     */
    protected Set<IMDFScopeChangeListener> getScopeChangeListeners() {
        return _scopeChangeListeners;
    }

    /**
     * Uses a NullProgressMonitor, so no progress is reported; subclasses implement the monitored
     * overload.
     */
    @Override
    public IStatus activateScope(String scopeUUID) {
        return activateScope(scopeUUID, new NullProgressMonitor());
    }

    @Override
    public IStatus deactivateActiveScope() {
        return deactivateActiveScope(new NullProgressMonitor());
    }

    @Override
    public boolean isAddingNewArtifactsToScope() {
        // The per-thread flag matters only while some scope is active; with no active scope the
        // result is false whatever the flag holds.
        String activeScopeUUID = getActiveScopeUUID();
        if (activeScopeUUID != null) {
            return _isAddingNewArtifactsToScope.get();
        }
        return false;
    }

    @Override
    public boolean isBoundaryEnabled() {
        if (_isBoundaryEnabledThreadLocal != null) {
            Boolean isBoundaryEnabledThreadLocal = _isBoundaryEnabledThreadLocal.get();
            if (isBoundaryEnabledThreadLocal != null) {
                return isBoundaryEnabledThreadLocal.booleanValue();
            }
        }
        // nothing found so far --> return default value "true"
        return true;
    }

    /**
     * Iterating the EnumSet visits each state once, in enum declaration order. For example,
     * {DISABLED, DISABLED_IS_IN_SCOPE_BOUNDARY} sets the scope-active and boundary flags to false
     * for the call and restores both in finally, leaving the add-new-artifacts flag untouched.
     */
    @Override
    public <T_Result, T_CallException extends Exception> T_Result runWithScopeStates(
                                                                                     EnumSet<MDFScopeState> scopeStates,
                                                                                     ICallable<T_Result, T_CallException> callable)
        throws T_CallException {
        // save old state values
        Map<MDFScopeState, Boolean> oldStateValues = new HashMap<MDFScopeState, Boolean>();
        for (MDFScopeState scopeState : scopeStates) {
            switch (scopeState) {
                case DISABLED:
                    oldStateValues.put(scopeState, _isScopeActiveThreadLocal.get());
                    _isScopeActiveThreadLocal.set(false);
                    break;
                case DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE:
                    oldStateValues.put(scopeState, _isAddingNewArtifactsToScope.get());
                    _isAddingNewArtifactsToScope.set(false);
                    break;
                case DISABLED_IS_IN_SCOPE_BOUNDARY:
                    // The field is shared by all threads, so its lazy creation is guarded by the
                    // handler's monitor; only the value inside stays per thread.
                    synchronized (this) {
                        if (_isBoundaryEnabledThreadLocal == null) {
                            // Reuses IsScopeEnabled so that a thread that never disabled the
                            // boundary reads true.
                            _isBoundaryEnabledThreadLocal = new IsScopeEnabled();
                        }
                    }
                    oldStateValues.put(scopeState, _isBoundaryEnabledThreadLocal.get());
                    _isBoundaryEnabledThreadLocal.set(false);
                    break;
                default:
                    break;
            }
        }

        try {
            return callable.call();
        }
        finally {
            // restore old state values
            for (MDFScopeState scopeState : scopeStates) {
                switch (scopeState) {
                    case DISABLED:
                        _isScopeActiveThreadLocal.set(oldStateValues.get(scopeState));
                        break;
                    case DISABLED_ADD_NEW_ARTIFACTS_TO_SCOPE:
                        _isAddingNewArtifactsToScope.set(oldStateValues.get(scopeState));
                        break;
                    case DISABLED_IS_IN_SCOPE_BOUNDARY:
                        // Cannot be null here, because the setup loop created the field for this
                        // same state.
                        _isBoundaryEnabledThreadLocal.set(oldStateValues.get(scopeState));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public Set<MDFScopeRoot> getActiveScopeRootObjects() {
        return getScopeRoots(getActiveScopeUUID());
    }

    @Override
    public ActiveScopeRoots getActiveScopeRootXmiids() {

        // Wraps the xmiids of permanent and temporary roots of the active scope.
        return ActiveScopeRoots.build(MDFScopeRoot.getXmiids(getActiveScopeRootObjects()));
    }

    @Override
    public Set<String> getActiveScopeRootXmiids(boolean withoutTemp) {
        // Only permanent scope elements are read here, so temporary roots are left out; with no
        // matching scope the result is an empty mutable set.
        Set<String> result = new HashSet<String>();
        IMDFScope mdfScope = getScopes().get(getActiveScopeUUID());
        if (mdfScope != null) {
            result = MDFScopeRoot.getXmiids(mdfScope.getScopeElements());
        }
        return result;
    }

    /**
     * Builds a new set each call from the scope's permanent and temporary elements; an unknown
     * UUID gives an empty set.
     */
    private Set<MDFScopeRoot> getScopeRoots(String scopeUUID) {
        IMDFScope mdfScope = getScopes().get(scopeUUID);
        Set<MDFScopeRoot> result = new HashSet<MDFScopeRoot>();
        if (mdfScope != null) {
            result.addAll(mdfScope.getScopeElements());
            result.addAll(mdfScope.getTemporaryScopeElements());
        }
        return result;
    }

    @Override
    public boolean isArtifactRootOfAnyScope(String xmiid) {
        // Checks only the permanent xmiids of each scope, not temporary ones, and stops at the
        // first match.
        for (IMDFScope mdfScope : getScopes().values()) {
            if (mdfScope.getScopeElementXmiids().contains(xmiid)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean isArtifactRootOfActiveScope(String xmiid) {
        Set<MDFScopeRoot> rootObjects = getActiveScopeRootObjects();

        // Compares against both permanent and temporary roots of the active scope.
        return rootObjects.stream().anyMatch(x -> x.getXmiid().equals(xmiid));
    }


    /**
     * Subclassed so each new thread starts with adding new artifacts to the scope enabled.
     */
    protected static final class IsAddingNewArtifactsToScope extends ThreadLocal<Boolean> {

        /**
         * true is the default value.
         */
        @Override
        protected Boolean initialValue() {
            return Boolean.TRUE;
        }
    }


    /**
     * Also backs the boundary flag, so both defaults start as true on each new thread.
     */
    protected static final class IsScopeEnabled extends ThreadLocal<Boolean> {

        /**
         * true is the default value.
         */
        @Override
        protected Boolean initialValue() {
            return Boolean.TRUE;
        }
    }


    /**
     * Clears listeners and, when one was registered, detaches the feature listener from the
     * package.
     */
    @Override
    public void cleanup() {
        _scopeChangeListeners.clear();
        if (_featureListener != null) {
            _outermostPackage.removeMDFFeatureListener(_featureListener);
        }
    }

    // ==================================================================
    //
    // Scope Definition mode not supported
    //
    // ==================================================================

    @Override
    public boolean activateScopeDefinitionMode() {
        // Reports success without changing any state.
        return true;
    }

    @Override
    public boolean deactivateScopeDefinitionMode() {
        return true;
    }

    
    // ==================================================================
    //
    //   IScopeStateProvider
    //
    // ==================================================================

    
    @Override
    public boolean isInScope(MDFObject mdfObject) {
        // While filtering is off for this thread, every object counts as in scope.
        if (isScopeActive()) {
            // do all the internal filtering
            return getScopeStateProvider().isInScope(mdfObject);            
        }
        return true;
    }

    @Override
    public boolean isInScopeOrScopeBoundary(AbstractMDFObjectProxy proxy) {
        // Also returns true for every proxy while filtering is off for this thread.
        if (isScopeActive()) {
            // do all the internal filtering
            return getScopeStateProvider().isInScopeOrScopeBoundary(proxy);
        }
        return true;
    }
    
    
    
    @Override
    public boolean isOutOfScopeNavigable(MDFObject mdfObject) {
        // While filtering is off nothing is treated as out of scope, so nothing needs out-of-scope
        // navigation and the answer is false.
        if (isScopeActive()) {
            // do all the internal filtering
            return getScopeStateProvider().isOutOfScopeNavigable(mdfObject);
        }
        return false;
    }

    @Override
    public boolean isInScopeBoundary(MDFObject parsed) {
        // only a boundary if 
        // 1. 'scope' active
        // 2. 'boundary' enabled
        if (isScopeActive() && isBoundaryEnabled()) {
            // Delegates only when both switches are on; disabling either one makes every object
            // non-boundary.
            return getScopeStateProvider().isInScopeBoundary(parsed);
        }
        return false;
    }
}
